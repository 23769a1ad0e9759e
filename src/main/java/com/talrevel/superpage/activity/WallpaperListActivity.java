/*
 * Shows the wallpaper catalogue as a two-column list, loads it from assets or from saved state,
 * and lets the user ask a bound download service for the whole batch. onCreate fills the adapter
 * through setWallpapers, either after background asset loads or from the saved bundle, and
 * onSaveInstanceState writes the same keys back. The service is bound in onResume and unbound in
 * onPause. Once it is connected, sendMessage passes request codes through a Messenger, and replies
 * arrive on mReplyHandler, which can answer the service's confirmation request with every download
 * URL. Tapping a thumbnail opens the preview screen with the full list and the tapped index.
 */
package com.talrevel.superpage.activity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrevel.superpage.R;
import com.talrevel.superpage.model.Wallpaper;
import com.talrevel.superpage.service.DownloadService;

import java.util.ArrayList;

import unnamed.AppLauncher;
import unnamed.AssetConfigLoader;
import unnamed.ConfirmDialog;
import unnamed.OneKeyDownloadDialog;
import unnamed.ConnectivityChecker;
import unnamed.DownloadManager;
import com.squareup.picasso.Picasso;
import unnamed.ImageSizeCalculator;
import unnamed.PackageVersions;
import unnamed.Preferences;
import unnamed.PromptDialog;
import unnamed.ShuffleController;

/**
 * Acts as the ShuffleController's listener, so shuffle callbacks from the controller created in
 * onCreate arrive at onShuffle.
 */
public class WallpaperListActivity extends BaseActivity implements
        ShuffleController.ShuffleListener {
    /**
     * Stays null until the asset load or restore finishes. The adapter holds this same list
     * reference, and it is also saved to the bundle and turned into URLs for the service.
     */
    private ArrayList<Wallpaper> mWallpapers;
    private WallpaperAdapter mWallpaperAdapter;
    private RecyclerView mWallpaperList;
    private ShuffleController mShuffleController;
    /**
     * Filled only by the asset load or the restore, and saved only when non-null.
     */
    private String mShareLink = null;
    /**
     * Records what bindService returned, so unbindDownloadService only unbinds a binding that was
     * actually made.
     */
    boolean mServiceBound;
    /**
     * Null before onServiceConnected and after a disconnect. sendMessage drops every message while
     * it is null.
     */
    private Messenger mServiceMessenger = null;
    /**
     * Created together with the service messenger and never cleared, so it is set whenever a
     * message can actually be sent.
     */
    private Messenger mReplyMessenger = null;
    private ProgressDialog mProgressDialog;
    /**
     * Built in a field initializer during construction on the main thread, so the no-argument
     * Handler runs its replies on the main looper, where dialogs and toasts are allowed.
     */
    private Handler mReplyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WallpaperListActivity activity = WallpaperListActivity.this;
            switch (msg.what) {
                // The service asks for a confirmation before downloading.
                case 11:
                    OneKeyDownloadDialog dialog = new OneKeyDownloadDialog(activity);
                    // The download begins only after a positive answer. The reply reuses code 11
                    // and carries the current list's URLs, so the service receives exactly what is
                    // on screen at that moment.
                    dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onResult(ConfirmDialog confirmDialog, int which, String content) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                activity.sendMessage(11, mReplyMessenger,
                                        mWallpapers);
                            }
                        }
                    });
                    dialog.show(activity);
                    break;
                // The service has started downloading.
                case 12:
                    Toast.makeText(activity, getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder for outgoing requests and creates the reply channel at the same
            // moment, so replies have somewhere to land as soon as requests can go out.
            mServiceMessenger = new Messenger(service);
            mReplyMessenger = new Messenger(mReplyHandler);
        }

        public void onServiceDisconnected(ComponentName className) {
            mServiceMessenger = null;
        }
    };

    /**
     * When wallpapers is null, only the code is sent. Otherwise their download URLs go under
     * "wallpapers" in list order, and an empty list sends an empty array. Nothing is sent while
     * the service is not connected.
     */
    private void sendMessage(int what, Messenger replyMessenger, ArrayList<Wallpaper> wallpapers) {
        // A click made before the connection completes is lost silently, with no retry or queue.
        if (mServiceMessenger == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        // Setting replyTo lets the service answer on mReplyHandler with codes 11 and 12.
        msg.replyTo = replyMessenger;

        // Only the confirmation reply attaches the list; the initial request from
        // onDownloadClicked passes null and sends the bare code.
        if ( wallpapers != null) {
            ArrayList<String> list = new ArrayList<>();
            for (Wallpaper wallpaper : wallpapers) {
                list.add(wallpaper.downloadUrl);
            }

            Bundle data = new Bundle();
            data.putStringArrayList("wallpapers", list);
            msg.setData(data);
        }

        // A RemoteException is only printed here, so the message is lost if the service's end has
        // gone away.
        try {
            mServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter gets the same list reference, and the header shows its size, so loading 7
     * wallpapers sets the header text to "7".
     */
    private void setWallpapers(ArrayList<Wallpaper> wallpapers) {
        mWallpapers = wallpapers;
        mWallpaperAdapter.setWallpapers(mWallpapers);
        setHeaderText(String.valueOf(mWallpapers.size()));
    }

    /**
     * The spot image marks the button until the first tap, after which onDownloadClicked swaps it
     * for the plain image.
     */
    private void setupDownloadButton() {
        ImageButton button = (ImageButton) findViewById(R.id.ib_download);
        button.setVisibility(View.VISIBLE);
        if (!Preferences.isOneKeyDownloadUsed(this)) {
            button.setImageResource(R.drawable.img_one_key_spot);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClicked();
            }
        });
    }

    /**
     * The checks run in a fixed order. The first-use flag is cleared even when the list is empty,
     * then the list, the companion package version and connectivity are checked, and only when
     * some wallpaper lacks a local file is the service asked to start.
     */
    private void onDownloadClicked() {
        if (!Preferences.isOneKeyDownloadUsed(this)) {
            Preferences.setOneKeyDownloadUsed(this);
            ImageButton button = (ImageButton) findViewById(R.id.ib_download);
            button.setImageResource(R.drawable.img_one_key);
        }

        if (mWallpapers == null || mWallpapers.size() <= 0) {
            return;
        }

        // If the companion package is missing (its version name is null) or older than the
        // required version name, the user is prompted to open it and nothing is downloaded.
        String ADOPEN_PKG = "com.kittyplay.ex";
        String adopen_version = PackageVersions.getVersionName(this, ADOPEN_PKG);

        if (adopen_version == null || adopen_version.compareTo("3.1.2") < 0) {
            PromptDialog promptDialog = new PromptDialog(this, R.string.wp_download_title,
                    R.string.wp_download_text);
            promptDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onResult(ConfirmDialog confirmDialog, int which, String content) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AppLauncher.openUrl(getApplicationContext(), ADOPEN_PKG);
                    }
                }
            });
            promptDialog.show(this);

            return;
        }

        // With no connection the tap does nothing and shows no message.
        if (!ConnectivityChecker.isConnected(this)) {
            return;
        }

        // The service is skipped only when every wallpaper is bundled or already has a local
        // download path. A single missing one is enough to request the whole batch.
        boolean downloaded = true;
        for (Wallpaper wallpaper : mWallpapers) {
            if (wallpaper.srcPath == null && DownloadManager.getDownloadPath(this, wallpaper.downloadUrl) == null) {
                downloaded = false;
                break;
            }
        }

        if (downloaded) {
            Toast.makeText(this, getString(R.string.downloaded_text), Toast.LENGTH_SHORT).show();
            return;
        }

        // Asks the service to start the download.
        sendMessage(10, mReplyMessenger, null);
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The return value decides whether
     * onPause will unbind.
     */
    private void bindDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        mServiceBound = bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Resets the flag so a second onPause without an onResume in between does not unbind twice.
     */
    private void unbindDownloadService() {
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    @Override
    public void onShuffle(int requestId) {
        if (mShuffleController != null)
            mShuffleController.stopShuffle();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the shuffle UI if it is showing, and only otherwise leaves the screen.
        if (mShuffleController.isShowing())
            mShuffleController.dismiss();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper_list);
        setHeaderTitle(R.string.app_name);

        mWallpaperList = (RecyclerView) findViewById(R.id.rv_wallpaper);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mWallpaperList.setLayoutManager(layoutManager);
        mWallpaperList.setHasFixedSize(true);

        mWallpaperAdapter = new WallpaperAdapter(this);
        mWallpaperList.setAdapter(mWallpaperAdapter);

        // On a fresh start, or a restore from before the list loaded, the wallpapers and share link
        // load from assets on background threads. Otherwise both come back from the saved bundle.
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList("wallpapers") == null) {
            // The progress dialog exists only on this loading path, which is why onDestroy checks
            // it for null.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.show();
            // The two loads run as independent tasks in no guaranteed order. Only the wallpaper
            // task closes the progress dialog, so the share link may still be null after the list
            // appears.
            new AsyncTask<Void, Void, ArrayList<Wallpaper>>() {
                @Override
                protected ArrayList<Wallpaper> doInBackground(Void... params) {
                    return AssetConfigLoader.loadWallpapers(WallpaperListActivity.this);
                }

                protected void showWallpapers(ArrayList<Wallpaper> data) {
                    // The load can finish after the activity has closed, so views are left
                    // untouched then, and onDestroy dismisses the dialog.
                    if (isFinishing() || isDestroyed())
                        return;

                    setWallpapers(data);
                    mProgressDialog.cancel();
                }

                @Override
                protected void onPostExecute(ArrayList<Wallpaper> data) {
                    showWallpapers(data);
                }
            }.execute();

            // A null share text leaves mShareLink null, so onSaveInstanceState skips it and a
            // later restore reads null back.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return AssetConfigLoader.loadShareText(WallpaperListActivity.this);
                }

                protected void showShareLink(String data) {
                    if (isFinishing() || isDestroyed() || data == null)
                        return;

                    mShareLink = data;
                }

                @Override
                protected void onPostExecute(String data) {
                    showShareLink(data);
                }
            }.execute();
        } else {
            // Restoring from the bundle avoids reloading the assets, and "sharelink" is simply
            // absent if it was never loaded.
            ArrayList<Wallpaper> wallpapers = savedInstanceState.getParcelableArrayList("wallpapers");
            setWallpapers(wallpapers);

            mShareLink = savedInstanceState.getString("sharelink");
        }

        setupHeader();
        // Runs on both paths. The click handler reads mWallpapers when tapped, so a tap during
        // loading returns early on the null list.
        setupDownloadButton();

        if (mShuffleController == null) {
            mShuffleController = new ShuffleController(this, this);
        }
        mShuffleController.attachButton((ImageButton) findViewById(R.id.ib_shuffle));
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window when the screen closes before
        // the load completes.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Binding only between onResume and onPause means downloads can be requested only while
        // the screen is in the foreground.
        super.onPause();

        unbindDownloadService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindDownloadService();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Writes the list even when it is still null. onCreate treats a null "wallpapers" entry as
        // not loaded and starts the asset load again.
        savedInstanceState.putParcelableArrayList("wallpapers", mWallpapers);

        if (mShareLink != null) {
            savedInstanceState.putString("sharelink", mShareLink);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops any running shuffle once the screen is no longer visible.
        if (mShuffleController.isShuffling())
            mShuffleController.stopShuffle();
    }

    /**
     * Lays out two wallpapers per row. Row p shows wallpapers 2p and 2p+1, and a list with an odd
     * count leaves the last row with only a left image.
     */
    private static class WallpaperAdapter extends RecyclerView.Adapter {
        private ArrayList<Wallpaper> wallpapers;
        private Context context;
        /**
         * Computed once in the constructor from a 40:30 ratio and shared by every row and
         * thumbnail request.
         */
        private int itemWidth;
        private int itemHeight;

        public WallpaperAdapter(Context context) {
            this.context = context;
            int sizes[] = ImageSizeCalculator.calculate(this.context, 40.0f / 30.0f, 1);
            this.itemWidth = sizes[0];
            this.itemHeight = sizes[1];
        }

        protected static final class WallpaperPairViewHolder extends RecyclerView.ViewHolder {
            ImageView leftImage;
            ImageView rightImage;

            public WallpaperPairViewHolder(View itemView) {
                super(itemView);
                leftImage = (ImageView) itemView.findViewById(R.id.iv_wp_list_left);
                rightImage = (ImageView) itemView.findViewById(R.id.iv_wp_list_right);
            }
        }

        /**
         * Passes the whole list plus the tapped index under the keys that WallpaperPreviewActivity
         * reads, so paging there starts at the tapped wallpaper.
         */
        private void openPreview(int index) {
            Intent intent = new Intent(context, WallpaperPreviewActivity.class);
            intent.putParcelableArrayListExtra("wallpapers", this.wallpapers);
            intent.putExtra("current_index", index);
            context.startActivity(intent);
        }

        /**
         * Both images are sized when the holder is created, so recycled rows keep the size and
         * binding only has to load images.
         */
        public WallpaperPairViewHolder createPairViewHolder(ViewGroup parent,
                                                            int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_wallpaper_list, parent, false);
            WallpaperPairViewHolder pairViewHolder = new WallpaperPairViewHolder(v);
            pairViewHolder.leftImage.getLayoutParams().width = this.itemWidth;
            pairViewHolder.leftImage.getLayoutParams().height = this.itemHeight;
            pairViewHolder.leftImage.requestLayout();

            pairViewHolder.rightImage.getLayoutParams().width = this.itemWidth;
            pairViewHolder.rightImage.getLayoutParams().height = this.itemHeight;
            pairViewHolder.rightImage.requestLayout();
            return pairViewHolder;
        }

        public void bindPairViewHolder(WallpaperPairViewHolder pairViewHolder,
                                       int position) {
            // Converts a row into a list index, so for example row 2 shows wallpapers 4 and 5. The
            // indexes are final because the click listeners capture them.
            final int index = position * 2;
            Wallpaper wallpaper = wallpapers.get(index);
            Picasso.with(context.getApplicationContext())
                    .load(wallpaper.thumbnailUrl)
                    .resize(this.itemWidth, this.itemHeight).centerCrop()
                    .into(pairViewHolder.leftImage);
            pairViewHolder.leftImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPreview(index);
                }
            });

            final int rightIndex = index + 1;
            // With 5 wallpapers, row 2 has rightIndex 5, which fails the check, so only the left
            // image is shown.
            if (rightIndex < wallpapers.size()) {
                wallpaper = wallpapers.get(rightIndex);
                Picasso.with(context.getApplicationContext())
                        .load(wallpaper.thumbnailUrl)
                        .resize(this.itemWidth, this.itemHeight).centerCrop()
                        .into(pairViewHolder.rightImage);
                // Setting VISIBLE again is needed because a recycled holder may come from a row
                // where the right image was hidden.
                pairViewHolder.rightImage.setVisibility(View.VISIBLE);
                pairViewHolder.rightImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPreview(rightIndex);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's space, so the left image stays
                // in its column.
                pairViewHolder.rightImage.setVisibility(View.INVISIBLE);
            }
        }

        public void setWallpapers(ArrayList<Wallpaper> wallpapers) {
            this.wallpapers = wallpapers;
            // A full refresh, because the whole list is replaced at once.
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Rounds up: 5 wallpapers give (5+1)>>1 = 3 rows, 4 give 2, and an empty or null list
            // gives 0.
            return this.wallpapers == null ? 0
                    : (this.wallpapers.size() + 1) >> 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                     int position) {
            bindPairViewHolder((WallpaperPairViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                                          int viewType) {
            return createPairViewHolder(viewGroup, viewType);
        }
    }
}
