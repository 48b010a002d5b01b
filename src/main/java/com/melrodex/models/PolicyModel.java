package com.melrodex.models;

/**
 * One policy message of an expense. type is "B" for a hard block and "W" for a warning.
 */
public class PolicyModel {

    String message;
    String type;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
