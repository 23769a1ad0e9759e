/*
 * Sizes one grid cell from the screen's width in pixels.
 */
package unnamed;

import android.content.Context;

import com.talrevel.superpage.Utils;

public class ImageSizeCalculator {
    /**
     * The size of one list cell, two to a row across the screen with a gap of gapDp around each
     * cell; ratio is width / height. Returns {width, height}.
     */
    public static int[] calculate(Context context, float ratio, int gapDp) {
        Utils.init(context);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Three gaps span the row, left, middle and right: a 1080 px screen with a 30 px gap gives
        // (1080 - 90) / 2 = 495 px wide, and ratio 0.5 then gives 990 px high.
        int width = (screenWidth - Utils.dpToPx(gapDp) * 3) / 2;
        return new int[]{width, Math.round(width / ratio)};
    }
}
