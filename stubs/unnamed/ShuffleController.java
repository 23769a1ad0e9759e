/*
 * Stand-in for the ad SDK's ShuffleController (the header's shuffle button and its ad pop-up). A
 * plain stand-in: the real SDK is not rebuilt; the pop-up lists the hot apps of ReviewManager, or
 * the preset ad when there are none.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevel.superpage.R;

import java.util.List;

/**
 * While shuffling, the attached button shakes (anim shake). A tap shows the ad pop-up (layout
 * adpopdialog) and then tells the listener.
 */
public class ShuffleController {
    public interface ShuffleListener {
        /**
         * requestId counts the taps, from 1.
         */
        void onShuffle(int requestId);
    }

    private static final int MAX_APPS = 3;
    private static final String PLACEMENT = "3";

    private final Activity activity;
    private final ShuffleListener listener;
    private ImageButton button;
    private boolean shuffling;
    private int requestId;
    private Dialog dialog;

    public ShuffleController(Activity activity, ShuffleListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Shows the button, makes it open the pop-up, and starts shuffling. The hot apps are loaded
     * here when there are none yet, so the pop-up can list them.
     */
    public void attachButton(ImageButton button) {
        this.button = button;
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
                listener.onShuffle(++requestId);
            }
        });
        if (ReviewManager.getInstance().getApps().isEmpty()) {
            ReviewManager.getInstance().loadApps(activity);
        }
        shuffling = true;
        button.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
    }

    public boolean isShuffling() {
        return shuffling;
    }

    /**
     * Stops the shaking; the button stays and still opens the pop-up.
     */
    public void stopShuffle() {
        shuffling = false;
        if (button != null) {
            button.clearAnimation();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showPopup() {
        if (isShowing() || activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.adpopdialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.ad_popdialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewGroup list = (ViewGroup) dialog.findViewById(R.id.popdialog_recommend);
        List<AdInfo> apps = ReviewManager.getInstance().getApps();
        if (apps.isEmpty()) {
            new AdsManager(activity).showNativeAd(list);
        } else {
            for (int i = 0; i < apps.size() && i < MAX_APPS; i++) {
                list.addView(createAppRow(list, apps.get(i)));
            }
        }
        dialog.show();
    }

    /**
     * A row of the ad layout for one hot app: icon, name, score; a tap opens its store page.
     */
    private View createAppRow(ViewGroup parent, final AdInfo app) {
        View row = LayoutInflater.from(activity).inflate(R.layout.facebook_native_container,
                parent, false);
        final ImageView icon = (ImageView) row.findViewById(R.id.nativeAdIcon);
        ((TextView) row.findViewById(R.id.nativeAdTitle)).setText(app.getName());
        ((TextView) row.findViewById(R.id.nativeAdBody)).setText("\u2605 " + app.getScore());
        View.OnClickListener openStore = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdHelper.handleClick(activity, app, PLACEMENT, activity.getPackageName(), false);
                dismiss();
            }
        };
        row.setOnClickListener(openStore);
        row.findViewById(R.id.nativeAdCallToAction).setOnClickListener(openStore);
        AdHelper.loadImage(activity, app.getIconUrl(), new BitmapLoader.Callback() {
            @Override
            public void onLoaded(String imageUri, final Bitmap image) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        icon.setImageBitmap(image);
                    }
                });
            }

            @Override
            public void onFailed(String imageUri) {
            }
        });
        AdHelper.reportShown(activity, app, PLACEMENT, activity.getPackageName());
        return row;
    }
}
