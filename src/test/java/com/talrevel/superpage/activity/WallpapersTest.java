/*
 * Exercises the wallpaper list, preview and settings screens against a StubServer and the
 * wallpapers AssetConfigLoader reads from assets. Helpers bind DownloadService by hand, tap
 * buttons, answer dialogs and consume started intents, so each test follows one path. The list's
 * one-key download is gated by the store app's version, connectivity and consent. The preview
 * covers download, retry and cancel on paging. The settings screen's four modes are checked
 * against the bitmap WallpaperManager holds. JUnit builds a new instance per test, so the list
 * field and edits to it, such as a download URL, stay within one test.
 */
package com.talrevel.superpage.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.net.*;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.google.android.gms.ads.AdView;
import com.talrevel.superpage.Host;
import com.talrevel.superpage.R;
import com.talrevel.superpage.model.Wallpaper;
import com.talrevel.superpage.service.DownloadService;
import com.talrevel.superpage.view.ProcessButton;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import stubserver.StubServer;
import unnamed.*;
import unnamed.DownloadManager;

/** The wallpaper list and one-key download, preview, settings. */
@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<Wallpaper> list = AssetConfigLoader.loadWallpapers(app);

    /**
     * Registers the store app with the given versionName; tests call this again with another
     * version to move past the version check.
     */
    private void installStore(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.kittyplay.ex";
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The list, with DownloadService bound (the host's part), once its rows show. */
    private Activity openList() throws Exception {
        // Robolectric does not run a service on bind, so the service is built here and its binder
        // is registered for DownloadService before the activity binds.
        Intent bind = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class, bind).create().get().onBind(bind));
        Activity a = Robolectric.buildActivity(WallpaperListActivity.class).setup().get();
        // Five wallpapers at two per row give three rows, the last holding one; waiting for three
        // children means loading has finished.
        assertTrue(Host.runUntil(() -> ((ViewGroup) a.findViewById(R.id.rv_wallpaper)).getChildCount() == 3));
        return a;
    }

    private Dialog tapDownload(Activity a) {
        a.findViewById(R.id.ib_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest dialog ever shown, which is an earlier one when this tap showed none;
        // callers compare identities to tell the cases apart.
        return ShadowDialog.getLatestDialog();
    }

    private static void answer(Dialog dialog, boolean yes) {
        // The right text button confirms and the left one declines.
        dialog.findViewById(yes ? R.id.tv_dialog_right_btn : R.id.tv_dialog_left_btn).performClick();
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static String next(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Consumes the next started intent, so each call moves one on, and returns null once none
        // remain. The first ten characters dropped are the ".activity." prefix of the short class
        // name.
        return next == null ? null : next.getComponent().getShortClassName().substring(10);
    }

    @Test
    public void listTwoToARowAndOneKeyDownload() throws Exception {
        StubServer server = Host.startServer();
        try {
            installStore("3.1.2");
            Activity a = openList();
            ViewGroup rows = (ViewGroup) a.findViewById(R.id.rv_wallpaper);
            assertEquals("5", text(a.findViewById(R.id.tv_title_right)));
            // The third row's right cell is hidden because the fifth wallpaper sits alone in that
            // row.
            assertEquals(View.INVISIBLE, rows.getChildAt(2).findViewById(R.id.iv_wp_list_right).getVisibility());
            // Row r holds indexes 2r and 2r+1, so row 1's right cell is index 3; the preview gets
            // the whole list and that index.
            rows.getChildAt(1).findViewById(R.id.iv_wp_list_right).performClick();
            Intent preview = shadowOf(a).peekNextStartedActivity();
            assertEquals(3, preview.getIntExtra("current_index", -1));
            assertEquals(5, preview.getParcelableArrayListExtra("wallpapers").size());
            // peekNextStartedActivity left the intent queued, so next() consumes that same preview
            // intent.
            assertEquals("WallpaperPreviewActivity", next(a));

            answer(tapDownload(a), true);
            assertTrue(Host.runUntil(() -> a.getString(R.string.downloading_text).equals(getTextOfLatestToast())));
            // Downloading is complete when every wallpaper is either bundled (srcPath set) or has
            // a download path recorded by DownloadManager.
            assertTrue(Host.runUntil(() -> list.stream().allMatch(
                    w -> w.srcPath != null || DownloadManager.getDownloadPath(app, w.downloadUrl) != null)));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first notification posted must use the custom layout.
            assertEquals(R.layout.custom_notification, shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId());
            assertSame(ShadowDialog.getLatestDialog(), tapDownload(a)); // all downloaded: no question
            assertEquals(a.getString(R.string.downloaded_text), getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void oneKeyDownloadNeedsStoreAppConnectionAndConsent() throws Exception {
        // No store app is installed here, so the first tap only prompts.
        Activity a = openList();
        ImageView button = (ImageView) a.findViewById(R.id.ib_download);
        // The spot icon marks the button until the first tap swaps it for the plain one.
        assertEquals(R.drawable.img_one_key_spot, shadowOf(button.getDrawable()).getCreatedFromResId());
        Dialog prompt = tapDownload(a);
        assertEquals(R.drawable.img_one_key, shadowOf(button.getDrawable()).getCreatedFromResId());
        answer(prompt, true);
        // Confirming the prompt opens the store app's details page.
        assertEquals("https://play.google.com/store/apps/details?id=com.kittyplay.ex", shadowOf(app).getNextStartedActivity().getDataString());
        installStore("3.1.1");
        // Version 3.1.1 is still too old, so a new PromptDialog appears rather than the earlier
        // one.
        assertTrue(prompt != (prompt = tapDownload(a)) && prompt instanceof PromptDialog);

        installStore("3.1.2");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the tap shows nothing, so the latest dialog is still the earlier
        // prompt.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertSame(prompt, tapDownload(a));
        shadowOf(cm).setActiveNetworkInfo(online);
        Dialog confirm = tapDownload(a);
        assertTrue(confirm instanceof OneKeyDownloadDialog);
        // Declining the confirmation starts no download, so no downloading toast is recorded.
        answer(confirm, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(getTextOfLatestToast());
    }

    @Test
    public void listRecreatedWhileLoadingAndTappedWithoutService() throws Exception {
        // An executor that drops tasks keeps the AsyncTask load from running, so the activity can
        // be recreated mid-load.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the load has not run yet
        ActivityController<WallpaperListActivity> loading = Robolectric.buildActivity(WallpaperListActivity.class).setup();
        // Restores the normal executor so the recreated activity's load does run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Binding DownloadService now fails, so the recreated list has no service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DownloadService.class));
        Activity a = loading.recreate().get();
        assertTrue(Host.runUntil(() -> ((ViewGroup) a.findViewById(R.id.rv_wallpaper)).getChildCount() == 3));
        installStore("3.1.2");
        assertFalse(tapDownload(a) instanceof OneKeyDownloadDialog); // no service to ask: nothing happens
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaReadsTheThirdField() throws Exception {
        // The check is private and static, so it is reached by reflection; under the zh-rCN
        // qualifier it must report a Chinese locale.
        Method notChinese = AssetConfigLoader.class.getDeclaredMethod("isNotChineseLocale", android.content.res.Resources.class);
        notChinese.setAccessible(true);
        assertEquals(false, notChinese.invoke(null, app.getResources()));
    }

    private Activity openPreview(int index) {
        // Opens the preview as the list would, with the full list and a starting index.
        Intent i = new Intent(app, WallpaperPreviewActivity.class)
                .putParcelableArrayListExtra("wallpapers", list).putExtra("current_index", index);
        return Robolectric.buildActivity(WallpaperPreviewActivity.class, i).setup().get();
    }

    /** Taps the footer; answers the settings screen it opened with resultCode. */
    private static Intent setWith(Activity a, int resultCode) {
        a.findViewById(R.id.btn_footer).performClick();
        assertEquals("WallpaperSettingsActivity", next(a));
        // The settings screen must be started for result with request code 0; feeding the result
        // back runs the preview's onActivityResult.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0, settings.requestCode);
        shadowOf(a).receiveResult(settings.intent, resultCode, null);
        return settings.intent;
    }

    @Test
    public void previewDownloadsThenSetsThenRecommends() throws Exception {
        StubServer server = Host.startServer();
        try {
            Activity a = openPreview(2);
            // The title counts from one, so index 2 shows as 3/5.
            assertEquals("3/5", text(a.findViewById(R.id.tv_title_right)));
            assertTrue(((ViewGroup) a.findViewById(R.id.ll_admob)).getChildAt(0) instanceof AdView);
            ProcessButton button = (ProcessButton) a.findViewById(R.id.btn_footer);
            button.performClick();
            // Right after the click the button shows progress and is disabled while downloading.
            assertTrue(button.getProgress() > 0 && !button.isEnabled());
            assertTrue(Host.runUntil(() -> button.getProgress() == 100));
            // The settings screen receives the same path DownloadManager recorded for this
            // wallpaper, under download_path.
            assertEquals(DownloadManager.getDownloadPath(app, list.get(2).downloadUrl),
                    setWith(a, Activity.RESULT_OK).getStringExtra("download_path"));

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.set_wallpaper_success),
                    text(((ViewGroup) dialog.findViewById(R.id.fl_dialog_content)).getChildAt(0)));
            // A Google account is added before answering, so the rate screen follows the
            // recommendations.
            shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
            answer(dialog, true);
            assertEquals(a.getString(R.string.more_wallpaper), shadowOf(a).peekNextStartedActivity().getStringExtra("buttonTitle"));
            assertEquals("RecommendedActivity", next(a));
            assertEquals("RateActivity", next(a));
            setWith(a, Activity.RESULT_OK);
            // A second successful set shows only a toast and opens no new dialog.
            assertSame(dialog, ShadowDialog.getLatestDialog());
            assertEquals(a.getString(R.string.set_wallpaper_success), getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void previewDownloadFailsRetriesAndPagingAwayCancels() throws Exception {
        // Wallpaper 4 will fail even after the server comes up, unlike the others.
        list.get(4).downloadUrl += "x"; // not on the server: 404
        Activity a = openPreview(3);
        ProcessButton button = (ProcessButton) a.findViewById(R.id.btn_footer);
        button.performClick(); // server down
        // Progress -1 marks failure, after which the button offers a retry.
        assertTrue(Host.runUntil(() -> button.getProgress() == -1));
        assertEquals(a.getString(R.string.re_download), text(button));
        StubServer server = Host.startServer();
        try {
            button.performClick();
            assertTrue(Host.runUntil(() -> button.getProgress() == 100));
            ViewPager pager = (ViewPager) a.findViewById(R.id.vp_wallpaper);
            pager.setCurrentItem(4);
            assertEquals("5/5", text(a.findViewById(R.id.tv_title_right)));
            // Paging to another wallpaper resets the button to 0.
            assertEquals(0, button.getProgress());
            button.performClick();
            assertTrue(Host.runUntil(() -> button.getProgress() == -1));

            ArrayList<Runnable> queued = new ArrayList<>();
            // Tasks are queued instead of run, so the download started on page 2 only runs after
            // the pager has moved to page 1; its result must be dropped, leaving no path for
            // wallpaper 2 and the button at 0.
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            pager.setCurrentItem(2);
            button.performClick();
            pager.setCurrentItem(1);
            queued.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(DownloadManager.getDownloadPath(app, list.get(2).downloadUrl));
            assertEquals(0, button.getProgress());
        } finally {
            // Restored in finally so a failed assertion cannot leave later tests with the queueing
            // executor.
            ShadowPausedAsyncTask.overrideExecutor(null);
            server.stop();
        }
    }

    @Test
    public void previewOfBundledOpensSettingsAndRateNeedsGoogleAccount() throws Exception {
        Activity a = openPreview(0);
        // A bundled wallpaper passes its srcPath under src_path; a cancelled result shows no
        // dialog.
        assertEquals(list.get(0).srcPath, setWith(a, Activity.RESULT_CANCELED).getStringExtra("src_path"));
        assertNull(ShadowDialog.getLatestDialog());
        setWith(a, Activity.RESULT_OK);
        answer(ShadowDialog.getLatestDialog(), true);
        // Without a Google account only the recommendations open and no rate screen follows.
        assertEquals("RecommendedActivity", next(a));
        assertNull(next(a));
    }

    /** The settings screen for the image, once Set answered in the mode-th mode (radio button). */
    private Activity set(String extra, String path, int mode) throws Exception {
        Intent i = new Intent(app, WallpaperSettingsActivity.class).putExtra(extra, path);
        Activity a = Robolectric.buildActivity(WallpaperSettingsActivity.class, i).setup().get();
        ((ViewGroup) a.findViewById(R.id.rp_wp_settings_mode)).getChildAt(mode).performClick();
        a.findViewById(R.id.dialog_continue_btn).performClick();
        // Waits for either outcome without asserting which, so callers check finishing or the
        // toast.
        Host.runUntil(() -> a.isFinishing() || getTextOfLatestToast() != null);
        return a;
    }

    private Bitmap wallpaper() {
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsSetsBundledWallpaper() throws Exception {
        // Mode 0 with a bundled asset; native graphics give real pixels, so the system wallpaper
        // must equal the decoded asset exactly.
        Activity a = set("src_path", "file:///android_asset/wp/1", 0);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(BitmapFactory.decodeStream(a.getAssets().open("wp/1")).sameAs(wallpaper()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsModesFromAssetOrFileAndUnreadableFails() throws Exception {
        File file = new File(app.getFilesDir(), "2");
        // The stub image is copied into app storage so it can be read as a downloaded file.
        Files.copy(new File("stubs/data/wp/2.png").toPath(), file.toPath());
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        // normal, fixed, not crop, scrollable; the images are 360x640, taller than the screen's shape
        int[] sizes = {360 * 640, w * h, w * h, Math.round(360f * h / 640) * h};
        for (String[] source : new String[][]{{"src_path", "file:///android_asset/wp/1"}, {"download_path", file.getPath()}}) {
            for (int m = 0; m < 4; m++) {
                Activity a = set(source[0], source[1], m);
                assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
                Bitmap b = wallpaper();
                assertEquals(sizes[m], b.getWidth() * b.getHeight());
                // fixed fills the screen; not crop leaves black bars left and right
                assertEquals(m == 2, b.getPixel(0, b.getHeight() / 2) == Color.BLACK);
            }
        }
        // Overwriting the file with text makes decoding fail: the failure toast shows and the
        // screen stays open for another try.
        Files.write(file.toPath(), "no image".getBytes());
        Activity a = set("download_path", file.getPath(), 0);
        assertEquals(a.getString(R.string.wp_settings_failed), getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
