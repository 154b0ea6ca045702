/*
 * Lays the player's controls over a given FrameLayout and turns their taps, seek-bar drags and
 * swipes into calls on a PlayerCallback. PlayerBuilder gathers the activity, the callback, a
 * title, the surface and two flags, and build inflates the layout and wires every button. The
 * screen calls resetControls before loading a file and refreshControls once it is prepared; the
 * prepared flag between them gates seeking, swipes, the progress display and position saving. One
 * main-thread progressRunnable, started in the constructor, ticks every second until the activity
 * finishes. Mute state, lastVolume and controlsEnabled are public, so code outside the class can
 * change them.
 */
package com.example.videoplayer.VideoPlayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.videoplayer.activity.VideoPlayerActivity;
import com.mpclassic.mpc.hd.R;

import java.util.Locale;

/**
 * The on-screen controls of the video player, laid over the video in the container given to
 * PlayerBuilder.build: a top bar (close, title, audio track, share, sound effects, mute) and a
 * bottom bar (position, seek bar, duration, scale mode, previous, play/pause, next, rotate). The
 * controls hide themselves 3 seconds after they are shown. A separate overlay shows the title, or
 * the value a swipe is changing: horizontal swipes seek, vertical swipes change the volume.
 * <p>
 * While playing, the position of the current file is saved every second under
 * PlayerSettings.KEY_POSITION_PREFIX + path, and again on pause, next, previous, close and when the
 * user leaves; a file played to its end is saved as 0, so the player offers to resume only
 * unfinished files.
 */
public class PlayerController {
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int PROGRESS_INTERVAL = 1000;
    /** How far a swipe across the whole width seeks. */
    private static final int SWIPE_SEEK_RANGE = 90000;
    /**
     * The kind of the current swipe, chosen on its first scroll and kept until the finger lifts or
     * the touch is cancelled.
     */
    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_SEEK = 1;
    private static final int GESTURE_VOLUME = 2;

    /**
     * The same view as overlayText, set in the constructor.
     */
    public View overlayView;
    /**
     * Set by mute, cleared by unmute and by a swipe that raises the volume above 0.
     */
    public boolean isMuted;
    public AudioManager audioManager;
    /** False while the sound-effect panel is up: the controls then stay hidden. */
    public boolean controlsEnabled;
    public boolean showOverlay = true;
    public ImageButton soundEffectButton;
    /**
     * Starts from VideoPlayerActivity.equalizerOn and picks the icon of the effect button in show
     * and refreshControls.
     */
    public boolean effectsEnabled;
    /** The stream volume to restore on unmute; 0 restores nothing. */
    public int lastVolume;

    private final Activity activity;
    private final PlayerCallback callback;
    private final PlayerSettings settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View controlsView;
    private final TextView overlayText;
    private final TextView titleView;
    private final TextView currentTimeView;
    private final TextView durationView;
    private final SeekBar seekBar;
    private final ImageButton playPauseButton;
    private final Button muteButton;
    private final Button scaleButton;
    private final Button audioTrackButton;
    private final VideoPlayerSurfaceView surfaceView;
    private String title;
    /**
     * Lets the progress tick skip updating views while the controls are hidden.
     */
    private boolean showing;
    /** True between the player's onPrepared (refreshControls) and the next resetControls. */
    private boolean prepared;
    private int audioTrackCount;
    /**
     * Index into VideoPlayerSurfaceView.SCALE_MODES, starting at 0 and cycling on each tap.
     */
    private int scaleIndex;
    /** Key of the position saved last, so completion can clear it. */
    private String savedPositionKey;
    private int gesture = GESTURE_NONE;
    /**
     * Position and volume captured when the swipe begins, so each scroll is computed from the
     * swipe's start instead of adding up deltas.
     */
    private int gestureStartPosition;
    private int gestureStartVolume;
    /**
     * Held until the finger lifts; a seek swipe only previews it in the overlay until then.
     */
    private int gestureSeekTarget;

    /**
     * A single instance, so removeCallbacks can cancel a pending hide.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the loop once the activity is finishing or
            // destroyed.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Saves only while playing; a pause saves once itself in togglePlayPause.
            if (prepared && callback.isPlaying()) {
                savePosition();
            }
            if (showing) {
                updateProgress();
            }
            // Reposts even while the controls are hidden, so saving doesn't depend on them being
            // visible.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    private PlayerController(PlayerBuilder builder, FrameLayout anchor) {
        activity = builder.activity;
        callback = builder.callback;
        title = builder.title;
        surfaceView = builder.surfaceView;
        controlsEnabled = builder.controlsEnabled;
        settings = PlayerSettings.getInstance(activity);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        effectsEnabled = VideoPlayerActivity.equalizerOn;

        // Inflated with the anchor's layout params but not attached, then added to the anchor.
        View root = LayoutInflater.from(activity).inflate(R.layout.player_controller, anchor, false);
        anchor.addView(root);
        controlsView = root.findViewById(R.id.controller_panel);
        overlayText = root.findViewById(R.id.controller_overlay);
        overlayView = overlayText;
        titleView = root.findViewById(R.id.controller_title);
        currentTimeView = root.findViewById(R.id.controller_time_current);
        durationView = root.findViewById(R.id.controller_time_total);
        seekBar = root.findViewById(R.id.controller_seek);
        playPauseButton = root.findViewById(R.id.controller_play_pause);
        soundEffectButton = root.findViewById(R.id.controller_effects);
        muteButton = root.findViewById(R.id.controller_mute);
        scaleButton = root.findViewById(R.id.controller_scale);
        audioTrackButton = root.findViewById(R.id.controller_audio_track);
        setVideoTitle(title);
        // scaleIndex is still 0 here, so the button starts with the first mode's label.
        scaleButton.setText(VideoPlayerSurfaceView.SCALE_MODES[scaleIndex]);
        bindButtons(root);
        // The bar runs 0 to 1000, so each step is a thousandth of the duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser skips the changes updateProgress makes itself; prepared keeps a drag
                // from seeking before a duration exists.
                if (fromUser && prepared) {
                    // The long keeps the product from overflowing an int for files above about
                    // 35.8 minutes; e.g. duration 120000 and progress 250 give 30000 ms.
                    int position = (int) ((long) callback.getDuration() * progress / 1000);
                    callback.seekTo(position);
                    currentTimeView.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // A timeout of 0 keeps the controls up for the whole drag; the release restarts
                // the hide timer.
                show(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        // Swipes are read on the anchor's parent, and only when that parent is a View.
        if (builder.gesturesEnabled && anchor.getParent() instanceof View) {
            enableGestures((View) anchor.getParent());
        }
        // Each controller starts its own loop here.
        handler.post(progressRunnable);
    }

    private void bindButtons(View root) {
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show after the toggle also restarts the hide timer.
                togglePlayPause();
                show();
            }
        });
        root.findViewById(R.id.controller_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved before playNext, so the outgoing file's position is stored under its path.
                savePosition();
                callback.playNext();
                show();
            }
        });
        root.findViewById(R.id.controller_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePosition();
                callback.playPrevious();
                show();
            }
        });
        root.findViewById(R.id.controller_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePosition();
                // Close saves but doesn't show the controls again.
                callback.closePlayer();
            }
        });
        root.findViewById(R.id.controller_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePosition();
                callback.shareVideo();
            }
        });
        audioTrackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The controls are hidden so they don't stay up behind the dialog.
                hide();
                callback.showAudioTrackDialog();
            }
        });
        soundEffectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                // With this false, show does nothing and swipes are ignored until the field is set
                // true again.
                controlsEnabled = false;
                callback.showEffectPanel();
            }
        });
        scaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around: with three modes, index 2 goes back to 0.
                scaleIndex = (scaleIndex + 1) % VideoPlayerSurfaceView.SCALE_MODES.length;
                String mode = VideoPlayerSurfaceView.SCALE_MODES[scaleIndex];
                scaleButton.setText(mode);
                callback.setScaleMode(mode);
                show();
            }
        });
        root.findViewById(R.id.controller_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.toggleOrientation();
                show();
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMuted) {
                    unmute();
                } else {
                    // Captured before muting so unmute can restore it; if the volume is already 0,
                    // lastVolume is 0 and unmute restores nothing.
                    lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mute();
                }
                show();
            }
        });
    }

    /**
     * Vertical swipes on the video change the music volume; horizontal swipes seek, applied when
     * the finger lifts. Taps still reach the view's own click listener.
     */
    private void enableGestures(final View touchView) {
        final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what makes GestureDetector go on to report scrolls.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Without a first event, while controls are disabled or before the player is
                // prepared, the scroll is ignored.
                if (e1 == null || !controlsEnabled || !prepared) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                // Reversed so a swipe up is positive and raises the volume.
                float dy = e1.getY() - e2.getY();
                if (gesture == GESTURE_NONE) {
                    // The larger axis of the first scroll decides: dx 30 and dy 10 make a seek
                    // swipe.
                    gesture = Math.abs(dx) > Math.abs(dy) ? GESTURE_SEEK : GESTURE_VOLUME;
                    gestureStartPosition = callback.getCurrentPosition();
                    gestureStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // A synthetic cancel aborts the touch view's own press handling once a swipe
                    // starts, so a swipe never also counts as a tap.
                    MotionEvent cancel = MotionEvent.obtain(e2);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    touchView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // The surface's size is used when it has been laid out; otherwise the touch view's
                // size.
                int width = surfaceView != null && surfaceView.getWidth() > 0 ? surfaceView.getWidth() : touchView.getWidth();
                int height = surfaceView != null && surfaceView.getHeight() > 0 ? surfaceView.getHeight() : touchView.getHeight();
                if (gesture == GESTURE_SEEK && width > 0) {
                    // Example: width 1080 and dx 540 seek 45000 ms past the start position, then
                    // the target is clamped to [0, duration].
                    int target = gestureStartPosition + (int) (dx / width * SWIPE_SEEK_RANGE);
                    gestureSeekTarget = Math.max(0, Math.min(callback.getDuration(), target));
                    showOverlayText(formatTime(gestureSeekTarget) + " / " + formatTime(callback.getDuration()));
                } else if (gesture == GESTURE_VOLUME && height > 0) {
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Example: max 15, height 1920, dy 960 gives 7.5, rounded to 8 steps above the
                    // starting volume, clamped to [0, max].
                    int volume = Math.max(0, Math.min(max, gestureStartVolume + Math.round(dy / height * max)));
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                    // Raising the volume above 0 clears the mute flag; lastVolume is left as it
                    // was.
                    if (volume > 0 && isMuted) {
                        isMuted = false;
                        refreshMuteButton();
                    }
                    showOverlayText(activity.getString(R.string.controller_volume, volume));
                }
                return true;
            }
        });
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Computed before the reset below, and true only once a swipe has been chosen, so
                // plain taps fall through to the view's click listener.
                boolean consumed = gesture != GESTURE_NONE;
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // The seek happens only on a lift; a cancel drops the target.
                    if (gesture == GESTURE_SEEK && action == MotionEvent.ACTION_UP) {
                        callback.seekTo(gestureSeekTarget);
                    }
                    if (gesture != GESTURE_NONE) {
                        // A second after a swipe, the overlay goes back to the title and hides.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                overlayText.setText(title);
                                overlayView.setVisibility(View.GONE);
                            }
                        }, 1000);
                    }
                    gesture = GESTURE_NONE;
                }
                return consumed;
            }
        });
    }

    private void showOverlayText(String text) {
        overlayText.setText(text);
        overlayView.setVisibility(View.VISIBLE);
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls; a timeout of 0 keeps them until the next show or hide.
     */
    private void show(int timeout) {
        // Disabled: returns without showing anything and leaves any pending hide as it is.
        if (!controlsEnabled) {
            return;
        }
        showing = true;
        controlsView.setVisibility(View.VISIBLE);
        // Every show brings the buttons and progress up to date, since they are not refreshed
        // while hidden.
        updatePausePlay();
        refreshMuteButton();
        soundEffectButton.setImageResource(effectsEnabled ? R.drawable.sound_effect_on : R.drawable.soundenable);
        updateProgress();
        // The old hide is removed first, so repeated shows extend the timeout instead of stacking
        // hides.
        handler.removeCallbacks(hideRunnable);
        if (timeout > 0) {
            handler.postDelayed(hideRunnable, timeout);
        }
    }

    public void hide() {
        handler.removeCallbacks(hideRunnable);
        showing = false;
        controlsView.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return showing;
    }

    public void updatePausePlay() {
        playPauseButton.setImageResource(callback.isPlaying() ? R.drawable.ic_icon_pause : R.drawable.icon_player_play);
    }

    public void togglePlayPause() {
        if (callback.isPlaying()) {
            // The position is saved after pausing, so the value kept is the paused one.
            callback.pausePlayback();
            savePosition();
        } else {
            callback.resumePlayback();
        }
        updatePausePlay();
    }

    /**
     * Seeks to a saved position and plays from there.
     */
    public void resumeFrom(long position) {
        callback.seekTo((int) position);
        callback.resumePlayback();
        updatePausePlay();
        show();
    }

    /**
     * Called when a player is about to be (re)loaded or has finished: the position display goes
     * back to zero, and a file that played to its end gets its saved position cleared.
     */
    public void resetControls() {
        // Only a completed file clears its key, by writing 0 under it, which the player reads as
        // nothing to resume.
        if (callback.isCompleted() && savedPositionKey != null) {
            settings.putLong(savedPositionKey, 0L);
        }
        savedPositionKey = null;
        // From here on, saves, seek-bar seeks and swipes stop until refreshControls runs.
        prepared = false;
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        currentTimeView.setText(formatTime(0));
        durationView.setText(formatTime(0));
        playPauseButton.setImageResource(R.drawable.icon_player_play);
    }

    public void setVideoTitle(String title) {
        this.title = title;
        titleView.setText(title);
        overlayText.setText(title);
    }

    /**
     * The audio-track button is offered when the file has more than one audio track.
     */
    public void setAudioTrackCount(int count) {
        // Only stored; refreshControls applies it, so this must be called before it.
        audioTrackCount = count;
    }

    /**
     * Called once the player is prepared: brings every control up to date with it.
     */
    public void refreshControls() {
        prepared = true;
        // The label passes the track count to the formatted string.
        audioTrackButton.setVisibility(audioTrackCount > 1 ? View.VISIBLE : View.GONE);
        audioTrackButton.setText(activity.getString(R.string.controller_audio_track, audioTrackCount));
        soundEffectButton.setImageResource(effectsEnabled ? R.drawable.sound_effect_on : R.drawable.soundenable);
        overlayText.setText(title);
        updatePausePlay();
        refreshMuteButton();
        updateProgress();
    }

    /**
     * After a new audio track is chosen in the (pausing) track dialog, playback goes on.
     */
    public void onAudioTrackChanged() {
        // If the dialog left playback paused, togglePlayPause resumes it.
        if (!callback.isPlaying()) {
            togglePlayPause();
        }
        show();
    }

    /**
     * The user is leaving the player (home button): keeps the position and hides the controls.
     */
    public void handleUserLeave() {
        savePosition();
        hide();
    }

    public void mute() {
        isMuted = true;
        // Flags 0: the volume changes without showing system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        refreshMuteButton();
    }

    public void unmute() {
        isMuted = false;
        // lastVolume 0 restores nothing, so the volume stays at 0.
        if (lastVolume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
        }
        refreshMuteButton();
    }

    private void refreshMuteButton() {
        muteButton.setText(isMuted ? R.string.controller_unmute : R.string.controller_mute);
    }

    private void updateProgress() {
        if (!prepared) {
            return;
        }
        int position = callback.getCurrentPosition();
        int duration = callback.getDuration();
        // A zero duration is skipped to avoid dividing by it; position 30000 of 120000 gives 250.
        // The long keeps 1000 * position from overflowing.
        if (duration > 0) {
            seekBar.setProgress((int) (1000L * position / duration));
        }
        // The buffer percent times 10 fits the 0 to 1000 scale: 45 % gives 450.
        seekBar.setSecondaryProgress(callback.getBufferPercent() * 10);
        currentTimeView.setText(formatTime(position));
        durationView.setText(formatTime(duration));
    }

    /**
     * Saves the playing file's position, unless it is at the very start (nothing to resume).
     */
    private void savePosition() {
        // The file path comes from VideoPlayerActivity, so no other activity saves anything.
        if (!prepared || !(activity instanceof VideoPlayerActivity)) {
            return;
        }
        String path = ((VideoPlayerActivity) activity).currentFilePath;
        int position = callback.getCurrentPosition();
        // A position of 0 is not written, so any earlier saved value stays.
        if (path == null || position <= 0) {
            return;
        }
        // Remembered so resetControls can clear this key when the file completes.
        savedPositionKey = PlayerSettings.KEY_POSITION_PREFIX + path;
        settings.putLong(savedPositionKey, position);
    }

    /**
     * 65,000 ms gives "01:05"; an hour or more adds the hours, "1:01:05".
     */
    static String formatTime(int millis) {
        // Negative input counts as 0, and seconds are truncated: 59999 ms gives "00:59".
        int totalSeconds = Math.max(0, millis) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * What the controller needs from the player screen.
     */
    public interface PlayerCallback {
        void closePlayer();

        void seekTo(int position);

        void setScaleMode(String scaleMode);

        int getBufferPercent();

        int getCurrentPosition();

        int getDuration();

        boolean isCompleted();

        boolean isPlaying();

        void pausePlayback();

        void resumePlayback();

        void toggleOrientation();

        void playNext();

        void playPrevious();

        void shareVideo();

        void showAudioTrackDialog();

        void showEffectPanel();
    }

    public static class PlayerBuilder {
        private final Activity activity;
        private final PlayerCallback callback;
        /**
         * Until set, the title is empty, controls are enabled and swipes are off.
         */
        private String title = "";
        private VideoPlayerSurfaceView surfaceView;
        private boolean gesturesEnabled;
        private boolean controlsEnabled = true;

        public PlayerBuilder(Activity activity, PlayerCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        public PlayerBuilder title(String title) {
            this.title = title;
            return this;
        }

        public PlayerBuilder surfaceView(VideoPlayerSurfaceView surfaceView) {
            this.surfaceView = surfaceView;
            return this;
        }

        public PlayerBuilder enableGestures(boolean enabled) {
            this.gesturesEnabled = enabled;
            return this;
        }

        public PlayerBuilder enableControls(boolean enabled) {
            this.controlsEnabled = enabled;
            return this;
        }

        /**
         * Each build inflates a new set of controls into the anchor and starts another progress
         * loop.
         */
        public PlayerController build(FrameLayout anchor) {
            return new PlayerController(this, anchor);
        }
    }
}
