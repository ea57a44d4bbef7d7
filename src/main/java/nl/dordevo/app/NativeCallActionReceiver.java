/*
 * Handles the accept and decline actions from incoming-call notifications, and first cancels that
 * call's notification, found through the callId extra. Accept switches audio to communication mode
 * on the speaker, raises volumes that are too low, requests transient audio focus and opens
 * WebViewMainActivity on a URL from the intent, but only when that URL points inside the app.
 * Decline marks the call cancelled through CallNotifier and posts a hangup signal to the server on
 * a background thread.
 */
package nl.dordevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NativeCallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) return;
        final String callId = intent.getStringExtra("callId");
        final String fromId = intent.getStringExtra("fromId");
        android.app.NotificationManager clearNm = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is cancelled for accept, for decline and for any other action delivered
        // here.
        if (clearNm != null) clearNm.cancel(CallNotifier.notificationIdForCall(callId));
        if ("nl.dordevo.app.CALL_ACCEPT".equals(intent.getAction())) {

            // Most audio steps have their own catch, so one failing call does not skip the later
            // ones; the speakerphone and focus calls fall through to the outer catch.
            try {
                android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
                    try {
                        am.setMicrophoneMute(false);
                    } catch (Exception ignored) {}
                    try {
                        am.adjustStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL,
                                android.media.AudioManager.ADJUST_UNMUTE, 0);
                    } catch (Exception ignored) {}
                    try {
                        am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                                android.media.AudioManager.ADJUST_UNMUTE, 0);
                    } catch (Exception ignored) {}
                    try {
                        am.setBluetoothScoOn(false);
                    } catch (Exception ignored) {}
                    if (!am.isSpeakerphoneOn()) am.setSpeakerphoneOn(true);
                    try {
                        final int vcMax = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
                        final int vcCur = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                        // The target is 82% of the stream maximum and at least 1: a maximum of 15
                        // gives (int)12.3 = 12. Volume is only ever raised here, never lowered.
                        final int want = Math.max(1, (int) (vcMax * 0.82f));
                        if (vcMax > 0 && vcCur < want) {
                            am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, want, 0);
                        }
                    } catch (Exception ignored) {}
                    try {
                        final int vcMax = am.getStreamMaxVolume(android.media.AudioManager.STREAM_VOICE_CALL);
                        final int vcCur = am.getStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL);
                        final int want = Math.max(1, (int) (vcMax * 0.82f));
                        if (vcMax > 0 && vcCur < want) {
                            am.setStreamVolume(android.media.AudioManager.STREAM_VOICE_CALL, want, 0);
                        }
                    } catch (Exception ignored) {}
                    am.requestAudioFocus(null, android.media.AudioManager.STREAM_VOICE_CALL,
                            android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            } catch (Exception ignored) {}

            final String userSuppliedUrl = intent.getStringExtra("url");
            // Only a non-empty url that is a single-slash relative path, or an https URL on the
            // app's host, is used; anything else falls back to the site root.
            final String url = (userSuppliedUrl != null && userSuppliedUrl.length() > 0 && isAppUrl(userSuppliedUrl))
                    ? userSuppliedUrl
                    : "https://streetline.example/";
            Intent launch = new Intent(context, WebViewMainActivity.class);
            launch.setAction(Intent.ACTION_VIEW);
            launch.setData(android.net.Uri.parse(url));
            launch.putExtra("url", url);
            // These flags let the activity start from a receiver context and bring an existing
            // instance to the front, clearing the activities above it, instead of stacking a new
            // one.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(launch);
            return;
        }
        if ("nl.dordevo.app.CALL_DECLINE".equals(intent.getAction())) {
            CallNotifier.markCallCancelled(context, callId);
            sendHangup(context, fromId, callId);
        }
    }

    private void sendHangup(final Context context, final String targetId, final String callId) {
        // Without both the target id and the call id, no request is sent.
        if (targetId == null || targetId.length() == 0 || callId == null || callId.length() == 0) return;
        // The network request runs on a new thread because onReceive runs on the main thread,
        // where network calls are not allowed.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://streetline.example/api/voice/signal");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    // Flushing first writes pending WebView cookies to storage, so getCookie sees
                    // the cookies the WebView set most recently.
                    try { android.webkit.CookieManager.getInstance().flush(); } catch (Exception ignored) {}
                    String cookie = android.webkit.CookieManager.getInstance().getCookie("https://streetline.example/");
                    if (cookie != null && cookie.length() > 0) conn.setRequestProperty("Cookie", cookie);
                    // The body is a fixed three-key JSON object; the ids pass through escapeJson,
                    // so a quote or backslash inside them keeps the string literal intact.
                    String body = "{\"to\":\"" + escapeJson(targetId) + "\",\"callId\":\"" + escapeJson(callId) + "\",\"kind\":\"hangup\"}";
                    OutputStream os = conn.getOutputStream();
                    try { os.write(body.getBytes("UTF-8")); } finally { os.close(); }
                    // Reading the response code makes the request complete; the code itself is not
                    // used.
                    conn.getResponseCode();
                } catch (Exception ignored) {
                } finally {
                    // The connection is released after a failed write or read as well.
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    private static boolean isAppUrl(String value) {
        // Relative paths are accepted, except those starting with // or /\, because URI parsers
        // and browsers can read these as a host, as in //other.host/x.
        if (value.startsWith("/") && !value.startsWith("//") && !value.startsWith("/\\")) return true;
        final android.net.Uri uri = android.net.Uri.parse(value);
        // Scheme and host are compared without regard to case; values with no scheme, plain http,
        // or any other host return false.
        return "https".equalsIgnoreCase(uri.getScheme())
                && "streetline.example".equalsIgnoreCase(uri.getHost());
    }

    private static String escapeJson(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
