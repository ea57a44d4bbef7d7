/*
 * Shows the web app in a WebView and offers other classes of the package methods for shares,
 * permissions, call audio and the call service. A shared item is stored in the share fields by
 * keepShare. The page then reads its metadata with pendingShareMeta and its bytes slice by slice
 * with pendingShareChunk, and ends with clearPendingShare. These synchronized methods share the
 * fields with keepShare. The remaining methods request runtime permissions, switch the audio
 * manager between call and normal mode, and start or stop the foreground call service.
 */
package nl.dordevo.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: a WebView on the web app, with WebAppBridge as its JavaScript interface
 * "AndroidBridge". Notifications reuse the running activity (singleTop) through onNewIntent.
 */
public class WebViewMainActivity extends Activity {
    /**
     * This is also the base for intent urls that start with a slash. It ends in a slash, so
     * substring(1) joins without doubling it.
     */
    private static final String SITE_ROOT = "https://streetline.example/";
    /** The page reads a shared file in base64 slices of this many bytes. */
    private static final int SHARE_CHUNK_SIZE = 512 * 1024;

    private WebView webView;

    /**
     * A non-null shareId means a share is waiting. It is the millisecond time of keepShare, and
     * only that value clears it.
     */
    private String shareId;
    private String shareName;
    private String shareMime;
    private String shareText;
    private byte[] shareBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The default client keeps every navigation inside the WebView.
        webView.setWebViewClient(new WebViewClient());
        // Returning true tells the WebView that the answer will come through result, so its own
        // dialog isn't shown.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Dialogs.showJsConfirm(WebViewMainActivity.this, null, message, result);
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // The confirm callback passes the entered text to result.confirm and the other
                // callback cancels, so prompt() in the page returns the text or null.
                Dialogs.showInput(WebViewMainActivity.this, null, message, defaultValue, "OK", "Annuleren",
                        result::confirm, result::cancel);
                return true;
            }
        });
        // The interface is added before the first load, so the first page already sees it.
        // handleIntent below starts that load.
        webView.addJavascriptInterface(new WebAppBridge(this), "AndroidBridge");
        setContentView(webView);
        handleIntent(getIntent());
        AppUpdater.checkUpdateInBackground(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would still return the intent that created the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user may come back from the install-permission screen.
        AppUpdater.resumePendingInstall(this);
    }

    /**
     * Loads extra "url", else the intent's data, else the site root; a path starting with "/" is
     * resolved against the site root. A share is kept for the page, which reads it at the root.
     */
    private void handleIntent(Intent intent) {
        // A share always opens the site root and skips the url, call and update handling below.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            keepShare(intent);
            webView.loadUrl(SITE_ROOT);
            return;
        }
        String url = intent.getStringExtra("url");
        if (url == null || url.length() == 0) url = intent.getDataString();
        if (url == null || url.length() == 0) url = SITE_ROOT;
        else if (url.startsWith("/")) url = SITE_ROOT + url.substring(1);
        webView.loadUrl(url);
        // Accepting a call also removes that call's notification, found by the id derived from the
        // callId extra.
        if ("nl.dordevo.app.CALL_ACCEPT".equals(intent.getAction())) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(CallNotifier.notificationIdForCall(intent.getStringExtra("callId")));
        }
        if ("download".equals(intent.getStringExtra("kpUpdateAction"))) AppUpdater.downloadUpdate(this);
    }

    private synchronized void keepShare(Intent intent) {
        // Each share gets a new id, so a clearPendingShare carrying an earlier share's id leaves
        // this one in place.
        shareId = String.valueOf(System.currentTimeMillis());
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        shareText = text == null ? "" : text.toString();
        shareMime = intent.getType() == null ? "" : intent.getType();
        shareName = "";
        // Defaults are set first, so a share with only text, or whose stream fails, still has
        // metadata with name "" and size 0.
        shareBytes = new byte[0];
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream == null) return;
        // If the name lookup fails, the name stays "" while the bytes may still be read below.
        try (Cursor cursor = getContentResolver().query(stream, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) shareName = cursor.getString(0);
        } catch (Exception ignored) {}
        // shareBytes is only assigned after the whole stream is read, so a read error leaves it
        // empty rather than partly filled.
        try (InputStream in = getContentResolver().openInputStream(stream)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
            shareBytes = buffer.toByteArray();
        } catch (Exception ignored) {}
    }

    synchronized String pendingShareMeta() throws JSONException {
        // "{}" tells the page that no share is waiting, including after clearPendingShare.
        if (shareId == null) return "{}";
        // chunks rounds up. For 1,200,000 bytes: (1200000 + 524287) / 524288 = 3.
        return new JSONObject()
                .put("id", shareId)
                .put("name", shareName)
                .put("mime", shareMime)
                .put("size", shareBytes.length)
                .put("chunks", (shareBytes.length + SHARE_CHUNK_SIZE - 1) / SHARE_CHUNK_SIZE)
                .put("text", shareText)
                .toString();
    }

    /**
     * The base64 of slice index of the shared file, "" outside it.
     */
    synchronized String pendingShareChunk(int index) {
        // The long product keeps a large index from wrapping negative and passing the check. A
        // null shareBytes means the share was cleared.
        if (shareBytes == null || index < 0 || (long) index * SHARE_CHUNK_SIZE >= shareBytes.length) return "";
        int start = index * SHARE_CHUNK_SIZE;
        // The last slice is shorter. For 1,200,000 bytes, index 2 starts at 1,048,576 and encodes
        // 151,424 bytes. NO_WRAP keeps the base64 on one line.
        return Base64.encodeToString(shareBytes, start, Math.min(SHARE_CHUNK_SIZE, shareBytes.length - start), Base64.NO_WRAP);
    }

    synchronized void clearPendingShare(String id) {
        if (shareId != null && shareId.equals(id)) {
            // Both are cleared, so pendingShareMeta returns "{}" and pendingShareChunk returns "".
            // A different id changes nothing.
            shareId = null;
            shareBytes = null;
        }
    }

    // === Permissions ==================================================

    void ensureNotificationPermission() {
        // Below API 33 there is no runtime notification permission, so nothing is asked.
        if (Build.VERSION.SDK_INT >= 33) requestMissing(Manifest.permission.POST_NOTIFICATIONS);
    }

    void ensureAndroidPermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            requestMissing(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        } else {
            requestMissing(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        }
    }

    /**
     * One request for those not granted yet; none when all are.
     */
    private void requestMissing(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // The request is asynchronous and the answer isn't awaited here. Every such request uses
        // request code 1.
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), 1);
    }

    boolean hasRecordAudioPermission() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    boolean hasCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    // === Call audio and the ongoing-call service ======================

    private AudioManager audioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    void startCallAudioMode() {
        // Call mode and focus come first, then the speaker is turned on.
        pokeCallAudioPlayback();
        setSpeakerphoneOn(true);
    }

    void stopCallAudioMode() {
        AudioManager am = audioManager();
        // Undoes startCallAudioMode. abandonAudioFocus(null) pairs with the null listener that
        // requestAudioFocus was given.
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(false);
        am.abandonAudioFocus(null);
    }

    /**
     * Applies the call mode and the transient focus on the voice-call stream again.
     */
    void pokeCallAudioPlayback() {
        AudioManager am = audioManager();
        // Repeating this sets the same mode and asks for the same focus again, so calling it more
        // than once is harmless.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    void setSpeakerphoneOn(boolean enabled) {
        audioManager().setSpeakerphoneOn(enabled);
    }

    boolean isSpeakerphoneOn() {
        return audioManager().isSpeakerphoneOn();
    }

    void startCallForeground(String callId) {
        Intent intent = new Intent(this, NativeCallForegroundService.class);
        // The service gets the call id inside a JSON string in the "json" extra, for example
        // {"callId":"42"}.
        intent.putExtra("json", new JSONObject(Collections.singletonMap("callId", callId)).toString());
        // From API 26 a background start goes through startForegroundService, after which the
        // service must call startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
        else startService(intent);
    }

    void stopCallForeground(String callId) {
        // Stopping is a start command that carries the stop action, so the service ends itself.
        // callId isn't sent.
        startService(new Intent(this, NativeCallForegroundService.class).setAction("nl.dordevo.app.CALL_FOREGROUND_STOP"));
    }
}
