/*
 * Robolectric tests of the screen that cuts a video's sound into an audio file. The first test
 * drags both thumbs of the range bar with synthetic touches, presses done and measures the saved
 * file with an external ffprobe. The second gives the screen a video with no audio stream. The
 * third checks that the background thread watching the preview ends with the activity. Test videos
 * are real files under external storage, and waitUntil holds each test until its condition becomes
 * true.
 */
package com.example.videotomp3.activity;

import static com.example.ringtone.RingtoneCatalogue.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.example.coman.StoragePaths;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioExtractActivityTest {

    /** Drags the range bar's thumb at one time to another, as a finger would. */
    private static void drag(View bar, long fromMs, long toMs, long totalMs) {
        // The thumb inset is 12 dp in pixels and the usable track leaves one inset at each side,
        // so a time maps to inset + width × ms / total; at density 1 on a 300 px bar, 1100 of 5000
        // ms lands at 12 + 276 × 0.22 ≈ 72.7 px.
        float thumb = 12 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - 2 * thumb;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // The down event is placed at the starting time and the move and up at the target,
            // which makes one drag.
            float x = thumb + width * (i == 0 ? fromMs : toMs) / totalMs;
            // All three events share the down time t, have event times one millisecond apart and
            // sit at mid height.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], x, bar.getHeight() / 2f, 0));
        }
    }

    @Test
    public void extractsTheChosenRangeOfTheVideoAsAnMp3() throws Exception {
        FakeMediaStore.install();
        File clip = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/Clip.mp4"), 5);
        TestMedia.addVideo(clip, "Clip", 5000);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioExtractActivity.class)
                .putExtra("SelectedVideoUri", clip.getPath());
        AudioExtractActivity activity = Robolectric.buildActivity(AudioExtractActivity.class, intent).setup().get();
        View bar = activity.findViewById(R.id.rangeSeekBar);
        // Layout must give the bar a width first, or every drag would map to x positions on a
        // zero-width bar.
        waitUntil(() -> bar.getWidth() > 0);
        drag(bar, 0, 1100, 5000);
        drag(bar, 5000, 4300, 5000);
        // The 20 ms tolerance covers rounding from pixels back to milliseconds.
        assertEquals(1100, activity.startTime, 20);
        assertEquals(4300, activity.endTime, 20);

        activity.findViewById(R.id.tvPreviewDone).performClick();
        waitUntil(activity::isFinishing);
        // Exactly one output file must exist in the folder the activity writes to, and it must
        // have been handed to the media scanner.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "MpC-HC/" + StoragePaths.videoToAudioFolder).listFiles();
        assertEquals(1, saved.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        // ffprobe must be on the PATH and prints only the duration in seconds; the chosen range
        // spans 4300 − 1100 = 3200 ms, and the check accepts 2.8 to 3.2 s.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", saved[0].getPath()).start();
        assertEquals(3.0, Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim()), 0.2);
    }

    /** A video with no sound: done says it cannot be done and leaves the screen usable. */
    @Test
    public void aVideoWithoutSoundIsNotSupported() {
        // The lavfi testsrc input has no audio stream, so the file holds two seconds of video
        // only, 160 by 120 at 10 frames a second.
        File clip = TestMedia.ffmpeg("-f", "lavfi", "-i", "testsrc=d=2:s=160x120:r=10",
                new File(Environment.getExternalStorageDirectory(), "Movies/Silent.mp4").getPath());
        TestMedia.playable(clip, 2000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioExtractActivity.class)
                .putExtra("SelectedVideoUri", clip.getPath());
        AudioExtractActivity activity = Robolectric.buildActivity(AudioExtractActivity.class, intent).setup().get();
        activity.findViewById(R.id.tvPreviewDone).performClick();
        waitUntil(() -> "File not supported!".equals(ShadowToast.getTextOfLatestToast()));
        // After the error the progress dialog is gone and the screen stays open.
        assertFalse(activity.progressDialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    /** Leaving the screen ends the thread that watches the preview for the end of the range. */
    @Test
    public void leavingTheScreenEndsItsPreviewWatch() {
        File clip = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/Clip.mp4"), 2);
        TestMedia.playable(clip, 2000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioExtractActivity.class)
                .putExtra("SelectedVideoUri", clip.getPath());
        ActivityController<AudioExtractActivity> controller = Robolectric.buildActivity(AudioExtractActivity.class, intent).setup();
        VideoView video = controller.get().findViewById(R.id.videoView);
        shadowOf(video).setDuration(2000);
        // The VideoView's prepared callback is fired by hand with a real MediaPlayer, which starts
        // the preview and its watch thread.
        shadowOf(video).getOnPreparedListener().onPrepared(MediaPlayer.create(controller.get(), Uri.fromFile(clip)));
        waitUntil(AudioExtractActivityTest::extractorThreadRuns);
        // The lifecycle is driven to destroy, and the test then waits for the watch thread to be
        // gone.
        controller.pause().stop().destroy();
        waitUntil(() -> !extractorThreadRuns());
    }

    /**
     * True while any thread's stack holds a frame from a class whose name starts with the
     * activity's name and a dollar sign, that is, a class nested in AudioExtractActivity.
     */
    private static boolean extractorThreadRuns() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(AudioExtractActivity.class.getName() + "$"));
    }
}
