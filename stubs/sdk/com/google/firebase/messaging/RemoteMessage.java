/*
 * Stand-in for the push SDK's RemoteMessage (see FirebaseMessagingService): getData() is the
 * data map, getNotification() the notification part or null, with getTitle() and getBody().
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        Bundle part = null;
        if (extras != null) {
            // Every string extra goes into the data map, whereas the real RemoteMessage leaves out
            // reserved keys such as from, collapse_key and google.-prefixed ones.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) data.put(key, (String) value);
            }
            part = extras.getBundle("notification");
        }
        notification = part == null ? null : new Notification(part.getString("title"), part.getString("body"));
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        public String getTitle() {
            return title;
        }

    }

}
