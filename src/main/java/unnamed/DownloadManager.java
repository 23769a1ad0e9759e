/*
 * Maps each wallpaper URL to a fixed file name, so its presence can be checked without any
 * download record, and fetches the file either blocking (download) or as a DownloadTask that
 * drives a ProcessButton. Both paths share fetch, which writes to a temp file and renames it into
 * place, so a file at the mapped path is always complete. The task runs on AsyncTask's thread
 * pool, hands progress back through report, and is stopped by cancel, which fetch notices between
 * reads. Ringtones are not downloaded; they are read from the APK's assets by descriptor.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.talrevel.superpage.view.ProcessButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloaded wallpapers live in filesDir/wallpapers, each under the MD5 hex of its URL. The
 * bundled ringtones are read from assets/ringtones.
 */
public class DownloadManager {
    private static final String DOWNLOAD_DIR = "wallpapers";
    private static final String RINGTONE_DIR = "ringtones/";

    /**
     * The same URL always gives the same name: the MD5 of its UTF-8 bytes as 32 lowercase hex
     * digits.
     */
    private static File getFile(Context context, String url) {
        String name;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                // %02x keeps leading zeros and prints a negative byte unsigned, so 5 becomes 05
                // and -1 becomes ff.
                sb.append(String.format("%02x", b));
            }
            name = sb.toString();
        } catch (Exception e) {
            // Fallback when the digest can't be made; the name is then the hex of String.hashCode.
            name = Integer.toHexString(url.hashCode());
        }
        return new File(new File(context.getFilesDir(), DOWNLOAD_DIR), name);
    }

    /**
     * The absolute path of the downloaded file, or null when the URL is null or not downloaded.
     */
    public static String getDownloadPath(Context context, String url) {
        if (url == null) {
            return null;
        }
        File file = getFile(context, url);
        // Only the final rename creates this file, so its existence means a finished download.
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Downloads the URL to its path on the calling thread, without progress. Used by
     * DownloadService. Returns true when the file is in place.
     */
    public static boolean download(Context context, String url) {
        return fetch(context, url, null);
    }

    /**
     * The one download loop. The body goes to a temp file in the same folder, which is renamed
     * only when complete, so a failed or cancelled download leaves no file behind. task, when
     * given, gets the progress and is checked for cancellation between reads.
     */
    private static boolean fetch(Context context, String url, DownloadTask task) {
        File target = getFile(context, url);
        File dir = target.getParentFile();
        File temp = null;
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            // The temp file sits beside the target, so renameTo stays within one folder.
            temp = File.createTempFile(target.getName(), ".tmp", dir);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 is a failure; the finally block still disconnects and
            // removes the temp file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // -1 when the server sends no length, which selects the fixed 50 below.
            long length = connection.getContentLength();
            long read = 0;
            int lastPercent = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancellation is checked before each write; returning here leaves the temp
                    // file for the finally block to delete.
                    if (task != null && task.isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    // 1..99 while running; an unknown length stays at 50.
                    int percent = length > 0 ? (int) (1 + read * 98 / length) : 50;
                    // Only changes are published, and the value never goes down, so at most 99
                    // updates reach the main thread however many reads there are.
                    if (task != null && percent != lastPercent) {
                        lastPercent = percent;
                        task.report(percent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that arrives after the last read also fails here; after a successful rename
            // there is no temp file left for finally to delete.
            return (task == null || !task.isCancelled()) && temp.renameTo(target);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }

    public static void start(DownloadTask task) {
        // The thread pool lets several downloads run at once instead of queuing on AsyncTask's
        // serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void cancel(DownloadTask task) {
        if (task != null) {
            // false does not interrupt a read in progress; fetch stops at its next check, and
            // AsyncTask then calls onCancelled instead of onPostExecute.
            task.cancel(false);
        }
    }

    /**
     * The descriptor of the bundled file assets/ringtones/fileName, or null when absent. The
     * asset must be stored uncompressed.
     */
    public static AssetFileDescriptor openFileDescriptor(Context context, String fileName) {
        try {
            // A missing asset and one that openFd can't map both come back as null.
            return context.getAssets().openFd(RINGTONE_DIR + fileName);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The size in bytes of the bundled ringtone file, 0 when absent.
     */
    public static long getFileSize(Context context, String fileName) {
        AssetFileDescriptor descriptor = openFileDescriptor(context, fileName);
        if (descriptor == null) {
            return 0;
        }
        // The length is read before the descriptor is closed; a close failure is logged and the
        // size is still returned.
        long size = descriptor.getLength();
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Downloads one URL and shows it on the button: disabled with 1..99 while running, then 100
     * and enabled, or -1 (error) and enabled. Once cancelled the button is left alone, because it
     * may already show another wallpaper.
     */
    public static class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        private final Context context;
        private final ProcessButton button;
        private final String url;

        public DownloadTask(Context context, ProcessButton button, String url) {
            // The application context outlives whatever activity the task is started from.
            this.context = context.getApplicationContext();
            this.button = button;
            this.url = url;
        }

        void report(int percent) {
            publishProgress(percent);
        }

        @Override
        protected void onPreExecute() {
            button.setEnabled(false);
            // Progress 1 shows the download as started before any byte arrives.
            button.setProgress(1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A null URL fails at once, and onPostExecute then shows the error state.
            return url != null && fetch(context, url, this);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (!isCancelled()) {
                button.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // Reached only when not cancelled, because AsyncTask calls onCancelled in that case.
            button.setEnabled(true);
            button.setProgress(ok ? button.getMaxProgress() : -1);
        }
    }
}
