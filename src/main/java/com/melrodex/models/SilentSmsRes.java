/*
 * Response bean pairing a typed ResponseStatus with a separate raw status string; both are stored
 * as given, and nothing keeps the two consistent.
 */
package com.melrodex.models;

import app.model.types.ResponseStatus;

public class SilentSmsRes {

    private ResponseStatus resStatus;
    private String status;

    public ResponseStatus getResStatus() {
        return resStatus;
    }

    public String getStatus() {
        return status;
    }

    public void setResStatus(ResponseStatus resStatus) {
        this.resStatus = resStatus;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
