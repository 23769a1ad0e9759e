/*
 * A single package-wide static field: ThemeInit.init fills it, clear sets it back to null, and
 * anything reading it between those calls sees the application context.
 */
package com.gau.go.launcherex.theme.classic;

import android.content.Context;

/**
 * Holds the application context that the theme start keeps; cleared when the home screen goes.
 */
public class ThemeState {
    static Context appContext;

    public static void clear() {
        appContext = null;
    }
}
