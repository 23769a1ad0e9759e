/*
 * Checks the recommended screen: themes and hot apps load in the background into fixed item views,
 * and a tap sends a VIEW intent for a store page. Hot apps are held by the ReviewManager
 * singleton, which lives across activities and tests in one JVM. The first test therefore clears
 * its static field by reflection to begin with none loaded. text, hasIcon, nextUrl and assertStars
 * read the item views, and Host.runUntil waits for the loads. The last test holds the load back
 * with ShadowPausedAsyncTask to recreate the screen before it runs.
 */
package com.talrevel.superpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.superpage.Host;
import com.talrevel.superpage.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.ReviewManager;

@RunWith(RobolectricTestRunner.class)
public class RecommendedActivityTest {
    /**
     * Ids of the title view inside a theme item and inside a hot-app item; each repeats in every
     * item.
     */
    private static final int THEME = R.id.similar_theme_item_text, APP = R.id.hot_apps_games_item_text;
    /**
     * Star drawables, which assertStars compares by constant state.
     */
    private static final int FULL = R.drawable.star_filled, HALF = R.drawable.star_half, NONE = R.drawable.star_null;

    @Test
    public void showsThemesHotAppsAndStoreButton() throws Exception {
        // the hot apps are kept in a singleton: start as a first visit does, with none loaded
        Field instance = ReviewManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting a static field with a null target clears it for the whole JVM, so later tests
        // see whatever this test loads.
        instance.set(null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecommendedActivity.class)
                .putExtra("buttonTitle", "More wallpaper");
        ActivityController<RecommendedActivity> controller =
                Robolectric.buildActivity(RecommendedActivity.class, intent).setup();
        Activity first = controller.get();
        // Waits until the third theme's icon is a bitmap and the singleton holds hot apps.
        assertTrue(Host.runUntil(() -> hasIcon(first, R.id.similar_theme_item3, R.id.similar_theme_item_image)
                && !ReviewManager.getInstance().getApps().isEmpty()));
        assertEquals("Blue Sky Theme", text(first, R.id.similar_theme_item1, THEME));
        assertEquals("Purple Night Theme", text(first, R.id.similar_theme_item3, THEME));
        assertEquals("", text(first, R.id.hot_apps_games_item1, APP)); // only requested on this pass
        // Tapping a theme opens its store page.
        first.findViewById(R.id.similar_theme_item2).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.kittyplay.theme.b", nextUrl(first));

        // a recreate keeps the saved themes and shows the loaded hot apps
        Activity again = controller.recreate().get();
        // The theme title is there at once after the recreate, with no wait.
        assertEquals("Pink Love Theme", text(again, R.id.similar_theme_item2, THEME));
        // Icons are loaded again for the new views, so this waits for both a hot-app and a theme
        // icon.
        assertTrue(Host.runUntil(() -> hasIcon(again, R.id.hot_apps_games_item3, R.id.hot_apps_games_item_image)
                && hasIcon(again, R.id.similar_theme_item1, R.id.similar_theme_item_image)));
        assertEquals("Sky Runner", text(again, R.id.hot_apps_games_item2, APP));
        assertStars(again, R.id.hot_apps_games_item2, FULL, FULL, FULL, HALF, NONE); // 3.5
        again.findViewById(R.id.hot_apps_games_item2).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.skyrunner", nextUrl(again));

        TextView store = (TextView) again.findViewById(R.id.visit_go_theme_store_btn);
        // The button's label is the buttonTitle extra the intent carried.
        assertEquals("More wallpaper", store.getText().toString());
        store.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.kittyplay.ex", nextUrl(again));
    }

    @Test
    public void starsRoundToHalvesAndTapsWaitForLoading() throws Exception {
        // This first activity only fills the singleton, so the second one, built after, finds the
        // hot apps already loaded.
        Robolectric.buildActivity(RecommendedActivity.class).setup();
        assertTrue(Host.runUntil(() -> !ReviewManager.getInstance().getApps().isEmpty()));
        Activity shown = Robolectric.buildActivity(RecommendedActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> text(shown, R.id.similar_theme_item1, THEME).length() > 0));
        // Ratings round to halves: 4.5 gives four full stars and a half star, and 4.0 gives four
        // full stars and an empty one.
        assertStars(shown, R.id.hot_apps_games_item1, FULL, FULL, FULL, FULL, HALF); // 4.5
        assertStars(shown, R.id.hot_apps_games_item3, FULL, FULL, FULL, FULL, NONE); // 4.0
        // while loading_progress shows, taps on themes and hot apps are ignored
        shown.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        shown.findViewById(R.id.similar_theme_item1).performClick();
        shown.findViewById(R.id.hot_apps_games_item1).performClick();
        // Neither tap starts anything while the progress view is visible.
        assertNull(shadowOf(shown).getNextStartedActivity());
    }

    @Test
    public void recreatedWhileLoadingLoadsThemesAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the load has not run yet
        ActivityController<RecommendedActivity> loading = Robolectric.buildActivity(RecommendedActivity.class).setup();
        // The first instance's load never ran, so the recreated screen must start its own theme
        // load.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Activity again = loading.recreate().get();
        assertTrue(Host.runUntil(() -> text(again, R.id.similar_theme_item1, THEME).length() > 0));
    }

    private static String text(Activity a, int item, int id) {
        // The item is found first and the id inside it second, because the same child id appears
        // in every item.
        return ((TextView) a.findViewById(item).findViewById(id)).getText().toString();
    }

    private static boolean hasIcon(Activity a, int item, int id) {
        // Only a BitmapDrawable counts as a loaded icon.
        return ((ImageView) a.findViewById(item).findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    private static String nextUrl(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getDataString();
    }

    private static void assertStars(Activity a, int item, int... stars) {
        ViewGroup group = (ViewGroup) a.findViewById(item).findViewById(R.id.hot_apps_games_item_star_group);
        for (int i = 0; i < stars.length; i++) {
            // Drawables from the same resource share one constant state, so assertSame checks
            // which star resource each child shows; children past the given count are not checked.
            assertSame("star " + i, a.getDrawable(stars[i]).getConstantState(),
                    ((ImageView) group.getChildAt(i)).getDrawable().getConstantState());
        }
    }
}
