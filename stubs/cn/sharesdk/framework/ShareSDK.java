/*
 * Stand-in for ShareSDK's ShareSDK entry point (social sharing). A plain stand-in: the real SDK is
 * not rebuilt, and nothing is sent to any network.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    /**
     * The stand-in needs no app key and no connection, so there is nothing to set up.
     */
    public static void initSDK(Context context, String appKey) {
    }

    /**
     * A new platform for the name (one of the platforms' NAME constants).
     */
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
