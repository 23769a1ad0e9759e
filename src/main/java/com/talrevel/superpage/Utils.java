/*
 * Holds the screen density, set once by init, for dp conversion, and works out the power-of-two
 * sample size for bitmap decoding from bounds-only decode results.
 */
package com.talrevel.superpage;

import android.content.Context;
import android.graphics.BitmapFactory;

public class Utils {
    /**
     * Stays 1.0 until init runs, so dpToPx before then returns dp unchanged, only rounded.
     */
    private static float density = 1.0f;

    /**
     * Keeps the screen density for dpToPx.
     */
    public static void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: with density 2.75, 16 dp gives 44 px.
        return Math.round(dp * density);
    }

    /**
     * The largest power of two that keeps both decoded sides at least the requested size. A
     * requested side of 0 (a view not laid out yet) gives 1, the full image.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Halving first lets the loop test the next doubling. For 4000x3000 and a 500x500 request,
        // 1 becomes 2 (2000 and 1500 both reach 500), then 4 (1000 and 750), and stops at 4
        // because 375 < 500, decoding to 1000x750. Zero or negative outWidth/outHeight give halves
        // of 0 and a result of 1.
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
