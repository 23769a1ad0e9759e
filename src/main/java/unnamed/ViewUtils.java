/*
 * Detaches a global-layout listener from the ViewTreeObserver the view returns at the moment of
 * the call.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtils {
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
