/*
 * Wraps the Notification.Builder constructor that takes a channel id, so each builder is tied to
 * that channel.
 */
package app.push;

import android.app.Notification;
import android.content.Context;

/**
 * Needs API 26; callers check the level.
 */
public abstract class NotificationBuilders {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

}
