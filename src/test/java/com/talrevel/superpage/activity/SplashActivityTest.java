/*
 * Drives the splash screen under Robolectric. The first test starts it from the package's launch
 * intent and polls the status text, recording each distinct value until the activity finishes, so
 * the order of the loading messages is checked. It then checks the zoom-in transition, that home
 * receives message 101, that ThemeState's static appContext holds the application itself, and that
 * MobileCore reports initialized. The second test sends the event both before and after resume,
 * expects message 102 on the early jump, and checks that the captured loader thread ends.
 */
package com.talrevel.superpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gau.go.launcherex.theme.classic.ThemeState;
import com.ironsource.mobilcore.MobileCore;
import com.talrevel.superpage.Host;
import com.talrevel.superpage.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.greenrobot.event.EventBus;
import unnamed.ResultEvent;

/**
 * The launch: the splash's three status texts, then home; a ResultEvent of type 1 jumps there early.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void launcherSplashStepsThroughStatusesToHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest must name SplashActivity as the launcher entry, or this test would be
        // starting some other screen.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        final Activity splash = controller.get();
        final TextView status = splash.findViewById(R.id.tv_splash_status);
        final List<String> seen = new ArrayList<>();
        seen.add(status.getText().toString());
        assertTrue(Host.runUntil(() -> {
            String text = status.getText().toString();
            // Only changes are recorded, so many polls during one status add a single entry; a
            // status shown and replaced between two polls would be missed.
            if (!text.equals(seen.get(seen.size() - 1))) {
                seen.add(text);
            }
            // Polling stops once finish() has been called, which is when the splash hands over to
            // home.
            return splash.isFinishing();
        }));
        assertEquals(Arrays.asList(app.getString(R.string.loading), app.getString(R.string.loading_decompressing_text),
                app.getString(R.string.loading_optimizing_text), app.getString(R.string.done)), seen);

        // The pending transition is read before the splash is torn down.
        assertEquals(R.anim.zoomin, shadowOf(splash).getPendingTransitionEnterAnimationResourceId());
        Activity home = Host.startNext(splash);
        // The splash is destroyed after its intent is read, so it cannot answer events posted by
        // later tests.
        controller.pause().stop().destroy();
        assertTrue(home instanceof MainActivity);
        assertEquals(101, home.getIntent().getIntExtra("message", 0));
        // The context sits in a private static field, so reflection is needed; assertSame demands
        // the application object, not an activity.
        Field themeContext = ThemeState.class.getDeclaredField("appContext");
        themeContext.setAccessible(true);
        assertSame(app, themeContext.get(null));
        assertTrue(MobileCore.isInitialized());
    }

    @Test
    public void resultEventWhileResumedJumpsHomeAtOnce() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create().start();
        SplashActivity splash = controller.get();
        // Captured before any event so it can be joined after the jump, which shows that the jump
        // also ends the thread.
        Thread timer = splash.loaderThread;
        // not yet resumed: ignored (called directly, as a splash left by another test would also answer a post)
        splash.onEventMainThread(new ResultEvent(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isFinishing());

        controller.resume();
        EventBus.getDefault().post(new ResultEvent(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("message", 0));
        // Waits at most one second; the thread must then be dead, not merely slow.
        timer.join(1000);
        assertFalse(timer.isAlive());
        controller.pause().stop().destroy();
    }
}
