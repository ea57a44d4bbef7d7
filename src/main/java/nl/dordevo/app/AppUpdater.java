/*
 * Checks a server endpoint for a newer APK, stores the answer in the "kp_update" shared
 * preferences, posts notifications, downloads the APK into the cache directory while hashing it
 * with SHA-256, and hands it to the system installer through a content URI. Background checks,
 * explicit checks and map data from processRemoteUpdate all end in UpdateInfo, saveCache and
 * showUpdateNotification. The preferences are shared state: last_check_at throttles background
 * checks, last_notified_code stops repeat notifications, and pending_install lets
 * resumePendingInstall reopen the installer once installing is allowed. Network work runs on new
 * threads, and toasts and dialogs are posted back with runOnUiThread.
 */
package nl.dordevo.app;

import app.push.NotificationBuilders;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

import compat.NotificationChannelFactory;

import org.json.JSONObject;

/**
 * In-app APK-updates: updatecheck bij de server, download met SHA-256-controle en het openen
 * van de systeem-installer.
 */
public abstract class AppUpdater {

    /**
     * Used both to create the channel and to build every notification on API 26+, so both must use
     * the same id.
     */
    private static final String UPDATE_CHANNEL_ID = "app_updates_v1";

    /** Update-endpoint op de server. Absolute URL. */
    private static final String UPDATE_CHECK_URL = "https://app.example/api/android/update";

    /** Versiecode van deze build. */
    private static final int INSTALLED_VERSION_CODE = 114;

    /** Notificatie-id voor de update-melding. */
    private static final int UPDATE_NOTIFY_ID = 940001;
    /** Notificatie-id voor de lopende download-voortgang (herhaaldelijk ge-updated). */
    private static final int PROGRESS_NOTIFY_ID = 940002;

    /** Maximale leeftijd van de gecachte update-informatie. */
    private static final long STALE_VERSION_MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;

    /** Minimale tijd tussen twee achtergrond-updatechecks. */
    private static final long BACKGROUND_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L;

    /** Updateinformatie zoals geleverd door de updateserver. */
    static final class UpdateInfo {
        /**
         * Taken from the server's "available" flag; processRemoteUpdate always sets it to true.
         */
        boolean available;
        /**
         * 0 means missing or unparsable, and the "already installed" tests require a code above 0,
         * so a 0 does not suppress a notification.
         */
        int versionCode;
        String versionName = "";
        String url = "";
        /**
         * Expected hex digest of the APK, compared case-insensitively; an empty value makes
         * downloadApk refuse to download.
         */
        String sha256 = "";
        String notes = "";
        /**
         * Size in bytes, 0 when unknown; used for the dialog text and as the progress total when
         * the response has no Content-Length.
         */
        long size = 0;
    }

    // === Publieke entry-points ========================================

    /**
     * Achtergrondcheck. Licht van gewicht:
     *  * draait op een achtergrond-thread;
     *  * doet een netwerkcheck alleen als de vorige ouder is dan BACKGROUND_CHECK_INTERVAL_MS;
     *  * toont een notificatie één keer per nieuwe versie-code; die wordt bewaard in
     *    last_notified_code.
     */
    public static void checkUpdateInBackground(final Context context) {
        if (context == null) return;
        try {
            final SharedPreferences prefs =
                    context.getSharedPreferences("kp_update", Context.MODE_PRIVATE);
            final long now = System.currentTimeMillis();
            // A missing key gives 0, so the very first call always passes the interval test.
            final long last = prefs.getLong("last_check_at", 0);
            // Example: a check one hour ago gives 3,600,000 < 21,600,000, so nothing happens until
            // six hours have passed.
            if (now - last < BACKGROUND_CHECK_INTERVAL_MS) return;

            // Written before the network call, so a check that fails still blocks the next attempt
            // for six hours.
            prefs.edit().putLong("last_check_at", now).apply();

            new Thread(new Runnable() {
                public void run() {
                    try {
                        UpdateInfo info = fetchUpdateInfo(context);
                        if (info == null || !info.available) return;
                        int alreadySeen = prefs.getInt("last_notified_code", 0);
                        // Only codes above the highest one already notified get through; e.g. 115
                        // stored and server 115 returns, server 116 continues.
                        if (info.versionCode <= alreadySeen) return;
                        // Onthoud eerst de getoonde versie, daarna pas tonen.
                        prefs.edit().putInt("last_notified_code", info.versionCode).apply();
                        // Because the code is stored first, a notification dropped for lack of
                        // POST_NOTIFICATIONS permission is not retried for this version.
                        showUpdateNotification(context, info);
                    } catch (Exception ignored) { /* stilzwijgend */ }
                }
            }).start();
        } catch (Exception ignored) { /* stilzwijgend */ }
    }

    /**
     * Expliciete controle op een achtergrond-thread.
     * showErrors=true: een mislukte check wordt als toast gemeld, en "al up-to-date" ook.
     */
    public static void checkForUpdates(final Activity activity, final boolean showErrors) {
        if (activity == null) return;
        // The channel must exist before any notification is posted on API 26+.
        createUpdateChannel(activity);
        // Shown directly on the calling thread, so this method is called from the UI thread.
        Toast.makeText(activity, "Controleren op updates...", Toast.LENGTH_SHORT).show();

        // UpdateCheckTask does the network call and posts its result back to the UI thread.
        new Thread(new UpdateCheckTask(activity, showErrors)).start();
    }

    /**
     * Download op een achtergrond-thread, verifieer de sha256, en open de systeem-installer.
     * Voortgang toont een voortgangsbalk in de notificatielade en toasts op het scherm.
     */
    public static void downloadUpdate(final Activity activity) {
        if (activity == null) return;
        createUpdateChannel(activity);
        Toast.makeText(activity, "Update downloaden...", Toast.LENGTH_SHORT).show();

        new Thread(new Runnable() {
            public void run() {
                UpdateInfo info = null;
                Exception err = null;
                // Eerst een verse check; mislukt die, dan de gecachte update-informatie gebruiken.
                try {
                    info = fetchUpdateInfo(activity);
                } catch (Exception e) {
                    err = e;
                    // Only a thrown fetch falls back to the cache; a successful answer with
                    // available=false does not.
                    info = loadCachedUpdate(activity);
                }

                try {
                    if (info == null || !info.available) {
                        // With no usable update and a failed fetch, the original error is rethrown
                        // so the toast shows its message instead of "no update found".
                        if (err != null) throw err;
                        final String msg = "Geen nieuwe update gevonden.";
                        activity.runOnUiThread(new Runnable() {
                            public void run() { Toast.makeText(activity, msg, Toast.LENGTH_LONG).show(); }
                        });
                        return;
                    }
                    // Blocks this thread for the whole download, hash check and installer launch.
                    downloadApk(activity, info);
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() { Toast.makeText(activity, "Update mislukt: " + orUnknown(e.getMessage()), Toast.LENGTH_LONG).show(); }
                    });
                    // Replaces any progress bar with a non-ongoing, dismissible status
                    // notification.
                    showProgressNotification(activity, "Update mislukt", orUnknown(e.getMessage()), 0, 0, false);
                }
            }
        }).start();
    }

    /**
     * Zet update-informatie uit een map om naar een UpdateInfo, cachet die en toont een
     * update-notificatie.
     */
    public static void processRemoteUpdate(Context context, Map info) {
        UpdateInfo u = new UpdateInfo();
        u.available = true;
        try {
            u.versionCode = Integer.parseInt(stringOrDefault(info, "versionCode", "0"));
        } catch (Exception ignore) {
            u.versionCode = 0;
        }
        // Example: code 114 returns early, 120 continues, and a missing or unparsable code (0)
        // also continues to caching and notifying.
        if (u.versionCode <= INSTALLED_VERSION_CODE && u.versionCode > 0) {
            // al geïnstalleerd: geen cache, geen notificatie
            return;
        }
        u.versionName = stringOrDefault(info, "versionName", "nieuw");
        // Prefers "apkUrl", then "url", then a fixed relative path, which absoluteUrl turns into
        // an absolute address.
        u.url = absoluteUrl(stringOrDefault(info, "apkUrl", stringOrDefault(info, "url", "/android/latest.apk")));
        u.sha256 = stringOrDefault(info, "sha256", "");
        u.notes = stringOrDefault(info, "notes", "Er is een nieuwe versie beschikbaar.");
        try {
            u.size = Long.parseLong(stringOrDefault(info, "size", "0"));
        } catch (Exception ignore) {
            u.size = 0;
        }

        // Cached so downloadUpdate can fall back to it, but loadCachedUpdate rejects codes at or
        // below the installed one, so an entry stored with code 0 is never loaded.
        saveCache(context, u);
        showUpdateNotification(context, u);
    }

    // === Interne helpers ==============================================

    static UpdateInfo fetchUpdateInfo(Context context) throws Exception {
        String endpoint = UPDATE_CHECK_URL + "?current=" + INSTALLED_VERSION_CODE;
        endpoint += "&package=" + Uri.encode(context.getPackageName());
        // The timestamp makes every URL unique; together with the no-cache header this keeps
        // intermediate caches from serving an old answer.
        endpoint += "&t=" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(12000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Cache-Control", "no-cache");
        int code = conn.getResponseCode();
        // Non-2xx answers are read from the error stream, which may be null and then gives an
        // empty body.
        InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
        String body;
        try {
            body = in == null ? "" : readStream(in);
        } finally {
            conn.disconnect();
        }
        // Disconnect comes before the status check, so the connection is released on errors and
        // failed reads as well.
        if (code < 200 || code >= 300) throw new Exception("HTTP " + code);

        JSONObject json = parseJsonObject(body);
        UpdateInfo info = new UpdateInfo();
        // Missing fields fall back to false, 0 or "", so an empty object means "no update".
        info.available = json.optBoolean("available", false);
        info.versionCode = json.optInt("versionCode", 0);
        info.versionName = json.optString("versionName", "");
        info.url = absoluteUrl(json.optString("url", ""));
        info.sha256 = json.optString("sha256", "");
        info.notes = json.optString("notes", "");
        info.size = json.optLong("size", 0);

        // An update without a download URL counts as a failed check, which makes downloadUpdate
        // fall back to the cache.
        if (info.available && (info.url == null || info.url.length() == 0)) {
            throw new Exception("update-url ontbreekt");
        }
        // Cached whenever the code is newer and a URL exists, even with available=false;
        // cached_available keeps that flag.
        if (info.versionCode > INSTALLED_VERSION_CODE && info.url != null && info.url.length() > 0) {
            saveCache(context, info);
        }
        return info;
    }

    static void promptDownload(final Activity activity, final UpdateInfo info) {
        try {
            // The size line only appears when the server gave a size above 0.
            String size = info.size > 0 ? "\nGrootte: " + formatSize(info.size) : "";
            Dialogs.showConfirm(activity,
                    "Update beschikbaar",
                    "Versie " + displayVersion(info) + " is beschikbaar." + size + (info.notes.length() > 0 ? "\n\n" + info.notes : ""),
                    "Downloaden", "Later",
                    new Runnable() { public void run() { downloadUpdate(activity); } },
                    null);
        } catch (Exception ignore) { }
    }

    /**
     * Opvallende statusnotificatie (met "Downloaden"-knop) wanneer een nieuwe versie gevonden is.
     */
    static void showUpdateNotification(Context context, UpdateInfo info) {
        if (info == null) return;
        try {
            // Same test as in processRemoteUpdate: an installed or older code stops here, code 0
            // does not.
            if (info.versionCode <= INSTALLED_VERSION_CODE && info.versionCode > 0) return;
            createUpdateChannel(context);

            // On API 33+ without notification permission nothing is shown and no error is
            // reported.
            if (Build.VERSION.SDK_INT >= 33
                    && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Intent openIntent = new Intent(context, WebViewMainActivity.class);
            openIntent.putExtra("url", "https://app.example/settings?update=download");
            openIntent.putExtra("kpUpdateAction", "download");
            openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // Each PendingIntent gets its own request code (940101, 940102); with the same code
            // and an equal intent they would resolve to one shared PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(
                    context, 940101, openIntent, CallNotifier.callPendingIntentFlags());

            Intent dlIntent = new Intent(context, WebViewMainActivity.class);
            dlIntent.putExtra("url", "https://app.example/settings?update=download");
            dlIntent.putExtra("kpUpdateAction", "download");
            dlIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent dlPi = PendingIntent.getActivity(
                    context, 940102, dlIntent, CallNotifier.callPendingIntentFlags());

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26+ the channel decides importance; the priority and defaults set below
                // only take effect on older versions.
                builder = NotificationBuilders.createBuilder(context, UPDATE_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }

            builder.setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle("App-update beschikbaar")
                    .setContentText("Tik om te downloaden en installeren")
                    .setStyle(new Notification.BigTextStyle().bigText(
                            "Versie " + displayVersion(info) + " kan worden gedownload en daarna geinstalleerd."
                            + (info.notes.length() > 0 ? "\n" + info.notes : "")))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setShowWhen(true)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setVisibility(Notification.VISIBILITY_PRIVATE);

            // Knop: opent de app met de download-actie.
            builder.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(context, context.getApplicationInfo().icon),
                    "Downloaden", dlPi).build());

            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.notify(UPDATE_NOTIFY_ID, builder.build());
        } catch (Exception ignore) { /* best-effort */ }
    }

    private static void downloadApk(final Activity activity, UpdateInfo info) throws Exception {
        // Both preconditions are checked before any network traffic: only https URLs and only with
        // a known digest.
        if (info.url == null || !info.url.trim().toLowerCase(Locale.US).startsWith("https://")) {
            throw new Exception("update-url ongeldig");
        }
        if (info.sha256 == null || info.sha256.trim().length() == 0) {
            throw new Exception("APK-controle mislukt");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(info.url.trim()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");

        int code = conn.getResponseCode();
        // A non-2xx answer releases the connection before the error reaches downloadUpdate.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new Exception("download HTTP " + code);
        }
        // Content-Length is preferred; otherwise the server's size is used, and 0 makes the
        // progress bar indeterminate.
        long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : info.size;

        File dir = new File(activity.getCacheDir(), "updates");
        if (!dir.exists()) dir.mkdirs();
        // Fixed file name; opening it with append=false overwrites an earlier download.
        File target = new File(dir, "dordevo-update.apk");

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        BufferedInputStream in = null;
        FileOutputStream out = null;
        byte[] buf = new byte[64 * 1024];
        long done = 0;
        int n;
        int lastPct = -1;

        try {
            in = new BufferedInputStream(conn.getInputStream());
            out = new FileOutputStream(target, false);
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                // The same bytes go to the file and the digest, so the hash covers exactly what
                // was written.
                digest.update(buf, 0, n);
                done += n;

                // Example: done 3,276,800 of total 10,485,760 gives 327,680,000 / 10,485,760 = 31;
                // Math.min caps it at 100 if more bytes arrive than announced.
                int pct = total > 0 ? (int) Math.min(100, (done * 100L) / total) : 0;
                // Posts only when the percentage changes to a multiple of 5 or 100, e.g. 31 is
                // skipped and 35 is posted, to limit notification updates.
                if (pct != lastPct && (pct % 5 == 0 || pct == 100)) {
                    lastPct = pct;
                    showProgressNotification(activity,
                            "Update downloaden",
                            total > 0 ? (pct + "%") : formatSize(done),
                            pct, 100, total > 0);
                }
            }
        } catch (Exception e) {
            // A failed download releases its streams and connection before the error is passed on.
            if (out != null) try { out.close(); } catch (Exception ignore) { }
            if (in != null) try { in.close(); } catch (Exception ignore) { }
            conn.disconnect();
            throw e;
        }

        // Flushed and closed before hashing and installing, so the installer never sees a partly
        // written file.
        out.flush(); out.close();
        in.close();
        conn.disconnect();

        String sum = toHex(digest.digest());
        // A mismatch deletes the file so a corrupt APK is not kept in the cache.
        if (!sum.equalsIgnoreCase(info.sha256.trim())) {
            try { target.delete(); } catch (Exception ignore) { }
            throw new Exception("APK-controle mislukt");
        }

        showProgressNotification(activity, "Update gedownload", "Installatie wordt geopend...", 0, 0, false);
        installApk(activity, target);
    }

    static void installApk(final Activity activity, File apk) {
        // On API 26+ without permission to install packages, the install is marked pending and the
        // user is sent to the matching settings screen; resumePendingInstall finishes it later.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            // Onthoud dat er een installatie klaarstaat.
            try {
                activity.getSharedPreferences("kp_update", Activity.MODE_PRIVATE)
                        .edit().putBoolean("pending_install", true).apply();
            } catch (Exception ignore) { }
            // Vraag toestemming om apps uit deze bron te installeren.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "Sta installatie uit deze app toe. Daarna open ik de update opnieuw.", Toast.LENGTH_LONG).show();
                    try {
                        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(i);
                    } catch (Exception ex) {
                        // Falls back to the general security settings when the per-app screen
                        // cannot be opened.
                        activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                    }
                }
            });
            return;
        }

        // The installer reads the APK through a content URI whose authority is the package name
        // plus ".updateapk"; the last segment matches the file name downloadApk writes.
        Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updateapk/dordevo-update.apk");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start as its own task, and the read grant lets it open the
        // content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Biedt een eerder gedownloade APK opnieuw ter installatie aan zodra installeren uit deze app
     * is toegestaan.
     */
    public static void resumePendingInstall(final Activity activity) {
        if (activity == null) return;
        try {
            SharedPreferences prefs = activity.getSharedPreferences("kp_update", Activity.MODE_PRIVATE);
            if (!prefs.getBoolean("pending_install", false)) return;
            File apk = new File(new File(activity.getCacheDir(), "updates"), "dordevo-update.apk");
            // A missing file or one under 1024 bytes cannot be a usable APK, so the pending flag
            // is dropped.
            if (!apk.exists() || apk.length() < 1024L) {
                prefs.edit().remove("pending_install").apply();
                return;
            }
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                // The flag stays set here, so a later call (e.g. after returning from settings)
                // tries again.
                return; // nog geen toestemming
            }
            // Cleared before prompting, so the prompt appears once per pending install.
            prefs.edit().remove("pending_install").apply();
            activity.runOnUiThread(new InstallPromptTask(activity, apk));
        } catch (Exception ignore) {
            // best-effort
        }
    }

    // === Cache ========================================================

    private static void saveCache(Context context, UpdateInfo info) {
        if (context == null || info == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences("kp_update", Activity.MODE_PRIVATE);
            // orUnknown stores empty name, hash and notes as "onbekend"; cached_at is used later
            // for the seven-day limit.
            prefs.edit()
                    .putBoolean("cached_available", info.available)
                    .putInt("cached_version_code", info.versionCode)
                    .putString("cached_version_name", orUnknown(info.versionName))
                    .putString("cached_url", absoluteUrl(info.url))
                    .putString("cached_sha256", orUnknown(info.sha256))
                    .putString("cached_notes", orUnknown(info.notes))
                    .putLong("cached_size", info.size)
                    .putLong("cached_at", System.currentTimeMillis())
                    .apply();
        } catch (Exception ignore) { }
    }

    private static UpdateInfo loadCachedUpdate(Context context) {
        if (context == null) return null;
        try {
            SharedPreferences prefs = context.getSharedPreferences("kp_update", Activity.MODE_PRIVATE);
            int code = prefs.getInt("cached_version_code", 0);
            String url = absoluteUrl(prefs.getString("cached_url", ""));
            long at = prefs.getLong("cached_at", 0);
            // Rejects entries that are not newer than this build, have no URL, or were never
            // saved.
            if (code <= INSTALLED_VERSION_CODE || url.length() == 0 || at <= 0) return null;
            // Example: an entry saved eight days ago exceeds 604,800,000 ms and returns null.
            if (System.currentTimeMillis() - at > STALE_VERSION_MAX_AGE_MS) return null;

            UpdateInfo info = new UpdateInfo();
            // Defaults to true, so an entry without the flag still counts as an available update.
            info.available = prefs.getBoolean("cached_available", true);
            info.versionCode = code;
            info.versionName = prefs.getString("cached_version_name", "");
            info.url = url;
            info.sha256 = prefs.getString("cached_sha256", "");
            info.notes = prefs.getString("cached_notes", "");
            info.size = prefs.getLong("cached_size", 0);
            return info;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Ruimt de update-status op: wist de wachtende installatie en het tijdstip van de laatste
     * check, markeert de huidige versie als gemeld, verwijdert de gedownloade APK en de
     * update-notificaties.
     */
    public static void clearUpdateState(Context context) {
        if (context == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences("kp_update", Activity.MODE_PRIVATE);
            // Removing last_check_at lets the next background check run at once, and setting
            // last_notified_code to this build lets any newer version notify again.
            prefs.edit()
                    .remove("pending_install")
                    .remove("last_check_at")
                    .putInt("last_notified_code", INSTALLED_VERSION_CODE)
                    .apply();
        } catch (Exception ignore) { }
        // Ruim de gedownloade APK op.
        try {
            File dir = new File(context.getCacheDir(), "updates");
            File apk = new File(dir, "dordevo-update.apk");
            if (apk.exists()) apk.delete();
        } catch (Exception ignore) { }
        // eventuele update- en voortgangsnotificaties opruimen.
        try {
            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Both notification ids are cancelled: the update notice and the download
                // progress.
                nm.cancel(UPDATE_NOTIFY_ID);
                nm.cancel(PROGRESS_NOTIFY_ID);
            }
        } catch (Exception ignore) { }
    }

    // === Overige helpers ==============================================

    private static String stringOrDefault(Map info, String key, String def) {
        // Map values are cast to String; an empty string counts as missing and yields the default.
        String val = info == null ? null : (String) info.get(key);
        return val == null || val.length() == 0 ? def : val;
    }

    /**
     * determinate=true makes the notification ongoing with a progress bar; false is used for final
     * status messages that can be swiped away.
     */
    private static void showProgressNotification(Context context, String title, String text, int progress, int max, boolean determinate) {
        try {
            createUpdateChannel(context);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                builder = NotificationBuilders.createBuilder(context, UPDATE_CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            builder.setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOngoing(determinate)
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_LOW);
            if (determinate) builder.setProgress(max, progress, false);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.notify(PROGRESS_NOTIFY_ID, builder.build());
        } catch (Exception ignore) { }
    }

    public static void createUpdateChannel(Context context) {
        // Channels only exist on API 26+; calling this again with the same id does not create a
        // second channel.
        if (Build.VERSION.SDK_INT < 26 || context == null) return;
        NotificationChannel channel = NotificationChannelFactory.create(
                UPDATE_CHANNEL_ID, "App-updates", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Nieuwe APK-versies downloaden en installeren");
        channel.enableVibration(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) buffer.write(chunk, 0, read);
        // The body is decoded as UTF-8 regardless of the response's declared charset.
        return new String(buffer.toByteArray(), "UTF-8");
    }

    private static JSONObject parseJsonObject(String body) throws Exception {
        String text = body == null ? "" : body.trim();
        // A leading byte-order mark is stripped before searching for the JSON object.
        if (text.startsWith("\uFEFF")) text = text.substring(1).trim();
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end < start) throw new Exception("server gaf geen JSON terug");
        // Keeps only the text from the first '{' to the last '}', so a body like "ok {...}\n"
        // still parses as "{...}".
        return new JSONObject(text.substring(start, end + 1));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // "& 0xff" turns a negative byte into 0–255 so each byte gives exactly two lowercase hex
        // digits; a SHA-256 digest becomes 64 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static String formatSize(long bytes) {
        // Examples: 900 gives "900 B", 1536 gives "1.5 KB", 5,242,880 gives "5.0 MB".
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(Locale.US, "%.1f KB", kb);
        return String.format(Locale.US, "%.1f MB", kb / 1024.0);
    }

    static String orUnknown(String value) {
        return value == null || value.length() == 0 ? "onbekend" : value;
    }

    private static String displayVersion(UpdateInfo info) {
        // Falls back to the numeric code when there is no version name.
        return info.versionName != null && info.versionName.length() > 0 ? info.versionName : String.valueOf(info.versionCode);
    }

    /**
     * Maakt een relatief pad (beginnend met "/") absoluut ten opzichte van de server.
     */
    private static String absoluteUrl(String url) {
        String value = url == null ? "" : url.trim();
        if (value.length() == 0) return "";
        // Example: "/android/latest.apk" gets the server prefix; any other non-empty value is
        // returned unchanged.
        if (value.startsWith("/")) return "https://app.example" + value;
        return value;
    }
}
