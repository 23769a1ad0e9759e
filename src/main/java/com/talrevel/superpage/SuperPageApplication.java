/*
 * Builds one Handler on the main looper when the class loads, so any thread can queue work for the
 * UI thread through post or runOnMainThread.
 */
package com.talrevel.superpage;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * The application. It owns one main-thread Handler that helpers use to get back onto the UI thread.
 */
public class SuperPageApplication extends Application {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs before this call returns, keeping the caller's
        // order. From any other thread it is queued and runs later, after messages already in the
        // queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }
}
