/*
 * Builds MainActivity through Robolectric and checks it from outside. start makes a fresh
 * instance, click performs a click and returns the intent it started, install registers a package
 * with the shadow package manager, and tap sends a real touch pair through the window. Installed
 * packages and stored preferences outlast each start within a test, so the order of steps matters.
 * The exit-dialog test also posts EventBus events and moves the main looper's clock by hand.
 */
package com.talrevel.superpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.talrevel.superpage.Host;
import com.talrevel.superpage.R;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;
import unnamed.Preferences;
import unnamed.ResultEvent;
import unnamed.ReviewManager;

/**
 * The home screen: its buttons, the albums' red spot and the exit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent click(MainActivity home, int id) {
        home.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so each click reads
        // only what it started, and gets null if it started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    private static int albumsMargin(MainActivity home) {
        // The albums button's bottom margin is how these tests measure whether the zero-launcher
        // button is shown.
        return ((RelativeLayout.LayoutParams) home.findViewById(R.id.btn_more_albums).getLayoutParams()).bottomMargin;
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A finger's tap at the view's centre, through the window, so whatever is drawn on top there gets it. */
    private static void tap(View view) {
        // Idling first lets queued main-thread work, such as showing a dialog, run before the
        // location and size are read.
        shadowOf(Looper.getMainLooper()).idle();
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down and up share one time and one point. View handles the up by posting the click,
        // which is why the looper is idled afterwards.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsOpenListsAndStorePages() throws Exception {
        final List<Runnable> background = new ArrayList<>();
        // Background AsyncTask work is captured rather than run, so the test decides when the
        // ringtone check finishes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MainActivity home = start();
        View ringtones = home.findViewById(R.id.btn_free_rongtones);
        assertEquals(View.GONE, ringtones.getVisibility());
        // Running the first captured task and then idling the looper delivers its result; only
        // after that is the ringtones button visible.
        background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ringtones.getVisibility());
        // getRules holds, at index ABOVE, the id of the view the wallpaper button sits above.
        int[] rules = ((RelativeLayout.LayoutParams) home.findViewById(R.id.btn_free_wallpaper).getLayoutParams()).getRules();
        assertEquals(R.id.btn_free_rongtones, rules[RelativeLayout.ABOVE]);

        assertEquals(WallpaperListActivity.class.getName(), click(home, R.id.btn_free_wallpaper).getComponent().getClassName());
        assertEquals(RingtonesActivity.class.getName(), click(home, R.id.btn_free_rongtones).getComponent().getClassName());

        // no store app, no launcher: browser pages, and the zero-launcher button lifts the albums button
        Intent store = click(home, R.id.btn_more_wallpaper);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertNull(store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.kittyplay.ex", store.getDataString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_zero_launcher).getVisibility());
        assertTrue(click(home, R.id.btn_zero_launcher).getDataString().endsWith("?id=com.zeroteam.zerolauncher"));
        // This margin is taken while the zero-launcher button is showing and is compared after the
        // second start.
        int lifted = albumsMargin(home);

        // The packages are installed before a fresh start, so the new instance sends the store
        // intent to the store package and hides the zero-launcher button.
        install("com.android.vending");
        install("com.gau.go.launcherex");
        home = start();
        store = click(home, R.id.btn_more_wallpaper);
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString().endsWith("?id=com.kittyplay.ex"));
        assertEquals(View.GONE, home.findViewById(R.id.btn_zero_launcher).getVisibility());
        // The margin with the button shown must equal the hidden margin times 139, integer-divided
        // by 71; a hidden margin of 71 would require 139.
        assertEquals(albumsMargin(home) * 139 / 71, lifted);
    }

    @Test
    public void albumsRedSpotFollowsServerCount() throws Exception {
        // The expected count comes from the stub data file, so editing that file moves the
        // expectation with it.
        int count = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data/albums.json")), "UTF-8")).length();
        StubServer server = Host.startServer();
        try {
            final MainActivity home = start();
            final Button albums = home.findViewById(R.id.btn_more_albums);
            // badgeRefreshing is read straight from the activity; once it is false, the count
            // check has ended.
            assertTrue(Host.runUntil(() -> !home.badgeRefreshing));
            assertTrue(albums.getCompoundDrawables()[2] != null);
            // Opening the album list stores the server's count and clears the spot on the same
            // button.
            assertEquals(AlbumListActivity.class.getName(), click(home, R.id.btn_more_albums).getComponent().getClassName());
            assertEquals(count, Preferences.getAlbumCount(home, -1));
            assertNull(albums.getCompoundDrawables()[2]);

            // A new start whose stored count already equals the server's count shows no spot.
            final MainActivity same = start();
            assertTrue(Host.runUntil(() -> !same.badgeRefreshing));
            assertNull(((Button) same.findViewById(R.id.btn_more_albums)).getCompoundDrawables()[2]);
        } finally {
            server.stop();
        }
        // With the server stopped and a stored count that differs, the failed check must still
        // leave the spot off.
        Preferences.setAlbumCount(RuntimeEnvironment.getApplication(), count + 1);
        final MainActivity down = start();
        assertTrue(Host.runUntil(() -> !down.badgeRefreshing));
        assertNull(((Button) down.findViewById(R.id.btn_more_albums)).getCompoundDrawables()[2]);
    }

    @Test
    public void exitDialogCountsDownAndFinishes() throws Exception {
        // the hot apps are loaded first, so No thanks' refresh finds nothing new and stays quiet
        final MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("message", 102)).setup().get();
        // The sleep and idle give the load's remaining callbacks time to reach the main thread
        // before back is pressed.
        assertTrue(Host.runUntil(() -> !ReviewManager.getInstance().getApps().isEmpty()));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup container = home.findViewById(R.id.exit_dialog_container);
        // Two back presses are needed before the exit dialog shows, as the single child of its
        // container.
        home.onBackPressed();
        home.onBackPressed();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1, container.getChildCount());
        // A ResultEvent posted before No thanks is tapped must not finish the activity.
        EventBus.getDefault().post(new ResultEvent(1));
        assertFalse(home.isFinishing());

        Button noThanks = container.findViewById(R.id.btn_exit_no_thanks);
        // The button sits in a dialog drawn over the screen, so it is hit through the window.
        tap(noThanks);
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading_progress).getVisibility());
        // Right after the tap, with no time passed, the text reads 10. It then drops by one for
        // each 1000 ms of looper time, and the activity is finishing only at 0.
        for (int left = 10; left >= 0; left--) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left == 10 ? 0 : 1000));
            assertEquals("Waiting... (" + left + ")", noThanks.getText().toString());
            assertEquals(left == 0, home.isFinishing());
        }

        // On a fresh instance, one back press, a plain click on No thanks and a ResultEvent finish
        // the activity at once, with no looper time passed.
        MainActivity other = start();
        other.onBackPressed();
        other.findViewById(R.id.btn_exit_no_thanks).performClick();
        EventBus.getDefault().post(new ResultEvent(1));
        assertTrue(other.isFinishing());
    }
}
