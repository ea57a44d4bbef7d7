/*
 * Stand-in for the push SDK's FirebaseMessagingService. The SDK (Firebase Cloud Messaging) is
 * served only as an AAR, and it needs Google Play services and Google's push servers, which are not
 * here. A push arrives as an Intent, started on the service the way the SDK delivers it: action
 * com.google.firebase.MESSAGING_EVENT with the data as string extras and a notification part as the
 * Bundle extra "notification" ("title", "body") goes to onMessageReceived; action
 * com.google.firebase.messaging.NEW_TOKEN with extra "token" becomes FirebaseMessaging's current token
 * and goes to onNewToken; action com.google.firebase.messaging.DELETED goes to onDeletedMessages.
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
            onNewToken(token);
        } else if ("com.google.firebase.messaging.DELETED".equals(action)) {
            onDeletedMessages();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A new token was issued. */
    public void onNewToken(String token) {
    }

    /** Messages were deleted on the server before they could be delivered. */
    public void onDeletedMessages() {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

}
