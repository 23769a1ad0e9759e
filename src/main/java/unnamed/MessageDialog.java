/*
 * Fills the shared frame with dialog_common_content and keeps only the right button, so the single
 * OK tap is the positive result. The constructor is private, so show is the only way to build one.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.talrevel.superpage.R;

/**
 * A message with a single OK button, which reports BUTTON_POSITIVE to the listener.
 */
public class MessageDialog extends ConfirmDialog {

    private MessageDialog(Context context, String message) {
        super(context);
        TextView textView = (TextView) setContentLayout(R.layout.dialog_common_content);
        textView.setText(message);
        // A left text of 0 removes the cancel button.
        setButtonTexts(0, R.string.ok);
    }

    /**
     * Callers pass an activity; any other context shows the dialog without an owner.
     */
    public static void show(Context context, String message,
                            ConfirmDialog.ConfirmDialogListener listener) {
        MessageDialog dialog = new MessageDialog(context, message);
        dialog.setListener(listener);
        if (context instanceof Activity) {
            dialog.show((Activity) context);
        } else {
            // Falls back to Dialog.show, which skips the finishing and destroyed checks of the
            // activity path.
            dialog.show();
        }
    }
}
