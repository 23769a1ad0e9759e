/*
 * A tap on the continue button reads the chosen mode, shows a blocking progress dialog and runs
 * setWallpaper on an AsyncTask thread. setWallpaper decodes the image through decodeImage, which
 * opens it twice via openImage: once for its size, once sampled. It then reshapes the bitmap for
 * the mode and hands it to WallpaperManager. onPostExecute, back on the main thread, either closes
 * the screen with RESULT_OK or shows the failure toast. The progressDialog field is shared with
 * onDestroy, so a dialog left over from a run still in progress is dismissed when the screen
 * closes.
 */
package com.talrevel.superpage.activity;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talrevel.superpage.R;
import com.talrevel.superpage.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sets the wallpaper chosen in the preview as the system wallpaper. The image is the bundled
 * asset of "src_path" (file:///android_asset/...) when given, else the file of "download_path".
 * On success the result is RESULT_OK and the screen closes; on failure a toast shows and the
 * screen stays.
 */
public class WallpaperSettingsActivity extends BaseActivity implements View.OnClickListener {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private String srcPath;
    private String downloadPath;
    private RadioGroup modeGroup;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper_settings);
        setHeaderTitle(R.string.wp_settings_title);

        // Either extra may be missing; openImage decides which one is used.
        srcPath = getIntent().getStringExtra("src_path");
        downloadPath = getIntent().getStringExtra("download_path");
        modeGroup = (RadioGroup) findViewById(R.id.rp_wp_settings_mode);
        findViewById(R.id.dialog_continue_btn).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // A set still running when the screen closes leaves its dialog; it goes with the screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Read on the main thread before the task starts. With no button checked this is -1, which
        // matches no branch in setWallpaper and so behaves like normal.
        final int mode = modeGroup.getCheckedRadioButtonId();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wp_settings_set_wait));
        // Not cancelable, so the back key cannot dismiss the dialog while the wallpaper is being
        // set.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    setWallpaper(mode);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // Once the screen is finishing or destroyed, onDestroy has already handled the
                // dialog, and no result or toast is given.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                progressDialog.dismiss();
                if (ok) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(WallpaperSettingsActivity.this,
                            getString(R.string.wp_settings_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private InputStream openImage() throws IOException {
        if (!TextUtils.isEmpty(srcPath) && srcPath.startsWith(ASSET_PREFIX)) {
            return getAssets().open(srcPath.substring(ASSET_PREFIX.length()));
        }
        if (downloadPath == null) {
            // With no usable asset path and no download path, the set fails as an IOException.
            throw new IOException("no image");
        }
        return new FileInputStream(downloadPath);
    }

    /**
     * Decodes the image sampled down to about the screen size.
     */
    private Bitmap decodeImage(int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size into options and returns no bitmap. The stream is
        // consumed, so the second pass opens the image again.
        options.inJustDecodeBounds = true;
        InputStream in = openImage();
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // Sampling uses the screen size: a 4000x3000 image on a 1080x1920 screen gives 1, because
        // 1500 < 1920, so it is decoded at full size.
        options.inSampleSize = Utils.calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        in = openImage();
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // decodeStream gives null for data it cannot decode, which is turned into a failure here.
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        return bitmap;
    }

    /**
     * Normal hands the image over as it is. Fixed fills the screen exactly (scaled and cropped),
     * not crop fits the whole image inside the screen with black bars, and scrollable scales it
     * to the screen height keeping its width, so the home screen can scroll across it.
     */
    private void setWallpaper(int mode) throws IOException {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        WallpaperManager manager = WallpaperManager.getInstance(this);
        Bitmap bitmap = decodeImage(width, height);
        // For a 2000x1000 bitmap on a 1080x1920 screen, scaleX is 0.54 and scaleY is 1.92.
        float scaleX = (float) width / bitmap.getWidth();
        float scaleY = (float) height / bitmap.getHeight();

        if (mode == R.id.rb_wp_settings_fixed || mode == R.id.rb_wp_settings_not_crop) {
            // Fixed takes 1.92: the image becomes 3840x1920 and is shifted by (1080 - 3840) / 2 =
            // -1380, so the sides are cropped equally. Not crop takes 0.54: it becomes 1080x540,
            // and the offset (1920 - 540) / 2 = 690 leaves black bands above and below.
            float scale = mode == R.id.rb_wp_settings_fixed
                    ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screen);
            canvas.drawColor(Color.BLACK);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((width - bitmap.getWidth() * scale) / 2,
                    (height - bitmap.getHeight() * scale) / 2);
            // Bitmap filtering smooths the scaled image instead of sampling nearest pixels.
            canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
            bitmap = screen;
            // Asks for a wallpaper exactly the screen size, matching the bitmap just drawn.
            manager.suggestDesiredDimensions(width, height);
        } else if (mode == R.id.rb_wp_settings_scrollable) {
            // 2000 x 1.92 gives 3840 wide by 1920 high. The floor of 1 keeps a width of 0, from a
            // very narrow image, away from createScaledBitmap, which rejects it.
            int scrollWidth = Math.max(1, Math.round(bitmap.getWidth() * scaleY));
            bitmap = Bitmap.createScaledBitmap(bitmap, scrollWidth, height, true);
            manager.suggestDesiredDimensions(scrollWidth, height);
        }
        // Normal mode, or no selection, reaches here with the sampled bitmap as decoded and no
        // size suggestion.
        manager.setBitmap(bitmap);
    }
}
