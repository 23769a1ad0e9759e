package com.gau.go.launcherex.theme.classic;

import android.content.Context;

/**
 * The theme start, run once from the splash screen.
 */
public class a {
    public static void a(Context context) {
        ThemeState.appContext = context.getApplicationContext();
    }
}
