/*
 * Robolectric tests for the mp3 cutter screen of MyMP3CutterActivity. They cover listing songs by
 * folder, surviving recreation, looping the preview over a chosen range, writing the cut and
 * offering it in the ringtone dialog, and handling bad input. setUp fills a fake media store with
 * two songs on external storage, builds the activity and waits in awaitSongs until the list shows.
 * Tests reach each folder page through the pager's fragment tag and drive rows and the range
 * control with clicks and synthetic touches. Waiting goes through waitUntil, which idles the main
 * looper in step with real time, and written files are measured by running ffprobe, so it must be
 * on the path.
 */
package com.example.mp3cutter.fragment;

import static com.example.ringtone.RingtoneCatalogue.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.example.coman.MyMP3CutterActivity;
import com.example.coman.StoragePaths;
import com.example.mp3cutter.view.PlayMusicControllerView;
import com.example.ringtone.view.PlayRingtoneBottomDialog;
import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Mp3CutterFragmentTest {
    /**
     * Kept so tests can recreate, pause or destroy the activity; awaitSongs re-reads activity and
     * cutter from it after each rebuild.
     */
    private ActivityController<MyMP3CutterActivity> controller;
    private MyMP3CutterActivity activity;
    private Mp3CutterFragment cutter;

    /** A 6 s song in Music and a 2 s one in Podcasts, in the media store, and the cutter screen showing them. */
    @Before
    public void setUp() {
        // As on a device, a call in the wrong player state reports an error instead of failing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // Installed before the songs are added, so the two entries below land in the store the
        // screen scans.
        FakeMediaStore.install();
        File ext = Environment.getExternalStorageDirectory();
        // Writes a 6 s mp3 under Music and registers it with a title, an artist and a 6000 ms
        // duration; the Podcasts song is the same at 2 s, giving two folders and so two tabs.
        TestMedia.addAudio(TestMedia.mp3(new File(ext, "Music/Alpha.mp3"), 6), "Alpha", "Artist", 6000);
        TestMedia.addAudio(TestMedia.mp3(new File(ext, "Podcasts/Beta.mp3"), 2), "Beta", "Artist", 2000);
        controller = Robolectric.buildActivity(MyMP3CutterActivity.class).setup();
        awaitSongs();
    }

    /** Waits until the cutter screen shows both folder tabs and the Music tab's song. */
    private void awaitSongs() {
        // Read again on every call because recreate replaces the activity and its fragments, and
        // older references would point at the destroyed screen.
        activity = controller.get();
        cutter = (Mp3CutterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flMP3Cutter);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // folderPage is null until the tabs carry their titles, so it is checked before its list;
        // one child means Alpha's row is bound.
        waitUntil(() -> tabs.getTabCount() == 2 && folderPage("Music") != null && folderPage("Music").recyclerView.getChildCount() == 1);
    }

    /** Closing the screen ends the preview's progress loop. */
    @After
    public void tearDown() {
        // Some tests destroy the activity themselves; the check keeps the controller from being
        // driven through the lifecycle past destroy a second time.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private String tabTitle(int i) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Each tab uses a custom view whose tvThemeName text holds the folder name.
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tvThemeName)).getText().toString();
    }

    /**
     * Tab order is not fixed by the test, so the page is found by title; returns null when neither
     * of the two tabs matches.
     */
    private AudioFolderFragment folderPage(String folder) {
        for (int i = 0; i < 2; i++) {
            if (tabTitle(i).equals(folder)) {
                // Pager pages are tagged android:switcher:<pager id>:<position>, so the tab index
                // finds the page fragment in the cutter's child manager.
                return (AudioFolderFragment) cutter.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            }
        }
        return null;
    }

    private View row(String folder, int id) {
        // Each folder here holds one song, so the first list child is its row.
        return folderPage(folder).recyclerView.getChildAt(0).findViewById(id);
    }

    /** Drags the cut range control from one time to another, as a finger would. */
    private static void drag(PlayMusicControllerView control, long fromMs, long toMs, long totalMs) {
        // Assumes the track starts after an inset of the control's height plus a 10 dp mark and
        // ends one mark before the right edge. For a 1000 px wide, 100 px high control at density
        // 1, left is 110 and width 880, so 1100 of 6000 ms maps to x ≈ 271.
        float mark = 10 * control.getResources().getDisplayMetrics().density;
        float left = control.getHeight() + mark;
        float width = control.getWidth() - mark - left;
        float y = control.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Down lands on fromMs and move and up on toMs, a millisecond apart, so the press
            // grabs the handle at its time and releases it at the target.
            float x = left + width * (i == 0 ? fromMs : toMs) / totalMs;
            control.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], x, y, 0));
        }
    }

    private static double seconds(File media) throws Exception {
        // ffprobe prints only the container duration in seconds, which is parsed; an empty or
        // error output fails the test with a NumberFormatException.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", media.getPath()).start();
        return Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
    }

    /** Selects Alpha (it plays and opens its range control) and sets the range to 1.1 s - 4.4 s. */
    private PlayMusicControllerView selectAlphaRange() {
        row("Music", R.id.tvUseMusic).performClick();
        PlayMusicControllerView control = (PlayMusicControllerView) row("Music", R.id.music_controller_view);
        // With zero width the computed touch points would be meaningless, so the wait covers
        // layout as well as the start of playback.
        waitUntil(() -> cutter.player.isPlaying() && control.getWidth() > 0);
        // The start handle goes first, then the end handle is dragged in from the track's far end;
        // each drag begins where a handle currently sits.
        drag(control, 0, 1100, 6000);
        drag(control, 6000, 4400, 6000);
        return control;
    }

    @Test
    public void songsAreListedByFolder() {
        // Collected into a set because only the presence of both folders is asserted, not their
        // order.
        Set<String> titles = new HashSet<>();
        titles.add(tabTitle(0));
        titles.add(tabTitle(1));
        assertEquals(Set.of("Music", "Podcasts"), titles);
        assertEquals("Alpha", ((TextView) row("Music", R.id.tvMusicName)).getText().toString());
    }

    @Test
    public void turningTheScreenKeepsOneCutterWithItsSongs() {
        // recreate rebuilds the activity and its fragments as a configuration change does; the
        // count then checks that the restored cutter was not joined by a second one.
        controller.recreate();
        awaitSongs();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof Mp3CutterFragment).count());
        assertEquals("Alpha", ((TextView) row("Music", R.id.tvMusicName)).getText().toString());
    }

    /** The song scan ends just as the screen turns: the old screen's result arrives after it has gone. */
    @Test
    public void turningTheScreenWhileTheSongsLoadKeepsThem() {
        // Drops the activity from setUp so a fresh one can be built with its scan held back.
        controller.pause().stop().destroy();
        List<Runnable> scans = new ArrayList<>();
        // AsyncTask work is queued here instead of run, so the song scan cannot finish before
        // recreation.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        try {
            controller = Robolectric.buildActivity(MyMP3CutterActivity.class).setup();
        } finally {
            // Restored in finally so later tasks, including the new screen's scan, run normally
            // even if building throws.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Not recursive, so only the activity's own fragments report. When the old cutter pauses
        // during recreate, the held scans run and deliver their result to a screen on its way out.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment fragment) {
                scans.forEach(Runnable::run);
            }
        }, false);
        controller.recreate();
        // Passes only if the new screen still fills its list despite the late result for the old
        // one.
        awaitSongs();
    }

    @Test
    public void thePreviewPlaysTheChosenRangeOverAndOver() {
        selectAlphaRange();
        assertEquals(View.VISIBLE, row("Music", R.id.rl_cuttor_main).getVisibility());
        // An array so the lambda can update it; set once playback has been seen at or past the
        // range end.
        boolean[] reachedEnd = new boolean[1];
        waitUntil(() -> {
            int position = cutter.player.getCurrentPosition();
            reachedEnd[0] |= position >= 4400;
            // Done when the position, having reached 4400 ms, is below it again, meaning playback
            // jumped back.
            return reachedEnd[0] && position < 4400;
        });
        // The jump lands at the range start, not at 0.
        assertTrue(cutter.player.getCurrentPosition() >= 1100);
    }

    /** Waits for the cut to be offered in the ringtone dialog and returns it, the only file in the cutter's folder. */
    private File offeredCut() {
        // The cut's folder under MpC-HC on external storage; it must hold only this cut for the
        // checks below.
        File folder = new File(Environment.getExternalStorageDirectory(), "MpC-HC/" + StoragePaths.mp3CutterFolder);
        PlayRingtoneBottomDialog[] offer = new PlayRingtoneBottomDialog[1];
        waitUntil(() -> (offer[0] = (PlayRingtoneBottomDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(PlayRingtoneBottomDialog.TAG)) != null && offer[0].getView() != null);
        File[] cuts = folder.listFiles();
        assertEquals(1, cuts.length);
        // The dialog shows the written file's name, tying the offer to the file on disk.
        assertEquals(cuts[0].getName(), ((TextView) offer[0].getView().findViewById(R.id.tvSongName)).getText().toString());
        return cuts[0];
    }

    @Test
    public void cutWritesAnMp3OfTheChosenRangeAndOffersIt() throws Exception {
        selectAlphaRange();
        // A second tap on the same button, now with the range set, starts the cut.
        row("Music", R.id.tvUseMusic).performClick();
        // 3.0 s rather than 3.3 s, within 0.2 s: this matches the bounds cut to whole seconds, as
        // formatTime truncates 1100 and 4400 ms to 1 s and 4 s.
        assertEquals(3.0, seconds(offeredCut()), 0.2);
        // No toast means no error was reported along the way.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aSongThatIsNotAnMp3IsCutToAnMp3AndOffered() throws Exception {
        // ffmpeg's lavfi sine source writes a 4 s wav into Music; it is not in the media store, so
        // the cut is started directly.
        File wav = TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=d=4", new File(Environment.getExternalStorageDirectory(), "Music/Tone.wav").getPath());
        cutter.runFfmpegCut(wav.getPath(), "Tone", 1000, 3000);
        // The 1000 to 3000 ms range gives a 2 s mp3.
        assertEquals(2.0, seconds(offeredCut()), 0.2);
    }

    @Test
    public void leavingRightAfterChoosingASongStartsNoProgressLoop() {
        row("Music", R.id.tvUseMusic).performClick();
        // Half a second of virtual time lets work posted by the tap run before the screen goes
        // away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        controller.pause().stop().destroy();
        // Two more seconds give any loop posted late a chance to start; progressRunning must still
        // be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(cutter.progressRunning);
    }

    @Test
    public void cutTimesAreGivenToFfmpegAsHoursMinutesSeconds() {
        // 75_999 ms is 75 s once the fraction is dropped, so 1 min 15 s; 3_909_500 ms is 3909 s,
        // so 1 h 5 min 9 s.
        assertEquals("00:01:15", cutter.formatTime(75_999));
        assertEquals("01:05:09", cutter.formatTime(3_909_500));
    }

    @Test
    public void anUnreadableSongIsNotSupported() throws Exception {
        File beta = new File(Environment.getExternalStorageDirectory(), "Podcasts/Beta.mp3");
        // The file is overwritten with zero bytes after the scan listed it, so its row stays but
        // its content cannot be decoded.
        Files.write(beta.toPath(), new byte[4096]);
        row("Podcasts", R.id.tvUseMusic).performClick();
        // The first tap still starts the preview; only the second tap, which asks for the cut, has
        // to end in the toast.
        waitUntil(() -> cutter.player.isPlaying());
        row("Podcasts", R.id.tvUseMusic).performClick();
        waitUntil(() -> "File not supported!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videoToMp3ButtonSwitchesTheExplorer() {
        activity.findViewById(R.id.btnVideoMp3).performClick();
        // Only the recorded intent is checked; Robolectric does not launch the activity.
        assertEquals("com.example.coman.MyVideoMP3Activity",
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
