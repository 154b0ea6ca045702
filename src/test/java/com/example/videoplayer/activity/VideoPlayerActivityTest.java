/*
 * Robolectric tests of the player screen. Each test opens the screen through PlayerScreen at an
 * index into the shared video list and works the on-screen controls by id. It then checks the
 * MediaPlayer the activity keeps in a static field, the resume positions and flags in
 * PlayerSettings, dialogs and started intents. Saved positions are keyed by KEY_POSITION_PREFIX
 * plus the file's absolute path, and a stored position is what brings up the resume dialog.
 * TwoAudioTracks replaces MediaPlayer's track calls with a fixed set of one video and two audio
 * tracks for the track dialog test.
 */
package com.example.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.example.coman.MyApplication;
import com.example.videoplayer.VideoPlayer.PlayerSettings;
import com.example.videoplayer.VideoPlayer.UriUtil;
import com.mpclassic.mpc.hd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * Video files in list order, used to build resume keys; in these tests videos[n] is the file
     * that PlayerScreen.open(n) plays.
     */
    private File[] videos;

    @Before
    public void setUp() throws Exception {
        videos = PlayerScreen.videos();
    }

    /**
     * The activity holds its player in a static field, which reads as null once the screen is
     * closed.
     */
    private static MediaPlayer player() {
        return VideoPlayerActivity.mediaPlayer;
    }

    /**
     * Key under which a saved position is kept: the prefix followed by the file's absolute path.
     */
    private static String positionKey(File file) {
        return PlayerSettings.KEY_POSITION_PREFIX + file.getAbsolutePath();
    }

    @Test
    public void playsTheChosenVideoAndPlayPauseToggles() {
        PlayerScreen s = PlayerScreen.open(1);
        assertEquals("b.mp4", s.playing());
        assertTrue(player().isPlaying());
        s.tap(R.id.controller_play_pause);
        assertFalse(player().isPlaying());
        s.tap(R.id.controller_play_pause);
        assertTrue(player().isPlaying());
    }

    @Test
    public void seekBarSeeksWithinTheVideo() {
        PlayerScreen s = PlayerScreen.open(0);
        SeekBar bar = s.activity.findViewById(R.id.controller_seek);
        // Progress 500 from the user is expected to land at half the duration, which puts the
        // bar's full range at 1000 steps.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        PlayerScreen.idle();
        assertEquals(PlayerScreen.DURATION / 2, player().getCurrentPosition());
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() {
        PlayerScreen s = PlayerScreen.open(0);
        String order = "";
        // Starting on a, four prev taps give c, b, a, c and four next taps give a, b, c, a, so
        // both ends wrap around.
        for (int id : new int[]{R.id.controller_prev, R.id.controller_prev, R.id.controller_prev, R.id.controller_prev,
                R.id.controller_next, R.id.controller_next, R.id.controller_next, R.id.controller_next}) {
            s.tap(id);
            assertTrue(player().isPlaying());
            order += s.playing().charAt(0);
        }
        assertEquals("cbacabca", order);
    }

    @Test
    public void previousWithOneVideoReplaysIt() {
        // Drops entries 1 and 2 of the three, leaving a.mp4 alone, so prev has nowhere to go but
        // the same video.
        MyApplication.sVideoList.subList(1, 3).clear();
        PlayerScreen s = PlayerScreen.open(0);
        s.tap(R.id.controller_prev);
        s.tap(R.id.controller_prev);
        assertEquals("a.mp4", s.playing());
        assertTrue(player().isPlaying());
    }

    @Test
    public void positionIsSavedWhilePlayingAndClearedWhenTheVideoEnds() {
        PlayerScreen s = PlayerScreen.open(2);
        // Five seconds of looper time let the periodic save run during playback; the 4000 to 5000
        // window allows for when the last save fell.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        long saved = PlayerScreen.settings().getLong(positionKey(videos[2]), 0);
        assertTrue("saved " + saved, saved >= 4000 && saved <= 5000);

        // Completion on c, the last video, wraps on to a and stores 0 for c; had the key been
        // removed, it would read back as the -1 default instead.
        shadowOf(player()).invokeCompletionListener();
        PlayerScreen.idle();
        assertEquals("a.mp4", s.playing());
        assertTrue(player().isPlaying());
        assertEquals(0, PlayerScreen.settings().getLong(positionKey(videos[2]), -1));
    }

    @Test
    public void resumeDialogResumesFromTheSavedPosition() {
        // A position saved before opening makes the player ask first and hold playback until a
        // button is chosen.
        PlayerScreen.settings().putLong(positionKey(videos[1]), 20000);
        PlayerScreen.open(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(player().isPlaying());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PlayerScreen.idle();
        assertTrue(player().isPlaying());
        // The one-second window allows for playback moving on after the seek.
        assertTrue(player().getCurrentPosition() >= 20000 && player().getCurrentPosition() < 21000);
    }

    @Test
    public void resumeUsedByDefaultResumesLaterVideosWithoutAsking() {
        PlayerScreen.settings().putLong(positionKey(videos[1]), 20000);
        PlayerScreen s = PlayerScreen.open(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.tap(R.id.controller_close);
        // Closing is followed by driving the lifecycle to destroy, so the next open builds a new
        // activity.
        s.controller.pause().stop().destroy();

        PlayerScreen.settings().putLong(positionKey(videos[2]), 30000);
        PlayerScreen.open(2);
        // The latest dialog is still the earlier one, so no dialog was shown for c and it resumed
        // at once.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= 30000 && player().getCurrentPosition() < 31000);
    }

    @Test
    public void startOverPlaysFromTheStartAndUseByDefaultSkipsTheDialog() {
        PlayerScreen.settings().putLong(positionKey(videos[1]), 20000);
        PlayerScreen s = PlayerScreen.open(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox useByDefault = (CheckBox) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        useByDefault.performClick();
        // The flag is written as soon as the box is ticked, before either button is pressed.
        assertTrue(PlayerScreen.settings().getBoolean(PlayerSettings.KEY_RESUME_DEFAULT, false));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PlayerScreen.idle();
        assertTrue(player().isPlaying());
        assertTrue(player().getCurrentPosition() < 1000);

        s.tap(R.id.controller_close);
        s.controller.pause().stop().destroy();
        PlayerScreen.open(1);
        // Again no new dialog: with the default stored, opening b starts playback without asking.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(player().isPlaying());
    }

    @Test
    public void scaleModesResizeTheSurfaceAndRotateTogglesOrientation() {
        // Every player created gets a 320 by 180 video, a 16:9 shape on which the crop size below
        // depends.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 180);
        });
        PlayerScreen s = PlayerScreen.open(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, s.activity.getRequestedOrientation());
        int w = s.activity.getResources().getDisplayMetrics().widthPixels;
        int h = s.activity.getResources().getDisplayMetrics().heightPixels;
        // Read once: the checks after each tap see the new sizes only if the activity changes this
        // same params object.
        ViewGroup.LayoutParams size = s.activity.surfaceView.getLayoutParams();
        Button scale = s.activity.findViewById(R.id.controller_scale);
        assertEquals("Fit Screen", scale.getText().toString());
        s.tap(R.id.controller_scale);
        assertEquals("Fill Screen", scale.getText().toString());
        assertEquals(w + "x" + h, size.width + "x" + size.height);
        s.tap(R.id.controller_scale);
        assertEquals("Crop", scale.getText().toString());
        // Crop keeps the screen height and widens to 16:9; for a height of 450 the width is
        // round(450 × 16 / 9) = 800.
        assertEquals(Math.round(h * 16 / 9f) + "x" + h, size.width + "x" + size.height);

        // Each tap on rotate flips between sensor portrait and sensor landscape.
        s.tap(R.id.controller_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, s.activity.getRequestedOrientation());
        s.tap(R.id.controller_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, s.activity.getRequestedOrientation());
    }

    @Test
    public void muteSilencesAndUnmuteRestoresTheVolume() {
        PlayerScreen s = PlayerScreen.open(0);
        AudioManager audio = (AudioManager) s.activity.getSystemService(Context.AUDIO_SERVICE);
        // Eight is the starting music volume here, and unmute must bring back that level.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        s.tap(R.id.controller_mute);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Unmute", ((Button) s.activity.findViewById(R.id.controller_mute)).getText().toString());
        s.tap(R.id.controller_mute);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void swipeUpOnTheVideoRaisesTheVolumeAndATapStillShowsTheControls() {
        PlayerScreen s = PlayerScreen.open(0);
        AudioManager audio = (AudioManager) s.activity.getSystemService(Context.AUDIO_SERVICE);
        View video = s.activity.findViewById(R.id.video_container);
        // The touch starts at 80% of the video's height and moves to 40%, an upward swipe along
        // the vertical centre line.
        float x = video.getWidth() / 2f, y = video.getHeight() * 0.8f;
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y / 2, 0));
        PlayerScreen.idle();
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 8);
        // A swipe only changes the volume and must not bring up the controls.
        assertFalse(s.activity.playerController.isShowing());

        // A down and an up at the same point 50 ms apart count as a tap.
        video.dispatchTouchEvent(MotionEvent.obtain(200, 200, MotionEvent.ACTION_DOWN, x, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(200, 250, MotionEvent.ACTION_UP, x, y, 0));
        PlayerScreen.idle();
        assertTrue(s.activity.playerController.isShowing());
    }

    /** A file with a video track and two audio tracks, the first audio track playing. */
    @Implements(MediaPlayer.class)
    public static class TwoAudioTracks extends ShadowMediaPlayer {
        /**
         * Static so the test can set the starting track before any player exists and read the
         * choice afterwards.
         */
        static int selected;

        /**
         * TrackInfo has no public constructor, so one is built by reflection from a track type and
         * an empty MediaFormat.
         */
        private static MediaPlayer.TrackInfo track(int type) {
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, new MediaFormat()));
        }

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // Track indices: 0 is the video, 1 and 2 are audio.
            return new MediaPlayer.TrackInfo[]{track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO),
                    track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO), track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)};
        }

        @Implementation
        protected int getSelectedTrack(int trackType) {
            // Returns the stored index whatever track type is asked for.
            return selected;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected = index;
        }
    }

    @Test
    @Config(shadows = TwoAudioTracks.class)
    public void audioTrackDialogSelectsTheChosenTrack() {
        TwoAudioTracks.selected = 1;
        PlayerScreen s = PlayerScreen.open(0);
        assertEquals(View.VISIBLE, s.activity.findViewById(R.id.controller_audio_track).getVisibility());
        s.tap(R.id.controller_audio_track);
        // Opening the track dialog pauses playback; choosing a track starts it again.
        assertFalse(player().isPlaying());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists audio tracks only, so list position p stands for track p + 1 here:
        // track 1 shows as checked at 0, and picking item 1, Track 2, selects track 2.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        assertEquals("Track 2", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        PlayerScreen.idle();
        assertEquals(2, TwoAudioTracks.selected);
        assertTrue(player().isPlaying());
    }

    @Test
    public void shareSendsTheVideoThroughAChooser() {
        PlayerScreen s = PlayerScreen.open(2);
        s.tap(R.id.controller_share);
        // Sharing pauses playback before the chooser opens.
        assertFalse(player().isPlaying());
        Intent chooser = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The stream is the content URI that UriUtil builds for the file, and the read grant lets
        // the receiving app open it.
        assertEquals(UriUtil.getUriForFile(s.activity, videos[2]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void closeReleasesThePlayerAndFinishes() {
        PlayerScreen s = PlayerScreen.open(0);
        s.tap(R.id.controller_close);
        assertTrue(s.activity.isFinishing());
        // Close releases the player and clears the static field.
        assertNull(player());
    }

    @Test
    public void ringingHeadsetUnplugAndScreenOffPause() {
        PlayerScreen s = PlayerScreen.open(0);
        TelephonyManager phone = (TelephonyManager) s.activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses playback and brings up the controls.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        PlayerScreen.idle();
        assertFalse(player().isPlaying());
        assertTrue(s.activity.playerController.isShowing());

        player().start();
        // A state of 0 in a headset plug broadcast means the headset was unplugged.
        s.activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        PlayerScreen.idle();
        assertFalse(player().isPlaying());

        player().start();
        shadowOf((PowerManager) s.activity.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Once the screen is no longer interactive, onPause must pause playback.
        s.controller.pause();
        assertFalse(player().isPlaying());
    }

    @Test
    public void backDoesNothingWhileControlsShowAndClosesOnceTheyHide() {
        PlayerScreen s = PlayerScreen.open(0);
        // Clicking the video shows the controls, and back is swallowed while they show.
        s.activity.findViewById(R.id.video_container).performClick();
        assertTrue(s.activity.playerController.isShowing());
        s.activity.onBackPressed();
        assertFalse(s.activity.isFinishing());

        // After four seconds without input the controls hide themselves; back then closes the
        // screen and releases the player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(s.activity.playerController.isShowing());
        s.activity.onBackPressed();
        assertTrue(s.activity.isFinishing());
        assertNull(player());
    }
}
