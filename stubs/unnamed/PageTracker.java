/*
 * Stand-in for the ad SDK's PageTracker (page-view analytics). A plain stand-in: the real SDK is
 * not rebuilt; the time a page was shown is only logged.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Measures one page from start() to stop().
 */
public class PageTracker {
    private static final String TAG = "PageTracker";
    private final String page;
    /**
     * -1 while not started.
     */
    private long startMillis = -1;

    public PageTracker(Context context) {
        page = context.getClass().getSimpleName();
    }

    public void start() {
        startMillis = SystemClock.elapsedRealtime();
    }

    /**
     * A stop without a start logs nothing.
     */
    public void stop() {
        if (startMillis >= 0) {
            long shownMillis = SystemClock.elapsedRealtime() - startMillis;
            Log.d(TAG, page + " shown for " + shownMillis + " ms");
            startMillis = -1;
        }
    }
}
