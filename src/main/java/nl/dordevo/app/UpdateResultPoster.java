package nl.dordevo.app;

import android.widget.Toast;

/**
 * Handelt de uitslag van een updatecheck af op de main thread: toont een
 * "update beschikbaar"-notificatie en download-prompt wanneer nodig.
 */
class UpdateResultPoster implements Runnable {
        final UpdateCheckTask owner;
        final AppUpdater.UpdateInfo info;

        UpdateResultPoster(UpdateCheckTask owner, AppUpdater.UpdateInfo info) {
            this.owner = owner;
            this.info = info;
        }

        public void run() {
            // An available update with a code no higher than the installed one gets no
            // notification, but the prompt is still shown.
            if (info != null && info.available) {
                // Toon zowel een notificatie als een download-prompt.
                AppUpdater.showUpdateNotification(owner.activity, info);
                AppUpdater.promptDownload(owner.activity, info);
            } else if (owner.showErrors) {
                Toast.makeText(owner.activity, "Je app is al up-to-date.", Toast.LENGTH_LONG).show();
            }
        }
    }
