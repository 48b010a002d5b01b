package com.melrodex.models;

/**
 * A user found by the ad hoc user search: the id and the name shown in the suggestions.
 */
public class AdhocUserModel {

    String user_id;
    String user_name;

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    /**
     * The suggestion list puts this text into the field when a user is picked.
     */
    @Override
    public String toString() {
        return user_name;
    }
}
