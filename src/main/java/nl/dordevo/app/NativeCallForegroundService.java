/*
 * Runs as a foreground service for an active audio or video call. A start intent carries the call
 * details as a JSON string extra; the service builds a low-importance ongoing notification from it
 * and moves itself to the foreground. An intent with the stop action removes the notification and
 * stops the service. Tapping the notification opens WebViewMainActivity on a call URL built from
 * the JSON, or on the site root when no user id is given.
 */
package nl.dordevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import compat.NotificationChannelFactory;
import app.push.NotificationBuilders;

import org.json.JSONObject;


public class NativeCallForegroundService extends Service {
    private static final String ACTION_STOP = "nl.dordevo.app.CALL_FOREGROUND_STOP";
    private static final String EXTRA_JSON = "json";

    /**
     * Every start uses the same notification id, so a new start replaces the current notification
     * instead of adding another.
     */
    private static final String CHANNEL_ID = "active_calls_v113";
    private static final int NOTIFICATION_ID = 840113;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            final String action = intent == null ? "" : intent.getAction();
            if (ACTION_STOP.equals(action)) {
                stopForegroundCompat();
                stopSelf();
                return START_NOT_STICKY;
            }
            // A null intent, as delivered on a sticky restart, and a missing extra both parse as
            // an empty object, so the notification falls back to its defaults.
            final JSONObject data = new JSONObject(intent == null ? "{}" : intent.getStringExtra(EXTRA_JSON) != null ? intent.getStringExtra(EXTRA_JSON) : "{}");
            startFromJson(data);
        } catch (Exception e) {
            // Malformed JSON still brings the service to the foreground, with default text.
            try { startFromJson(new JSONObject()); } catch (Exception ignored) {}
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // arrives with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startFromJson(JSONObject data) {
        createChannel(this);
        final boolean video = data.optBoolean("video", false);
        final Notification notification = buildNotification(data, video);
        try {
            // From API 29 the foreground type is passed explicitly: media playback and microphone
            // always, with camera added for video calls.
            if (Build.VERSION.SDK_INT >= 29) {
                int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                if (video) {
                    type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }
                startForeground(NOTIFICATION_ID, notification, type);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception serviceTypeErr) {
            // If the typed call throws, the untyped form is tried; if that also fails, the service
            // is left without foreground status.
            try { startForeground(NOTIFICATION_ID, notification); } catch (Exception ignored) {}
        }
    }

    private Notification buildNotification(JSONObject data, boolean video) {
        final String userName = data.optString("name", "Oproep");
        final String userId = data.optString("id", "");
        final String callId = data.optString("callId", "");
        // Example: id 42, callId abc and video give call/42?resume=1&callId=abc&video=1 on the
        // site host, with each value URI-encoded.
        final String url = userId.length() > 0
                ? ("https://streetline.example/call/" + android.net.Uri.encode(userId) + "?resume=1" + (callId.length() > 0 ? "&callId=" + android.net.Uri.encode(callId) : "") + (video ? "&video=1" : ""))
                : "https://streetline.example/";

        Intent launch = new Intent(this, WebViewMainActivity.class);
        launch.setAction(Intent.ACTION_VIEW);
        launch.setData(android.net.Uri.parse(url));
        launch.putExtra("url", url);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // FLAG_UPDATE_CURRENT makes a later start replace the data and extras of the existing
        // PendingIntent, so a tap opens the newest call URL.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, NOTIFICATION_ID + 1, launch, pendingFlags());

        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? NotificationBuilders.createBuilder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        // An empty name shows the app name as the content text instead.
        builder
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(video ? "Video-oproep actief" : "Audio-oproep actief")
                .setContentText(userName != null && userName.length() > 0 ? userName : "Streetline")
                .setSubText("Streetline")
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setShowWhen(false)
                .setPriority(Notification.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC);

        builder.setColor(0xFF111827);

        return builder.build();
    }

    private static void createChannel(Context context) {
        // Notification channels exist only from API 26; on older versions the builder is created
        // without a channel.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = NotificationChannelFactory.create(
                CHANNEL_ID,
                "Actieve oproepen",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Houdt audio/video oproepen actief terwijl de app op de achtergrond staat");
        // No sound and no vibration, so the ongoing call notification does not alert the user each
        // time it is posted.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private void stopForegroundCompat() {
        try {
            // Uses STOP_FOREGROUND_REMOVE from API 24 and the boolean form before that; both
            // remove the notification together with foreground status.
            if (Build.VERSION.SDK_INT >= 24) stopForeground(Service.STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Exception ignored) {}
    }

    private static int pendingFlags() {
        // PendingIntents for apps targeting API 31 and later must declare mutability, so
        // FLAG_IMMUTABLE is set.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
