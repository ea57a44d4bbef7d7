package nl.dordevo.app;

import android.app.Activity;

import java.io.File;

/**
 * Vraagt na de download om de installatie te openen. Lukt het tonen van de dialoog niet, dan
 * wordt de installer direct geopend.
 */
class InstallPromptTask implements Runnable {
        final Activity activity;
        final File apkFile;

        InstallPromptTask(Activity activity, File apkFile) {
            this.activity = activity;
            this.apkFile = apkFile;
        }

        public void run() {
            try {
                Dialogs.showConfirm(activity,
                        "Update gedownload",
                        "De update staat klaar. Wil je de installatie nu openen?",
                        "Installeren", "Later",
                        new InstallLauncher(this),
                        null);
            } catch (Exception dialogError) {
                // If the dialog cannot be shown, the installer is opened directly. installApk may
                // instead send the user to the install-permission settings.
                try { AppUpdater.installApk(activity, apkFile); } catch (Exception ignore) { }
            }
        }
    }
