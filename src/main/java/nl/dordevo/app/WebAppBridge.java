/*
 * Exposes native Android functions to the page in the app's WebView through JavascriptInterface
 * methods. Each method delegates to WebViewMainActivity or to the notifier, update, push and
 * download helpers. Methods that change UI or activity state move onto the UI thread with
 * runOnUiThread, because WebView invokes these methods on its own background thread. Getters that
 * return a value call the activity directly. Each method catches exceptions and returns a fixed
 * fallback instead.
 */
package nl.dordevo.app;

import app.push.AttachmentDownloader;
import app.push.PushRegistry;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * JavaScript-bridge voor de web-app.
 *
 * In deze file zitten alleen native Android-hulpfuncties:
 * - toestellen/bestanden
 * - updates
 * - meldingen
 * - FCM
 * - native bellen
 */
    public class WebAppBridge {
      /**
       * The activity that hosts the WebView; almost every bridge call delegates to it.
       */
      private final WebViewMainActivity activity;
      WebAppBridge(WebViewMainActivity activity) { this.activity = activity; }

      /**
       * A constant reported to the page, not read from the installed package.
       */
      @JavascriptInterface public int appVersionCode() { return 114; }

      @JavascriptInterface
      public void ensureNotificationPermission() {
        try { activity.runOnUiThread(() -> activity.ensureNotificationPermission()); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void ensureAndroidPermissions() {
        try { activity.runOnUiThread(activity::ensureAndroidPermissions); } catch (Exception ignored) {}
      }

      /**
       * Runs the permission request, both channel creations and the token fetch on the UI thread.
       * Each is in its own try, so a failure in one still lets the later steps run.
       */
      @JavascriptInterface
      public void enableNativeNotifications() {
        try { activity.runOnUiThread(() -> {
          try { activity.ensureAndroidPermissions(); } catch (Exception ignored) {}
          try { CallNotifier.createIncomingCallChannel(activity); MessageNotifier.createGeneralChannel(activity); } catch (Exception ignored) {}
          try { PushRegistry.fetchToken(activity); } catch (Exception ignored) {}
        }); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void checkForUpdates() {
        try { activity.runOnUiThread(() -> AppUpdater.checkForUpdates(activity, true)); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void downloadUpdate() {
        try { activity.runOnUiThread(() -> AppUpdater.downloadUpdate(activity)); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public boolean hasRecordAudioPermission() {
        // Returns false on error, so the page treats the permission as missing.
        try { return activity.hasRecordAudioPermission(); } catch (Exception ignored) { return false; }
      }

      @JavascriptInterface
      public boolean hasCameraPermission() {
        try { return activity.hasCameraPermission(); } catch (Exception ignored) { return false; }
      }

      @JavascriptInterface
      public void registerFcmToken() {
        // Called directly on the bridge thread, unlike the token fetch inside
        // enableNativeNotifications.
        try { PushRegistry.fetchToken(activity); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void unregisterFcmToken() {
        try { PushRegistry.clearToken(activity); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public String fcmDebugStatus() {
        // On failure returns the exception's message, which may be null, instead of the status.
        try { return PushRegistry.getDebugInfo(activity); } catch (Exception e) { return e.getMessage(); }
      }


      @JavascriptInterface
      public void startCallAudioMode() {
        try { activity.runOnUiThread(activity::startCallAudioMode); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void stopCallAudioMode() {
        try { activity.runOnUiThread(activity::stopCallAudioMode); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void startCallForeground(String callId) {
        // The call id is passed through unchanged and may be null.
        try { activity.runOnUiThread(() -> activity.startCallForeground(callId)); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void stopCallForeground(String callId) {
        try { activity.runOnUiThread(() -> activity.stopCallForeground(callId)); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void showIncomingCall(String json) {
        try {
          // A null json is treated as an empty object, so every field takes its default. The
          // page's "from" key becomes "fromId" in the extras.
          JSONObject o = new JSONObject(json == null ? "{}" : json);
          String callId = o.optString("callId", "");
          // Cancellation is checked here before posting to the UI thread, and again inside
          // showIncomingCall.
          if (CallNotifier.isCallCancelled(activity, callId)) return;
          Bundle extras = new Bundle();
          extras.putString("fromId", o.optString("from", ""));
          extras.putString("fromName", o.optString("fromName", "Onbekend"));
          extras.putString("callId", callId);
          extras.putBoolean("video", o.optBoolean("video", false));
          activity.runOnUiThread(() -> CallNotifier.showIncomingCall(activity, extras));
        } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void cancelCallNotification(String callId) {
        try {
          activity.runOnUiThread(() -> {
            try {
              // Marks the call cancelled before removing the notification, so a later
              // showIncomingCall for the same id is suppressed for ten minutes.
              CallNotifier.markCallCancelled(activity, callId);
              NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
              if (nm != null) {
                if (callId != null && callId.length() != 0) {
                  // Uses the same hash as when the notification was shown, so only that call's
                  // notification is removed.
                  nm.cancel(CallNotifier.notificationIdForCall(callId));
                } else {
                  // Zonder callId: alle meldingen in het id-bereik van oproepen weghalen
                  StatusBarNotification[] active = nm.getActiveNotifications();
                  for (StatusBarNotification sbn : active) {
                    int id = sbn.getId();
                    // 730000 up to but not including 830000 is the full output range of
                    // notificationIdForCall.
                    if (id >= 730000 && id < 830000) nm.cancel(id);
                  }
                }
              }
            } catch (Exception ignored) {}
          });
        } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public String startFileSave(String fileId, String fileName) {
        try {
          // startFileSave, appendFileChunk and finishFileSave take the same fileId. On failure
          // this returns "" and shows a toast.
          return AttachmentDownloader.registerDownload(fileId, fileName);
        } catch (Exception e) {
          toast("Download mislukt: " + e.getMessage());
          return "";
        }
      }

      @JavascriptInterface
      public void saveBase64File(String fileId, String fileName, String base64) {
        try {
          AttachmentDownloader.saveAttachment(activity, fileId, fileName, base64);
        } catch (Exception e) {
          toast("Download mislukt: " + e.getMessage());
        }
      }

      @JavascriptInterface
      public void appendFileChunk(String fileId, String base64Chunk) {
        try {
          // Chunk errors are swallowed without a toast, unlike start, finish and single-shot
          // saves.
          AttachmentDownloader.appendContent(fileId, base64Chunk);
        } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void finishFileSave(String fileId) {
        try {
          AttachmentDownloader.finishDownload(activity, fileId);
        } catch (Exception e) {
          toast("Download mislukt: " + e.getMessage());
        }
      }

      @JavascriptInterface
      public void setSpeakerphoneOn(boolean enabled) {
        try { activity.runOnUiThread(() -> activity.setSpeakerphoneOn(enabled)); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public boolean isSpeakerphoneOn() {
        // Defaults to true on failure, unlike the permission checks, which default to false.
        try { return activity.isSpeakerphoneOn(); } catch (Exception ignored) { return true; }
      }

      @JavascriptInterface
      public void pokeCallAudioPlayback() {
        try { activity.runOnUiThread(activity::pokeCallAudioPlayback); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public void toast(String text) {
        // Null text is shown as an empty string, using the long duration.
        try { activity.runOnUiThread(() -> Toast.makeText(activity, text == null ? "" : text, Toast.LENGTH_LONG).show()); } catch (Exception ignored) {}
      }

      @JavascriptInterface
      public String pendingShareMeta() {
        // Falls back to "{}", an empty JSON object the page can still parse.
        try { return activity.pendingShareMeta(); } catch (Exception ignored) { return "{}"; }
      }

      @JavascriptInterface
      public String pendingShareChunk(int index) {
        // The index is passed through unchanged; failure gives "".
        try { return activity.pendingShareChunk(index); } catch (Exception ignored) { return ""; }
      }

      @JavascriptInterface
      public void clearPendingShare(String id) {
        try { activity.clearPendingShare(id); } catch (Exception ignored) {}
      }
}
