/*
 * Tests the saved-creations screen GeneralMyCreation and the explorer's two tool screens under
 * Robolectric. setUp installs a fake media store and seeds two mp3s under the app folder's cutter
 * and ringtone subfolders, plus one song outside the app folder. The tests open the screen, select
 * a ViewPager tab with page(), force a layout so that rows exist, and act on row views through
 * row(). The screen's player, reached through cutterSession, is set to report wrong-state calls as
 * errors, so playback checks do not throw.
 */
package com.example.coman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.videoplayer.activity.VideoListActivity;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** "My Creation": the app's saved mp3s in three tabs, played, shared and deleted from their rows. */
@RunWith(RobolectricTestRunner.class)
public class MyCreationTest {
    /**
     * The two seeded creations; the delete test checks that one is removed and the other is kept.
     */
    private File cut, ring;

    @Before
    public void setUp() {
        FakeMediaStore.install();
        // Tab 0 lists the cutter folder and tab 1 the ringtone folder, as eachTabListsItsFolder
        // expects.
        cut = TestMedia.mp3(new File(MyApplication.appFolder, StoragePaths.mp3CutterFolder + "/cut.mp3"), 1);
        // 3_725_000 ms is 3725 s, that is 1 h 2 min 5 s, which the row shows as "01:02:05".
        TestMedia.addAudio(cut, "cut", "me", 3_725_000);
        ring = TestMedia.mp3(new File(MyApplication.appFolder, StoragePaths.ringtoneFolder + "/ring.mp3"), 1);
        TestMedia.addAudio(ring, "ring", "me", 2_000);
        // music outside the app folder is not a creation
        TestMedia.addAudio(TestMedia.mp3(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"), 1), "song", "x", 1_000);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen with its player treating calls in the wrong state as a device does (an error, not a crash). */
    private static GeneralMyCreation open() {
        GeneralMyCreation activity = Robolectric.buildActivity(GeneralMyCreation.class).setup().get();
        // The player is a private field of cutterSession, so it is read reflectively by its field
        // name; renaming that field breaks these tests.
        MediaPlayer player = ReflectionHelpers.getField(activity.cutterSession, "mediaPlayer");
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        return activity;
    }

    /**
     * Pager fragments are found by the tag FragmentPagerAdapter gives them,
     * android:switcher:<pager id>:<position>, so the tab is selected and the looper idled first to
     * make that fragment exist.
     */
    private static RecyclerView page(GeneralMyCreation activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.viewPager_wa)).setCurrentItem(tab);
        idle();
        RecyclerView list = ((AllSavesAudioFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager_wa + ":" + tab)).recyclerView;
        // A fixed 480 by 800 measure and layout makes the list bind its visible rows; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static int icon(View view) {
        // getCreatedFromResId gives the resource the drawable came from, so icons are compared by
        // resource id.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachTabListsItsFolder() {
        GeneralMyCreation activity = open();
        RecyclerView cutter = page(activity, 0);
        assertEquals(1, cutter.getAdapter().getItemCount());
        assertEquals("cut", ((TextView) row(cutter, 0, R.id.tvMusicName)).getText().toString());
        assertEquals("01:02:05", ((TextView) row(cutter, 0, R.id.tvMusicEndTime)).getText().toString());
        assertEquals("ring", ((TextView) row(page(activity, 1), 0, R.id.tvMusicName)).getText().toString());

        page(activity, 2);
        AllSavesAudioFragment videoMp3 = (AllSavesAudioFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager_wa + ":2");
        // Tab 2 has no seeded files, so its empty-state view is visible.
        assertEquals(View.VISIBLE, videoMp3.getView().findViewById(R.id.rl_novideo).getVisibility());

        // Back from this screen returns to the video list and finishes it.
        activity.onBackPressed();
        assertEquals(VideoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningTheScreenKeepsEachTabsList() {
        // recreate() rebuilds the activity as a configuration change does, and both tabs must
        // still list their creations afterwards.
        GeneralMyCreation activity = Robolectric.buildActivity(GeneralMyCreation.class).setup().recreate().get();
        assertEquals("cut", ((TextView) row(page(activity, 0), 0, R.id.tvMusicName)).getText().toString());
        assertEquals("ring", ((TextView) row(page(activity, 1), 0, R.id.tvMusicName)).getText().toString());
    }

    @Test
    public void closingTheScreenReleasesItsPlayer() {
        ActivityController<GeneralMyCreation> controller = Robolectric.buildActivity(GeneralMyCreation.class).setup();
        MediaPlayer player = ReflectionHelpers.getField(controller.get().cutterSession, "mediaPlayer");
        // Running through pause, stop and destroy must leave the player released, which the shadow
        // reports as END.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void tappingARowPlaysAndPausesIt() {
        GeneralMyCreation activity = open();
        RecyclerView cutter = page(activity, 0);
        row(cutter, 0, R.id.image_layout).performClick();
        idle();
        // A second layout rebinds the row after the state change, so it shows the selected look
        // and the pause icon.
        cutter.layout(0, 0, 480, 800);
        assertTrue(activity.cutterSession.isPlaying());
        assertTrue(row(cutter, 0, R.id.image_content).isSelected());
        assertEquals(R.drawable.ic_icon_pause, icon(row(cutter, 0, R.id.ivPopularPlayPause)));

        // A second tap on the same row pauses instead of restarting.
        row(cutter, 0, R.id.image_layout).performClick();
        assertFalse(activity.cutterSession.isPlaying());
        assertEquals(R.drawable.icon_player_play, icon(row(cutter, 0, R.id.ivPopularPlayPause)));
    }

    @Test
    public void shareSendsTheMp3AsAudio() {
        GeneralMyCreation activity = open();
        // Tab 1's only row is ring.mp3.
        row(page(activity, 1), 0, R.id.ivShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's <package>.provider FileProvider, not a plain
        // file path.
        assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("ring.mp3"));
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndRow() {
        GeneralMyCreation activity = open();
        RecyclerView ringtones = page(activity, 1);
        row(ringtones, 0, R.id.ivDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming deletes the file, drops the row and asks the media scanner about the removed
        // path.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ring.exists());
        assertEquals(0, ringtones.getAdapter().getItemCount());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(ring.getAbsolutePath()));
        // The file in the other tab must not be touched.
        assertTrue(cut.exists());
    }

    @Test
    public void explorerButtonsSwitchBetweenTheTwoTools() {
        // Explorer and cutter screens each start the other from a button.
        MyVideoMP3Activity videoMp3 = Robolectric.buildActivity(MyVideoMP3Activity.class).setup().get();
        idle();
        assertEquals("Explorer", videoMp3.toolbar.getTitle().toString());
        videoMp3.findViewById(R.id.btnMp3Cutter).performClick();
        Intent intent = shadowOf(videoMp3).getNextStartedActivity();
        assertEquals(MyMP3CutterActivity.class.getName(), intent.getComponent().getClassName());

        // The cutter screen is built from the recorded intent and must host Mp3CutterFragment in
        // flMP3Cutter.
        MyMP3CutterActivity cutter = Robolectric.buildActivity(MyMP3CutterActivity.class, intent).setup().get();
        idle();
        assertTrue(cutter.getSupportFragmentManager().findFragmentById(R.id.flMP3Cutter) instanceof com.example.mp3cutter.fragment.Mp3CutterFragment);
        cutter.findViewById(R.id.btnVideoMp3).performClick();
        assertEquals(MyVideoMP3Activity.class.getName(), shadowOf(cutter).getNextStartedActivity().getComponent().getClassName());
    }
}
