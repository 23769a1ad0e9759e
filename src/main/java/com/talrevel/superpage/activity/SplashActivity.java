/*
 * Shows a spinning indicator and status text through a timed loading sequence, then opens
 * MainActivity. SplashTimerThread sleeps 5 s before each of three steps and posts messages 0, 1
 * and 2 through the static SplashHandler, which passes them to dispatchMessage on the main thread.
 * Step 0 also hands the theme and ad SDK setup to SuperPageApplication.post. Step 2 shows the done
 * text and queues 101, which opens the main screen. A ResultEvent of type 1 queues 102 instead,
 * which interrupts the timer and opens the main screen early; state then blocks a later 101.
 */
package com.talrevel.superpage.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.UserProperties;
import com.talrevel.superpage.R;
import com.talrevel.superpage.SuperPageApplication;

import java.lang.ref.WeakReference;

import de.greenrobot.event.EventBus;
import unnamed.ResultEvent;

public class SplashActivity extends BaseActivity {
    /**
     * Static so the timer thread reaches it through postMessage. onDestroy sets it to null, and
     * posts after that are dropped.
     */
    private static SplashHandler handler;
    /**
     * 100 while waiting for the timed or the early exit; 102 once the early exit has run.
     */
    int state;
    SplashTimerThread loaderThread;
    /**
     * Handed to SuperPageApplication.post by step 0; it initializes the theme and then the ad SDK.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            com.gau.go.launcherex.theme.classic.ThemeInit.init(getApplicationContext());
            initAds();
        }
    };

    /**
     * code indexes the three status strings, 0 to 2. Code 2 also queues message 101, which opens
     * the main screen.
     */
    private void showStatus(int code) {
        TextView statusView = (TextView) findViewById(R.id.tv_splash_status);
        int[] textResIds = new int[]{
                R.string.loading_decompressing_text,
                R.string.loading_optimizing_text,
                R.string.done
        };
        statusView.setText(getString(textResIds[code]));
        if (code == 2) {
            postMessage(101);
        }
    }

    /**
     * Runs on the main thread through SplashHandler. With 5 s steps, 0 arrives at 5 s and starts
     * the setup as well as the first text, 1 arrives at 10 s, 2 at 15 s, and 101 right after.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                SuperPageApplication.post(initRunnable);
            }
            // falls through to show the status text
            case 1:
            case 2: {
                showStatus(msg.what);
                break;
            }
            case 101: {
                // Acts only while state is 100, so a 101 still queued after the early exit does
                // nothing.
                if (state == 100) {
                    goToMain(msg.what);
                }
                break;
            }
            case 102: {
                if (state == 100) {
                    if (loaderThread != null) {
                        // Interrupting the sleeping thread makes sleep throw, and its loop breaks,
                        // so no further steps are posted.
                        loaderThread.interrupt();
                    }
                    // Set before navigating, so a later 101 or 102 does not repeat it.
                    state = 102;
                    goToMain(msg.what);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    private void startLoader() {
        loaderThread = new SplashTimerThread(this);
        loaderThread.start();
    }

    private void initAds() {
        // Registers the ad SDK with fixed user properties and production logging, for the
        // interstitial and Stickeez units.
        UserProperties userProperties = new UserProperties()
                .setGender(UserProperties.Gender.FEMALE)
                .setAgeRange(UserProperties.AgeRange._18_24);
        MobileCore.init(getApplicationContext(), "YOUR_MOBILECORE_DEV_HASH",
                userProperties, MobileCore.LOG_TYPE.PRODUCTION,
                MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNITS.STICKEEZ);
    }

    private void goToMain(int code) {
        Intent intent = new Intent(this, MainActivity.class);
        // The code records how the splash ended: 101 after the timer, 102 after the early event.
        intent.putExtra("message", code);
        startActivity(intent);
        finish();
        // Called after finish, to replace the default transition with the zoom animations.
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    private void postMessage(int msgId) {
        if (handler != null) {
            handler.sendEmptyMessage(msgId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Paired with the unregister in onDestroy; between the two calls, onEventMainThread
        // receives ResultEvent posts.
        EventBus.getDefault().register(this);
        state = 100;
        // Created here on the main thread, before startLoader, so the first timed post already has
        // a handler.
        handler = new SplashHandler(this);
        ImageView iv = (ImageView) findViewById(R.id.iv_splash_process);
        // Rotates about its own center, one turn per second, repeated without end.
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(1000);
        animation.setFillAfter(true);
        animation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(animation);

        startLoader();
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so posts from the timer thread after this point are dropped.
        handler = null;
        if (loaderThread != null && !loaderThread.isInterrupted()) {
            loaderThread.interrupt();
        }
        loaderThread = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus delivers this on the main thread. Only a type 1 event while isActive is set ends
     * the splash early.
     */
    public void onEventMainThread(ResultEvent event) {
        int type = event.getType();
        if (isActive) {
            if (type == 1) {
                postMessage(102);
            }
        }
    }

    private static class SplashHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep a finished activity alive; a cleared
         * reference drops the message.
         */
        private WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity != null) {
                activity.dispatchMessage(msg);
            }
        }
    }

    private static class SplashTimerThread extends Thread {
        /**
         * The wait before each step; three steps make 15 s in all.
         */
        long delayMillis = 5000;
        private WeakReference<SplashActivity> activityRef;

        public SplashTimerThread(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void run() {
            // The loop index is the message id: 0, then 1, then 2. If the activity is gone, the
            // step is skipped but the loop keeps sleeping. Any exception, including the interrupt
            // from dispatchMessage or onDestroy, ends the loop.
            for (int i = 0; i < 3; i++) {
                try {
                    Thread.sleep(delayMillis);
                    SplashActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.postMessage(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }
}
