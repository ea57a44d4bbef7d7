/*
 * Stand-in for the push SDK's FirebaseMessaging: getToken() issues a random token and keeps it, in
 * the application context that AppInitializer remembered, until deleteToken().
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import app.startup.AppInitializer;

import java.util.UUID;

public class FirebaseMessaging {

    private final SharedPreferences store;

    private FirebaseMessaging(Context context) {
        this.store = context.getSharedPreferences("push_sdk", Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance() {
        Context context = AppInitializer.getApplicationContext();
        if (context == null) throw new IllegalStateException("AppInitializer.initialize was not called");
        return new FirebaseMessaging(context);
    }

    /** The token that FirebaseMessagingService announces with NEW_TOKEN becomes the current one. */
    static void announceToken(Context context, String token) {
        new FirebaseMessaging(context).store.edit().putString("token", token).apply();
    }

    public synchronized String getToken() {
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).apply();
        }
        return token;
    }

    public synchronized void deleteToken() {
        store.edit().remove("token").apply();
    }

}
