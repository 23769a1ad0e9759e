/*
 * Lists ringtones read from assets, plays a preview of one at a time, and sets a chosen one as a
 * system sound. onCreate builds the RecyclerView and adapter, then fills the list either from a
 * background load or from the list saved in the bundle. setRingtones hands that list to the
 * adapter, which appends one ad entry to the same list object. The activity and the row listeners
 * share the playback state: one MediaPlayer, the static progress Timer, playingPosition and
 * playingHolder. stopPlayback tears down the timer and the player, and resetPlayback also puts the
 * last playing row back to idle on pause, completion, error or a switch to another row.
 */
package com.talrevel.superpage.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevel.superpage.R;
import com.talrevel.superpage.model.Ringtone;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AdsManager;
import unnamed.AppLauncher;
import unnamed.AssetConfigLoader;
import unnamed.ConfirmDialog;
import unnamed.DownloadManager;
import unnamed.MessageDialog;
import unnamed.Preferences;
import unnamed.RingtoneSetter;
import unnamed.RingtoneTypeDialog;
import unnamed.ShuffleController;

public class RingtonesActivity extends BaseActivity implements ShuffleController.ShuffleListener {
    /**
     * Static, so every instance of this activity shares it. stopPlayback cancels and clears it so
     * the next preview can make a new one.
     */
    private static Timer progressTimer;
    private RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    ProgressBar progressBar;
    AdsManager adsManager;
    private RingtonesAdapter adapter;
    /**
     * The same list object the adapter holds, so after setItems it also carries the trailing ad
     * entry.
     */
    private ArrayList ringtones;
    private MediaPlayer mediaPlayer;
    private ProgressDialog progressDialog;
    /**
     * Index of the row last started, or -1 before any. resetPlayback does not clear it, so a later
     * tap on that row finds no player and starts again from the beginning.
     */
    private int playingPosition = -1;
    private ShuffleController shuffleHelper;
    /**
     * Row views last switched to the stop icon. resetPlayback uses them to restore the play icon
     * and empty the bar.
     */
    private RingtonesAdapter.ItemViewHolder playingHolder;

    @Override
    public void onShuffle(int requestId) {
        // Any callback from the controller stops its shuffle, whatever the request id.
        if (shuffleHelper != null) {
            shuffleHelper.stopShuffle();
        }
    }

    private void setRingtones(ArrayList ringtones) {
        // The count is read before setItems appends the ad entry, so 20 loaded ringtones show "20"
        // while the adapter holds 21 items.
        setHeaderText(String.valueOf(ringtones.size()));
        this.ringtones = ringtones;
        adapter.setItems(this.ringtones);
    }

    /**
     * The timer is cancelled before the player is released, so no further progress ticks are
     * scheduled. The null checks make repeated calls harmless. Afterwards mediaPlayer is null,
     * which play and onClick use to tell that no preview is loaded.
     */
    private void stopPlayback() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Playback teardown plus the visual reset of the last playing row; playingPosition is kept as
     * it is.
     */
    private void resetPlayback() {
        stopPlayback();
        if (playingHolder != null) {
            playingHolder.playButton.setImageResource(R.drawable.img_ringtones_play);
            playingHolder.progressBar.setProgress(0);
        }
    }

    // On API 19+ the player gets a SubtitleController with its own handler, set up through reflection.
    private MediaPlayer createMediaPlayer() {
        MediaPlayer mp = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= 19) {
            // Any failure in the reflection steps, such as a missing class or member, is swallowed
            // by the outer catch, and the player is returned without a subtitle anchor.
            try {
                Class<?> cMediaTimeProvider = Class.forName(
                        "android.media.MediaTimeProvider");
                Class<?> cSubtitleController = Class.forName("android.media.SubtitleController");
                Class<?> iSubtitleControllerAnchor =
                        Class.forName("android.media.SubtitleController$Anchor");
                Class<?> iSubtitleControllerListener =
                        Class.forName("android.media.SubtitleController$Listener");

                Constructor constructor = cSubtitleController.getConstructor(new Class[]{
                        Context.class, cMediaTimeProvider, iSubtitleControllerListener
                });

                // Built with this activity as the Context and null for the time provider and the
                // listener.
                Object subtitleInstance =
                        constructor.newInstance(this, null, null);

                // The private handler field is replaced with a Handler on the calling thread's
                // looper, which is the main thread when this runs from a row tap.
                Field f = cSubtitleController.getDeclaredField("mHandler");

                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new Handler());
                } catch (IllegalAccessException e) {
                    // If the field cannot be written, the player is returned before
                    // setSubtitleAnchor, so no anchor is set.
                    return mp;
                } finally {
                    // The finally block runs on both paths, including the early return.
                    f.setAccessible(false);
                }

                Method setSubtitleAnchor = mp.getClass().getMethod("setSubtitleAnchor",
                        cSubtitleController, iSubtitleControllerAnchor);

                // Attaches the controller with a null anchor.
                setSubtitleAnchor.invoke(mp, subtitleInstance, null);
            } catch (Exception e) {
            }
        }
        return mp;
    }

    @Override
    public void onBackPressed() {
        // While the shuffle controller's UI is showing, back only dismisses it and the activity
        // stays.
        if (shuffleHelper.isShowing()) {
            shuffleHelper.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring_tones);
        setHeaderTitle(R.string.ringtones_title);

        recyclerView = (RecyclerView) findViewById(R.id.rv_ringtones_list);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter must exist before either branch below calls setRingtones, which calls
        // adapter.setItems.
        adapter = new RingtonesAdapter(this);
        recyclerView.setAdapter(adapter);

        adsManager = new AdsManager(this);
        // On a fresh start, or a recreation from before the list loaded, the list is read from
        // assets off the main thread behind a progress dialog. Otherwise the saved list is used.
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("ringtones") == null) {
            // Stays up until onLoaded cancels it, or until onDestroy dismisses it if the activity
            // ends first.
            progressDialog = new ProgressDialog(this);
            progressDialog.show();
            new AsyncTask<Void, Void, ArrayList>() {
                @Override
                protected ArrayList doInBackground(Void... voids) {
                    // Runs on a background thread; the result reaches onPostExecute on the main
                    // thread.
                    return AssetConfigLoader.loadRingtones(RingtonesActivity.this);
                }

                @Override
                protected void onPostExecute(ArrayList ringtones) {
                    onLoaded(ringtones);
                }

                protected void onLoaded(ArrayList data) {
                    // The load can finish after the user has left. In that case no views are
                    // touched, and onDestroy dismisses the dialog.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    setRingtones(data);
                    progressDialog.cancel();
                }
            }.execute();
        } else {
            ArrayList<Ringtone> saved = savedInstanceState.getParcelableArrayList("ringtones");
            // The saved list ends with the adapter's ad entry, which setItems appends again.
            saved.remove(saved.size() - 1);
            setRingtones(saved);
        }

        if (shuffleHelper == null) {
            shuffleHelper = new ShuffleController(this, this);
        }
        shuffleHelper.attachButton((ImageButton) findViewById(R.id.ib_shuffle));
    }

    @Override
    protected void onDestroy() {
        // Frees the ad manager and the player, and closes the load dialog if the load never
        // finished.
        if (adsManager != null) {
            adsManager.destroy();
        }
        stopPlayback();
        progressBar = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving the foreground stops the preview and restores the row, so no audio continues
        // after the activity is paused.
        resetPlayback();
        progressBar = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list still holds the ad entry, which onCreate strips on restore. If the load has not
        // finished, this stores null, and onCreate then loads again.
        outState.putParcelableArrayList("ringtones", ringtones);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Shuffling is stopped whenever the activity is no longer visible.
        if (shuffleHelper.isShuffling()) {
            shuffleHelper.stopShuffle();
        }
    }

    /**
     * Adapter for view type 0, a ringtone row, and type 1, the single ad entry at the end.
     * itemsLocked disables play and set on every bound row while the ringtone type dialog is open.
     */
    private class RingtonesAdapter extends RecyclerView.Adapter {
        private Context context;
        private ArrayList ringtones;
        private boolean itemsLocked = false;

        public RingtonesAdapter(Context context) {
            this.context = context;
        }

        private void bindItem(final ItemViewHolder holder, final int position) {
            // The enabled state is set on each bind, in both directions, because holders are
            // reused between rows.
            if (itemsLocked) {
                holder.playButton.setEnabled(false);
                holder.setButton.setEnabled(false);
            } else {
                holder.playButton.setEnabled(true);
                holder.setButton.setEnabled(true);
            }

            Ringtone ringtone = (Ringtone) ringtones.get(position);
            holder.nameView.setText(ringtone.name);
            holder.sizeView.setText(ringtone.fileSize);
            // Captured so the timer task in prepare updates this row's bar.
            final ProgressBar progressBar = holder.progressBar;
            // The listener captures the position and the holder at bind time and is replaced the
            // next time this holder is bound.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                private void play() {
                    // Each start makes a new player. Every path here arrives with mediaPlayer
                    // already null, either released by resetPlayback or never made.
                    mediaPlayer = createMediaPlayer();
                    mediaPlayer.setLooping(false);
                    prepare(((Ringtone) ringtones.get(position)).fileName);
                    // A file that could not be loaded leaves no player, and the row stays idle.
                    if (mediaPlayer == null) {
                        return;
                    }
                    playingPosition = position;
                    holder.playButton.setImageResource(R.drawable.img_ringtones_stop);
                    playingHolder = holder;
                }

                private void prepare(String name) {
                    // reset returns the new player to its idle state before a data source is set.
                    mediaPlayer.reset();
                    // Becomes true only after prepare succeeds. The three caught exception kinds
                    // leave it false, and other exception types are not caught here.
                    boolean prepared = false;
                    try {
                        AssetFileDescriptor descriptor = DownloadManager.openFileDescriptor(context, name);
                        // A null descriptor skips loading, and the player is released below.
                        if (descriptor != null) {
                            try {
                                mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                                        descriptor.getStartOffset(), descriptor.getLength());
                            } finally {
                                // The descriptor is closed as soon as setDataSource returns or
                                // throws.
                                descriptor.close();
                            }
                            // A synchronous prepare, run on the thread that handled the tap.
                            mediaPlayer.prepare();
                            prepared = true;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (!prepared) {
                        // A failed load releases the player and clears mediaPlayer, which play
                        // checks right after.
                        stopPlayback();
                        return;
                    }
                    // The maximum is the clip length in milliseconds, and each tick sets the
                    // position in milliseconds. At 6,000 ms into a 30,000 ms clip, the bar is one
                    // fifth full.
                    progressBar.setMax(mediaPlayer.getDuration());
                    // Kept in the static field so stopPlayback can cancel it.
                    progressTimer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mediaPlayer != null) {
                                        progressBar.setProgress(mediaPlayer.getCurrentPosition());
                                    }
                                }
                            });
                        }
                    };
                    // Ticks every 200 ms on the timer's own thread, starting immediately. The
                    // player is read on the main thread, which is where it is released and cleared.
                    progressTimer.schedule(task, 0, 200);
                    mediaPlayer.start();
                    // Listeners are set after start. On completion, the player is released and the
                    // row goes back to idle.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            resetPlayback();
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // An error resets the row the same way completion does.
                            resetPlayback();
                            return false;
                        }
                    });
                }

                @Override
                public void onClick(View view) {
                    // For the row already selected there are three cases. If it is playing, the
                    // tap pauses it and keeps the player and the timer. If there is no player
                    // (finished, failed or reset on pause), the tap starts a new preview. If it is
                    // paused, the tap resumes it. A tap on any other row first resets the playing
                    // one, so only one preview runs at a time; the first tap on row 3 finds -1,
                    // resets nothing and plays.
                    if (playingPosition == position) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            holder.playButton.setImageResource(R.drawable.img_ringtones_play);
                        } else if (mediaPlayer == null) {
                            play();
                        } else {
                            mediaPlayer.start();
                            holder.playButton.setImageResource(R.drawable.img_ringtones_stop);
                        }
                    } else {
                        resetPlayback();
                        play();
                    }
                }
            });

            holder.setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All rows are disabled before the dialog opens. Each outcome below unlocks
                    // them again: a non-positive answer, the dismiss listener, the toast path, or
                    // closing the message dialog. Unlocking twice only rebinds the rows again.
                    lockItems();
                    RingtoneTypeDialog dialog = new RingtoneTypeDialog(RingtonesActivity.this);
                    dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog dialog, int which, String content) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The entry is read at the position bound when the row was drawn.
                                RingtoneSetter.setRingtone(getApplicationContext(),
                                        ((Ringtone) ringtones.get(position)).fileName,
                                        ((Ringtone) ringtones.get(position)).name,
                                        ((RingtoneTypeDialog) dialog).ringtoneType);
                                // Once the flag is set, later successes show only a short toast.
                                if (Preferences.isSetRingtoneDialogShown(context)) {
                                    Toast.makeText(context,
                                            getString(R.string.set_ringtone_success),
                                            Toast.LENGTH_SHORT).show();
                                    unlockItems();
                                } else {
                                    // On the first success a message dialog appears; closing it
                                    // sets the flag and calls openMoreRingtones.
                                    MessageDialog.show(context,
                                            context.getString(R.string.set_ringtone_success),
                                            new ConfirmDialog.ConfirmDialogListener() {
                                                @Override
                                                public void onResult(ConfirmDialog dialog, int which,
                                                                      String text) {
                                                    unlockItems();
                                                    Preferences.markSetRingtoneDialogShown(context);
                                                    openMoreRingtones();
                                                }
                                            });
                                }
                            } else {
                                unlockItems();
                            }
                        }
                    });
                    dialog.show(RingtonesActivity.this, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            unlockItems();
                        }
                    });
                }
            });
        }

        private void openMoreRingtones() {
            RingtonesActivity activity = RingtonesActivity.this;
            // Starts RateActivity only when the device has a Google account and the user has not
            // rated. RecommendedActivity is started in every case, with the more-ringtones label
            // as its button title.
            if (AppLauncher.hasGoogleAccount(activity) && !Preferences.hasRated(activity)) {
                BaseActivity.launchActivity(activity, new Intent(activity, RateActivity.class));
            }
            Intent intent = new Intent(activity, RecommendedActivity.class);
            intent.putExtra("buttonTitle",
                    RingtonesActivity.this.getString(R.string.more_ringtone));
            RingtonesActivity.this.startActivity(intent);
        }

        private void lockItems() {
            itemsLocked = true;
            // notifyDataSetChanged rebinds every visible row, which is how bindItem applies the
            // new enabled state.
            notifyDataSetChanged();
        }

        private void unlockItems() {
            itemsLocked = false;
            notifyDataSetChanged();
        }

        public void addAdItem() {
            // With a null list nothing is added. Otherwise the entry is appended in place at index
            // size, after the last ringtone, to the caller's own list.
            if (ringtones != null) {
                int position = ringtones.size();
                // Placeholder entry at the end of the list that shows the native ad.
                Ringtone adData = new Ringtone();
                // Type 1 makes onCreateViewHolder give this entry the ad layout.
                adData.viewType = 1;
                ringtones.add(position, adData);
            }
        }

        public void setItems(ArrayList ringtones) {
            // The list is kept by reference, not copied.
            this.ringtones = ringtones;
            addAdItem();
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Zero until setItems is called.
            return ringtones == null ? 0 : ringtones.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // onCreateViewHolder builds a ringtone row for 0 and the ad view for 1.
            return ((Ringtone) ringtones.get(position)).viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder == null) {
                return;
            }
            // Ad holders need no binding; their ad is requested once, when the view is created.
            if (holder instanceof ItemViewHolder) {
                bindItem((ItemViewHolder) holder, position);
            } else if (holder instanceof AdViewHolder) {
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Only types 0 and 1 get a holder.
            if (viewType == 0) {
                View v1 = inflater.inflate(R.layout.item_ringtone_list, parent, false);
                viewHolder = new ItemViewHolder(v1);
            } else if (viewType == 1) {
                View v2 = inflater.inflate(R.layout.view_ring_tones, parent, false);
                viewHolder = new AdViewHolder(v2);
                final View adContainer = v2.findViewById(R.id.facebook_native_ad_container);
                // The native ad is shown into the container when the view is inflated.
                // onBindViewHolder does nothing for ad holders, so a recycled ad view is not asked
                // again.
                adsManager.showNativeAd(adContainer);
            }
            return viewHolder;
        }

        protected final class AdViewHolder extends RecyclerView.ViewHolder {
            public AdViewHolder(View itemView) {
                super(itemView);
            }
        }

        protected final class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageButton playButton;
            TextView nameView;
            TextView sizeView;
            Button setButton;
            ProgressBar progressBar;

            public ItemViewHolder(View itemView) {
                // Child views are looked up once here, so binding does no view searches.
                super(itemView);
                playButton = (ImageButton) itemView.findViewById(R.id.ib_ringtones_play);
                nameView = (TextView) itemView.findViewById(R.id.tv_ringtones_name);
                sizeView = (TextView) itemView.findViewById(R.id.tv_ringtones_filesize);
                setButton = (Button) itemView.findViewById(R.id.btn_ringtones_set);
                progressBar = (ProgressBar) itemView.findViewById(R.id.pb_ringtones_play);
            }
        }
    }
}
