/*
 * Runs on the thread started by checkForUpdates: it calls fetchUpdateInfo and passes the result,
 * even one with no update available, to UpdateResultPoster on the UI thread. A thrown exception
 * only becomes a toast when showErrors is set; otherwise the failed check stays silent.
 */
package nl.dordevo.app;

import android.app.Activity;
import android.widget.Toast;

/**
 * Updatecheck op een achtergrond-thread. Bij showErrors wordt een mislukte check als toast getoond.
 */
class UpdateCheckTask implements Runnable {
        final Activity activity;
        final boolean showErrors;

        UpdateCheckTask(Activity activity, boolean showErrors) {
            this.activity = activity;
            this.showErrors = showErrors;
        }

        public void run() {
            try {
                AppUpdater.UpdateInfo info = AppUpdater.fetchUpdateInfo(activity);
                activity.runOnUiThread(new UpdateResultPoster(this, info));
            } catch (final Exception e) {
                if (showErrors) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, "Updatecheck mislukt: " + AppUpdater.orUnknown(e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
