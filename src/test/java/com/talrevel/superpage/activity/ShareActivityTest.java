/*
 * Checks the share screen under Robolectric: the list's header share button opens ShareActivity,
 * and each platform button is judged by the toast it leaves. toastAfter is the shared probe. It
 * clears recorded toasts, clicks, then drains the main looper so posted work runs before the
 * latest toast text is read, which is null if no toast appeared.
 */
package com.talrevel.superpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.talrevel.superpage.Host;
import com.talrevel.superpage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Test
    public void headerShareButtonOpensShareAndFacebookShares() throws Exception {
        Activity list = Robolectric.buildActivity(WallpaperListActivity.class).setup().get();
        View share = list.findViewById(R.id.ib_share);
        assertTrue(share.isShown());
        share.performClick();
        // The click only records the intent, so the next screen has to be started from it before
        // its buttons can be pressed.
        Activity screen = Host.startNext(list);
        assertTrue(screen instanceof ShareActivity);
        assertEquals("Shared", toastAfter(screen, R.id.btn_share_facebook));
    }

    @Test
    public void instagramSharesTheEmptyImageAndFailsTextPlatformsSucceed() {
        // Built without the list or any extras; Instagram's image share is expected to fail while
        // the text platforms still report success.
        Activity screen = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertEquals("Share failed", toastAfter(screen, R.id.btn_share_instagram));
        assertEquals("Shared", toastAfter(screen, R.id.btn_share_twitter));
        assertEquals("Shared", toastAfter(screen, R.id.btn_share_gplus));
    }

    private static String toastAfter(Activity screen, int button) {
        // Reset first so a toast from an earlier click cannot be returned as this button's result.
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
