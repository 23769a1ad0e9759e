/*
 * Checks that CustomTabStrip builds one tab per pager page even when getPageTitle returns null.
 * Two adapters are tried, one with a null after a title and one with a null before two titles. For
 * each, the strip's first child must hold exactly as many tabs as pages, a null title must show as
 * empty text, and clicking tab 1 must move the pager to page 1.
 */
package com.talrevel.superpage.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabStripTest {
    /** A page without a title, before or after titled ones, gets an empty tab: tab i is page i. */
    @Test
    public void pagesWithoutTitleGetEmptyTabs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (final String[] titles : new String[][]{{"A", null}, {null, "B", "C"}}) {
            ViewPager pager = new ViewPager(activity);
            // The adapter supplies only a count and titles, which is all the strip reads here.
            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return titles.length;
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return titles[position];
                }
            });
            CustomTabStrip strip = new CustomTabStrip(activity);
            strip.setViewPager(pager);
            // The tabs live in the strip's first child, not in the strip itself.
            ViewGroup tabs = (ViewGroup) strip.getChildAt(0);
            assertEquals(titles.length, tabs.getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i] == null ? "" : titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
            }
            tabs.getChildAt(1).performClick();
            // If a null-titled tab were skipped, tab 1 would map to some other page and this would
            // fail.
            assertEquals(1, pager.getCurrentItem());
        }
    }
}
