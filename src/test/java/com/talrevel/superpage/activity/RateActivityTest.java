/*
 * Checks RateActivity's two steps through Robolectric: the first asks whether the user likes the
 * app, and the second offers the store page or no. Store intents are read from the shadow
 * activity's started queue. Whether the store package is installed, and whether unresolved starts
 * are checked, decide which intent ends up in that queue. Both tests share the PAGE constant and
 * finish through a no button or back.
 */
package com.talrevel.superpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.talrevel.superpage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Preferences;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {
    /**
     * The page every store intent in these tests must carry as its data.
     */
    private static final String PAGE = "https://play.google.com/store/apps/details?id=com.talrevel.superpage";

    @Test
    public void likeThenPlayOpensThisAppsStorePage() {
        // The rated flag starts false and is set just by creating the screen, before any button is
        // tapped.
        assertFalse(Preferences.hasRated(RuntimeEnvironment.getApplication()));
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        assertTrue(Preferences.hasRated(rate));
        assertEquals("Do you like Super Page?", ((TextView) rate.findViewById(R.id.tv_rate_like)).getText().toString());
        rate.findViewById(R.id.btn_like).performClick();
        // After like, the first step's layout is gone and the second step's buttons show.
        assertEquals(View.GONE, rate.findViewById(R.id.include_one).getVisibility());
        assertTrue(rate.findViewById(R.id.btn_no).isShown());
        rate.findViewById(R.id.btn_play).performClick();
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(PAGE, store.getDataString());
        // With no store package installed, the intent names no component; the tap leaves the
        // screen open.
        assertNull(store.getComponent());
        assertFalse(rate.isFinishing());
    }

    @Test
    public void storeAppIsUsedWhenItCanStartAndEveryNoCloses() {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(vending);
        RateActivity rate = Robolectric.buildActivity(RateActivity.class).setup().get();
        rate.findViewById(R.id.btn_like).performClick();
        rate.findViewById(R.id.btn_like).performClick(); // the second step is inflated once
        rate.findViewById(R.id.btn_play).performClick();
        Intent store = shadowOf(rate).getNextStartedActivity();
        // With the store package installed, the intent names a component inside that package.
        assertEquals("com.android.vending/.AssetBrowserActivity", store.getComponent().flattenToShortString());
        assertEquals(PAGE, store.getDataString());
        // when the store's component cannot start, a plain VIEW of the page is tried
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes starts that no activity resolves throw. The store component
        // therefore fails, and only the page, registered here for a browser, can start.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(rate.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)), browser);
        rate.findViewById(R.id.btn_play).performClick();
        store = shadowOf(rate).getNextStartedActivity();
        assertNull(store.getComponent());
        assertEquals(PAGE, store.getDataString());
        // The failed component start left nothing queued, so the plain VIEW is the only intent.
        assertNull(shadowOf(rate).getNextStartedActivity());
        // No on the second step closes the screen; the lines below check no on the first step and
        // back.
        rate.findViewById(R.id.btn_no).performClick();
        assertTrue(rate.isFinishing());

        // Each case needs a new activity, because the one above is already finishing.
        RateActivity first = Robolectric.buildActivity(RateActivity.class).setup().get();
        first.findViewById(R.id.btn_no_like).performClick();
        assertTrue(first.isFinishing());
        RateActivity back = Robolectric.buildActivity(RateActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }
}
