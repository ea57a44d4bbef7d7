package compat;

import android.app.NotificationChannel;

/**
 * Needs API 26; callers check the level.
 */
public abstract class NotificationChannelFactory {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

}
