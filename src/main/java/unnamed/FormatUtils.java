/*
 * Turns counts and epoch milliseconds into short English display strings.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
    /**
     * Counts under 1000 as they are, then with one decimal and K or M: 1500 gives "1.5K". A count
     * that would round to "1000.0K" shows as "1.0M".
     */
    public static String formatCount(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        } else if (count < 999950) {
            return String.format(Locale.ENGLISH, "%.1fK", count / 1000f);
        }
        return String.format(Locale.ENGLISH, "%.1fM", count / 1000000f);
    }

    public static String formatDate(long millis) {
        // A new formatter on every call; the date is taken in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date(millis));
    }
}
