/*
 * Shows a two-step rating prompt and records in Preferences that it was shown. The like button
 * inflates the second step from a ViewStub and hides the first step. That step's play button opens
 * this app's store details page, while either no button or back simply finishes.
 */
package com.talrevel.superpage.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.talrevel.superpage.R;

import unnamed.Preferences;

public class RateActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
		initViews();
		
		// Runs on every creation, including recreation after a configuration change.
		Preferences.markRateShown(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // app icon in action bar clicked; go home
            this.finish();
            break;

        default:
            break;
        }
        // Home finishes the activity and the item is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    private void initViews() {
		// Fills the tv_like format string with the app name.
		String title = String.format(getString(R.string.tv_like),
				getString(R.string.app_name));
		((TextView) findViewById(R.id.tv_rate_like)).setText(title);

		likeButton = (Button) findViewById(R.id.btn_like);
		likeButton.setOnClickListener(this);

		noLikeButton = (Button) findViewById(R.id.btn_no_like);
		noLikeButton.setOnClickListener(this);

		firstView = findViewById(R.id.include_one);
	}
    
    /**
     * playButton, noButton and secondView stay null until the first like click inflates the second
     * step.
     */
    private Button likeButton, noLikeButton, playButton, noButton;
    private View firstView, secondView;

	/**
	 * Targets the store app's browser activity when the store package is found; otherwise the
	 * lookup failure is only logged and the URL intent stays implicit. If starting the pinned
	 * intent throws ActivityNotFoundException, it retries with a plain VIEW intent for the same
	 * URL.
	 */
	private void openPlayStore() {
		String storeUrl = "https://play.google.com/store/apps/details?id="
				+ getPackageName();

		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(storeUrl));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			PackageInfo packageInfo = this.getPackageManager()
					.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				intent.setClassName("com.android.vending",
						"com.android.vending.AssetBrowserActivity");
			}
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Intent newIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(storeUrl));
			startActivity(newIntent);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_like:
			// A ViewStub is removed from the hierarchy once inflated, so findViewById would then
			// return null. secondView keeps the inflated step for repeat clicks.
			if (secondView == null) {
				secondView = ((ViewStub) findViewById(R.id.vb_two)).inflate();
				playButton = (Button) secondView.findViewById(R.id.btn_play);
				playButton.setOnClickListener(this);
				noButton = (Button) secondView.findViewById(R.id.btn_no);
				noButton.setOnClickListener(this);
			}
			// Hiding the first step leaves the inflated second step in view.
			firstView.setVisibility(View.GONE);
			break;

		case R.id.btn_no_like:
		case R.id.btn_no:
			onBackPressed();
			break;

		case R.id.btn_play:
			openPlayStore();
			break;
		}
	}
}
