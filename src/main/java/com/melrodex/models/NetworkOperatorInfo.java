/*
 * Plain mutable description of one network operator entry: display and subscription names, an
 * integer subscription id, an IMEI string and a selected flag. It has no parsing or Parcel
 * support; unset strings stay null, the id 0 and the flag false.
 */
package com.melrodex.models;

public class NetworkOperatorInfo {
    private String displayName;
    /**
     * Defaults to 0 when never set, so a real id of 0 cannot be told apart from an unset one.
     */
    private int subscriptionId;

    private String subscriptionName;

    private String imeiNumber;

    private boolean isSelected;

    public NetworkOperatorInfo() {
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getImeiNumber() {
        return imeiNumber;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setImeiNumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }
}
