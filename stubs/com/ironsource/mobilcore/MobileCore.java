/*
 * Stand-in for ironSource mobileCore's MobileCore (ads). A plain stand-in: the real SDK is not
 * rebuilt, and no ad is fetched or shown.
 */
package com.ironsource.mobilcore;

import android.content.Context;

/**
 * Only records that init was called.
 */
public class MobileCore {
    public enum LOG_TYPE {
        PRODUCTION, DEBUG
    }

    public enum AD_UNITS {
        INTERSTITIAL, STICKEEZ
    }

    private static boolean initialized;

    public static void init(Context context, String devHash, UserProperties userProperties,
                            LOG_TYPE logType, AD_UNITS... adUnits) {
        // Every argument is ignored; the real init sets up the listed ad units.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
