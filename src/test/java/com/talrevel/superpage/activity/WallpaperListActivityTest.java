package com.talrevel.superpage.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.superpage.Host;
import com.talrevel.superpage.R;
import com.talrevel.superpage.model.Wallpaper;
import com.talrevel.superpage.service.DownloadService;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.AssetConfigLoader;
import unnamed.ConfirmDialogBuilder;
import unnamed.DownloadManager;
import unnamed.PromptDialog;

@RunWith(RobolectricTestRunner.class)
public class WallpaperListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void installStore(String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.kittyplay.ex";
        info.versionName = version;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Opens the list with DownloadService bound (the host's part) once the rows show. */
    private WallpaperListActivity open() throws Exception {
        Intent bind = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.buildService(DownloadService.class, bind).create().get().onBind(bind));
        WallpaperListActivity a = Robolectric.buildActivity(WallpaperListActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) a.findViewById(R.id.rv_wallpaper);
        assertTrue(Host.runUntil(() -> rows.getChildCount() == 3
                && ((ImageView) rows.getChildAt(2).findViewById(R.id.iv_wp_list_left)).getDrawable() != null));
        return a;
    }

    private Dialog tapDownload(WallpaperListActivity a) {
        a.findViewById(R.id.ib_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTwoToARowAndDownloadsAll() throws Exception {
        StubServer server = Host.startServer();
        try {
            installStore("3.1.2");
            WallpaperListActivity a = open();
            RecyclerView rows = (RecyclerView) a.findViewById(R.id.rv_wallpaper);
            assertEquals("5", ((TextView) a.findViewById(R.id.tv_title_right)).getText().toString());
            assertEquals(View.INVISIBLE, rows.getChildAt(2).findViewById(R.id.iv_wp_list_right).getVisibility());
            rows.getChildAt(1).findViewById(R.id.iv_wp_list_right).performClick();
            Intent preview = shadowOf(a).getNextStartedActivity();
            assertEquals(WallpaperPreviewActivity.class.getName(), preview.getComponent().getClassName());
            assertEquals(3, preview.getIntExtra("current_index", -1));
            ArrayList<Wallpaper> list = preview.getParcelableArrayListExtra("wallpapers");
            assertEquals(5, list.size());

            tapDownload(a).findViewById(R.id.tv_dialog_right_btn).performClick();
            assertTrue(Host.runUntil(() -> a.getString(R.string.downloading_text).equals(ShadowToast.getTextOfLatestToast())));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(Host.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty() && !notification(nm).contains("/")));
            assertEquals(a.getString(R.string.download_complete), notification(nm));
            for (Wallpaper w : list) {
                assertTrue(w.srcPath != null || DownloadManager.getDownloadPath(app, w.downloadUrl) != null);
            }
        } finally {
            server.stop();
        }
    }

    /** The info line of the download notification's custom view. */
    private String notification(NotificationManager nm) {
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.layout.custom_notification, n.contentView.getLayoutId());
        View v = n.contentView.apply(app, new FrameLayout(app));
        return ((TextView) v.findViewById(R.id.tv_info)).getText().toString();
    }

    @Test
    public void oneKeyDownloadNeedsStoreAppConnectionAndConsent() throws Exception {
        WallpaperListActivity a = open();
        ImageView button = (ImageView) a.findViewById(R.id.ib_download);
        assertEquals(R.drawable.img_one_key_spot, shadowOf(button.getDrawable()).getCreatedFromResId());
        Dialog prompt = tapDownload(a);
        assertEquals(R.drawable.img_one_key, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue(prompt instanceof PromptDialog);
        prompt.findViewById(R.id.tv_dialog_right_btn).performClick();
        assertEquals("market://details?id=com.kittyplay.ex", shadowOf(app).getNextStartedActivity().getDataString());
        installStore("3.1.1");
        assertTrue(tapDownload(a) instanceof PromptDialog);

        installStore("3.1.2");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Dialog last = ShadowDialog.getLatestDialog();
        assertSame(last, tapDownload(a));
        shadowOf(cm).setActiveNetworkInfo(online);
        Dialog confirm = tapDownload(a);
        assertTrue(confirm instanceof ConfirmDialogBuilder);
        confirm.findViewById(R.id.tv_dialog_left_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        StubServer server = Host.startServer();
        try {
            for (Wallpaper w : (ArrayList<Wallpaper>) AssetConfigLoader.loadWallpapers(app)) {
                assertTrue(w.srcPath != null || DownloadManager.download(app, w.downloadUrl));
            }
        } finally {
            server.stop();
        }
        assertSame(confirm, tapDownload(a));
        assertEquals(a.getString(R.string.downloaded_text), ShadowToast.getTextOfLatestToast());
    }
}
