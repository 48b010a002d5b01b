/*
 * Holds ids and URLs, selection flags, a status and a transaction id, all set through setters;
 * getLocalId is the only getter.
 */
package com.melrodex.models;

/**
 * A captured image of a transaction, kept under a local id until it is uploaded.
 */
public class ImageModel {

    String id;
    String localId;
    String url;
    String localUrl;
    /**
     * showSelected and selected are separate flags; nothing here ties one to the other.
     */
    boolean showSelected;
    boolean selected;
    String status;
    String transactionId;

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public void setShowSelected(boolean showSelected) {
        this.showSelected = showSelected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
