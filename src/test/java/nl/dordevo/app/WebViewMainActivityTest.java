/*
 * Launches WebViewMainActivity under Robolectric and drives it through its WebView and the
 * "AndroidBridge" JavaScript interface registered on it. Tests check the start URL; how
 * notification, call, update and share Intents delivered through newIntent change what is loaded;
 * JavaScript dialogs; runtime permission requests; call audio and the call foreground service;
 * reading a shared file in chunks; and saving files into Downloads. launch takes the WebView as
 * the content view's first child and reads the bridge from it, so each call goes to the object the
 * page itself uses. No backend runs here, so network work ends in its error path.
 */
package nl.dordevo.app;

import static nl.dordevo.app.TestSupport.dialogViews;
import static nl.dordevo.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewMainActivityTest {

    private ActivityController<WebViewMainActivity> controller;
    private WebViewMainActivity activity;
    private WebView webView;
    private WebAppBridge bridge;
    private NotificationManager notifications;

    /**
     * Each launch replaces controller, activity, WebView and bridge; setup runs create, start and
     * resume, as Android does at launch.
     */
    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(WebViewMainActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (WebAppBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The last URL the WebView was told to load; every routing test asserts on it.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Before
    public void setUp() {
        // A plain main Intent, as the launcher sends.
        launch(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void launchShowsTheSiteRootWithTheBridgeAndChecksForUpdates() {
        assertEquals("https://streetline.example/", loaded());
        assertTrue(shadowOf(webView).getWebViewClient() != null && webView.getSettings().getJavaScriptEnabled());
        // 114 is the installed version code that the update tests compare against.
        assertEquals(114, bridge.appVersionCode());
        // Unlike BackendTest, nothing sets the stamp beforehand, so the launch itself ran an
        // update check.
        assertTrue(activity.getSharedPreferences("kp_update", Context.MODE_PRIVATE).getLong("last_check_at", 0) > 0);
    }

    @Test
    public void notificationUrlsReachTheRunningActivity() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Map<String, String> push = new HashMap<>();
        push.put("kind", "dm");
        push.put("fromId", "42");
        MessageNotifier.showNotification(activity, push);
        PendingIntent open = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        // Tapping is simulated by handing the notification's saved Intent to the running activity.
        controller.newIntent(shadowOf(open).getSavedIntent());
        assertEquals("https://app.example/dm/42", loaded());

        // A relative "url" extra is resolved against the site root, and its query string is kept.
        controller.newIntent(new Intent(activity, WebViewMainActivity.class).putExtra("url", "/call/7?resume=1"));
        assertEquals("https://streetline.example/call/7?resume=1", loaded());
    }

    @Test
    public void acceptingACallLoadsItAndRemovesItsNotification() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bundle call = new Bundle();
        call.putString("fromId", "7");
        call.putString("callId", "c1");
        CallNotifier.showIncomingCall(activity, call);
        Notification ringing = shadowOf(notifications).getNotification(CallNotifier.notificationIdForCall("c1"));
        // The accept action is the answer Intent that the ringing notification carries.
        PendingIntent accept = ringing.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT);
        controller.newIntent(shadowOf(accept).getSavedIntent());
        // Only the start of the URL is fixed: caller 7's call page with incoming, call id and
        // voice=accept parameters.
        assertTrue(loaded().startsWith("https://app.example/call/7?incoming=1&callId=c1&voice=accept"));
        // Accepting removes the ringing notification, so none is left.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void updateActionStartsTheDownload() throws Exception {
        // The kpUpdateAction extra starts the download without a dialog, toasting at once.
        controller.newIntent(new Intent().putExtra("kpUpdateAction", "download"));
        assertEquals("Update downloaden...", ShadowToast.getTextOfLatestToast());
        // No backend runs here, so the download ends in its error toast.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Update mislukt: "));
    }

    @Test
    public void pageDialogsAnswerThePage() throws Exception {
        // One-element arrays let the result callbacks store what the page would receive.
        boolean[] confirmed = {false};
        JsResult confirm = new JsResult(result -> confirmed[0] = result.getResult());
        // Returning true means the app handles the confirm itself through its own dialog.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, loaded(), "Zeker?", confirm));
        waitFor(() -> !dialogViews(Button.class).isEmpty());
        // The first button in layout order confirms, which makes the result true.
        dialogViews(Button.class).get(0).performClick();
        assertTrue(confirmed[0]);

        String[] answer = {null};
        JsPromptResult prompt = new JsPromptResult(result -> answer[0] = ((JsPromptResult) result).getStringResult());
        // The page's default value is prefilled in the input field.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, loaded(), "Naam?", "Piet", prompt);
        waitFor(() -> !dialogViews(EditText.class).isEmpty());
        EditText input = dialogViews(EditText.class).get(0);
        assertEquals("Piet", input.getText().toString());
        input.setText("Jan");
        // The second button returns whatever text is in the field.
        dialogViews(Button.class).get(1).performClick();
        assertEquals("Jan", answer[0]);
    }

    @Test
    public void permissionRequestsAskOnlyForWhatIsMissing() {
        // With the camera already granted, only notifications and microphone remain to request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.ensureAndroidPermissions();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(bridge.hasCameraPermission());
        assertFalse(bridge.hasRecordAudioPermission());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // ensureNotificationPermission asks for that one permission alone, even though the other
        // is granted too.
        bridge.ensureNotificationPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With everything granted no new request is made, so the last request is still the
        // previous one.
        bridge.ensureAndroidPermissions();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void callAudioFollowsThePage() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Call mode switches to in-communication, turns the speaker on and takes transient focus
        // on the voice-call stream.
        bridge.startCallAudioMode();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(bridge.isSpeakerphoneOn());
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);

        bridge.setSpeakerphoneOn(false);
        assertFalse(audio.isSpeakerphoneOn());
        bridge.stopCallAudioMode();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // A poke re-enters communication mode after stop has set it back to normal.
        bridge.pokeCallAudioPlayback();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void callForegroundServiceShowsTheOngoingCallUntilStopped() throws Exception {
        // The bridge starts the service with an Intent whose "json" extra names the call.
        bridge.startCallForeground("c1");
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("c1", new JSONObject(start.getStringExtra("json")).getString("callId"));
        // The service is created and started with that same Intent, as Android would.
        NativeCallForegroundService service = Robolectric.buildService(NativeCallForegroundService.class, start)
                .create().startCommand(0, 1).get();
        assertEquals("Audio-oproep actief", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        bridge.stopCallForeground("c1");
        // The stop request is delivered as a second start command, with start id 2; the service
        // then leaves the foreground and stops itself.
        service.onStartCommand(shadowOf(activity.getApplication()).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Shares one file: the app's update provider's file, under a display name of its own. */
    public static class SharedFileProvider extends UpdateApkProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"foto.jpg"});
            return cursor;
        }
    }

    @Test
    public void sharedFileIsReadBackInChunksAndCleared() throws Exception {
        // 700 × 1024 = 716,800 random bytes, enough to need two chunks.
        byte[] bytes = new byte[700 * 1024];
        new Random(1).nextBytes(bytes);
        // Placed where the update provider reads its file, so the test provider serves these
        // bytes.
        File file = new File(activity.getCacheDir(), "updates/dordevo-update.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // Registered under the authority that the shared URI below uses.
        Robolectric.setupContentProvider(SharedFileProvider.class, "share.test");
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://share.test/dordevo-update.apk")));

        // A share does not change the loaded page; the page fetches it through the bridge.
        assertEquals("https://streetline.example/", loaded());
        JSONObject meta = new JSONObject(bridge.pendingShareMeta());
        assertEquals("foto.jpg", meta.getString("name"));
        assertEquals("image/jpeg", meta.getString("mime"));
        assertEquals(bytes.length, meta.getInt("size"));
        assertEquals(2, meta.getInt("chunks"));
        byte[] first = Base64.decode(bridge.pendingShareChunk(0), Base64.DEFAULT);
        byte[] second = Base64.decode(bridge.pendingShareChunk(1), Base64.DEFAULT);
        assertEquals(bytes.length, first.length + second.length);
        // The second chunk starts at the byte just after the first ends, so together they give the
        // file in order.
        assertEquals(bytes[first.length], second[0]);
        // A chunk index past the end yields an empty string.
        assertEquals("", bridge.pendingShareChunk(2));

        // A clear with the wrong id keeps the share; only its own id clears it, leaving "{}".
        bridge.clearPendingShare("another");
        bridge.clearPendingShare(meta.getString("id"));
        assertEquals("{}", bridge.pendingShareMeta());

        // Styled shared text reaches the page as plain text, its spans dropped.
        SpannableString styled = new SpannableString("kijk hier");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, styled));
        assertEquals("kijk hier", new JSONObject(bridge.pendingShareMeta()).getString("text"));
    }

    @Test
    public void filesAreSavedIntoDownloads() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Saving returns the id it was given; the slash is dropped from the name, so
        // "../brief.txt" is saved as "..brief.txt" inside Downloads.
        assertEquals("f1", bridge.startFileSave("f1", "../brief.txt"));
        bridge.appendFileChunk("f1", Base64.encodeToString("Beste ".getBytes(), Base64.NO_WRAP));
        bridge.appendFileChunk("f1", Base64.encodeToString("buur".getBytes(), Base64.NO_WRAP));
        bridge.finishFileSave("f1");
        assertEquals("Beste buur", new String(Files.readAllBytes(new File(downloads, "..brief.txt").toPath())));
        assertEquals("Opgeslagen in Downloads: ..brief.txt", ShadowToast.getTextOfLatestToast());

        // A whole file can also be saved in one call.
        bridge.saveBase64File("f2", "foto.jpg", Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(downloads, "foto.jpg").toPath()));

        bridge.startFileSave("f3", "kapot.txt");
        bridge.appendFileChunk("f3", Base64.encodeToString("Beste ".getBytes(), Base64.NO_WRAP));
        // One chunk that is not Base64 fails the whole save: a failure toast is shown and no file
        // is written.
        bridge.appendFileChunk("f3", "not base64!");
        bridge.appendFileChunk("f3", Base64.encodeToString("morgen.".getBytes(), Base64.NO_WRAP));
        bridge.finishFileSave("f3");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download mislukt: "));
        assertFalse(new File(downloads, "kapot.txt").exists());
        // An empty id is refused, answered with an empty string.
        assertEquals("", bridge.startFileSave("", "x.txt"));
        // Data that does not decode fails the one-call save in the same way, and no file is
        // written.
        bridge.saveBase64File("f4", "x.txt", "x");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download mislukt: "));
        assertFalse(new File(downloads, "x.txt").exists());

        bridge.toast("Klaar");
        assertEquals("Klaar", ShadowToast.getTextOfLatestToast());
    }
}
