/*
 * Tests LoadingView's timing and text, plus Utils.calculateInSampleSize. The first test lays the
 * view out, then draws one frame per 100 ms of simulated time onto an offscreen canvas. It checks
 * the drawn text before and after setLoadingText and stops at the first completion callback, which
 * must arrive between 30 and 34 simulated seconds. The second test checks the sample size for an
 * 800x600 image with and without a target size.
 */
package com.talrevel.superpage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;

import com.talrevel.superpage.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The view's animation reads System.currentTimeMillis, which Robolectric moves with its clock only
 * in instrumented classes; and Robolectric does not draw windows, so the test draws each frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevel.superpage.view")
public class LoadingViewTest {
    @Test
    public void animationRunsAboutThirtySecondsThenReportsCompletion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoadingView view = new LoadingView(activity);
        final int[] completed = new int[1];
        view.setLoadingCallback(new LoadingView.LoadingCallback() {
            @Override
            public void onLoadingComplete() {
                completed[0]++;
            }
        });
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap takes the laid-out size, which is why the looper is idled first to give the
        // view a width and height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        long start = SystemClock.uptimeMillis();
        // 400 frames at 100 ms cover 40 seconds, past the expected end; the loop stops at the
        // first callback, and the count must then be exactly one.
        for (int frame = 0; frame < 400 && completed[0] == 0; frame++) {
            // Cleared each frame so drawnTexts sees only this frame's text.
            shadowOf(canvas).resetCanvasHistory();
            view.draw(canvas);
            if (frame == 5) {
                assertEquals("Loading", drawnTexts(canvas).get(0));
                // Set after frame 5 is drawn, so frame 6 must already show the new text.
                view.setLoadingText("Almost there");
            } else if (frame == 6) {
                assertEquals("Almost there", drawnTexts(canvas).get(0));
            }
            // Advancing the looper clock also moves System.currentTimeMillis for the instrumented
            // view package.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        long elapsed = SystemClock.uptimeMillis() - start;
        assertEquals(1, completed[0]);
        assertTrue("ran " + elapsed + " ms", elapsed > 30000 && elapsed < 34000);
    }

    @Test
    public void sampleSizeIsOneBeforeTheViewHasASize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 800;
        options.outHeight = 600;
        // With no requested size the result stays 1.
        assertEquals(1, Utils.calculateInSampleSize(options, 0, 0));
        // 200x150 is a quarter of 800x600 in each dimension, giving 4.
        assertEquals(4, Utils.calculateInSampleSize(options, 200, 150));
    }

    private static List<String> drawnTexts(Canvas canvas) {
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }
}
