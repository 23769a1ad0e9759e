/*
 * Pages full-screen through the wallpaper list received from the list screen, with a footer button
 * that either downloads the current wallpaper or opens the settings screen for it. onPageSelected
 * ties the parts together: it cancels any running download, updates currentIndex, the position
 * header and the footer state, and reloads the preview once the page has a size. When the settings
 * screen returns RESULT_OK, a review prompt may appear along with a success message that can lead
 * to the recommended screen. onCreate registers with EventBus and builds the ad banner, and
 * onDestroy releases both together with any pending download.
 */
package com.talrevel.superpage.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talrevel.superpage.R;
import com.talrevel.superpage.model.Wallpaper;
import com.talrevel.superpage.view.ProcessButton;

import java.util.ArrayList;

import unnamed.AppLauncher;
import unnamed.ConfirmDialog;
import unnamed.DownloadManager;
import de.greenrobot.event.EventBus;
import com.squareup.picasso.Picasso;
import unnamed.MessageDialog;
import unnamed.Preferences;
import unnamed.ReviewManager;
import unnamed.ResultEvent;
import unnamed.ViewUtils;

public class WallpaperPreviewActivity extends BaseActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {
    private ArrayList<Wallpaper> wallpapers;
    private ViewPager viewPager;
    /**
     * The index of the page on screen. The footer state, the click action and the download URL are
     * all read through it.
     */
    private int currentIndex;
    private ProcessButton footerButton;
    /**
     * The most recent download started from the footer. It is cancelled on every page change and
     * on destroy, so a download never carries over to another page.
     */
    private DownloadManager.DownloadTask downloadTask;
    private AdView adView;

    /**
     * Creates one ImageView per page and loads that page's preview at the view's laid-out size.
     */
    private static class WallpaperPagerAdapter extends PagerAdapter {
        private Context context;
        private ArrayList<Wallpaper> wallpapers;

        public WallpaperPagerAdapter(Context context,
                                     ArrayList<Wallpaper> wallpapers) {
            this.context = context;
            this.wallpapers = wallpapers;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the ImageView returned by instantiateItem, so removing it detaches the
            // page.
            container.removeView((ImageView) object);
        }

        @Override
        public int getCount() {
            return this.wallpapers == null ? 0 : this.wallpapers.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Wallpaper wallpaper = wallpapers.get(position);
            final ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(
                    R.layout.item_wallpaper_pager, container, false);
            // The position tag lets onPageSelected find this page's view with findViewWithTag.
            imageView.setTag(position);
            // The view has no size until layout. This listener waits for the first layout pass,
            // loads the image at that exact size and then removes itself, so it runs only once
            // even if that pass gave a zero size.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int width = imageView.getWidth();
                            int height = imageView.getHeight();
                            if (width > 0 && height > 0) {
                                Picasso.with(context.getApplicationContext())
                                        .load(wallpaper.previewUrl)
                                        .resize(width, height).centerCrop()
                                        .into(imageView);
                            }
                            ViewUtils.removeOnGlobalLayoutListener(imageView, this);
                        }
                    });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the ImageViews themselves, so identity is the match test.
            return view == object;
        }
    }

    private void setupAds() {
        // The banner is created in code and added to the layout's ad container, and onDestroy
        // destroys it.
        LinearLayout adGroup = (LinearLayout) findViewById(R.id.ll_admob);
        adView = new AdView(getApplicationContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adGroup.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void updateFooterButton() {
        // A full progress bar marks a wallpaper that is already local and an empty one marks a
        // wallpaper that still needs downloading. onClick makes the same check to decide which
        // action to take.
        footerButton.setEnabled(true);
        if (isWallpaperDownloaded()) {
            footerButton.setProgress(footerButton.getMaxProgress());
        } else {
            footerButton.setProgress(footerButton.getMinProgress());
        }
    }

    private boolean isWallpaperDownloaded() {
        Wallpaper wallpaper = wallpapers.get(currentIndex);
        // A non-empty bundled source path or an existing download path counts as downloaded.
        return !TextUtils.isEmpty(wallpaper.srcPath) ||
                DownloadManager.getDownloadPath(this, wallpaper.downloadUrl) != null;
    }

    private void openRecommendedActivity() {
        // The rate screen opens first only for users with a Google account who have not rated yet,
        // and the recommended screen is started right after it in either case.
        if (AppLauncher.hasGoogleAccount(this) && !Preferences.hasRated(this)) {
            Intent rateIntent = new Intent(this, RateActivity.class);
            launchActivity(this, rateIntent);
        }

        Intent recommendIntent = new Intent(WallpaperPreviewActivity.this, RecommendedActivity.class);
        recommendIntent.putExtra("buttonTitle", getString(R.string.more_wallpaper));
        startActivity(recommendIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 matches the settings launch in onClick.
            case 0: {
                if (resultCode == RESULT_OK) {
                    // The review flag is set only when the prompt is actually shown, so a prompt
                    // that is skipped can appear after a later success.
                    if (!Preferences.isReviewShown(this)) {
                        if (ReviewManager.getInstance().showIfNeeded(this)) {
                            Preferences.setReviewShown(this);
                        }
                    }

                    // wallpaper was set.
                    if (Preferences.isRecommendShown(this)) {
                        // Once the recommendation has been seen only a toast appears. The first
                        // time, a dialog appears, and any answer marks it seen and opens the
                        // recommended screen.
                        Toast.makeText(this, getString(R.string.set_wallpaper_success),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        MessageDialog.show(this, getString(R.string.set_wallpaper_success),
                                new ConfirmDialog.ConfirmDialogListener() {
                                    @Override
                                    public void onResult(ConfirmDialog confirmDialog, int which, String content) {
                                        Preferences.setRecommendShown(WallpaperPreviewActivity.this);
                                        openRecommendedActivity();
                                    }
                                });
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_footer) {
            if (isWallpaperDownloaded()) {
                Wallpaper wallpaper = wallpapers.get(currentIndex);
                Intent intent = new Intent(this, WallpaperSettingsActivity.class);
                intent.putExtra("src_path", wallpaper.srcPath);
                // Both paths are passed, and either may be null, because isWallpaperDownloaded
                // accepts either one.
                intent.putExtra("download_path", DownloadManager.getDownloadPath(this, wallpaper.downloadUrl));
                startActivityForResult(intent, 0);
            } else {
                // The task gets the footer button along with the URL, and it is kept so later page
                // changes or destroy can cancel it.
                downloadTask = new DownloadManager.DownloadTask(this, footerButton,
                        wallpapers.get(currentIndex).downloadUrl);
                DownloadManager.start(downloadTask);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper_preview);

        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        // Defaults to the first page when no index was passed.
        this.currentIndex = intent.getIntExtra("current_index", 0);
        this.wallpapers = intent.getParcelableArrayListExtra("wallpapers");

        setHeaderTitle(R.string.app_name);

        this.viewPager = (ViewPager) findViewById(R.id.vp_wallpaper);
        this.viewPager.setAdapter(new WallpaperPagerAdapter(this, wallpapers));
        this.viewPager.setCurrentItem(this.currentIndex);
        this.viewPager.addOnPageChangeListener(this);

        this.footerButton = (ProcessButton) findViewById(R.id.btn_footer);
        this.footerButton.setOnClickListener(this);

        // The listener is added after setCurrentItem, so the first page's header and footer are
        // set by calling onPageSelected directly.
        onPageSelected(this.currentIndex);

        setupAds();
    }

    @Override
    protected void onDestroy() {
        DownloadManager.cancel(downloadTask);
        this.viewPager.removeOnPageChangeListener(this);
        this.adView.destroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus delivers this on the main thread because of the method name. Events are ignored
     * unless isActive is set, and only type 1 marks the review as shown, shows it if needed and
     * clears the pending flag.
     */
    public void onEventMainThread(ResultEvent resultEvent) {
        if (this.isActive) {
            if (resultEvent.getType() == 1) {
                Preferences.setReviewShown(this);

                ReviewManager.getInstance().showIfNeeded(this);
                ReviewManager.getInstance().setPending(this, false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        DownloadManager.cancel(downloadTask);

        this.currentIndex = position;
        // Shows a 1-based position, so index 2 of 7 wallpapers reads "3/7".
        setHeaderText((this.currentIndex + 1) + "/" + this.wallpapers.size());

        updateFooterButton();

        final ImageView imageView = (ImageView) this.viewPager.findViewWithTag(position);
        // The page view may not exist or be laid out yet, and then the layout listener in
        // instantiateItem loads the image instead.
        if (imageView == null || imageView.getWidth() <= 0 || imageView.getHeight() <= 0)
            return;

        Wallpaper wallpaper = wallpapers.get(position);
        Picasso.with(this.getApplicationContext())
                .load(wallpaper.previewUrl)
                .resize(imageView.getWidth(), imageView.getHeight()).centerCrop()
                .into(imageView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the footer on return, since the file state may have changed while this screen
        // was in the background.
        updateFooterButton();
    }
}
