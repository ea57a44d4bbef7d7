/*
 * Stand-in for the push SDK's initializer: it remembers the application context in which the
 * FirebaseMessaging stand-in keeps its token (the latest one, as each test has its own application).
 */
package app.startup;

import android.content.Context;

public final class AppInitializer {

    private static Context applicationContext;

    private AppInitializer() {
    }

    public static synchronized void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }

}
