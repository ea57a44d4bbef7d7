/*
 * Stand-in for the push SDK's FirebaseMessagingService (Firebase Cloud Messaging is not served by
 * the registries here). A push arrives as an Intent, started on the service the way the SDK delivers
 * it: action com.google.firebase.MESSAGING_EVENT with the data as string extras and a notification
 * part as the Bundle extra "notification" ("title", "body") goes to onMessageReceived; action
 * com.google.firebase.messaging.NEW_TOKEN with extra "token" becomes FirebaseMessaging's current token
 * and goes to r; action
 * com.google.firebase.messaging.DELETED goes to o.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : intent.getAction();
        if ("com.google.firebase.MESSAGING_EVENT".equals(action)) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
            String token = intent.getStringExtra("token");
            FirebaseMessaging.announceToken(this, token);
            r(token);
        } else if ("com.google.firebase.messaging.DELETED".equals(action)) {
            o();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A new token was issued. */
    public void r(String token) {
    }

    /** Messages were deleted on the server before they could be delivered. */
    public void o() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

}
