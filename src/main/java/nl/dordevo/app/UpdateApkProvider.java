/*
 * A content provider that hands out one file: the update package in the updates folder of the
 * app's cache, opened for reading only. Every other path fails with FileNotFoundException. query
 * and insert return null, and delete and update report 0 rows, so nothing can be listed or changed
 * through it.
 */
package nl.dordevo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update to the installer, read-only, as
 * content://nl.dordevo.app.updateapk/dordevo-update.apk (see AppUpdater.installApk).
 */
public class UpdateApkProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only this exact path is served. Any other path, such as one with extra segments, fails
        // here before a File is built.
        if (!"/dordevo-update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        // A missing file makes ParcelFileDescriptor.open throw FileNotFoundException.
        File apk = new File(new File(getContext().getCacheDir(), "updates"), "dordevo-update.apk");
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for any uri, even one that openFile refuses.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
