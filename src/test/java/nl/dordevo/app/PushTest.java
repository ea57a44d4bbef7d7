/*
 * Delivers push messages to NativeFcmMessagingService as Intents and checks what follows: message
 * notifications and where tapping them leads, incoming-call notifications and their cancellation,
 * update offers cached in "kp_update", token storage, bridge calls that show or cancel calls,
 * enabling native notifications, and the boot and package-replaced broadcasts. push packs
 * alternating key and value strings into the extras of a messaging-event Intent, and deliver
 * creates the service and starts it with that Intent. Each test starts with the notification
 * permission granted; one test revokes it to see the blocked status.
 */
package nl.dordevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Delivers a push the way the push SDK does: an Intent started on the messaging service. */
    private static void deliver(Intent intent) {
        // The service receives the push Intent in onStartCommand, with flags 0 and start id 1.
        Robolectric.buildService(NativeFcmMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Arguments go in pairs; an odd count makes the last key read past the array and throw.
     */
    private static void push(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        deliver(intent);
    }

    /**
     * The bridge reports its state as a JSON string; tests read its "token" and "blocked" fields.
     */
    private JSONObject debugStatus(WebAppBridge bridge) throws Exception {
        return new JSONObject(bridge.fcmDebugStatus());
    }

    /**
     * Each call has its own notification, found under an id derived from its call id.
     */
    private Notification callNotification(String callId) {
        return shadowOf(notifications).getNotification(CallNotifier.notificationIdForCall(callId));
    }

    @Test
    public void messagePushesShowNotificationsExceptSilentOnes() {
        // A direct-message push shows a notification whose tap intent carries the conversation URL
        // for sender 42.
        push("kind", "dm", "fromId", "42", "title", "Anna", "body", "Hoi!");
        Notification dm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Anna", dm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://app.example/dm/42", shadowOf(dm.contentIntent).getSavedIntent().getStringExtra("url"));

        // nativeSilent suppresses the notification, so the count stays at 1.
        push("title", "Stil", "nativeSilent", "1");
        assertEquals(1, shadowOf(notifications).size());

        // Title and body are also read from a nested "notification" bundle; with no kind, the tap
        // opens the member page.
        Bundle part = new Bundle();
        part.putString("title", "Nieuws");
        part.putString("body", "Er is iets gebeurd");
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("notification", part));
        assertEquals(2, shadowOf(notifications).size());
        Notification news = shadowOf(notifications).getAllNotifications().get(1);
        assertEquals("Er is iets gebeurd", news.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://app.example/member", shadowOf(news.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    @Test
    public void callPushesRingUnlessStaleOrCancelled() {
        // "type" and "kind" are both accepted as the push kind.
        push("type", "call", "callId", "c1", "fromId", "7", "fromName", "Bob");
        assertEquals("Bob", callNotification("c1").extras.getString(Notification.EXTRA_TEXT));

        // createdAt is 3 × 60 × 1000 = 180,000 ms in the past, which counts as stale, so nothing
        // rings.
        push("kind", "call", "callId", "c2", "createdAt", String.valueOf(System.currentTimeMillis() - 3 * 60 * 1000));
        assertNull(callNotification("c2"));

        // A hangup action removes call c1's notification and records the call as cancelled.
        push("callAction", "hangup", "callId", "c1");
        assertNull(callNotification("c1"));
        assertTrue(CallNotifier.isCallCancelled(app, "c1"));
        // A repeat ring for a cancelled call stays silent.
        push("type", "call", "callId", "c1", "fromId", "7");
        assertNull(callNotification("c1"));

        push("type", "call", "callId", "c3");
        // A call_cancel kind ends the ringing just as a hangup action does.
        push("kind", "call_cancel", "callId", "c3");
        assertNull(callNotification("c3"));
    }

    @Test
    public void updatePushIsCachedAndNotifiedWhenNewer() {
        // 114 equals the installed version, so no notification is posted.
        push("type", "update", "versionCode", "114");
        assertEquals(0, shadowOf(notifications).size());

        // 120 is newer: it is notified, and its code and download URL are cached.
        push("kind", "update", "versionCode", "120", "versionName", "1.2.0");
        assertEquals("App-update beschikbaar", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        SharedPreferences update = app.getSharedPreferences("kp_update", Context.MODE_PRIVATE);
        assertEquals(120, update.getInt("cached_version_code", 0));
        assertEquals("https://app.example/android/latest.apk", update.getString("cached_url", ""));
    }

    @Test
    public void tokensAreStoredAndFetchedAgainAfterDeletedMessages() throws Exception {
        // The bridge needs a set-up activity to work on.
        WebAppBridge bridge = new WebAppBridge(Robolectric.buildActivity(WebViewMainActivity.class).setup().get());
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        assertEquals("token-1", debugStatus(bridge).getString("token"));
        // A deleted-messages event leaves a non-empty token in place.
        deliver(new Intent("com.google.firebase.messaging.DELETED"));
        assertEquals("token-1", debugStatus(bridge).getString("token"));
        assertFalse(debugStatus(bridge).getString("token").isEmpty());

        // Unregistering empties the stored token; registering fetches a new one.
        bridge.unregisterFcmToken();
        assertEquals("", debugStatus(bridge).getString("token"));
        bridge.registerFcmToken();
        assertFalse(debugStatus(bridge).getString("token").isEmpty());
    }

    @Test
    public void bridgeShowsAndCancelsIncomingCalls() throws Exception {
        WebAppBridge bridge = new WebAppBridge(Robolectric.buildActivity(WebViewMainActivity.class).setup().get());
        // With null data nothing is posted: after c1 is cancelled below, only c2's notification is
        // left, so the count is 1.
        MessageNotifier.showNotification(app, null);
        bridge.showIncomingCall("{\"callId\":\"c1\",\"from\":\"7\",\"fromName\":\"Eva\"}");
        // A call with no caller name still rings.
        bridge.showIncomingCall("{\"callId\":\"c2\",\"from\":\"8\"}");
        assertEquals("Eva", callNotification("c1").extras.getString(Notification.EXTRA_TEXT));

        bridge.cancelCallNotification("c1");
        assertNull(callNotification("c1"));
        assertNotNull(callNotification("c2"));
        // A null call id cancels nothing; c2 stays.
        bridge.cancelCallNotification(null);
        assertEquals(1, shadowOf(notifications).size());

        // Without the notification permission a call is not shown, and the debug status tells why.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.showIncomingCall("{\"callId\":\"c3\"}");
        assertNull(callNotification("c3"));
        assertEquals("POST_NOTIFICATIONS ontbreekt", debugStatus(bridge).getString("blocked"));
    }

    @Test
    public void enablingNativeNotificationsAsksCreatesChannelsAndFetchesTheToken() throws Exception {
        // Denied first, so enabling has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WebViewMainActivity activity = Robolectric.buildActivity(WebViewMainActivity.class).setup().get();
        WebAppBridge bridge = new WebAppBridge(activity);
        bridge.enableNativeNotifications();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The channels are created even before the permission is granted.
        assertNotNull(notifications.getNotificationChannel("incoming_calls_v115_heads_up"));
        assertNotNull(notifications.getNotificationChannel("general_notifications_v112"));
        assertFalse(debugStatus(bridge).getString("token").isEmpty());
    }

    @Test
    public void bootPreparesPushAndPackageReplacedClearsTheUpdateState() {
        SharedPreferences update = app.getSharedPreferences("kp_update", Context.MODE_PRIVATE);
        SharedPreferences push = app.getSharedPreferences("kp_push", Context.MODE_PRIVATE);
        // Stale update state as a previous run could leave it: an install pending and version 120
        // already notified.
        update.edit().putBoolean("pending_install", true).putInt("last_notified_code", 120).commit();

        // Boot keeps the pending install, creates the update channel and fetches a push token.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(update.getBoolean("pending_install", false));
        assertNotNull(notifications.getNotificationChannel("app_updates_v1"));
        assertNotNull(push.getString("token", null));
        // The token is fetched once more after 5 s.
        push.edit().remove("token").commit();
        // Advancing the looper by 5 s runs the delayed second fetch, which stores a token again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(push.getString("token", null));

        // After the app is replaced, pending_install is cleared and last_notified_code is reset to
        // 114, the installed version.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(update.getBoolean("pending_install", false));
        assertEquals(114, update.getInt("last_notified_code", 0));
    }

    @Test
    public void delegationServiceStarts() {
        // Passes as long as creating the service does not throw.
        assertNotNull(Robolectric.buildService(DelegationService.class).create().get());
    }
}
