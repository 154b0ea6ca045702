/*
 * Plays a five-second song in the crop screen, drives its range control with synthetic touches to
 * set the range start, then checks pausing, playing from the range start and back navigation. The
 * range fields of RingtoneCropActivity are static and outlive a visit, so endTimeMillis is set
 * before the screen is built. The controller is torn down in finally, so the screen is released
 * even when an assertion fails.
 */
package com.example.mp3cutter.activity;

import static com.example.ringtone.RingtoneCatalogue.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.example.mp3cutter.view.PlayMusicControllerView;
import com.example.videoplayer.activity.AudioListActivity;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneCropActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playsTheSongAndItsRangeControlSetsTheStartAndEnd() throws Exception {
        // As on a device, a call in the wrong player state reports an error instead of failing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // The range end kept from an earlier visit (static), so the progress loop does not seek before the song is prepared.
        RingtoneCropActivity.endTimeMillis = 5000;
        // A five-second mp3 given a 5000 ms playable length, matching the SongDuration extra.
        File song = TestMedia.mp3(tmp.newFile("Song.mp3"), 5);
        TestMedia.playable(song, 5000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingtoneCropActivity.class)
                .putExtra("PlayerSongPath", song.getPath()).putExtra("PlayerSongName", "Song").putExtra("SongDuration", 5000L);
        ActivityController<RingtoneCropActivity> controller = Robolectric.buildActivity(RingtoneCropActivity.class, intent).setup();
        RingtoneCropActivity activity = controller.get();
        try {
        PlayMusicControllerView control = activity.findViewById(R.id.music_controller_view);
        // Playback starts on its own after setup, and the control also needs a width before touch
        // positions can map to times.
        waitUntil(() -> activity.audioPlayer.isPlaying() && control.getWidth() > 0);
        assertEquals("Song", ((TextView) activity.findViewById(R.id.tvSongName)).getText().toString());
        // The static end is still the 5000 ms set above, shown as "00:05".
        assertEquals(5000, RingtoneCropActivity.endTimeMillis);
        assertEquals("00:05", ((TextView) activity.findViewById(R.id.txt_end_time)).getText().toString());

        // Drag the start mark to 2 s.
        float mark = 10 * control.getResources().getDisplayMetrics().density;
        // The track is taken to begin after a square play button as wide as the control is tall,
        // plus one 10 dp mark, and to end one mark before the right edge.
        float left = control.getHeight() + mark;
        // Two fifths of the track is 2000 ms of 5000. With height 100, a mark of 10 and a width of
        // 610, the track runs from 110 to 600, so x = 110 + 490 × 0.4 = 306.
        float x = left + (control.getWidth() - mark - left) * 2 / 5f;
        long t = SystemClock.uptimeMillis();
        control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left, 10, 0));
        // Press on the start mark at left, release at x: the release position sets the new start.
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_UP, x, 10, 0));
        // The 10 ms tolerance allows for rounding from pixels to time.
        assertEquals(2000, RingtoneCropActivity.startTimeMillis, 10);
        assertEquals("00:02 - ", ((TextView) activity.findViewById(R.id.txt_play_time)).getText().toString());

        // The screen's own play/pause button pauses the song.
        activity.findViewById(R.id.ivPlayPause).performClick();
        assertFalse(activity.audioPlayer.isPlaying());
        // The control's own play button plays from the start of the range.
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_DOWN, 5, 10, 0));
        // A tap at x = 5 lands on the play button at the control's left end.
        control.dispatchTouchEvent(MotionEvent.obtain(t, t + 3, MotionEvent.ACTION_UP, 5, 10, 0));
        // 1990 rather than 2000 allows for the same rounding of the dragged start.
        waitUntil(() -> activity.audioPlayer.isPlaying() && activity.audioPlayer.getCurrentPosition() >= 1990);

        // Back returns to the audio list and finishes the screen.
        activity.onBackPressed();
        assertEquals(AudioListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        } finally {
            // Runs even after a failed assertion, so the screen's player does not outlive the
            // test.
            controller.pause().stop().destroy();
        }
    }
}
