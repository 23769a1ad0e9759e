/*
 * Tests the ringtone screen against Robolectric's MediaPlayer shadow and a content provider
 * registered for the media authority. setUp installs a media-info provider that returns the media
 * field for every source, and a create listener that records the latest player. Each test can
 * reassign media to change what the next file does, and can read lastPlayer after a play tap.
 * Helpers read the play icon's resource, the progress bar and the texts of visible rows. The set
 * tests open the type dialog through openTypeDialog, then check what MediaProvider last stored and
 * which Uri RingtoneManager reports.
 */
package com.talrevel.superpage.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrevel.superpage.Host;
import com.talrevel.superpage.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.MessageDialog;
import unnamed.RingtoneTypeDialog;

/**
 * The ringtone screen: the list, playback through MediaPlayer (Robolectric's, told
 * a 2 s length for every file), setting a ringtone type through the dialogs, and the shuffle button.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtonesActivityTest {
    private ActivityController<RingtonesActivity> controller;
    private RingtonesActivity activity;
    private RecyclerView list;
    /**
     * Set by the create listener to the newest MediaPlayer the screen made, so each play tap that
     * creates a player replaces it.
     */
    private MediaPlayer lastPlayer;
    /**
     * MediaInfo takes a 2000 ms duration and no preparation delay. Tests reassign this field, and
     * null makes the next source unplayable.
     */
    private MediaInfo media = new MediaInfo(2000, 0);

    @Before
    public void setUp() throws Exception {
        // The lambda reads the field on each call, so a later reassignment changes what new
        // players are given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
        controller = Robolectric.buildActivity(RingtonesActivity.class).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.rv_ringtones_list);
        // Four children are three ringtones and one ad row, matching the title count of 3.
        assertTrue(Host.runUntil(() -> list.getChildCount() == 4));
    }

    private View row(int i) {
        // getChildAt indexes the children on screen, which match adapter positions only while the
        // list is not scrolled.
        return list.getChildAt(i);
    }

    private ImageButton play(int i) {
        return (ImageButton) row(i).findViewById(R.id.ib_ringtones_play);
    }

    private int icon(int i) {
        // getCreatedFromResId gives the resource the icon was loaded from, so icons are compared
        // as resource ids.
        return shadowOf(play(i).getDrawable()).getCreatedFromResId();
    }

    private int progress(int i) {
        return ((ProgressBar) row(i).findViewById(R.id.pb_ringtones_play)).getProgress();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRingtonesAndPlaysPausesAndSwitchesRows() throws Exception {
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.tv_title_right));
        assertEquals("Bell", text(row(0), R.id.tv_ringtones_name));
        assertEquals("15.67k", text(row(0), R.id.tv_ringtones_filesize));
        assertEquals("Beep", text(row(2), R.id.tv_ringtones_name));
        // The fourth row holds an ad container instead of a ringtone.
        assertNotNull(row(3).findViewById(R.id.facebook_native_ad_container)
                .findViewById(R.id.nativeAdTitle));

        // The first tap creates a player and switches the icon to stop; progress then advances as
        // the looper runs.
        play(0).performClick();
        MediaPlayer first = lastPlayer;
        assertEquals(R.drawable.img_ringtones_stop, icon(0));
        assertTrue(Host.runUntil(() -> progress(0) > 0));
        // The second tap pauses the same player and the third resumes it, without making a new
        // one.
        play(0).performClick();
        assertEquals(R.drawable.img_ringtones_play, icon(0));
        assertFalse(first.isPlaying());
        play(0).performClick();
        assertEquals(R.drawable.img_ringtones_stop, icon(0));
        assertTrue(first.isPlaying());

        // Playing another row releases the first player to END and resets that row's icon and
        // progress.
        play(1).performClick();
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(R.drawable.img_ringtones_play, icon(0));
        assertEquals(0, progress(0));
        assertEquals(R.drawable.img_ringtones_stop, icon(1));
        assertTrue(lastPlayer.isPlaying());
        // the 2 s tone completes
        assertTrue(Host.runUntil(() -> icon(1) == R.drawable.img_ringtones_play));
        // Completion also puts progress back to zero.
        assertEquals(0, progress(1));
    }

    @Test
    public void recreatedScreenKeepsThreeRingtonesAndOneAdRow() throws Exception {
        // After a recreate, the adapter still holds four items and the title count still reads 3.
        controller.recreate();
        Host.runUntil(() -> true);
        RecyclerView again = (RecyclerView) controller.get().findViewById(R.id.rv_ringtones_list);
        assertEquals(4, again.getAdapter().getItemCount());
        assertEquals("3", text(controller.get().getWindow().getDecorView(), R.id.tv_title_right));

        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // recreated before the list loaded
        ActivityController<RingtonesActivity> loading = Robolectric.buildActivity(RingtonesActivity.class).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The first instance's load never ran, so the recreated instance must load the list
        // itself.
        RecyclerView reloaded = (RecyclerView) loading.recreate().get().findViewById(R.id.rv_ringtones_list);
        assertTrue(Host.runUntil(() -> reloaded.getAdapter().getItemCount() == 4));
    }

    @Test
    public void errorOrLeavingTheScreenResetsTheRow() throws Exception {
        // The working info is kept so it can be restored after the unplayable case.
        MediaInfo playable = media;
        media = null; // a file the player cannot load: nothing plays, the row stays idle
        play(0).performClick();
        assertEquals(R.drawable.img_ringtones_play, icon(0));
        // The player made for the unplayable file has already been released.
        assertEquals(State.END, shadowOf(lastPlayer).getState());
        media = playable;
        // The error is scheduled 500 ms into playback of row 2; when it fires, the icon must go
        // back to play.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        play(2).performClick();
        assertTrue(Host.runUntil(() -> icon(2) == R.drawable.img_ringtones_play));
        MediaPlayer failed = lastPlayer;

        // A fresh MediaInfo carries no scheduled error, so the next play on the same row makes a
        // new player that keeps playing.
        media = new MediaInfo(2000, 0);
        play(2).performClick();
        assertEquals(R.drawable.img_ringtones_stop, icon(2));
        assertTrue(lastPlayer != failed && lastPlayer.isPlaying());
        // Pausing the activity releases the playing player and resets its row's icon and progress.
        controller.pause();
        assertEquals(State.END, shadowOf(lastPlayer).getState());
        assertEquals(R.drawable.img_ringtones_play, icon(2));
        assertEquals(0, progress(2));
    }

    @Test
    public void setAsNotificationFirstTimeShowsMessageThenRateAndMore() throws Exception {
        // The provider answers for the media authority, so the screen's insert into the audio
        // table lands in it.
        MediaProvider store = Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(AccountManager.get(activity)).addAccount(new Account("a@gmail.com", "com.google"));
        // Row 1, the type dialog's second item and the right button set this file as the
        // notification sound.
        Dialog type = openTypeDialog(1);
        type.findViewById(R.id.ringtone_setting_item2).performClick();
        type.findViewById(R.id.tv_dialog_right_btn).performClick();

        // The DATA column names the copy the screen wrote, which must be 16044 bytes long.
        File copy = new File(store.values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(16044, copy.length());
        assertTrue(store.values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(store.inserted, RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_NOTIFICATION));
        // A first set shows a MessageDialog with the success text. Its right button starts the
        // recommended screen with the more-ringtone title, then the rate screen, in that order.
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message instanceof MessageDialog && message.isShowing());
        View content = ((ViewGroup) message.findViewById(R.id.fl_dialog_content)).getChildAt(0);
        assertEquals(activity.getString(R.string.set_ringtone_success), ((TextView) content).getText().toString());
        message.findViewById(R.id.tv_dialog_right_btn).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecommendedActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(activity.getString(R.string.more_ringtone), more.getStringExtra("buttonTitle"));
        assertEquals(RateActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Idling lets the rows unlock once the dialogs have closed.
        Host.runUntil(() -> true);
        assertTrue(play(0).isEnabled());

        // the same file set as a second type: one live row, marked for both, behind both defaults
        openTypeDialog(1).findViewById(R.id.tv_dialog_right_btn).performClick();
        // Setting the same row again with the dialog's default choice sets the ringtone. Both
        // defaults must name the last inserted Uri, and the stored row must carry both flags.
        assertEquals(store.inserted, RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_RINGTONE));
        assertEquals(store.inserted, RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(store.values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE)
                && store.values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    @Test
    public void laterSetsOnlyToastAndCancelOrBackUnlocks() throws Exception {
        MediaProvider store = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Row 0 with the default choice sets the ringtone.
        Dialog type = openTypeDialog(0);
        type.findViewById(R.id.tv_dialog_right_btn).performClick();
        assertEquals(store.inserted, RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_RINGTONE));
        // Here the message's right button starts only the recommended screen; no rate screen
        // follows it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_right_btn).performClick();
        Host.runUntil(() -> true);
        assertEquals(RecommendedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Row 2 with the third item sets the alarm. This later set shows only a toast, and the
        // type dialog remains the latest dialog.
        type = openTypeDialog(2);
        type.findViewById(R.id.ringtone_setting_item3).performClick();
        type.findViewById(R.id.tv_dialog_right_btn).performClick();
        assertEquals(store.inserted, RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_ALARM));
        // The stored file is named after row 2's ringtone.
        assertEquals("beep.wav", new File(store.values.getAsString(MediaStore.MediaColumns.DATA)).getName());
        assertEquals(activity.getString(R.string.set_ringtone_success),
                ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == type);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.runUntil(() -> true);
        assertTrue(play(0).isEnabled());

        // The left button and back must each unlock every row.
        openTypeDialog(1).findViewById(R.id.tv_dialog_left_btn).performClick();
        Host.runUntil(() -> true);
        assertTrue(play(0).isEnabled() && row(1).findViewById(R.id.btn_ringtones_set).isEnabled());
        openTypeDialog(1).onBackPressed();
        Host.runUntil(() -> true);
        assertTrue(play(0).isEnabled());
    }

    /** Taps the row's set button and returns the type dialog, with the rows locked. */
    private Dialog openTypeDialog(int i) throws Exception {
        // Tapping set locks the play and set buttons of every row while the dialog is open; row
        // 0's play button and row 2's set button are checked as samples.
        row(i).findViewById(R.id.btn_ringtones_set).performClick();
        Host.runUntil(() -> true);
        assertFalse(play(0).isEnabled() || row(2).findViewById(R.id.btn_ringtones_set).isEnabled());
        Dialog type = ShadowDialog.getLatestDialog();
        assertTrue(type instanceof RingtoneTypeDialog && type.isShowing());
        return type;
    }

    @Test
    public void shuffleShakesUntilTappedAndBackClosesPopupFirst() throws Exception {
        View shuffle = activity.findViewById(R.id.ib_shuffle);
        // The shuffle button carries an animation from the start.
        assertNotNull(shuffle.getAnimation());
        shuffle.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing() && popup.findViewById(R.id.popdialog_recommend) != null);
        assertNull(shuffle.getAnimation());
        // The first back closes the popup without finishing; the second back finishes the
        // activity.
        activity.onBackPressed();
        assertFalse(popup.isShowing() || activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        ActivityController<RingtonesActivity> other =
                Robolectric.buildActivity(RingtonesActivity.class).setup();
        Host.runUntil(() -> true);
        View shaking = other.get().findViewById(R.id.ib_shuffle);
        assertNotNull(shaking.getAnimation());
        // Pausing and stopping the screen clears the animation even without a tap.
        other.pause().stop();
        assertNull(shaking.getAnimation());
    }

    /**
     * The media store for the audio table: an audio type (RingtoneManager takes only audio Uris),
     * and one row, the one inserted last, under a new id each insert.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * A copy of the last inserted values, or null after a matching delete; update merges into
         * it.
         */
        ContentValues values;
        /**
         * The Uri handed back by the last insert, which the tests compare with RingtoneManager's
         * defaults.
         */
        Uri inserted;
        /**
         * The last id handed out; the pre-increment makes the first insert get 1, and ids never
         * repeat.
         */
        long id;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copying means later changes to the caller's ContentValues do not reach the held row.
            this.values = new ContentValues(values);
            return inserted = ContentUris.withAppendedId(uri, ++id);
        }

        private boolean holds(String[] args) {
            // Matches when args[0] equals the held file path; the selection text itself is
            // ignored.
            return values != null && values.getAsString(MediaStore.MediaColumns.DATA).equals(args[0]);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Only a delete of the held path clears the row and reports 1; any other delete
            // reports 0.
            boolean held = holds(args);
            values = held ? null : values;
            return held ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The single row holds one value, the current id, so the projection is expected to
            // name exactly one column; a path that does not match gives an empty cursor.
            MatrixCursor rows = new MatrixCursor(p);
            if (holds(a)) {
                rows.addRow(new Object[]{id});
            }
            return rows;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] a) {
            // Merges into the held values whatever the selection says and reports one row, so an
            // insert must come first.
            this.values.putAll(values);
            return 1;
        }
    }
}
