/*
 * Shared base for the app's two-button dialogs. The constructor wires the layout's title, content
 * frame and buttons, and subclasses then call setDialogTitle, setContentLayout and setButtonTexts
 * from their own constructors. Both buttons go through onClick, which maps the tapped view to a
 * DialogInterface constant, tells the listener and then always dismisses.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talrevel.superpage.R;

/**
 * The common dialog frame (layout dialog_common): a title, a content area that subclasses fill,
 * and two buttons. A button tap reports to the listener, then dismisses the dialog.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private TextView titleView;
    private FrameLayout contentLayout;
    private TextView leftButton;
    private TextView rightButton;
    private ConfirmDialogListener listener;

    /**
     * Receives the tapped button: which is DialogInterface.BUTTON_POSITIVE for the right button
     * and BUTTON_NEGATIVE for the left one. content is null here.
     */
    public interface ConfirmDialogListener {
        void onResult(ConfirmDialog dialog, int which, String content);
    }

    public ConfirmDialog(Context context) {
        super(context, R.style.CommonDialog);
        setContentView(R.layout.dialog_common);
        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        contentLayout = (FrameLayout) findViewById(R.id.fl_dialog_content);
        leftButton = (TextView) findViewById(R.id.tv_dialog_left_btn);
        rightButton = (TextView) findViewById(R.id.tv_dialog_right_btn);
        // One handler serves both buttons; onClick tells them apart by identity with rightButton.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    /**
     * The activity owns the dialog. An activity that is finishing or gone shows nothing, since its
     * window can no longer hold a dialog.
     */
    public void show(Activity activity, DialogInterface.OnDismissListener dismissListener) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Recording the owner lets getOwnerActivity return this activity later.
        setOwnerActivity(activity);
        // Set on every show, so the one-argument show clears a dismiss listener left from an
        // earlier showing.
        setOnDismissListener(dismissListener);
        show();
    }

    @Override
    public void onClick(View view) {
        // Any view other than rightButton counts as negative, which covers the left button.
        int which = view == rightButton ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE;
        if (listener != null) {
            listener.onResult(this, which, null);
        }
        // Dismissal follows the callback even when no listener is set, so every tap closes the
        // dialog.
        dismiss();
    }

    /**
     * The title row stays hidden until a title is set.
     */
    protected void setDialogTitle(int resId) {
        titleView.setText(resId);
        titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the layout into the content area and returns its root view.
     */
    protected View setContentLayout(int layoutId) {
        LayoutInflater.from(getContext()).inflate(layoutId, contentLayout, true);
        // Returns the frame's first child, which is the new root only while the frame was empty; a
        // second call would return the first layout again.
        return contentLayout.getChildAt(0);
    }

    /**
     * Sets the button texts; a left text of 0 hides the left button, leaving the right
     * (positive) one alone in the row.
     */
    protected void setButtonTexts(int leftResId, int rightResId) {
        if (leftResId == 0) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setText(leftResId);
        }
        rightButton.setText(rightResId);
    }
}
