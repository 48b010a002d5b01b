/*
 * Plain request bean carrying device details (id, type, model, OS, app and app version) plus a
 * token id. Every field is a String that stays null until its setter is called, and nothing is
 * checked or derived.
 */
package com.melrodex.models;

public class SilentSmsReq {

    private String deviceId;
    private String deviceType;
    private String deviceModel;
    private String deviceOs;
    private String deviceApp;
    private String appVersion;
    /**
     * Travels in the same object as the device fields; the class applies no format or length rule
     * to it or to any of them.
     */
    private String tokenId;

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceApp() {
        return deviceApp;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceOs() {
        return deviceOs;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceApp(String deviceApp) {
        this.deviceApp = deviceApp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceOs(String deviceOs) {
        this.deviceOs = deviceOs;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
}
