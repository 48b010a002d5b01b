/*
 * Request bean with a device id and a SIM slot number; the slot is kept as a String, not a number,
 * and both stay null until set.
 */
package com.melrodex.models;

public class SmsTokenReq {

    private String deviceId;
    private String simSlotNumber;

    public String getDeviceId() {
        return deviceId;
    }

    public String getSimSlotNumber() {
        return simSlotNumber;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSimSlotNumber(String simSlotNumber) {
        this.simSlotNumber = simSlotNumber;
    }
}
