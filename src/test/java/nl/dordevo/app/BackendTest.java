package nl.dordevo.app;

import static nl.dordevo.app.TestSupport.dialogViews;
import static nl.dordevo.app.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import backend.Backend;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update and hang-up jobs, run against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The same "kp_update" preferences the app's update code uses; tests read and reset
     * last_check_at here to steer the six-hour schedule.
     */
    private final SharedPreferences updateState = app.getSharedPreferences("kp_update", Context.MODE_PRIVATE);
    private final File apk = new File(app.getFilesDir(), "latest.apk");
    private Backend backend;
    private ActivityController<WebViewMainActivity> controller;
    private WebViewMainActivity activity;
    private WebAppBridge bridge;

    private void serve(int versionCode) throws Exception {
        stopBackend();
        backend = new Backend(apk, versionCode, "1.2.0", "Sneller bellen");
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
        backend = null;
    }

    /**
     * A fresh activity is set up (created, started, resumed) and a new bridge is bound to it; the
     * background-check test calls this again after clearing the stamp, so that the launch itself
     * checks.
     */
    private void launch() {
        controller = Robolectric.buildActivity(WebViewMainActivity.class).setup();
        activity = controller.get();
        bridge = new WebAppBridge(activity);
    }

    @Before
    public void setUp() throws Exception {
        // Without this grant the update notifications the tests look up would not be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        byte[] bytes = new byte[4096];
        // The fixed seed gives the same bytes on every run.
        new Random(2).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        // Only the background-check test lets the launch check for updates.
        updateState.edit().putLong("last_check_at", System.currentTimeMillis()).commit();
        launch();
    }

    /**
     * The update check posts its notification under this id; null means none is showing.
     */
    private Notification updateNotification() {
        return shadowOf(notifications).getNotification(940001);
    }

    @Test
    public void explicitCheckOffersANewerVersionOrSaysWhy() throws Exception {
        serve(120);
        bridge.checkForUpdates();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Update beschikbaar", dialogViews(TextView.class).get(0).getText().toString());
        assertEquals("App-update beschikbaar", updateNotification().extras.getString(Notification.EXTRA_TITLE));

        // The version equals the installed one, so the check ends in a toast instead of a dialog.
        serve(114);
        bridge.checkForUpdates();
        waitFor(() -> "Je app is al up-to-date.".equals(ShadowToast.getTextOfLatestToast()));

        // With no server the request fails, and the toast shows the error after its fixed prefix.
        stopBackend();
        bridge.checkForUpdates();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Updatecheck mislukt: "));
    }

    @Test
    public void downloadIsVerifiedBeforeTheInstallerOpensIt() throws Exception {
        serve(120);
        // With installs allowed, the verified download goes straight to the installer instead of
        // the settings screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.downloadUpdate();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The installer is handed a content URI from the app's own provider under a fixed file
        // name, not a file path.
        assertEquals("content://nl.dordevo.app.updateapk/dordevo-update.apk", install.getDataString());
        // Reading through that URI must give back the served APK byte for byte.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
        assertEquals("Update gedownload", shadowOf(notifications).getNotification(940002).extras.getString(Notification.EXTRA_TITLE));
        // The provider serves only that one name; any other path fails to open.
        assertThrows(FileNotFoundException.class,
                () -> app.getContentResolver().openInputStream(Uri.parse("content://nl.dordevo.app.updateapk/other.apk")));

        // The served file no longer matches the sha256 the backend announces.
        Files.write(apk.toPath(), "ander bestand".getBytes());
        bridge.downloadUpdate();
        waitFor(() -> "Update mislukt: APK-controle mislukt".equals(ShadowToast.getTextOfLatestToast()));
        // A file that fails the check is removed from the cache's updates directory, not left
        // behind.
        assertFalse(new File(app.getCacheDir(), "updates/dordevo-update.apk").exists());
    }

    @Test
    public void installWaitsForThePermissionAndIsOfferedAgainOnReturn() throws Exception {
        serve(120);
        bridge.downloadUpdate();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Without install permission, the download opens the unknown-sources settings screen
        // first.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // Returning while still not allowed must start nothing.
        controller.pause().resume();
        assertNull(shadowOf(activity).peekNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once allowed, returning offers the downloaded update in a dialog; the dialog's last
        // button opens the installer.
        controller.pause().resume();
        assertEquals("Update gedownload", dialogViews(TextView.class).get(0).getText().toString());
        List<Button> buttons = dialogViews(Button.class);
        buttons.get(buttons.size() - 1).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backgroundCheckRunsEvery6HoursAndNotifiesEachVersionOnce() throws Exception {
        serve(120);
        // Without a stamp the check is due, so the launch below checks and notifies version 120.
        updateState.edit().remove("last_check_at").commit();
        launch();
        waitFor(() -> updateNotification() != null);
        long checkedAt = updateState.getLong("last_check_at", 0);
        notifications.cancelAll();
        // Run right after a check, the background job finds it too early and leaves the stamp as
        // it was.
        AppUpdater.checkUpdateInBackground(app);
        assertEquals(checkedAt, updateState.getLong("last_check_at", 0));

        // 6 × 60 × 60 × 1000 = 21,600,000 ms; a stamp exactly that old already counts as due.
        long sixHoursEarlier = checkedAt - 6 * 60 * 60 * 1000L;
        updateState.edit().putLong("last_check_at", sixHoursEarlier).commit();
        AppUpdater.checkUpdateInBackground(app);
        assertNotEquals(sixHoursEarlier, updateState.getLong("last_check_at", 0));
        // The check runs and restamps, but version 120 was already notified once, so after a
        // second nothing has reappeared.
        Thread.sleep(1000);
        assertNull(updateNotification());

        // Version 121 has not been notified yet, so it is notified.
        serve(121);
        updateState.edit().putLong("last_check_at", sixHoursEarlier).commit();
        AppUpdater.checkUpdateInBackground(app);
        waitFor(() -> updateNotification() != null);
    }

    @Test
    public void declineSignalsTheHangupAndAcceptOpensOnlyAppUrls() throws Exception {
        serve(114);
        // The hang-up request must carry the site's session cookie, as asserted below.
        CookieManager.getInstance().setCookie("https://streetline.example/", "sid=abc");
        app.sendBroadcast(new Intent(app, NativeCallActionReceiver.class).setAction("nl.dordevo.app.CALL_DECLINE")
                .putExtra("fromId", "7").putExtra("callId", "c5"));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !backend.signals.isEmpty());
        // The decline is sent to the server as a hangup signal addressed to the caller and naming
        // the call.
        assertEquals("{\"to\":\"7\",\"callId\":\"c5\",\"kind\":\"hangup\"}", backend.signals.get(0).body());
        assertEquals("sid=abc", backend.signals.get(0).cookie());
        // Marked cancelled, so a later push for this call does not ring again.
        assertTrue(CallNotifier.isCallCancelled(app, "c5"));

        Intent accept = new Intent(app, NativeCallActionReceiver.class).setAction("nl.dordevo.app.CALL_ACCEPT");
        // A URL on a foreign host is not loaded; the site root is started instead.
        app.sendBroadcast(new Intent(accept).putExtra("url", "https://elders.example/call/7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://streetline.example/", shadowOf(app).getNextStartedActivity().getDataString());
        // A relative path is resolved against the site root and loaded in the running WebView, and
        // call audio mode is switched on.
        app.sendBroadcast(new Intent(accept).putExtra("url", "/call/7"));
        shadowOf(Looper.getMainLooper()).idle();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://streetline.example/call/7", shadowOf(webView).getLastLoadedUrl());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
    }
}
