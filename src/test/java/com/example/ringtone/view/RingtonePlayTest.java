/*
 * Robolectric tests for playing a downloaded ringtone from the list and from the set dialog, for
 * setting it as the system ringtone with and without the write-settings grant, and for sharing it.
 * setUp serves the catalogue and copies Bell into the ringtone folder so its row counts as
 * downloaded. It also makes Bell playable at 2000 ms, installs the fake media store and waits for
 * three Classic rows. openSetDialog taps the row's use button and waits for the dialog's view.
 * sharedIntent unwraps a chooser, and read follows a media store row's _data column to its file.
 */
package com.example.ringtone.view;

import static com.example.ringtone.RingtoneCatalogue.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.coman.StoragePaths;
import com.example.ringtone.RingtoneCatalogue;
import com.example.ringtone.activity.RingtoneMainActivity;
import com.example.ringtone.fragment.RingtoneFragment;
import com.example.ringtone.storage.RingtonePlayer;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import api.themes.example.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class RingtonePlayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CatalogueServer server;
    private File bell;
    private ActivityController<RingtoneMainActivity> controller;
    private RingtoneMainActivity activity;
    private RingtoneFragment page;

    /** The ringtone screen with "Bell" already downloaded. */
    @Before
    public void setUp() throws Exception {
        File tones = tmp.newFolder("tones");
        server = RingtoneCatalogue.serve(tones);
        // Placed before the activity starts, so the first list already shows Bell as downloaded.
        bell = new File(new StoragePaths().getRingtoneDirectory(), "Bell.mp3");
        Files.copy(new File(tones, "Classic/Bell.mp3").toPath(), bell.toPath());
        // Makes the file playable at 2000 ms; the halfway seek check below relies on that length.
        TestMedia.playable(bell, 2000);
        // The ringtone tests read the set tone back through this store.
        FakeMediaStore.install();
        controller = Robolectric.buildActivity(RingtoneMainActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> (page = (RingtoneFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")) != null
                && page.recyclerView.getChildCount() == 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View bellRow(int id) {
        // Bell is the first Classic tone, at adapter position 0.
        return page.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    private PlayRingtoneBottomDialog openSetDialog() {
        bellRow(R.id.tvUseMusic).performClick();
        PlayRingtoneBottomDialog[] dialog = new PlayRingtoneBottomDialog[1];
        waitUntil(() -> (dialog[0] = (PlayRingtoneBottomDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(PlayRingtoneBottomDialog.TAG)) != null && dialog[0].getView() != null);
        return dialog[0];
    }

    private Intent sharedIntent() {
        // Consumes the next started intent, so each call takes the next share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels as the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    /** The bytes of a media store row, read from its file. */
    private byte[] read(Uri uri) throws Exception {
        // _data holds the file path of a media store row; an empty cursor fails the test.
        try (Cursor row = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return Files.readAllBytes(new File(row.getString(0)).toPath());
        }
    }

    @Test
    public void tappingADownloadedTonePlaysItAndTappingAgainStopsIt() {
        bellRow(R.id.image_layout).performClick();
        // The player is a static field of RingtonePlayer, shared by all rows.
        waitUntil(() -> RingtonePlayer.mediaPlayer != null && RingtonePlayer.mediaPlayer.isPlaying());
        // The shadow's data source must be the downloaded file's path.
        assertEquals(DataSource.toDataSource(bell.getPath()), shadowOf(RingtonePlayer.mediaPlayer).getDataSource());
        assertEquals(View.VISIBLE, bellRow(R.id.indicator).getVisibility());

        bellRow(R.id.image_layout).performClick();
        waitUntil(() -> !RingtonePlayer.mediaPlayer.isPlaying());
        assertEquals(View.GONE, bellRow(R.id.indicator).getVisibility());
    }

    @Test
    public void aToneTappedOffWhileItPreparesDoesNotStart() {
        View tone = bellRow(R.id.image_layout);
        tone.performClick();
        // The second tap comes before the looper runs, while the first is still preparing.
        tone.performClick();
        long until = System.currentTimeMillis() + 500;
        // Half a second of running the looper; preparation finishing in that time must not start
        // playback.
        waitUntil(() -> System.currentTimeMillis() > until);
        assertFalse(RingtonePlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void setDialogPlaysTheToneAndSetsItAsTheRingtone() throws Exception {
        PlayRingtoneBottomDialog dialog = openSetDialog();
        // Opening the dialog starts the tone.
        assertTrue(dialog.mediaPlayer.isPlaying());
        assertEquals("Bell", ((TextView) dialog.getView().findViewById(R.id.tvSongName)).getText().toString());
        // Dragging the bar to its middle seeks to the middle of the 2 s tone.
        SeekBar bar = dialog.getView().findViewById(R.id.seekbarSong);
        waitUntil(() -> bar.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Down and up at half the bar's width: 1000 ms of 2000, give or take 150.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        // One pass of the looper so the seek is applied.
        waitUntil(() -> true);
        assertEquals(1000, dialog.mediaPlayer.getCurrentPosition(), 150);

        dialog.getView().findViewById(R.id.llRingtone).performClick();
        waitUntil(() -> activity.getString(R.string.rintone_seted).equals(ShadowToast.getTextOfLatestToast()));
        // The ringtone setting holds a media store content URI.
        Uri ringtone = Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("media", ringtone.getAuthority());
        // The stored row points at a file with Bell's bytes.
        assertArrayEquals(Files.readAllBytes(bell.toPath()), read(ringtone));
    }

    @Test
    public void theSetDialogPlaysAgainAfterTheAppComesBack() {
        PlayRingtoneBottomDialog dialog = openSetDialog();
        MediaPlayer first = dialog.mediaPlayer;
        // Stopping the app must release the dialog's player, leaving it in END.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        controller.start().resume();
        // The play button builds a new player after resume.
        dialog.getView().findViewById(R.id.ivPlayPause).performClick();
        assertTrue(dialog.mediaPlayer.isPlaying());
    }

    @Test
    public void theSetDialogReleasesEachPlayerAndLeavesNothingRunningOnceClosed() {
        PlayRingtoneBottomDialog dialog = openSetDialog();
        MediaPlayer first = dialog.mediaPlayer;
        // The 2 s tone ends, and the dialog releases and clears its player.
        waitUntil(() -> dialog.mediaPlayer == null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        dialog.getView().findViewById(R.id.ivPlayPause).performClick();
        MediaPlayer second = dialog.mediaPlayer;
        dialog.getView().findViewById(R.id.ivClose).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        // ZERO means no task is left queued on the main looper, so nothing keeps running after the
        // dialog closes.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void withoutWriteSettingsTheGrantScreenOpensAndTheGrantSetsTheChosenTone() throws Exception {
        ShadowAppOpsManager appOps = shadowOf(activity.getSystemService(AppOpsManager.class));
        // MODE_ERRORED denies the write-settings op, so the app may not change system settings.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        openSetDialog().getView().findViewById(R.id.llRingtone).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // Nothing is set while the grant is pending.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from the grant screen with the op now allowed must set the tone chosen
        // earlier.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitUntil(() -> Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE) != null);
        Uri ringtone = Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertArrayEquals(Files.readAllBytes(bell.toPath()), read(ringtone));
    }

    @Test
    public void theToneIsSharedThroughTheFileProviderFromTheDialogAndFromTheList() throws Exception {
        openSetDialog().getView().findViewById(R.id.llShare).performClick();
        Uri fromDialog = sharedIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI comes from the app's file provider, whose authority is the package name plus
        // .provider.
        assertEquals(activity.getPackageName() + ".provider", fromDialog.getAuthority());
        assertTrue(fromDialog.getPath().endsWith("/MpC-HC/Mbit Ringtone/Bell.mp3"));
        // The provider reports the mp3 type.
        assertEquals("audio/mpeg", activity.getContentResolver().getType(fromDialog));

        bellRow(R.id.ivShare).performClick();
        Intent fromList = sharedIntent();
        assertEquals("audio/*", fromList.getType());
        assertEquals(fromDialog, fromList.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
