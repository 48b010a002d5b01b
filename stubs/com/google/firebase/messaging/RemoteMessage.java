package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging), which no
 * registry here serves: the data pairs of a push and its notification part, read from the extras
 * of the push's Bundle ("gcm.notification.body" holds the notification's body).
 */
public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        String body = null;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (key.equals("gcm.notification.body")) body = String.valueOf(value);
            else if (!key.startsWith("gcm.") && value != null) data.put(key, String.valueOf(value));
        }
        notification = body == null ? null : new Notification(body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
