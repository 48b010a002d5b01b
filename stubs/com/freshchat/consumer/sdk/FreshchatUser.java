package com.freshchat.consumer.sdk;

/**
 * Stand-in for the Freshchat SDK's user (com.freshchat:freshchat-android), which no registry here
 * serves: the ids that Freshchat.identifyUser was given.
 */
public class FreshchatUser {

    String externalId;
    String restoreId;

    public String getRestoreId() {
        return restoreId;
    }
}
