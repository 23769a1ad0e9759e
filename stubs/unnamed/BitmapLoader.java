/*
 * Stand-in for the ad SDK's BitmapLoader (icon loading for ads). A plain stand-in: the real SDK is
 * not rebuilt.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Decodes an image from a bundled asset (file:///android_asset/...), a file path (with or without
 * file://) or an http(s) URL, on its own thread.
 */
public class BitmapLoader {
    /**
     * Called on the loader's thread, not the main thread.
     */
    public interface Callback {
        void onLoaded(String imageUri, Bitmap image);

        void onFailed(String imageUri);
    }

    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final String FILE_PREFIX = "file://";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * A null uri, a read error or data that does not decode ends in onFailed.
     */
    static void load(Context context, final String imageUri, final Callback callback) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap image = null;
                try {
                    image = decode(appContext, imageUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (image != null) {
                    callback.onLoaded(imageUri, image);
                } else {
                    callback.onFailed(imageUri);
                }
            }
        }, "BitmapLoader").start();
    }

    private static Bitmap decode(Context context, String imageUri) throws IOException {
        if (imageUri == null) {
            return null;
        }
        InputStream in;
        if (imageUri.startsWith(ASSET_PREFIX)) {
            in = context.getAssets().open(imageUri.substring(ASSET_PREFIX.length()));
        } else if (imageUri.startsWith("http://") || imageUri.startsWith("https://")) {
            URLConnection connection = new URL(imageUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
        } else if (imageUri.startsWith(FILE_PREFIX)) {
            in = new FileInputStream(imageUri.substring(FILE_PREFIX.length()));
        } else {
            in = new FileInputStream(imageUri);
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }
}
