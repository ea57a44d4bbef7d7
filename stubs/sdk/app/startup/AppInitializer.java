/*
 * Stand-in for the push SDK's initializer: it remembers, once, the application context in which the
 * FirebaseMessaging stand-in keeps its token.
 */
package app.startup;

import android.content.Context;

public final class AppInitializer {

    private static Context applicationContext;

    private AppInitializer() {
    }

    public static synchronized void initialize(Context context) {
        if (applicationContext == null) applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

}
