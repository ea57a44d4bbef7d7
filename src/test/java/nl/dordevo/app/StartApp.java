package nl.dordevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.Backend;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its Android host here: `mvn -q test -Dtest=StartApp`. The
 * backend stand-in serves this build's resource package as the installed version (114), then the
 * launcher activity starts the way Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend(new File("target/resources.ap_"), 114, "114", "");
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(start, launch).setup().get();
            WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("WebView loaded " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("JavaScript interface AndroidBridge: "
                    + shadowOf(webView).getJavascriptInterface("AndroidBridge").getClass().getName());
        } finally {
            backend.stop();
        }
    }
}
