/*
 * Stand-in for the ad SDK's AdsManager (native ads). A plain stand-in: the real SDK is not
 * rebuilt; the native ad is always the bundled preset ad.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.superpage.R;

/**
 * Fills a container with the preset ad row (layout facebook_native_container); a tap on the row
 * or its button opens the advertised app's store page.
 */
public class AdsManager {
    /**
     * The app the preset ad advertises.
     */
    private static final String PRESET_AD_PACKAGE = "com.zeroteam.zerolauncher";
    private final Activity activity;
    private ViewGroup container;

    public AdsManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * container must be a ViewGroup; what it held before is replaced by the ad.
     */
    public void showNativeAd(View container) {
        ViewGroup group = (ViewGroup) container;
        View adView = LayoutInflater.from(activity).inflate(R.layout.facebook_native_container,
                group, false);
        ((ImageView) adView.findViewById(R.id.nativeAdIcon))
                .setImageResource(R.drawable.img_preset_ad_icon);
        ((TextView) adView.findViewById(R.id.nativeAdTitle))
                .setText(R.string.preset_facebook_ad_title);
        ((TextView) adView.findViewById(R.id.nativeAdBody))
                .setText(R.string.preset_facebook_ad_body);
        View.OnClickListener openStore = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLauncher.openUrl(activity, PRESET_AD_PACKAGE);
            }
        };
        adView.setOnClickListener(openStore);
        adView.findViewById(R.id.nativeAdCallToAction).setOnClickListener(openStore);
        group.removeAllViews();
        group.addView(adView);
        this.container = group;
    }

    /**
     * Removes the last ad shown.
     */
    public void destroy() {
        if (container != null) {
            container.removeAllViews();
            container = null;
        }
    }
}
