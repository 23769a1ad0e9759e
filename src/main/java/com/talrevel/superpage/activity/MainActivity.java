/*
 * Runs the home screen: buttons open the wallpaper, ringtone and album screens or store pages, and
 * a background config check reveals the ringtone button. onCreate sets the layout before any view
 * lookup, then starts that check and an album count query. When the count differs from the one
 * stored by openAlbums, the albums button gets a red spot. Back press shows an in-layout exit
 * panel whose button sets exitRequested, shows the loading bar and starts a countdown. Any
 * ResultEvent delivered through EventBus after that finishes the activity, and the countdown
 * finishes it at zero if loading is still visible.
 */
package com.talrevel.superpage.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.talrevel.superpage.R;

import unnamed.AdHelper;
import unnamed.AlbumCountTask;
import unnamed.AppLauncher;
import unnamed.ApiError;
import unnamed.AssetConfigLoader;
import unnamed.Callbacks;
import unnamed.Preferences;
import unnamed.ResultEvent;
import unnamed.ReviewManager;
import de.greenrobot.event.EventBus;

public class MainActivity extends BaseActivity {
	/**
	 * Doubles as a busy flag: while it is visible, exit panel clicks are ignored and the countdown
	 * may finish the activity. onDestroy nulls it, which is why showLoading and hideLoading check
	 * for null.
	 */
	ProgressBar loadingProgress;
	NoThanksClickListener noThanksListener;

	/**
	 * Same object as this, set in onCreate; the badge listener uses it as the Context for
	 * Preferences.
	 */
	Activity activity;
	/**
	 * Last album count reported by AlbumCountTask; it stays 0 if the albums button is pressed
	 * before the check returns.
	 */
	int badgeCount;
	/**
	 * Keeps a second AlbumCountTask from starting while one is pending; only the success and error
	 * listeners, or a failed start, clear it.
	 */
	boolean badgeRefreshing = false;

	Callbacks.SuccessListener badgeListener = null;
	Callbacks.ErrorListener badgeErrorListener = null;

	/**
	 * One listener shared by all home buttons, dispatching on the clicked view's id.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
            case R.id.btn_free_wallpaper:
				openWallpapers();
				break;
				
            case R.id.btn_more_wallpaper:
            	openKittyPlayStore();
				break;
				
            case R.id.btn_free_rongtones:
				openRingtones();
				break;
				
            case R.id.btn_more_albums:
                openAlbums();
                break;

            case R.id.btn_zero_launcher:
                openZeroLauncherStore();
                break;
			}
		}
	};
	
	private void updateRingtoneButton() {
		// Asynchronously check to see if we should show the ringtone button.
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean checkRingtoneConfig(Void... params) {
				return AssetConfigLoader.hasRingtoneConfig(activity
						.getApplicationContext());
			}

			@TargetApi(17)
			protected void applyRingtoneConfig(Boolean hasRingtoneConfig) {
				// The activity may have been closed while the lookup ran, so no views are touched
				// then; isDestroyed needs API 17, hence the TargetApi marks.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				if (hasRingtoneConfig) {
					Button ringtonesButton = (Button) findViewById(R.id.btn_free_rongtones);
					ringtonesButton.setVisibility(View.VISIBLE);
					Button wallpaperButton = (Button) findViewById(R.id.btn_free_wallpaper);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wallpaperButton
							.getLayoutParams();
					params.removeRule(RelativeLayout.ABOVE); // RelativeLayout.removeRule() is not supported before API 17
					// Re-anchors the wallpaper button directly above the newly visible ringtone
					// button.
					params.addRule(RelativeLayout.ABOVE, R.id.btn_free_rongtones);
				}
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				return checkRingtoneConfig(params);
			}

			@Override
			@TargetApi(17)
			protected void onPostExecute(Boolean hasRingtoneConfig) {
				applyRingtoneConfig(hasRingtoneConfig);
			}
		}.execute();
	}

	/**
	 * Needs the content view set, since every button is found by id here.
	 */
	private void setupButtons() {
		// Setup buttons
		Button wallpaperButton = (Button) findViewById(R.id.btn_free_wallpaper);
		wallpaperButton.setOnClickListener(buttonClickListener);
		
		Button ringtonesButton = (Button) findViewById(R.id.btn_free_rongtones);
		ringtonesButton.setOnClickListener(buttonClickListener);
		
		Button moreButton = (Button) findViewById(R.id.btn_more_wallpaper);
		moreButton.setOnClickListener(buttonClickListener);
		
        Button albumsButton = (Button) findViewById(R.id.btn_more_albums);
        albumsButton.setOnClickListener(buttonClickListener);

        // If neither go launcher nor zero launcher is installed, show the zero launcher button
        Button zeroLauncherButton;
        if (!AppLauncher.isPackageInstalled(this, "com.gau.go.launcherex")
                && !AppLauncher.isPackageInstalled(this, "com.zeroteam.zerolauncher")) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)albumsButton.getLayoutParams();
            // Integer math enlarges the margin by the ratio 139/71: a margin of 71 becomes 139,
            // and 10 becomes 19 after truncation.
            params.bottomMargin = params.bottomMargin * 139 / 71;
            albumsButton.setLayoutParams(params);
            zeroLauncherButton = (Button) findViewById(R.id.btn_zero_launcher);
            zeroLauncherButton.setVisibility(View.VISIBLE);
            zeroLauncherButton.setOnClickListener(buttonClickListener);
        }

	}

	private void openWallpapers() {
		startActivity(new Intent(this, WallpaperListActivity.class));
	}

	private void openRingtones() {
		startActivity(new Intent(this, RingtonesActivity.class));
	}

	/**
	 * Storing badgeCount as the seen count makes the next startBadgeCheck compare equal, so the
	 * red spot removed here stays off until the count changes.
	 */
	private void openAlbums() {
		Button albums = (Button) findViewById(R.id.btn_more_albums);
		Preferences.setAlbumCount(this, badgeCount);
		albums.setCompoundDrawables(null, null, null, null);
        startActivity(new Intent(this, AlbumListActivity.class));
	}

	private void openKittyPlayStore() {
		AppLauncher.openUrl(this, "com.kittyplay.ex");
	}

    private void openZeroLauncherStore() {
        AppLauncher.openUrl(this, "com.zeroteam.zerolauncher");
    }

	public void showLoading() {
		if (loadingProgress != null) {
			loadingProgress.setVisibility(View.VISIBLE);
		}
	}

	public void hideLoading() {
		if (loadingProgress != null) {
			loadingProgress.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Builds fresh success and error listeners and hands them to a new AlbumCountTask; the
	 * badgeRefreshing guard lets only one run at a time.
	 */
	public void startBadgeCheck() {
		if (badgeRefreshing) {
			return;
		}

		badgeRefreshing = true;
		try {
			badgeListener = new Callbacks.SuccessListener() {
				public void onSuccess(Integer response) {
					// Results arriving after the activity is gone are dropped, and badgeRefreshing
					// is left set then.
					if (AppLauncher.isActivityAlive(MainActivity.this)) {
						badgeCount = response;
						badgeRefreshing = false;
						// Show a red spot on the albums button when the album count changed
						if (Preferences.getAlbumCount(activity, -1) != response.intValue()) {
							Button albumsButton = (Button) findViewById(R.id.btn_more_albums);
							Drawable drawable = getResources().getDrawable(R.drawable.img_red_spot);
							// setCompoundDrawables draws with the drawable's own bounds, so they
							// must be set first, here to 14 by 14 pixels.
							drawable.setBounds(0, 0, 14, 14);
							albumsButton.setCompoundDrawables(null, null,
									drawable, null);
						}
					}
				}

				@Override
				public void onSuccess(Object response) {
					// The generic callback casts and delegates, so a non-Integer response throws
					// ClassCastException.
					onSuccess((Integer) response);
				}
			};

			badgeErrorListener = new Callbacks.ErrorListener() {
				@Override
				public void onError(String action, ApiError error) {
					// If the Activity has already finished, we don't need to do anything.
					if (AppLauncher.isActivityAlive(MainActivity.this)) {
						badgeRefreshing = false;
					}
				}
			};

			new AlbumCountTask(this,badgeListener, badgeErrorListener).start();
		} catch (Exception e) {
			// If building or starting the task throws, the flag is reset so a later call can try
			// again.
			badgeRefreshing = false;
			e.printStackTrace();
		}
	}

    /**
     * Set on the first back press; later presses return early, and nothing in this class resets
     * it.
     */
    boolean exitDialogShowing;

	@Override
	public void onBackPressed() {
		// Set the dialog showing atomically, so that we can't be made to show
		// it twice.
		synchronized(this) {
			if (exitDialogShowing) {
				// We've already requested an exit and are waiting.
				return;
			}
            exitDialogShowing = true;
        }

		hideLoading();

		View exitView;
		ViewGroup container = (ViewGroup) findViewById(R.id.exit_dialog_container);
		// The panel view is inflated into the container only on its first showing; afterwards the
		// container's first child is reused.
		if (container.getVisibility() != View.VISIBLE) {
			container.setVisibility(View.VISIBLE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			exitView = inflater.inflate(R.layout.exit_dialog, null);
			container.addView(exitView);
		} else {
			// We have already created the dialog - just get and show it.
			exitView = container.getChildAt(0);
		}
		// Consuming every touch keeps taps from reaching the screen under the panel, while the
		// panel still gets them through its own onTouchEvent.
		exitView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.onTouchEvent(event);
				// We don't want screen content clicked under the dialog.
				return true;
			}
		});

		Button noThanksButton = (Button) exitView
				.findViewById(R.id.btn_exit_no_thanks);
		noThanksButton.setOnClickListener(noThanksListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: setContentView must come before any findViewById, including the ones in
		// the ringtone task's onPostExecute and in setupButtons.
		activity = this;

		// The extra defaults to 0, and only the value 102 triggers a ReviewManager refresh here.
		int message = getIntent().getIntExtra("message", 0);

		if (message == 102) {
			ReviewManager.getInstance().refresh(this);
		}

		// Must pair with the unregister in onDestroy; EventBus calls onEventMainThread on the main
		// thread.
		EventBus.getDefault().register(this);

		setContentView(R.layout.activity_main);

		loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);

		noThanksListener = new NoThanksClickListener();

		updateRingtoneButton();

		setupButtons();

		// check the new album count on background
		startBadgeCheck();
	}


	@Override
	protected void onDestroy() {
		badgeListener = null;
		badgeErrorListener = null;
		
		EventBus.getDefault().unregister(this);

        com.gau.go.launcherex.theme.classic.ThemeState.clear();
		// Exceptions from the ad release are swallowed so that super.onDestroy still runs.
		try {
	        AdHelper.release(getApplicationContext());
		} catch (Exception e) {}
		
		loadingProgress = null;
		super.onDestroy();
	}

	/**
	 * Two independent checks: type 1 on an active activity refreshes and applies review data, and
	 * any event after exitRequested is set closes the activity.
	 */
	public void onEventMainThread(ResultEvent re) {
		int resultType = re.getType();
		if (isActive && resultType == 1) {
			ReviewManager.getInstance().refresh(this);
			ReviewManager.getInstance().apply(this, false);
		}
		if (exitRequested) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	// Exit Dialog

	boolean exitRequested = false;

    /**
     * Posted once by the first No Thanks click. It runs immediately and then every 1000 ms,
     * showing 10 down to 0 over 11 runs. At 0 it finishes only if loading is still visible.
     * secondsLeft then drops to -1, so any further run does nothing.
     */
    Runnable countdownRunnable = new Runnable() {
        int secondsLeft = 10;

        @Override
        public void run() {
            if (secondsLeft >= 0) {
                Button btn = (Button) findViewById(R.id.btn_exit_no_thanks);
                // If the button is gone, the count still drops but nothing is rescheduled, so the
                // countdown stops.
                if (btn != null) {
                    btn.setText("Waiting... (" + secondsLeft + ")");
                    if (secondsLeft > 0) {
                        btn.postDelayed(this, 1000);
                    } else {
                        // Countdown is over: exit if still loading
                        if (loadingProgress != null && loadingProgress.getVisibility() == View.VISIBLE) {
                            finish();
                        }
                    }
                }
                secondsLeft--;
            }
        }
    };

	/**
	 * The first click posts the countdown, marks exitRequested, shows the loading bar and asks
	 * ReviewManager to refresh. Because loading is then visible, every later click returns at the
	 * first check.
	 */
	private class NoThanksClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (loadingProgress.getVisibility() == View.VISIBLE) {
				// Ignore clicks while loading
				return;
			}
			switch (v.getId()) {
			case R.id.btn_exit_no_thanks:
				if (!exitRequested) {
                    v.post(countdownRunnable);
                }
				exitRequested = true;
				
				if (loadingProgress.getVisibility() != View.VISIBLE) {
					showLoading();
				}
				
				ReviewManager.getInstance().refresh(MainActivity.this);
				break;
			}
		}
	};

}
