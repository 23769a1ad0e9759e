/*
 * Confirmation with cancel as the negative left button and ok as the positive right one; the
 * choice reaches the caller through the ConfirmDialog listener.
 */
package unnamed;

import android.app.Activity;

import com.talrevel.superpage.R;

/**
 * Asks whether to download every wallpaper of the list at once (layout dialog_one_key_download).
 */
public class OneKeyDownloadDialog extends ConfirmDialog {

    public OneKeyDownloadDialog(Activity activity) {
        super(activity);
        setContentLayout(R.layout.dialog_one_key_download);
        setButtonTexts(R.string.cancel, R.string.ok);
    }
}
