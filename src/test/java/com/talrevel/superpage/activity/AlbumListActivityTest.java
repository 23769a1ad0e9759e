/*
 * Runs one long scenario on a single AlbumListActivity, so each step depends on the state the
 * previous one left behind. The server is stopped and restarted partway through and the local
 * variable is reassigned, so finally stops whichever instance is current. count builds polling
 * conditions for Host.runUntil, text reads a laid-out row, and idle advances the main looper in
 * fixed steps.
 */
package com.talrevel.superpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrevel.superpage.Host;
import com.talrevel.superpage.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import stubserver.StubServer;
import unnamed.FormatUtils;

@RunWith(RobolectricTestRunner.class)
public class AlbumListActivityTest {
    /**
     * Both tabs list the stub server's albums; popular pages on by scrolling, survives a server
     * that is down, stops at the empty page; a tap opens the store page; a tab tap switches page.
     */
    @Test
    public void albumsPageByPageAndOpenTheStore() throws Exception {
        StubServer server = Host.startServer();
        try {
            AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.vp_albums);
            ViewGroup strip = activity.findViewById(R.id.cts_sliding_tab);
            // The strip's first child holds one TextView per tab, in pager order.
            ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
            TextView popularTab = (TextView) tabs.getChildAt(0);
            TextView recentTab = (TextView) tabs.getChildAt(1);
            assertEquals("Popular", popularTab.getText().toString());
            assertEquals("Recent", recentTab.getText().toString());
            assertEquals(0xff212121, popularTab.getCurrentTextColor());
            RecyclerView popular = pager.getChildAt(0).findViewById(R.id.rv_album);
            RecyclerView recent = pager.getChildAt(1).findViewById(R.id.rv_album);
            // count only requires at least n items, so a first page with more than 10 would also
            // pass here.
            assertTrue(Host.runUntil(count(popular, 10)));
            assertTrue(Host.runUntil(count(recent, 10)));
            assertEquals("Autumn Forest", text(recent, 0, R.id.tv_album_title));
            assertEquals("Night Sky", text(popular, 0, R.id.tv_album_title));
            assertEquals(FormatUtils.formatDate(1717200000000L), text(popular, 0, R.id.tv_album_time));
            assertEquals("210.5K", text(popular, 0, R.id.tv_album_count));

            // With the server down, scrolling to the last row must leave the count at 10; twenty
            // idle steps give any request that fires time to fail.
            server.stop();
            popular.scrollToPosition(9);
            idle(20);
            assertEquals(10, popular.getAdapter().getItemCount());
            server = Host.startServer();
            // Scrolling to the top and back down triggers the end-of-list load again, now against
            // the restarted server; four more items bring the count to 14.
            popular.scrollToPosition(0);
            idle(1);
            popular.scrollToPosition(9);
            assertTrue(Host.runUntil(count(popular, 14)));
            // Reaching the new end must not grow the list again.
            popular.scrollToPosition(13);
            idle(20);
            assertEquals(14, popular.getAdapter().getItemCount());

            // Row 13 is the last loaded item; its click queues a VIEW intent on the shadow
            // activity.
            popular.getLayoutManager().findViewByPosition(13).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.talrevel.album.retropixels", store.getDataString());

            recentTab.performClick();
            idle(10);
            assertEquals(1, pager.getCurrentItem());
            assertEquals(0xff212121, recentTab.getCurrentTextColor());
            assertTrue(popularTab.getCurrentTextColor() != 0xff212121);
            // Drawing the strip records each rectangle on the shadow canvas; after the switch, the
            // first rectangle must line up with the Recent tab's left and right edges.
            Canvas canvas = new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888));
            strip.draw(canvas);
            ShadowCanvas drawn = shadowOf(canvas);
            assertEquals(recentTab.getLeft(), drawn.getDrawnRect(0).left, 0f);
            assertEquals(recentTab.getRight(), drawn.getDrawnRect(0).right, 0f);
        } finally {
            server.stop();
        }
    }

    /**
     * The adapter is read on every call, so the condition sees rows added after it was built.
     */
    private static Callable<Boolean> count(final RecyclerView list, final int n) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= n;
            }
        };
    }

    private static String text(RecyclerView list, int position, int id) {
        // findViewByPosition returns null for a position that is not laid out, so only on-screen
        // positions can be read.
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            // Each step moves the paused main looper 100 ms ahead, then sleeps 50 ms of real time
            // so that background threads can post their results; idle(20) covers 2 s of looper
            // time.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
