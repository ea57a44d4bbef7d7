/*
 * Receives Firebase Cloud Messaging events and turns them into app actions. A new token is handed
 * to PushRegistry, and service creation, deleted messages and each received message trigger a
 * token fetch. Each received message holds a partial wake lock for up to twelve seconds and is
 * routed by its data: update payloads go to AppUpdater, cancel or hangup payloads clear call
 * notifications, recent call payloads show an incoming call, and other non-silent data, or a
 * message with only a notification part, becomes a general notification.
 */
package nl.dordevo.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import app.push.PushRegistry;
import app.startup.AppInitializer;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class NativeFcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        try { AppInitializer.initialize(this); } catch (Exception ignored) {}
        try { PushRegistry.fetchToken(this); } catch (Exception ignored) {}
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushRegistry.storeToken(this, token);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        try { PushRegistry.fetchToken(this); } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        PowerManager.WakeLock wake = null;
        try {
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The wake lock is not reference-counted and has a 12-second timeout, so a single
                // release frees it, and it expires by itself after 12 seconds if the release is
                // skipped.
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Streetline:FCM");
                wake.setReferenceCounted(false);
                wake.acquire(12000);
            }
        } catch (Exception ignored) {}
        try {
            try { AppInitializer.initialize(this); } catch (Exception ignored) {}
            try { PushRegistry.recordMessageReceived(this, "background/foreground FCM ontvangen"); } catch (Exception ignored) {}
            try { PushRegistry.fetchToken(this); } catch (Exception ignored) {}

            final Map<String, String> data = message == null ? null : message.getData();
            // With no data entries, a notification is shown only when getNotification() is non-null,
            // using fallback title and body; otherwise nothing is shown.
            if (data == null || data.isEmpty()) {
                if (message != null && message.getNotification() != null) {
                    Map<String, String> m = new HashMap<>();
                    m.put("title", firstNonEmpty(message.getNotification().getTitle(), "Streetline"));
                    m.put("body", firstNonEmpty(message.getNotification().getBody(), "Je hebt een nieuwe melding."));
                    m.put("url", "/member");
                    MessageNotifier.showNotification(this, m);
                }
                return;
            }
            final String type = data.get("type");
            final String kind = data.get("kind");
            final String silent = data.get("nativeSilent");
            // The checks run in order (update, then cancel, then call, then the generic
            // notification) and each one returns, so a payload that matches several is handled
            // only by the first.
            if ("update".equals(type) || "update".equals(kind)) {
                AppUpdater.processRemoteUpdate(this, data);
                return;
            }
            if ("call_cancel".equals(kind) || "cancel".equals(data.get("callAction")) || "hangup".equals(data.get("callAction"))) {
                String cancelledCallId = firstNonEmpty(data.get("callId"), "");
                CallNotifier.markCallCancelled(this, cancelledCallId);
                try {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        // Without a callId, every notification of the app is cleared, not only the
                        // call notifications.
                        if (cancelledCallId.length() > 0) nm.cancel(CallNotifier.notificationIdForCall(cancelledCallId));
                        else nm.cancelAll();
                    }
                } catch (Exception ignored) {}
                return;
            }
            if ("call".equals(type) || "call".equals(kind)) {
                try {
                    // Calls older than 120 seconds are dropped, so a createdAt 150000 ms before
                    // now returns early; a missing or unparseable timestamp lets the call through.
                    final String created = firstNonEmpty(data.get("createdAt"), data.get("timestamp"));
                    if (created.length() > 0) {
                        long createdMs = Long.parseLong(created);
                        if (createdMs > 0 && System.currentTimeMillis() - createdMs > 120000L) return;
                    }
                } catch (Exception ignored) {}
                final Bundle callPayload = new Bundle();
                final String cid = firstNonEmpty(data.get("callId"), "");
                // A call whose id was already marked cancelled, for example by a hangup that
                // arrived first, is not shown.
                if (CallNotifier.isCallCancelled(this, cid)) return;
                // The caller id is taken from fromId, then kpFromId, then callerId, then
                // kpCallerId; the name falls back to Onbekend when every name field is empty.
                callPayload.putString("fromId", firstNonEmpty(firstNonEmpty(data.get("fromId"), data.get("kpFromId")), firstNonEmpty(data.get("callerId"), data.get("kpCallerId"))));
                callPayload.putString("fromName", firstNonEmpty(firstNonEmpty(data.get("fromName"), data.get("kpFromName")), firstNonEmpty(data.get("callerName"), "Onbekend")));
                callPayload.putString("callId", cid);
                final String videoFlag = firstNonEmpty(data.get("video"), data.get("kpVideo"));
                // Video is on only for "1" or for "true" in any case.
                callPayload.putBoolean("video", "1".equals(videoFlag) || "true".equalsIgnoreCase(videoFlag));
                CallNotifier.showIncomingCall(this, callPayload);
                return;
            }


            // A silent data payload ends here and shows no notification.
            if ("1".equals(silent) || "true".equalsIgnoreCase(silent)) return;

            MessageNotifier.showNotification(this, data);
        } finally {
            try {
                // This finally block releases the wake lock on every early return above as well.
                if (wake != null && wake.isHeld()) wake.release();
            } catch (Exception ignored) {}
        }
    }

    private static String firstNonEmpty(String value, String fallback) {
        if (value != null && value.length() > 0) return value;
        // Empty strings count as missing and a null fallback becomes an empty string, so the
        // result is never null.
        return fallback == null ? "" : fallback;
    }
}
