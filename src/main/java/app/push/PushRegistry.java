package app.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.startup.AppInitializer;

import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own record of its push token and push status, for the page's fcmDebugStatus.
 */
public abstract class PushRegistry {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("kp_push", Context.MODE_PRIVATE);
    }

    /**
     * Gets the token from the push SDK and stores it.
     */
    public static void fetchToken(Context context) {
        AppInitializer.initialize(context);
        storeToken(context, FirebaseMessaging.getInstance().getToken());
    }

    /**
     * Fetches the token once, after delayMs, on the main looper.
     */
    public static void scheduleFetchToken(Context context, long delayMs) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                try { fetchToken(app); } catch (Exception ignored) {}
            }
        }, delayMs);
    }

    /**
     * An empty token is ignored.
     */
    public static void storeToken(Context context, String token) {
        if (token == null || token.length() == 0) return;
        prefs(context).edit().putString("token", token).putLong("token_at", System.currentTimeMillis()).apply();
    }

    /**
     * Deletes the token in the push SDK and here.
     */
    public static void clearToken(Context context) {
        AppInitializer.initialize(context);
        FirebaseMessaging.getInstance().deleteToken();
        prefs(context).edit().remove("token").remove("token_at").apply();
    }

    public static void recordMessageReceived(Context context, String note) {
        record(context, "message", note);
    }

    public static void recordNotificationBlocked(Context context, String note) {
        record(context, "blocked", note);
    }

    private static void record(Context context, String key, String note) {
        prefs(context).edit().putString(key, note).putLong(key + "_at", System.currentTimeMillis()).apply();
    }

    /**
     * One JSON object: the token and the last message and block notes, each with its time in ms (0
     * when none), and whether notifications are enabled.
     */
    public static String getDebugInfo(Context context) throws JSONException {
        SharedPreferences prefs = prefs(context);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        JSONObject info = new JSONObject();
        for (String key : new String[]{"token", "message", "blocked"}) {
            info.put(key, prefs.getString(key, ""));
            info.put(key + "At", prefs.getLong(key + "_at", 0));
        }
        // areNotificationsEnabled exists from API 24.
        info.put("notificationsEnabled", nm != null && (Build.VERSION.SDK_INT < 24 || nm.areNotificationsEnabled()));
        return info.toString();
    }

}
