/*
 * Runs when the install dialog is confirmed and calls installApk with the activity and file held
 * by its InstallPromptTask, turning any thrown exception into a long toast with the message.
 */
package nl.dordevo.app;

import android.widget.Toast;

/** Start de installer voor de wachtende APK. */
class InstallLauncher implements Runnable {
        final InstallPromptTask owner;
        InstallLauncher(InstallPromptTask owner) { this.owner = owner; }

        public void run() {
            try {
                AppUpdater.installApk(owner.activity, owner.apkFile);
            } catch (Exception e) {
                Toast.makeText(owner.activity,
                        "Installatie openen mislukt: " + AppUpdater.orUnknown(e.getMessage()),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
