/*
 * Takes the title and message as string resource ids and fills the shared frame in the
 * constructor, so the dialog is ready to show on return, with the answer going to the
 * ConfirmDialog listener.
 */
package unnamed;

import android.content.Context;
import android.widget.TextView;

import com.talrevel.superpage.R;

/**
 * A titled question with a line of text, answered by cancel or ok.
 */
public class PromptDialog extends ConfirmDialog {

    public PromptDialog(Context context, int titleRes, int textRes) {
        super(context);
        setDialogTitle(titleRes);
        TextView textView = (TextView) setContentLayout(R.layout.dialog_common_content);
        textView.setText(textRes);
        setButtonTexts(R.string.cancel, R.string.ok);
    }
}
