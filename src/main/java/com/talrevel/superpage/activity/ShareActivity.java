/*
 * Shares a fixed text with a store link, or an image URL for Instagram, to Facebook, Twitter,
 * Instagram or Google+ through ShareSDK. onCreate initializes the SDK and builds one ShareParams,
 * one result handler and one listener, and every button reuses them. onClick rebuilds the text and
 * picks the platform by view id. The platform reports back through ShareListener, which turns each
 * outcome into a message code for ShareResultHandler, and the handler shows the matching toast on
 * the main thread.
 */
package com.talrevel.superpage.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.twitter.Twitter;

import com.talrevel.superpage.R;

import java.util.HashMap;

public class ShareActivity extends BaseActivity implements View.OnClickListener {
    private String shareUrl;
    private String shareText;
    private PlatformActionListener shareListener;
    /**
     * One params object is reused by every share, so a text or image URL set by an earlier share
     * is still present in the next one.
     */
    private Platform.ShareParams shareParams;
    private ShareResultHandler shareHandler;

    private void shareToFacebook(String url) {
        shareParams.setText(shareText);
        Platform facebook = ShareSDK.getPlatform(Facebook.NAME);
        facebook.setPlatformActionListener(shareListener);
        facebook.share(shareParams);
    }

    private void shareToGooglePlus(String url) {
        shareParams.setText(shareText);
        Platform googlePlus = ShareSDK.getPlatform(GooglePlus.NAME);
        googlePlus.setPlatformActionListener(shareListener);
        googlePlus.share(shareParams);
    }

    private void shareToTwitter(String url) {
        shareParams.setText(shareText);
        Platform twitter = ShareSDK.getPlatform(Twitter.NAME);
        twitter.setPlatformActionListener(shareListener);
        twitter.share(shareParams);
    }

    private void shareToInstagram(String url) {
        // Only the Instagram path sets an image URL, taken from shareUrl.
        shareParams.setImageUrl(url);
        Platform instagram = ShareSDK.getPlatform(Instagram.NAME);
        instagram.setPlatformActionListener(shareListener);
        instagram.share(shareParams);
    }

    @Override
    public void onClick(View view) {
        // Rebuilt on every click: a fixed first line, then a store link built from this app's
        // package name.
        shareText = "Test\nmarket://play.google.com/store/apps/details?id=" + getPackageName();
        switch(view.getId()) {
            case R.id.btn_share_facebook: {
                shareToFacebook(shareUrl);
                break;
            }
            case R.id.btn_share_twitter: {
                shareToTwitter(shareUrl);
                break;
            }
            case R.id.btn_share_instagram: {
                shareToInstagram(shareUrl);
                break;
            }
            case R.id.btn_share_gplus: {
                shareToGooglePlus(shareUrl);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // Must run before any getPlatform call in the share methods.
        ShareSDK.initSDK(this, "YOUR_SHARESDK_APP_KEY");
        shareParams = new Platform.ShareParams();
        // Created on the main thread, so its toasts run there whatever thread the SDK calls the
        // listener on.
        shareHandler = new ShareResultHandler(this);
        shareListener = new ShareListener(shareHandler);
        shareUrl = "";
        Button facebook = (Button) findViewById(R.id.btn_share_facebook);
        Button twitter = (Button) findViewById(R.id.btn_share_twitter);
        Button instagram = (Button) findViewById(R.id.btn_share_instagram);
        Button googlePlus = (Button) findViewById(R.id.btn_share_gplus);
        facebook.setOnClickListener(this);
        twitter.setOnClickListener(this);
        googlePlus.setOnClickListener(this);
        instagram.setOnClickListener(this);
    }

    /**
     * Static and holding only the handler, so it keeps no reference to the activity. Its codes are
     * 1 for complete, 2 for error and 3 for cancel.
     */
    private static class ShareListener implements PlatformActionListener {
        private final Handler handler;

        public ShareListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onCancel(Platform platform, int action) {
            handler.sendEmptyMessage(3);
        }

        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onError(Platform platform, int action, Throwable throwable) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Holds the activity as its Context and shows one toast per result code; any other code is
     * ignored.
     */
    private static class ShareResultHandler extends Handler {
        private final Context context;

        public ShareResultHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(context, context.getString(R.string.share_success), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(context, context.getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(context, context.getString(R.string.share_cancel), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
