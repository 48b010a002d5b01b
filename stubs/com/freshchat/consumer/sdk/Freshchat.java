package com.freshchat.consumer.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Stand-in for the Freshchat SDK (com.freshchat:freshchat-android), which no registry here serves.
 * The chat service is not rebuilt: the user's ids and the push token are kept, and no push comes
 * from the chat service, so none is taken as its own.
 */
public final class Freshchat {

    private static Freshchat instance;

    private final FreshchatUser user = new FreshchatUser();
    private String pushToken;

    private Freshchat() {
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) instance = new Freshchat();
        return instance;
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void identifyUser(String externalId, String restoreId) throws MethodNotAllowedException {
        user.externalId = externalId;
        user.restoreId = restoreId;
    }

    public void setPushRegistrationToken(String token) {
        pushToken = token;
    }

    public static boolean isFreshchatNotification(Bundle extras) {
        return false;
    }

    public static boolean isFreshchatNotification(RemoteMessage message) {
        return false;
    }

    public static void handleFcmMessage(Context context, Bundle extras) {
        Log.i("Freshchat", "push dropped: " + extras);
    }

    public static void handleFcmMessage(Context context, RemoteMessage message) {
        Log.i("Freshchat", "push dropped: " + message.getData());
    }
}
