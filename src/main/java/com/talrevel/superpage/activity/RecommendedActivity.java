/*
 * Builds a page of three recommended theme tiles and three hot app tiles, plus a store button
 * titled by the buttonTitle extra. Theme entries come from the asset config through a background
 * task, or from the list saved in onSaveInstanceState. Hot app entries come from the list cached
 * by ReviewManager. All tiles share one click listener that routes by view id to a URL or to
 * AdHelper's click handling. A PageTracker is started in onResume and stopped in onPause.
 */
package com.talrevel.superpage.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrevel.superpage.R;
import com.talrevel.superpage.SuperPageApplication;
import com.talrevel.superpage.model.Recommend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AdHelper;
import unnamed.AdInfo;
import unnamed.AppLauncher;
import unnamed.AssetConfigLoader;
import unnamed.BitmapLoader;
import unnamed.PageTracker;
import unnamed.ReviewManager;
import com.squareup.picasso.Picasso;

public class RecommendedActivity extends BaseActivity {
	/**
	 * Index-aligned with the recommends list: position i binds to and is clicked through the i-th
	 * id here.
	 */
	private static final int[] similarThemeItemIds = {
		R.id.similar_theme_item1,
		R.id.similar_theme_item2,
		R.id.similar_theme_item3,
	};

	/**
	 * Filled by bindHotAppItem with the tile id, autoboxed to Integer, as the key and the app's
	 * package as the value.
	 */
	HashMap itemPackages = new HashMap();
	View.OnClickListener itemClickListener;
	/**
	 * Set by handleItemClick for theme tiles and cleared once opened.
	 */
	String pendingUrl;
	Activity activity;
    String buttonTitle;
    private ArrayList recommends;
    private List appList;
    private ProgressBar loadingProgress;
    private ProgressDialog progress;
	
	PageTracker pageTracker;
	
	private void bindSimilarItem(int resId, String icon, String title) {
		ViewGroup parent = (ViewGroup) findViewById(resId);
		final ImageView imageView = (ImageView) parent.findViewById(R.id.similar_theme_item_image);
		// Picasso fetches the icon asynchronously and fills the image view when it arrives.
		Picasso.with(getApplicationContext()).load(icon).into(imageView);
		
		TextView titleTv = (TextView) parent.findViewById(R.id.similar_theme_item_text);
		titleTv.setText(title);
		parent.setOnClickListener(itemClickListener);
	}

	private void bindHotAppItem(int resId, String icon, String title, float score, String packageName) {
		ViewGroup parent = (ViewGroup) findViewById(resId);
		final ImageView imageView = (ImageView) parent.findViewById(R.id.hot_apps_games_item_image);
		final TextView titleTv = (TextView) parent.findViewById(R.id.hot_apps_games_item_text);
		
		// The bitmap is applied through SuperPageApplication.runOnMainThread, so the view is only
		// touched from the main thread; a failed load leaves the image view unchanged.
		AdHelper.loadImage(this, icon, new BitmapLoader.Callback() {
			@Override
			public void onLoaded(String imageUri, Bitmap image) {
				if (image != null) {
					SuperPageApplication.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if (imageView != null) {
								imageView.setImageBitmap(image);
							}
						}
					});
				}
			}
			@Override
			public void onFailed(String imageUri) {
			}
		});

		titleTv.setText(title);
		parent.setOnClickListener(itemClickListener);
		
		itemPackages.put(resId, packageName);
		// Score 0..5 shown as filled and half stars
		int displayScore = Math.round(score * 2f);
		// Only rounded values in 0..10 pass, so 5.2 is accepted but 5.3, which rounds to 11,
		// throws.
		if (displayScore < 0 || displayScore > 10) {
			throw new IllegalArgumentException("score=" + score + " is not in [0..5].");
		}
		ViewGroup starGroup = (ViewGroup) parent.findViewById(R.id.hot_apps_games_item_star_group);
		for (int displayIndex = 2; displayIndex <= displayScore + 1; displayIndex += 2) {
			ImageView star = (ImageView)starGroup.getChildAt(displayIndex / 2 - 1);
			if (displayIndex == displayScore + 1) {
				star.setImageResource(R.drawable.star_half);
			} else {
				star.setImageResource(R.drawable.star_filled);
			}
		}
	}

	/**
	 * Reads positions 0 to 2 directly, so the list must hold at least three entries; null entries
	 * leave their tile unbound.
	 */
	private void showRecommends(ArrayList recommends) {
		this.recommends = recommends;
		for (int i = 0; i < 3; i ++) {
			Recommend recommend = (Recommend) recommends.get(i);
			if (recommend != null) {
				bindSimilarItem(similarThemeItemIds[i], recommend.iconUrl, recommend.title);
			}
		}
	}

	
	void handleItemClick(View v) {
		// Cleared first so a tile whose entry is null opens nothing.
		pendingUrl = null;
		AdInfo app = null;
		switch (v.getId()) {
		// similar themes items
		case R.id.similar_theme_item1:
			Recommend recommend = (Recommend)recommends.get(0);
			if (recommend != null) {
				pendingUrl = recommend.url;
			}
			break;
			
		case R.id.similar_theme_item2:
			recommend = (Recommend)recommends.get(1);
			if (recommend != null) {
				pendingUrl = recommend.url;
			}
			break;
			
		case R.id.similar_theme_item3:
			recommend = (Recommend)recommends.get(2);
			if (recommend != null) {
				pendingUrl = recommend.url;
			}
			break;

			// hot apps & games items
		case R.id.hot_apps_games_item1:
			app = null;
			// Hot app tiles check the list size, because the cached list may hold fewer than three
			// apps.
			if (appList != null && appList.size() > 0) {
				app = (AdInfo) appList.get(0);
			}
			if (app != null) {
				AdHelper.handleClick(this, app, "2", getPackageName(), false);
			}
			break;

		case R.id.hot_apps_games_item2:
			app = null;
			if (appList != null && appList.size() > 1) {
				app = (AdInfo) appList.get(1);
			}
			if (app != null) {
				AdHelper.handleClick(this, app, "2", getPackageName(), false);
			}
			break;

		case R.id.hot_apps_games_item3:
			app = null;
			if (appList != null && appList.size() > 2) {
				app = (AdInfo) appList.get(2);
			}
			if (app != null) {
				AdHelper.handleClick(this, app, "2", getPackageName(), false);
			}
			break;
		}
		if (pendingUrl != null) {
			AppLauncher.openUrl(getApplicationContext(), pendingUrl);
			pendingUrl = null;
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_recommend);
		buttonTitle = getIntent().getStringExtra("buttonTitle");
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

        pageTracker = new PageTracker(this);

		itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while the loading bar is visible.
				if (loadingProgress.getVisibility() == View.VISIBLE) {
					return;
				}
				handleItemClick(v);
			}
		};
		
		// The hot tiles below bind only from the list read here; loadApps is asked to fill an
		// empty cache, but this screen does not rebind from it.
		appList = ReviewManager.getInstance().getApps();
		if(appList == null || appList.isEmpty()) {
			ReviewManager.getInstance().loadApps(this);
		}
		
        // If there are none saved, then load the recommends
		if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("recommends") == null) {
			progress = new ProgressDialog(this);

			progress.show();

			new AsyncTask<Void, Void, ArrayList>() {
				protected ArrayList loadRecommends(Void... params) {
					return AssetConfigLoader.loadRecommends(RecommendedActivity.this);
				}

				protected void applyRecommends(ArrayList recommends) {
					// Binding is skipped once the activity is finishing or destroyed; onDestroy
					// dismisses the dialog.
					if (isFinishing() || isDestroyed()) {
						return;
					}
					showRecommends(recommends);
					// The dialog is closed only after the tiles are bound.
					progress.cancel();
				}

				@Override
				protected ArrayList doInBackground(Void... params) {
					return loadRecommends(params);
				}

				@Override
				protected void onPostExecute(ArrayList recommends) {
					applyRecommends(recommends);
				}
			}.execute();
		} else {
			showRecommends(savedInstanceState.getParcelableArrayList("recommends"));
		}
		
		if (appList != null && !appList.isEmpty()) {
            // Show the cached hot apps
            AdInfo app = (AdInfo)appList.get(0);
			// Each app is reported as shown before its tile is bound.
			AdHelper.reportShown(this, app, "2", getPackageName());
			if (app != null) {
				// The score string must parse as a float, otherwise NumberFormatException ends
				// onCreate.
				bindHotAppItem(R.id.hot_apps_games_item1, app.getIconUrl(), app.getName(), Float.parseFloat(app.getScore()), app.getPackageName());
			}

			if (appList.size() > 1) {
				app = (AdInfo)appList.get(1);
				AdHelper.reportShown(this, app, "2", getPackageName());
				if (app != null) {
					bindHotAppItem(R.id.hot_apps_games_item2, app.getIconUrl(), app.getName(), Float.parseFloat(app.getScore()), app.getPackageName());
				}
			}
			if (appList.size() > 2) {
				app = (AdInfo)appList.get(2);
				AdHelper.reportShown(this, app, "2", getPackageName());
				if (app != null) {
					bindHotAppItem(R.id.hot_apps_games_item3, app.getIconUrl(), app.getName(), Float.parseFloat(app.getScore()), app.getPackageName());
				}
			}
		}
		
		Button btn = (Button)findViewById(R.id.visit_go_theme_store_btn);
		btn.setText(buttonTitle);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the same target as MainActivity's more-wallpaper button.
				AppLauncher.openUrl(activity, "com.kittyplay.ex");
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		// The load may still be running; its dialog goes with the activity.
		if (progress != null) {
			// The load may still be running, so its dialog is dismissed here along with the
			// activity.
			progress.dismiss();
		}
		super.onDestroy();
	}
	

	@Override
	protected void onPause() {
		// The start in onResume and this stop bracket each period the page is in the foreground.
		pageTracker.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		pageTracker.start();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the list that was bound, or null if loading has not finished yet.
		outState.putParcelableArrayList("recommends", recommends); 
	}
}
