/*
 * Stand-in for ShareSDK's PlatformActionListener (social sharing). A plain stand-in: the real SDK
 * is not rebuilt.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Receives the outcome of Platform.share.
 */
public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
