package com.talrevel.superpage.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.talrevel.superpage.Host;
import com.talrevel.superpage.R;
import com.talrevel.superpage.model.Wallpaper;
import com.talrevel.superpage.view.ProcessButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.AssetConfigLoader;
import unnamed.DownloadManager;
import unnamed.MessageDialog;
import unnamed.Preferences;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPreviewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<Wallpaper> list = AssetConfigLoader.loadWallpapers(app);

    private WallpaperPreviewActivity open(int index) {
        Intent i = new Intent(app, WallpaperPreviewActivity.class)
                .putParcelableArrayListExtra("wallpapers", list).putExtra("current_index", index);
        return Robolectric.buildActivity(WallpaperPreviewActivity.class, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the footer and answers the settings screen it opened with resultCode. */
    private Intent setWith(WallpaperPreviewActivity a, int resultCode) {
        a.findViewById(R.id.btn_footer).performClick();
        IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WallpaperSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, settings.requestCode);
        shadowOf(a).receiveResult(settings.intent, resultCode, null);
        return settings.intent;
    }

    @Test
    public void downloadsThenOpensSettingsThenRecommends() throws Exception {
        StubServer server = Host.startServer();
        try {
            WallpaperPreviewActivity a = open(2);
            assertEquals("3/5", text(a, R.id.tv_title_right));
            assertTrue(((ViewGroup) a.findViewById(R.id.ll_admob)).getChildAt(0) instanceof AdView);
            ViewGroup pager = (ViewGroup) a.findViewById(R.id.vp_wallpaper);
            assertTrue(Host.runUntil(() -> ((ImageView) pager.findViewWithTag(2)).getDrawable() != null));
            ProcessButton button = (ProcessButton) a.findViewById(R.id.btn_footer);
            assertEquals(a.getString(R.string.download), button.getText().toString());
            button.performClick();
            assertFalse(button.isEnabled());
            assertTrue(button.getProgress() > 0);
            assertTrue(Host.runUntil(() -> button.getProgress() == button.getMaxProgress()));
            assertTrue(button.isEnabled());
            Intent settings = setWith(a, Activity.RESULT_OK);
            assertEquals(DownloadManager.getDownloadPath(app, list.get(2).downloadUrl), settings.getStringExtra("download_path"));

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof MessageDialog && dialog.isShowing());
            ViewGroup content = (ViewGroup) dialog.findViewById(R.id.fl_dialog_content);
            assertEquals(a.getString(R.string.set_wallpaper_success), ((TextView) content.getChildAt(0)).getText().toString());
            shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
            dialog.findViewById(R.id.tv_dialog_right_btn).performClick();
            assertTrue(Preferences.isRecommendShown(app));
            Intent recommend = shadowOf(a).getNextStartedActivity();
            assertEquals(RecommendedActivity.class.getName(), recommend.getComponent().getClassName());
            assertEquals(a.getString(R.string.more_wallpaper), recommend.getStringExtra("buttonTitle"));
            assertEquals(RateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedDownloadRetriesAndPagingAwayCancels() throws Exception {
        list.get(4).downloadUrl += "x"; // not on the server: 404
        WallpaperPreviewActivity a = open(3);
        ProcessButton button = (ProcessButton) a.findViewById(R.id.btn_footer);
        button.performClick(); // server down
        assertTrue(Host.runUntil(() -> button.getProgress() == -1));
        assertEquals(a.getString(R.string.re_download), button.getText().toString());
        StubServer server = Host.startServer();
        try {
            button.performClick();
            assertTrue(Host.runUntil(() -> button.getProgress() == button.getMaxProgress()));
            ViewPager pager = (ViewPager) a.findViewById(R.id.vp_wallpaper);
            pager.setCurrentItem(4);
            assertEquals("5/5", text(a, R.id.tv_title_right));
            assertEquals(0, button.getProgress());
            button.performClick();
            assertTrue(Host.runUntil(() -> button.getProgress() == -1));

            List<Runnable> queued = new ArrayList<>();
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            pager.setCurrentItem(2);
            button.performClick();
            pager.setCurrentItem(1);
            queued.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(DownloadManager.getDownloadPath(app, list.get(2).downloadUrl));
            assertEquals(0, button.getProgress());
            assertTrue(button.isEnabled());
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            server.stop();
        }
    }

    @Test
    public void bundledOpensSettingsAndLaterSetsOnlyToast() throws Exception {
        WallpaperPreviewActivity a = open(0);
        assertEquals(100, ((ProcessButton) a.findViewById(R.id.btn_footer)).getProgress());
        assertEquals(list.get(0).srcPath, setWith(a, Activity.RESULT_CANCELED).getStringExtra("src_path"));
        assertNull(ShadowDialog.getLatestDialog());
        setWith(a, Activity.RESULT_OK);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_right_btn).performClick();
        // no Google account: no rate screen
        assertEquals(RecommendedActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(a).getNextStartedActivity());

        Dialog first = ShadowDialog.getLatestDialog();
        setWith(a, Activity.RESULT_OK);
        assertSame(first, ShadowDialog.getLatestDialog());
        assertEquals(a.getString(R.string.set_wallpaper_success), ShadowToast.getTextOfLatestToast());
    }
}
