/*
 * Keeps the application context rather than the passed one in ThemeState, so the stored reference
 * never holds the calling screen.
 */
package com.gau.go.launcherex.theme.classic;

import android.content.Context;

/**
 * The theme start, run once from the splash screen.
 */
public class ThemeInit {
    public static void init(Context context) {
        ThemeState.appContext = context.getApplicationContext();
    }
}
