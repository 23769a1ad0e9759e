/*
 * Binding returns the binder of a Messenger whose handler runs on the main thread and answers
 * through each message's replyTo. A message with what 11 also hands its URL list to startDownload.
 * startDownload starts a new thread that filters out URLs already on disk and downloads the rest
 * in order. That thread reports through showProgress, which rebuilds the same notification each
 * time, so every update replaces the previous one.
 */
package com.talrevel.superpage.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.talrevel.superpage.R;

import java.util.ArrayList;

import unnamed.DownloadManager;

/**
 * Downloads the whole wallpaper list for WallpaperListActivity. The activity sends 10 and gets 11
 * back (ask the user); it then sends 11 with the URLs under "wallpapers", gets 12 back, and the
 * files not yet downloaded are fetched one by one under a progress notification.
 */
public class DownloadService extends Service {
    /**
     * The channel is created on Android O and later before each post, and the notification is
     * posted there.
     */
    private static final String CHANNEL_ID = "download";
    /**
     * One fixed id, so progress and the final result all replace a single notification.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message codes other than 10 and 11 are ignored without a reply.
            switch (msg.what) {
                case 10:
                    reply(msg.replyTo, 11);
                    break;
                case 11:
                    ArrayList<String> urls = msg.getData().getStringArrayList("wallpapers");
                    // The reply only confirms the list was received. It is sent before any
                    // download starts, so it says nothing about completion.
                    reply(msg.replyTo, 12);
                    startDownload(urls);
                    break;
            }
        }
    });

    private void reply(Messenger replyTo, int what) {
        // A sender without replyTo gets no answer, but a message with what 11 still starts
        // downloading.
        if (replyTo == null) {
            return;
        }
        try {
            replyTo.send(Message.obtain(null, what));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void startDownload(final ArrayList<String> urls) {
        // The application context is kept for the worker thread, which outlives this call.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> pending = new ArrayList<>();
                if (urls != null) {
                    for (String url : urls) {
                        // Null entries are skipped, and so is any URL for which getDownloadPath
                        // already gives a path.
                        if (url != null && DownloadManager.getDownloadPath(context, url) == null) {
                            pending.add(url);
                        }
                    }
                }
                if (pending.isEmpty()) {
                    // With nothing left to fetch, no notification appears at all.
                    return;
                }
                int total = pending.size();
                int failed = 0;
                for (int i = 0; i < total; i++) {
                    // Shown before each file: for 3 files the bar reads 0/3 with "1/3", then 1/3
                    // with "2/3", then 2/3 with "3/3".
                    showProgress(context, i, total, (i + 1) + "/" + total, true);
                    // A failed file only bumps the count; the loop goes on to the rest.
                    if (!DownloadManager.download(context, pending.get(i))) {
                        failed++;
                    }
                }
                // The last update fills the bar and picks the complete text only if no file
                // failed. It is not ongoing, so the user can dismiss it.
                showProgress(context, total, total, context.getString(failed == 0
                        ? R.string.download_complete : R.string.download_failed), false);
            }
        }).start();
    }

    /**
     * Shows done of total on the bar with info beside it; ongoing while the batch runs.
     */
    private static void showProgress(Context context, int done, int total, String info, boolean ongoing) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        views.setImageViewResource(R.id.iv_notification, R.mipmap.ic_launcher);
        views.setTextViewText(R.id.tv_title, context.getString(R.string.app_name));
        views.setTextViewText(R.id.tv_info, info);
        // The bar's maximum is total and its value is done, never indeterminate.
        views.setProgressBar(R.id.pb_notification, total, done, false);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing important, so calling this on
            // every update is harmless. Low importance keeps it silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContent(views)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setOnlyAlertOnce(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
