/*
 * Drives MusicPlayer the way the audio list starts it. setUp fills MyApplication.sAudioList with
 * three mp3 files made playable with lengths of 185, 61 and 3 seconds, and open passes a list
 * index in the intent. Tests advance the main looper clock so the progress updater runs, click the
 * player's buttons and fire MediaPlayer callbacks through Robolectric shadows, then read the
 * player's views and fields. Later tests check that leaving the screen releases the MediaPlayer,
 * the updater and the Visualizer. They also check that playback survives a Visualizer that cannot
 * be made, and that an unplayable file ends the screen.
 */
package com.example.videoplayer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.example.coman.MyApplication;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.visualizer.FftData;
import com.example.videoplayer.visualizer.WaveformData;
import com.example.videoplayer.visualizer.renderer.Renderer;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The music player, opened on a song of MyApplication.sAudioList as the audio list opens it. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * TITLES and DURATIONS are paired by index, and the durations are in milliseconds.
     * musicNameView shows each title with ".MP3" added.
     */
    private static final String[] TITLES = {"One", "Two", "Three"};
    private static final int[] DURATIONS = {185_000, 61_000, 3_000};

    @Before
    public void setUp() {
        // The list is static, so it is cleared before each test to hold only the three songs built
        // here.
        MyApplication.sAudioList.clear();
        File dir = new File(Environment.getExternalStorageDirectory(), "Music");
        for (int i = 0; i < TITLES.length; i++) {
            File mp3 = TestMedia.mp3(new File(dir, i + ".mp3"), 1);
            TestMedia.playable(mp3, DURATIONS[i]);
            VideoItem item = new VideoItem();
            item.setTitle(TITLES[i]);
            item.setPath(mp3.getAbsolutePath());
            MyApplication.sAudioList.add(item);
        }
    }

    /**
     * The index is the extra the player reads to pick the song. setup() runs through resume, so
     * playback has already started when this returns.
     */
    private static ActivityController<MusicPlayer> open(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayer.class).putExtra("SELECTED_AUDIO_PATH", index);
        return Robolectric.buildActivity(MusicPlayer.class, intent).setup();
    }

    /**
     * Advances the paused main looper's clock by ms and runs each delayed post that falls due,
     * such as the progress updater.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Resource id the play button's current drawable was created from, which tells the play icon
     * from the pause icon.
     */
    private static int icon(MusicPlayer player) {
        return shadowOf(player.playButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsTheChosenSongWithItsTimes() {
        MusicPlayer player = open(0).get();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("One.MP3", player.musicNameView.getText().toString());
        // 185_000 ms is 3 minutes 5 seconds, hence 03:05. The seek bar counts whole seconds, so
        // its max is 185.
        assertEquals("03:05", player.totalTimeView.getText().toString());
        assertEquals(185, player.seekBar.getMax());

        // Two seconds of clock let the updater show 00:02 and move the bar to 2.
        idleFor(2_000);
        assertEquals("00:02", player.startTimeView.getText().toString());
        assertEquals(2, player.seekBar.getProgress());

        // only a user's move seeks (paused, so the position holds still)
        player.mediaPlayer.pause();
        int held = player.mediaPlayer.getCurrentPosition();
        // fromUser false stands for the updater's own setProgress calls, which must not seek the
        // player.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 30, false);
        assertEquals(held, player.mediaPlayer.getCurrentPosition());
        // fromUser true with progress 62 seeks to 62 s. The song is paused, so a second later the
        // display still reads 01:02 and the bar still holds 62.
        shadowOf(player.seekBar).getOnSeekBarChangeListener().onProgressChanged(player.seekBar, 62, true);
        idleFor(1_000);
        assertEquals("01:02", player.startTimeView.getText().toString());
        assertEquals(62, player.seekBar.getProgress());
    }

    @Test
    public void playButtonPausesAndResumes() {
        MusicPlayer player = open(1).get();
        // The icon follows the state: play while paused, pause while playing.
        player.playButton.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_audio_play, icon(player));
        player.playButton.performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_audio_pause, icon(player));
    }

    @Test
    public void nextPreviousAndCompletionWrapAroundTheList() {
        // Starts on the last song, index 2. Next wraps to index 0, and previous from 0 wraps back
        // to 2. Completion advances like next, so Two goes to Three and then wraps to One.
        MusicPlayer player = open(2).get();
        player.nextButton.performClick();
        assertEquals("One.MP3", player.musicNameView.getText().toString());
        assertTrue(player.mediaPlayer.isPlaying());
        // Total time is refreshed to the new song's 185 s, not left at Three's 3 s.
        assertEquals("03:05", player.totalTimeView.getText().toString());

        player.prevButton.performClick();
        assertEquals("Three.MP3", player.musicNameView.getText().toString());
        player.prevButton.performClick();
        assertEquals("Two.MP3", player.musicNameView.getText().toString());

        // Calls the completion listener the player registered, as the end of a song would.
        shadowOf(player.mediaPlayer).invokeCompletionListener();
        assertEquals("Three.MP3", player.musicNameView.getText().toString());
        assertTrue(player.mediaPlayer.isPlaying());
        shadowOf(player.mediaPlayer).invokeCompletionListener();
        assertEquals("One.MP3", player.musicNameView.getText().toString());
        assertEquals("03:05", player.totalTimeView.getText().toString());
    }

    @Test
    public void toolbarBackStopsAndReleasesThePlayer() {
        MusicPlayer player = open(0).get();
        // Kept aside because the player's own field is set to null when the screen is left.
        MediaPlayer mp = player.mediaPlayer;
        com.example.coman.DrawerShellTest.navButton(player.toolbar).performClick();
        assertNull(player.mediaPlayer);
        // END is the state a MediaPlayer reaches after release().
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aSongThePlayerCannotOpenClosesTheScreenWithAMessage() throws Exception {
        File broken = new File(Environment.getExternalStorageDirectory(), "Music/broken.mp3");
        // Three bytes are not a song, and unlike the setUp files this one was never made playable,
        // so the player cannot open it.
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        MyApplication.sAudioList.get(1).setPath(broken.getAbsolutePath());
        MusicPlayer player = open(1).get();
        // No player is kept, the activity finishes, and the toast gives the reason.
        assertNull(player.mediaPlayer);
        assertTrue(player.isFinishing());
        assertEquals("Can't play this song", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingAPausedSongFreesThePlayerTheUpdaterAndTheVisualizer() {
        ActivityController<MusicPlayer> screen = open(0);
        MusicPlayer player = screen.get();
        MediaPlayer mp = player.mediaPlayer;
        // visualizerView is a static field of MusicPlayer. Its Visualizer is captured here, before
        // the song is switched.
        Visualizer visualizer = ReflectionHelpers.getField(MusicPlayer.visualizerView, "audioVisualizer");
        // Next and then play leave the second song paused when the screen is left.
        player.nextButton.performClick();
        player.playButton.performClick();
        com.example.coman.DrawerShellTest.navButton(player.toolbar).performClick();
        // Runs the remaining lifecycle to destroy, after the toolbar back has already finished the
        // activity.
        screen.pause().stop().destroy();

        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        Handler updates = ReflectionHelpers.getField(player, "progressHandler");
        assertFalse(updates.hasMessages(0)); // a posted updater is a message 0
        // A released Visualizer throws IllegalStateException from getEnabled, so reaching fail
        // means it was still held.
        try {
            visualizer.getEnabled();
            fail("the visualizer is still held");
        } catch (IllegalStateException released) {
        }
    }

    /** A phone on which the microphone was refused: no Visualizer can be made. */
    @Implements(Visualizer.class)
    public static class MicrophoneRefused {
        /**
         * Every Visualizer construction throws, and the player must catch this and keep playing.
         */
        @Implementation
        protected void __constructor__(int audioSession) {
            throw new RuntimeException("Cannot initialize Visualizer engine, error: -3");
        }
    }

    @Test
    @Config(shadows = MicrophoneRefused.class)
    public void withTheMicrophoneRefusedTheSongStillPlays() {
        // Only the Visualizer fails here, so the MediaPlayer still opens and plays the first song.
        MusicPlayer player = open(0).get();
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals("One.MP3", player.musicNameView.getText().toString());
    }

    @Test
    public void visualizerDrawsTheWaveformOfThePlayersSession() {
        MusicPlayer player = open(0).get();
        Visualizer visualizer = ReflectionHelpers.getField(MusicPlayer.visualizerView, "audioVisualizer");
        assertTrue(visualizer.getEnabled());
        // The (byte) casts are needed because Java bytes stop at 127.
        final byte[] wave = {0, 32, 64, 96, (byte) 128, (byte) 160, (byte) 192, (byte) 255};
        // the host reports no capture-size range, so the view keeps the default size: set one
        visualizer.setEnabled(false);
        // Android accepts setCaptureSize only while the Visualizer is disabled, hence disable,
        // set, re-enable. A size of 8 matches the array, so the copy in the source fills the
        // capture buffer exactly.
        visualizer.setCaptureSize(wave.length);
        visualizer.setEnabled(true);
        ShadowVisualizer shadow = shadowOf(visualizer);
        // The source supplies the bytes for each waveform capture the shadow performs.
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] out) {
                System.arraycopy(wave, 0, out, 0, wave.length);
                return Visualizer.SUCCESS;
            }
        });
        // A one-element array, so the anonymous renderer can store the bytes it was handed.
        final byte[][] drawn = new byte[1][];
        // Added to the static view alongside its own renderers. It only records the waveform bytes
        // it receives.
        MusicPlayer.visualizerView.addRenderer(new Renderer() {
            @Override
            public void drawFft(Canvas canvas, FftData fftData, Rect rect) {
            }

            @Override
            public void drawWaveform(Canvas canvas, WaveformData waveformData, Rect rect) {
                drawn[0] = waveformData.bytes;
            }
        });
        // Delivers one capture to the view's listener, and the draw then passes it to the
        // renderers. The bytes must arrive unchanged.
        shadow.triggerDataCapture();
        MusicPlayer.visualizerView.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertArrayEquals(wave, drawn[0]);
    }
}
