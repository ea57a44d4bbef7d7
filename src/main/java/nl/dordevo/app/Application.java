/*
 * Application subclass whose onCreate only runs the platform's default startup and adds nothing.
 */
package nl.dordevo.app;

public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();

    }

}
