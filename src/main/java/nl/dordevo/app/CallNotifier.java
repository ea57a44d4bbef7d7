/*
 * Builds and shows the ringing notification for an incoming call, and keeps a short-lived record
 * of cancelled calls in shared preferences. showIncomingCall first makes sure the high-importance
 * ringtone channel exists. It then checks notification permission and the cancelled record, and
 * builds three PendingIntents (open, accept, decline) whose request codes all derive from the call
 * id. The same derived number is used as the notification id, so code that knows only the call id
 * can cancel the notification through notificationIdForCall. markCallCancelled writes the
 * timestamp that isCallCancelled later reads and expires.
 */
package nl.dordevo.app;

import app.push.PersonBuilders;
import app.push.NotificationBuilders;
import app.push.PushRegistry;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import compat.NotificationChannelFactory;

public abstract class CallNotifier {
  /**
   * Renders the launcher icon into a bitmap of at least 96 by 96 pixels, so a drawable that
   * reports no intrinsic size (-1) still yields a 96 by 96 image. Any failure returns null instead
   * of stopping the notification.
   */
  static Bitmap createAppIcon(Context context) {
    try {
      Drawable drawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
      int w = Math.max(96, drawable.getIntrinsicWidth());
      int h = Math.max(96, drawable.getIntrinsicHeight());
      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // Bounds span the whole canvas, so the drawable is scaled to fill the enlarged bitmap.
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
      return bitmap;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Does work only on API 26 and up, where channels exist. It is called before every incoming-call
   * notification. Each optional setting has its own try, so one failing setting doesn't prevent
   * the channel from being registered.
   */
  public static void createIncomingCallChannel(Context context) {
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = NotificationChannelFactory.create("incoming_calls_v115_heads_up", "Inkomende oproepen", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Inkomende oproepen met ringtone, Opnemen en Ophangen");
      channel.enableVibration(true);
      // Values alternate wait and vibrate times in milliseconds, starting with a wait: 450 off,
      // 140 on, 450 off, and so on. The builder passes the same array for devices below API 26.
      channel.setVibrationPattern(new long[]{450, 140, 450, 140, 700, 260, 700});
      try { channel.enableLights(true); } catch (Exception ignored) {}
      try { channel.setBypassDnd(true); } catch (Exception ignored) {}
      try {
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        channel.setSound(ringtone, attrs);
      } catch (Exception ignored) {}
      // Public visibility lets the caller's name show on a locked screen.
      channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.createNotificationChannel(channel);
    }
  }

  /**
   * FLAG_UPDATE_CURRENT makes a re-created matching PendingIntent take the new intent's extras. On
   * API 31 and up the result is mutable; below that it is immutable. MessageNotifier uses these
   * flags too.
   */
  static int callPendingIntentFlags() {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
    else flags |= PendingIntent.FLAG_IMMUTABLE;
    return flags;
  }

  /**
   * Returns true only if a cancel timestamp exists for the id and is no older than ten minutes,
   * and deletes older entries as they are read. Example: marked at 1,000,000 ms and checked at
   * 1,700,000 ms gives a difference of 700,000, which is above 600,000, so the entry is removed
   * and false is returned. A null or empty id, or any exception, gives false.
   */
  public static boolean isCallCancelled(Context context, String callId) {
    try {
      if (callId == null || callId.length() == 0) return false;
      SharedPreferences prefs = context.getSharedPreferences("kp_calls", Context.MODE_PRIVATE);
      long value = prefs.getLong("cancel_" + callId, 0L);
      if (value <= 0L) return false;
      // Een annulering blijft 10 minuten geldig
      if (System.currentTimeMillis() - value > 10 * 60 * 1000L) {
        prefs.edit().remove("cancel_" + callId).apply();
        return false;
      }
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Maps a call id into the range 730000 to 829999. The remainder keeps the sign of the hash, and
   * abs turns it into 0 to 99999. Example: null or "" hashes to 0, giving 730000; a hash of
   * -123456 leaves -23456, giving 753456. Different ids can map to the same number.
   */
  static int notificationIdForCall(String callId) {
    String id = callId == null ? "" : callId;
    return 730000 + Math.abs(id.hashCode() % 100000);
  }

  /**
   * Stores the current time under "cancel_" plus the call id, in the same preferences file that
   * isCallCancelled reads. A null or empty id is ignored, and apply writes asynchronously.
   */
  public static void markCallCancelled(Context context, String callId) {
    try {
      if (callId == null || callId.length() == 0) return;
      SharedPreferences prefs = context.getSharedPreferences("kp_calls", Context.MODE_PRIVATE);
      prefs.edit().putLong("cancel_" + callId, System.currentTimeMillis()).apply();
    } catch (Exception ignored) {}
  }

  /**
   * Reads fromId, fromName, callId and video from the extras. getString uses its default only when
   * a key is missing or null.
   */
  public static void showIncomingCall(Context context, Bundle extras) {
    createIncomingCallChannel(context);
    if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      try { PushRegistry.recordNotificationBlocked(context, "POST_NOTIFICATIONS ontbreekt"); } catch (Exception ignored) {}
      return;
    }
    String fromId = extras.getString("fromId", "");
    String fromName = extras.getString("fromName", "Onbekend");
    String callId = extras.getString("callId", "");
    // A call marked cancelled within the last ten minutes is dropped here, so a push that arrives
    // after the cancel mark doesn't start ringing.
    if (isCallCancelled(context, callId)) return;
    boolean video = extras.getBoolean("video", false);
    // Both ids are URL-encoded before they are placed in the path and the query.
    String encodedFrom = Uri.encode(fromId);
    String encodedCallId = Uri.encode(callId);
    String videoParam = video ? "&video=1" : "";
    String callerUrl = "https://app.example/call/" + encodedFrom + "?incoming=1&callId=" + encodedCallId + videoParam;
    // The accept URL is the caller URL with extra query flags appended, so it keeps the same path,
    // callId and video flag.
    String acceptUrl = callerUrl + "&voice=accept&native=1&autoAccept=1&mediaReady=1";

    Intent openIntent = new Intent(context, WebViewMainActivity.class);
    openIntent.putExtra("url", callerUrl);
    openIntent.putExtra("incomingCall", true);
    openIntent.putExtra("video", video);
    openIntent.setAction(Intent.ACTION_VIEW);
    openIntent.setData(Uri.parse(callerUrl));
    // These flags bring an existing activity instance to the front instead of stacking a new one.
    openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    int notificationId = notificationIdForCall(callId);
    PendingIntent openPi = PendingIntent.getActivity(context, notificationId, openIntent, callPendingIntentFlags());

    Intent acceptIntent = new Intent(context, WebViewMainActivity.class);
    acceptIntent.setAction("nl.dordevo.app.CALL_ACCEPT");
    acceptIntent.setData(Uri.parse(acceptUrl));
    acceptIntent.putExtra("url", acceptUrl);
    acceptIntent.putExtra("nativeAccept", true);
    acceptIntent.putExtra("fromId", fromId);
    acceptIntent.putExtra("callId", callId);
    acceptIntent.putExtra("video", video);
    acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    // Offsets +1 and +2 give the accept and decline PendingIntents request codes that differ from
    // the open one for this call.
    PendingIntent acceptPi = PendingIntent.getActivity(context, notificationId + 1, acceptIntent, callPendingIntentFlags());

    // Decline goes to a broadcast receiver, so declining doesn't open the activity.
    Intent declineIntent = new Intent(context, NativeCallActionReceiver.class).setAction("nl.dordevo.app.CALL_DECLINE");
    declineIntent.putExtra("fromId", fromId);
    declineIntent.putExtra("callId", callId);
    PendingIntent declinePi = PendingIntent.getBroadcast(context, notificationId + 2, declineIntent, callPendingIntentFlags());

    // An empty name that was present in the extras is not caught by the getString default, so it
    // is replaced here as well.
    String title = fromName == null || fromName.length() == 0 ? "Onbekend" : fromName;
    // From API 26 the builder is bound to the call channel. Below that, the priority, vibration
    // and sound set on the builder take the channel's place.
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? NotificationBuilders.createBuilder(context, "incoming_calls_v115_heads_up") : new Notification.Builder(context);
    Bitmap appIcon = createAppIcon(context);
    builder.setSmallIcon(context.getApplicationInfo().icon)
        .setLargeIcon(appIcon)
        .setContentTitle("Belt...")
        .setContentText(title)
        .setSubText("Buurtapp")
        .setContentIntent(openPi)
        .setOngoing(true)
        .setAutoCancel(false)
        .setShowWhen(true)
        .setWhen(System.currentTimeMillis())
        .setPriority(Notification.PRIORITY_MAX)
        .setCategory(Notification.CATEGORY_CALL)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setVibrate(new long[]{450, 140, 450, 140, 700, 260, 700})
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
        .setColor(Color.rgb(46, 207, 143));
    if (Build.VERSION.SDK_INT >= 26) builder.setColorized(true);

    // On API 31 and up the system call style draws the answer and decline buttons from the two
    // PendingIntents. Older versions get two plain actions, with accept first.
    if (Build.VERSION.SDK_INT >= 31) {
      Person.Builder personBuilder = PersonBuilders.createPersonBuilder().setName(title).setImportant(true);
      try { personBuilder.setIcon(Icon.createWithResource(context, context.getApplicationInfo().icon)); } catch (Exception ignored) {}
      Person caller = personBuilder.build();
      builder.setStyle(Notification.CallStyle.forIncomingCall(caller, declinePi, acceptPi));
    } else {
      Notification.Action.Builder declineAction = new Notification.Action.Builder(Icon.createWithResource(context, context.getApplicationInfo().icon), "Ophangen", declinePi);
      Notification.Action.Builder acceptAction = new Notification.Action.Builder(Icon.createWithResource(context, context.getApplicationInfo().icon), "Opnemen", acceptPi);
      builder.addAction(acceptAction.build());
      builder.addAction(declineAction.build());
    }
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses the same id as notificationId above, which cancelCallNotification recomputes from the
    // call id.
    if (nm != null) nm.notify(notificationIdForCall(callId), builder.build());
  }
}
