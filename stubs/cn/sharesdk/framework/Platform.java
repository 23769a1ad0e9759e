/*
 * Stand-in for ShareSDK's Platform and Platform.ShareParams (social sharing). A plain stand-in:
 * the real SDK is not rebuilt, and nothing is posted anywhere.
 */
package cn.sharesdk.framework;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * One share target. share() answers its listener at once, on the calling thread.
 */
public class Platform {
    /**
     * The action code passed to the listener for a share.
     */
    public static final int ACTION_SHARE = 1;

    /**
     * What to share: a text, an image URL, or both.
     */
    public static class ShareParams {
        private String text;
        private String imageUrl;

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Completes when the params hold a non-empty text or a non-empty image URL, and fails
     * otherwise. Without a listener nothing is reported.
     */
    public void share(ShareParams params) {
        // Returning here drops the share itself, whereas the real ShareSDK still performs a share
        // that has no listener and simply reports nothing.
        if (listener == null) {
            return;
        }
        if (params != null && (!TextUtils.isEmpty(params.getText())
                || !TextUtils.isEmpty(params.getImageUrl()))) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        } else {
            listener.onError(this, ACTION_SHARE, new IllegalArgumentException("nothing to share"));
        }
    }
}
