/*
 * Each screen extends this. The lifecycle overrides keep isActive in step with the foreground, and
 * the header helpers fill views of the shared header when the current layout has them. setupHeader
 * wires the share button to launchActivity with ShareActivity as the target.
 */
package com.talrevel.superpage.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talrevel.superpage.R;

/**
 * Base of every screen: tracks whether the screen is in the foreground and fills the shared
 * header (share_title) that the list screens include.
 */
public class BaseActivity extends Activity {
    /**
     * True from onResume to onPause.
     */
    protected boolean isActive;

    /**
     * A static entry point so callers holding only an Activity reference can start screens the
     * same way.
     */
    public static void launchActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    protected void setHeaderTitle(int resId) {
        // Layouts without the header return null here, and the helper then does nothing instead of
        // failing.
        TextView title = (TextView) findViewById(R.id.tv_title_left);
        if (title != null) {
            title.setText(resId);
        }
    }

    protected void setHeaderText(String text) {
        TextView right = (TextView) findViewById(R.id.tv_title_right);
        if (right != null) {
            right.setText(text);
        }
    }

    /**
     * Shows the header's share button, which opens the share screen.
     */
    protected void setupHeader() {
        View share = findViewById(R.id.ib_share);
        // The button stays in the state the layout gives it unless this method runs. Layouts
        // without it are skipped.
        if (share != null) {
            share.setVisibility(View.VISIBLE);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchActivity(BaseActivity.this, new Intent(BaseActivity.this, ShareActivity.class));
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so isActive is already false while the platform's pause
        // work runs.
        isActive = false;
        super.onPause();
    }
}
