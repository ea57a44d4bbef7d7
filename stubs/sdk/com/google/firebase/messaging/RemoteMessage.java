/*
 * Stand-in for the push SDK's RemoteMessage (see FirebaseMessagingService): a() is the data map,
 * b() the notification part or null, whose c() is the title and a() the body.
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
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) data.put(key, (String) value);
            }
            part = extras.getBundle("notification");
        }
        notification = part == null ? null : new Notification(part.getString("title"), part.getString("body"));
    }

    public Map<String, String> a() {
        return data;
    }

    public Notification b() {
        return notification;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String a() {
            return body;
        }

        public String c() {
            return title;
        }

    }

}
