/*
 * Three steps run in order on the calling thread. copyAsset writes the asset out to a real file,
 * setRingtone finds or creates the media-store row for that path, and RingtoneManager then points
 * the chosen default at the row's Uri. The file path links a copy to its row, so the same asset
 * always maps to the same row. A failed copy ends the call quietly with a log entry and leaves the
 * previous default in place.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a bundled ringtone (asset ringtones/fileName) the default sound of a RingtoneManager type.
 */
public class RingtoneSetter {
    private static final String TAG = "RingtoneSetter";

    /**
     * Copies the asset out to the app's ringtones folder, registers the copy in the media store
     * (marking an earlier row for the same file with type too, so the types it was set as before
     * keep a live row) and sets it as the default sound of type. When the media store gives no row
     * back, the file's own Uri becomes the default instead.
     */
    public static void setRingtone(Context context, String fileName, String name, int type) {
        // The media store needs a real file path, so the asset is copied out of the APK first;
        // each call writes the copy again.
        File file = copyAsset(context, fileName);
        if (file == null) {
            return;
        }

        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Uri tableUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        // Looks up an existing row by its DATA path; only the first match is used.
        Cursor cursor = resolver.query(tableUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(tableUri, cursor.getLong(0));
            }
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // When type is one of the three constants exactly one of these flags is true; any other
        // type leaves all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        if (uri != null) {
            for (String flag : new String[]{MediaStore.Audio.Media.IS_RINGTONE,
                    MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}) {
                // For example, setting an alarm on a row that was a ringtone sends only IS_ALARM =
                // true and leaves IS_RINGTONE as it was.
                if (!values.getAsBoolean(flag)) {
                    values.remove(flag);
                }
            }
            resolver.update(uri, values, null, null);
        } else {
            // insert can return null, which leads to the file Uri below.
            uri = resolver.insert(tableUri, values);
        }
        if (uri == null) {
            uri = Uri.fromFile(file);
        }
        RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
    }

    /**
     * The copy goes to the app's external Ringtones folder, or to its files dir while external
     * storage is not available. Returns null when the asset can't be copied.
     */
    private static File copyAsset(Context context, String fileName) {
        // getExternalFilesDir returns null while shared storage is not available.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_RINGTONES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        dir.mkdirs();
        File file = new File(dir, fileName);
        // Reads through the asset descriptor, so an asset that openFd can't open is reported as
        // absent.
        AssetFileDescriptor descriptor = DownloadManager.openFileDescriptor(context, fileName);
        if (descriptor == null) {
            Log.e(TAG, "no bundled ringtone " + fileName);
            return null;
        }
        // try-with-resources closes both streams even when a read or write fails.
        try (InputStream in = descriptor.createInputStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // The > 0 test also ends the loop on a zero-length read.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "cannot copy ringtone " + fileName, e);
            return null;
        }
    }

    /**
     * The type known for the file's extension, else audio/ followed by the extension
     * (e.g. audio/wav).
     */
    private static String getMimeType(String fileName) {
        // Text after the last dot, lowercased: ring.MP3 gives mp3; with no dot lastIndexOf gives
        // -1, so the whole name is used.
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1)
                .toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An extension that MimeTypeMap doesn't know, such as xyz, gives audio/xyz.
        return mimeType != null ? mimeType : "audio/" + extension;
    }
}
