/*
 * Stand-in for the ad SDK's AdHelper (ad clicks, impressions, icon loading). A plain stand-in: the
 * real SDK is not rebuilt; a click opens the app's store page and an impression is only logged.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public class AdHelper {
    private static final String TAG = "AdHelper";

    /**
     * The stand-in holds no ad resources, so there is nothing to free.
     */
    public static void release(Context context) {
    }

    /**
     * Loads the image off the main thread; the callback runs on the loader's thread.
     */
    public static void loadImage(Context context, String url, BitmapLoader.Callback callback) {
        BitmapLoader.load(context, url, callback);
    }

    /**
     * Opens the store page of the advertised app. placement, hostPackage and auto are not used by
     * the stand-in.
     */
    public static void handleClick(Context context, AdInfo info, String placement,
                                   String hostPackage, boolean auto) {
        AppLauncher.openUrl(context, info.getPackageName());
    }

    /**
     * Only logs the impression. info may be null, as callers report before checking it.
     */
    public static void reportShown(Context context, AdInfo info, String placement,
                                   String hostPackage) {
        Log.d(TAG, "shown " + (info == null ? null : info.getPackageName())
                + " at " + placement + " in " + hostPackage);
    }
}
