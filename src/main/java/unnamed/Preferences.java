/*
 * Every accessor opens the same private SharedPreferences file and reads or writes one key. The
 * boolean flags only go from false to true, since no method here clears them. The album count is
 * the one value that can be overwritten, and every getter falls back to a default while nothing is
 * stored.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored flags and the last seen album count.
 */
public class Preferences {
    /**
     * Name of the preferences file; a different name would start every flag and the count from
     * scratch.
     */
    private static final String NAME = "superpage";
    private static final String ALBUM_COUNT = "album_count";
    private static final String RATE_SHOWN = "rate_shown";
    private static final String SET_RINGTONE_DIALOG_SHOWN = "set_ringtone_dialog_shown";
    private static final String REVIEW_SHOWN = "review_shown";
    private static final String RECOMMEND_SHOWN = "recommend_shown";
    private static final String ONE_KEY_DOWNLOAD_USED = "one_key_download_used";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static void setFlag(Context context, String key) {
        // apply returns before the disk write, yet a read right after already sees the new value.
        prefs(context).edit().putBoolean(key, true).apply();
    }

    public static int getAlbumCount(Context context, int defValue) {
        // defValue comes back until setAlbumCount has stored a count.
        return prefs(context).getInt(ALBUM_COUNT, defValue);
    }

    public static void setAlbumCount(Context context, int count) {
        prefs(context).edit().putInt(ALBUM_COUNT, count).apply();
    }

    public static boolean hasRated(Context context) {
        // Reads the flag that markRateShown sets, so it is true once the rate prompt was shown,
        // not necessarily after a rating.
        return prefs(context).getBoolean(RATE_SHOWN, false);
    }

    public static void markRateShown(Context context) {
        setFlag(context, RATE_SHOWN);
    }

    public static boolean isSetRingtoneDialogShown(Context context) {
        return prefs(context).getBoolean(SET_RINGTONE_DIALOG_SHOWN, false);
    }

    public static void markSetRingtoneDialogShown(Context context) {
        setFlag(context, SET_RINGTONE_DIALOG_SHOWN);
    }

    public static boolean isReviewShown(Context context) {
        return prefs(context).getBoolean(REVIEW_SHOWN, false);
    }

    public static void setReviewShown(Context context) {
        setFlag(context, REVIEW_SHOWN);
    }

    public static boolean isRecommendShown(Context context) {
        return prefs(context).getBoolean(RECOMMEND_SHOWN, false);
    }

    public static void setRecommendShown(Context context) {
        setFlag(context, RECOMMEND_SHOWN);
    }

    public static boolean isOneKeyDownloadUsed(Context context) {
        return prefs(context).getBoolean(ONE_KEY_DOWNLOAD_USED, false);
    }

    public static void setOneKeyDownloadUsed(Context context) {
        setFlag(context, ONE_KEY_DOWNLOAD_USED);
    }
}
