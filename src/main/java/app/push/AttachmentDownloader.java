package app.push;

import android.app.Activity;
import android.os.Environment;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Saves files that the page hands over as base64 into the public Downloads folder, in one piece or
 * in chunks: registerDownload, appendContent for each chunk, then finishDownload. An unknown id or
 * bad base64 throws; a chunk with bad base64 also ends its download, so nothing is saved.
 */
public abstract class AttachmentDownloader {

    private static final Map<String, String> names = new HashMap<>();
    private static final Map<String, ByteArrayOutputStream> contents = new HashMap<>();

    public static synchronized String registerDownload(String fileId, String fileName) {
        if (fileId == null || fileId.length() == 0) throw new IllegalArgumentException("bestands-id ontbreekt");
        names.put(fileId, fileName);
        contents.put(fileId, new ByteArrayOutputStream());
        return fileId;
    }

    public static synchronized void appendContent(String fileId, String base64Chunk) throws IOException {
        ByteArrayOutputStream content = content(fileId);
        try {
            content.write(Base64.decode(base64Chunk, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            contents.remove(fileId);
            names.remove(fileId);
            throw e;
        }
    }

    public static void finishDownload(Activity activity, String fileId) throws IOException {
        byte[] bytes;
        String name;
        synchronized (AttachmentDownloader.class) {
            bytes = content(fileId).toByteArray();
            contents.remove(fileId);
            name = names.remove(fileId);
        }
        save(activity, name, bytes);
    }

    public static void saveAttachment(Activity activity, String fileId, String fileName, String base64) throws IOException {
        save(activity, fileName, Base64.decode(base64, Base64.DEFAULT));
    }

    private static ByteArrayOutputStream content(String fileId) {
        ByteArrayOutputStream content = contents.get(fileId);
        if (content == null) throw new IllegalStateException("onbekende download " + fileId);
        return content;
    }

    /**
     * Path separators are removed from the name, so the file stays in Downloads.
     */
    private static void save(final Activity activity, String fileName, byte[] bytes) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        final File target = new File(dir, String.valueOf(fileName).replace("/", "").replace("\\", ""));
        FileOutputStream out = new FileOutputStream(target);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        activity.runOnUiThread(() -> Toast.makeText(activity, "Opgeslagen in Downloads: " + target.getName(), Toast.LENGTH_LONG).show());
    }

}
