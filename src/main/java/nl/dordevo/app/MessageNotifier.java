/*
 * Shows general push notifications, such as messages and other updates, from a key-value data map.
 * showNotification makes sure the general channel exists and checks notification permission. It
 * reads the title and body with fallbacks and picks a target page through resolveTargetUrl,
 * turning a relative path into a full address on the web app's origin. The posted notification
 * opens WebViewMainActivity with that url when tapped. Both the PendingIntent request code and the
 * notification id are hashed from content, so a repeat replaces the earlier notification instead
 * of stacking.
 */
package nl.dordevo.app;

import app.push.NotificationBuilders;
import app.push.PushRegistry;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

import compat.NotificationChannelFactory;

public abstract class MessageNotifier {
  /**
   * Does work only on API 26 and up. The vibration pattern is a 180 ms wait, a 90 ms buzz and a
   * 180 ms wait. Private lock-screen visibility hides the content on a secure lock screen.
   */
  public static void createGeneralChannel(Context context) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = NotificationChannelFactory.create("general_notifications_v112", "Meldingen", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Berichten, vriendschappen en quest updates");
      channel.enableVibration(true);
      channel.setVibrationPattern(new long[]{180, 90, 180});
      try {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        channel.setSound(sound, attrs);
      } catch (Exception ignored) {}
      channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.createNotificationChannel(channel);
    }
  }

  /**
   * Returns first when it is non-empty, otherwise second, with null mapped to "", so the result is
   * never null.
   */
  private static String firstNonEmpty(String first, String second) {
    if (first != null && first.length() > 0) return first;
    return second == null ? "" : second;
  }

  /**
   * A null map, a missing key or an empty value all give the fallback. Values are cast to String.
   */
  private static String mapValueOr(Map map, String key, String fallback) {
    String value = map == null ? null : (String) map.get(key);
    if (value == null || value.length() == 0) return fallback;
    return value;
  }

  private static String resolveTargetUrl(Map data) {
    String url = mapValueOr(data, "url", "");
    String tag = mapValueOr(data, "tag", "");
    // "kind" takes priority over "type".
    String type = mapValueOr(data, "kind", mapValueOr(data, "type", ""));
    // The sender id is the first non-empty value of fromId, kpFromId, dmUserId and chatUserId, in
    // that order.
    String userId = firstNonEmpty(firstNonEmpty(mapValueOr(data, "fromId", ""), mapValueOr(data, "kpFromId", "")), firstNonEmpty(mapValueOr(data, "dmUserId", ""), mapValueOr(data, "chatUserId", "")));
    // Berichtmeldingen zonder specifieke url openen het gesprek met de afzender
    if (("dm".equals(type) || tag.startsWith("dm:")) && (url.length() == 0 || "/".equals(url) || "/member".equals(url))) {
      String safeId = userId;
      // When no id key is set, the id is taken from after the "dm:" prefix. Example: type "dm",
      // url "/", tag "dm:42" and no id keys give "/dm/42".
      if (safeId.length() == 0 && tag.startsWith("dm:")) safeId = tag.substring(3);
      if (safeId.length() > 0) url = "/dm/" + Uri.encode(safeId);
    }
    // Default page when no url is given and no conversation applies.
    if (url.length() == 0) url = "/member";
    return url;
  }

  public static void showNotification(Context context, Map data) {
    createGeneralChannel(context);
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      try { PushRegistry.recordNotificationBlocked(context, "POST_NOTIFICATIONS ontbreekt"); } catch (Exception ignored) {}
      return;
    }
    String title = mapValueOr(data, "title", "Buurtapp");
    String body = mapValueOr(data, "body", "Je hebt een nieuwe melding.");
    String url = resolveTargetUrl(data);
    // Only relative paths get the origin prefixed; absolute addresses pass through unchanged.
    if (url.startsWith("/")) url = "https://app.example" + url;
    Intent intent = new Intent(context, WebViewMainActivity.class);
    intent.putExtra("url", url);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // The request code comes from the url hash, so notifications for the same url share one
    // PendingIntent, whose extras FLAG_UPDATE_CURRENT refreshes.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, Math.abs(url.hashCode()), intent, CallNotifier.callPendingIntentFlags());
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationBuilders.createBuilder(context, "general_notifications_v112") : new Notification.Builder(context);
    builder.setSmallIcon(context.getApplicationInfo().icon)
        .setContentTitle(title)
        .setContentText(body)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis())
        .setPriority(Notification.PRIORITY_HIGH)
        .setDefaults(Notification.DEFAULT_ALL)
        .setVisibility(Notification.VISIBILITY_PRIVATE);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The id lies in 810000 to 909999 and is derived from title, body and url, so identical
    // content replaces the earlier notification instead of adding a second.
    if (nm != null) nm.notify(810000 + Math.abs((title + body + url).hashCode() % 100000), builder.build());
  }
}
