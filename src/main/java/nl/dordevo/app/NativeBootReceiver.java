/*
 * Broadcast receiver that handles any delivered broadcast: after a package replacement it first
 * clears the stored update state, then it recreates the call, message and update notification
 * channels and fetches the push token, once now and again after five seconds.
 */
package nl.dordevo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.PushRegistry;

public class NativeBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String action = intent == null ? "" : intent.getAction();
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                AppUpdater.clearUpdateState(context);
            }
            CallNotifier.createIncomingCallChannel(context);
            MessageNotifier.createGeneralChannel(context);
            AppUpdater.createUpdateChannel(context);
            PushRegistry.fetchToken(context);
            PushRegistry.scheduleFetchToken(context, 5000L);
        } catch (Exception ignored) {
         }
    }
}
