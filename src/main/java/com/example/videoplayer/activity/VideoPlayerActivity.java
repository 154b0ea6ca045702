/*
 * Plays a list of local videos full screen, drives a PlayerController overlay through the
 * PlayerCallback interface, and hosts a sound-effect panel built on the platform Equalizer,
 * BassBoost, Virtualizer and PresetReverb effects. Playback starts from the surface callbacks:
 * surfaceCreated calls startPlayer, which builds and prepares a MediaPlayer and registers this
 * activity as its prepared listener, and onPrepared then picks the orientation, offers to resume
 * from a saved position and reapplies the effects. Effect values live in plain fields;
 * initEqualizer loads them from PlayerSettings, setEffectsEnabled pushes them onto effect objects
 * bound to the player's audio session, and savePreferences writes them back. The player and the
 * effect panel views are static fields, so the static hideEffectPanel can reach them without an
 * instance. Named sets of band levels are listed, saved, renamed and deleted through PresetStore
 * from a popup under the preset label.
 */
package com.example.videoplayer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.coman.MyApplication;
import com.example.videoplayer.VideoPlayer.AudioTrackItem;
import com.example.videoplayer.VideoPlayer.VideoPlayerSurfaceView;
import com.example.videoplayer.VideoPlayer.PlayerSettings;
import com.example.videoplayer.VideoPlayer.PlayerController;
import com.example.videoplayer.VideoPlayer.DisplayUtil;
import com.example.videoplayer.VideoPlayer.UriUtil;
import com.example.videoplayer.com.example.equilizer.ArcProgressBar;
import com.example.videoplayer.com.example.equilizer.MySeekBar;
import com.example.videoplayer.com.example.equilizer.Preset;
import com.example.videoplayer.com.example.equilizer.PresetAdapter;
import com.example.videoplayer.com.example.equilizer.PresetStore;
import com.example.videoplayer.model.VideoItem;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, PlayerController.PlayerCallback {
    /**
     * Title of the selected video; loadIntentVideo, playNext and playPrevious all write it before
     * the player is rebuilt.
     */
    public static String currentTitle;
    /**
     * The one player instance. startPlayer releases and recreates it for each video, and
     * releaseMediaPlayer and onBackPressed set it to null, so most callers test for null before
     * use.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * True while the effect panel is on screen; onBackPressed uses it to close the panel instead
     * of leaving the activity.
     */
    public static boolean effectPanelVisible = false;
    /**
     * Set by the panel's on/off button. Being static, it keeps its value across instances in the
     * same process, and onPrepared reads it to decide whether to reapply effects for each new
     * video.
     */
    public static boolean equalizerOn = false;
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout effectLayout = null;
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout effectContainer = null;
    /**
     * Name of the preset last applied, or the "user" string once a band is changed by hand.
     */
    public static String currentPresetName = "";
    /**
     * Position in mediaItems of the current video, read from the launching intent and stepped by
     * playNext and playPrevious.
     */
    int selectedIndex;
    PlayerSettings settings;
    private MusicIntentReceiver headsetReceiver;
    /**
     * Preset list from PresetStore, loaded in onCreate and reloaded each time the popup is built;
     * showEffectPanel compares the current bands against it.
     */
    private List<Preset> presets;
    private PopupWindow presetPopup;
    private ArcProgressBar bassArc, virtualizerArc;
    private TextView bassValueText, virtualizerValueText;
    /**
     * Virtualizer strength in the effect's units; the panel shows it divided by 10 as a percent
     * and the arc writes its percent times 10.
     */
    private short virtualizerStrength;
    private BassBoost bassBoost;
    /**
     * Bass strength uses the same percent-times-10 units as the virtualizer; reverbPreset holds
     * one of the PresetReverb preset constants.
     */
    private short bassStrength, reverbPreset;
    private Equalizer equalizer;
    /**
     * Band level range read from a temporary Equalizer in initEqualizer. Both stay 0 until that
     * read succeeds, which is why showEffectPanel treats maxBandLevel == 0 as "range not loaded
     * yet".
     */
    private short minBandLevel, maxBandLevel;
    /**
     * Five band levels, index i for band i, allocated in loadIntentVideo. setBandLevel clamps into
     * them, and they are kept even when no Equalizer exists so setEffectsEnabled can apply them
     * later.
     */
    private int[] bandLevels;
    private Virtualizer virtualizer;
    /**
     * The four effect objects are null while effects are off; setEffectsEnabled creates them on
     * the current audio session and releases them again on disable.
     */
    private PresetReverb reverb;

    private String videoTitle;
    private Uri videoUri;

    private View videoContainer;
    private View loadingView;

    // Size of the video.
    private int videoHeight;
    /**
     * Both are filled in onPrepared; onConfigurationChanged and onVideoSizeChanged only resize the
     * surface once both are positive.
     */
    private int videoWidth;
    /**
     * Set in onCompletion and cleared when playback resumes or a new video is prepared; reported
     * through isCompleted.
     */
    private boolean playbackCompleted;
    /**
     * Counter that playNext and playPrevious use to decide when to wrap around. It starts at 0 and
     * is stepped along with selectedIndex, but the two need not be equal.
     */
    private int playlistIndex;
    PlayerController playerController;
    PresetStore presetStore;
    /**
     * Path of the playing file. It is the player's data source and also part of the settings key
     * that stores the resume position.
     */
    public String currentFilePath;

    VideoPlayerSurfaceView surfaceView;

    // Controls
    TextView reverbText;
    private TextView presetLabel;
    /**
     * The five band sliders show a level as its offset from minBandLevel; volumeBar shows the
     * music stream volume index.
     */
    MySeekBar bandBar1, bandBar2, bandBar3, bandBar4, bandBar5, volumeBar;
    private SeekBar panSeekBar;
    ListView presetList;
    private TextView saveUserView;
    AlertDialog trackDialog;
    /**
     * Largest music stream volume index, read when the panel opens; setVolume caps the volume it
     * sends to the stream and the bar at this value.
     */
    int maxVolume;
    /**
     * Rebuilt each time the track dialog opens; maps dialog positions to the player's own track
     * indexes.
     */
    ArrayList<AudioTrackItem> audioTracks = new ArrayList<>();

    // Audio session id to attach the equalizer to.
    private int audioSessionId = 0;

    /**
     * Music stream volume index applied by setVolume; 15 until a saved value replaces it.
     */
    public int volume = 15;
    /**
     * Pan seek bar position on a 0 to 100 scale, 50 by default; stored and restored with the other
     * effect values.
     */
    private int panPosition = 50;
    /**
     * Scale mode passed to the surface's adjustSize whenever the controller changes it.
     */
    private String scaleMode = VideoPlayerSurfaceView.FIT_SCREEN;
    public ArrayList<VideoItem> mediaItems = new ArrayList<>();
    /**
     * True only while a preset picked from the popup is being applied, so the band listeners do
     * not relabel the preset as the user's.
     */
    boolean presetSelecting = false;
    /**
     * Guards the one-time settings load in initEqualizer; stays false if that load throws, so the
     * next call tries again.
     */
    private boolean equalizerInitialized = false;
    private ImageView eqToggleButton = null;

    private ImageView effectIcon = null;
    boolean landscape = false;

    int defaultVolume = 50;

    /**
     * True when the bands no longer match a named preset; it decides whether the popup shows the
     * save-as-user row.
     */
    private boolean presetIsUser;
    int startIndex = 0;
    /**
     * Whether the effects should be on. initEqualizer loads it, setEffectsEnabled follows it and
     * savePreferences stores it.
     */
    boolean eqEnabled = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; when a call starts ringing it pauses a
     * playing video and shows the controls so the pause button state matches.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            try {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playerController.updatePausePlay();
                            playerController.show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Static so code without an instance can close the panel. Only effectLayout is tested, since
     * effectContainer is bound in bindViews before any panel can be inflated.
     */
    public static void hideEffectPanel() {
        if (effectLayout != null) {
            effectLayout.setVisibility(View.GONE);
            effectContainer.setVisibility(View.GONE);
            effectPanelVisible = false;
        }
    }

    /**
     * Registering the surface callback is what later creates the player. A tap on the container
     * shows the controls, or, if they already show, reveals the overlay for 5 seconds.
     */
    private void setupSurface() {
        surfaceView.getHolder().addCallback(this);
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playerController.isShowing()) {
                    playerController.show();
                } else {
                    playerController.overlayView.setVisibility(View.VISIBLE);
                    // Each tap posts its own delayed hide, so after taps at 0 s and 3 s the
                    // overlay hides at 5 s, not at 8 s.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playerController.overlayView.setVisibility(View.INVISIBLE);
                        }
                    }, 5000);
                }
            }
        });
    }

    /**
     * Must run before loadIntentVideo and setupSurface, which both use the views bound here.
     */
    private void bindViews() {
        effectContainer = findViewById(R.id.sound_effect_layout);
        surfaceView = this.findViewById(R.id.videoSurface);
        videoContainer = findViewById(R.id.video_container);
        loadingView = findViewById(R.id.loading);
    }

    /**
     * Reads the video's list index from the intent extra, 0 if absent, and takes the path and
     * title of that entry from the application's shared video list.
     */
    private void loadIntentVideo() {
        // Allocated here, before any effect code runs, because initEqualizer and setBandLevel
        // write into this array.
        bandLevels = new int[5];
        try {
            Intent intent = getIntent();
            selectedIndex = intent.getIntExtra("SELECTED_VIDO_PATH", 0);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        Log.i("videoSize1001", selectedIndex + ":::" + MyApplication.sVideoList.size());
        if (MyApplication.sVideoList != null) {
            // Assigns the application's list object itself, so changes made elsewhere to that list
            // are seen here as well.
            mediaItems = MyApplication.sVideoList;
            Log.i("videoSize", "Load INIT" + mediaItems.size() + "::");
            // The extra must be a valid index into the list; get throws for any other value.
            currentFilePath = mediaItems.get(selectedIndex).getPath();
            currentTitle = mediaItems.get(selectedIndex).getTitle();
            Log.i("videoSize", "Load outside INIT" + mediaItems.get(startIndex).toString() + "::");
            videoTitle = currentTitle;
            // videoUri is only built for a non-empty path, and shareVideo does nothing while it is
            // null.
            if ((currentFilePath != null) && !currentFilePath.equals("")) {
                videoUri = UriUtil.getUriForFile(this, new File(currentFilePath));
            }
        } else {
            assert videoUri != null;
            if (playerController == null) {
                playerController = new PlayerController.PlayerBuilder(this, this)
                        .title(getDisplayName(videoUri))
                        .surfaceView(surfaceView)
                        .enableGestures(true)
                        .enableControls(true)
                        .build((FrameLayout) findViewById(R.id.videoSurfaceContainer));
            }
        }
    }

    /**
     * Builds a new player for currentFilePath. The controller is created only on the first call
     * and has its controls reset on later calls. Any failure to set the source or prepare shows a
     * toast and finishes the activity.
     */
    private void startPlayer() {
        // Releasing first means a track change never leaves two players alive.
        releaseMediaPlayer();
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnVideoSizeChangedListener(this);
        if (playerController == null) {
            playerController = new PlayerController.PlayerBuilder(this, this)
                    .title(videoTitle)
                    .surfaceView(surfaceView)
                    .enableGestures(true)
                    .enableControls(true)
                    .build((FrameLayout) findViewById(R.id.videoSurfaceContainer));
        } else {
            playerController.resetControls();
        }
        loadingView.setVisibility(View.VISIBLE);

        try {
            // The data source is the raw path parsed as a Uri, not the videoUri built from it.
            mediaPlayer.setDataSource(this, Uri.parse(currentFilePath));

            // prepare blocks until the file is ready; a file the player cannot open throws here
            // and lands in the catch below.
            mediaPlayer.prepare();
            mediaPlayer.setOnPreparedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.setDisplay(surfaceView.getHolder());
            Toast.makeText(this, "Can't play this video", Toast.LENGTH_SHORT).show();
            finish();
        }
        try {
            // The audio session id read here is the one every effect constructor in
            // setEffectsEnabled and setReverbPreset attaches to.
            mediaPlayer.setDisplay(surfaceView.getHolder());
            audioSessionId = mediaPlayer.getAudioSessionId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by playNext and playPrevious after they update currentFilePath and videoTitle; it
     * rebuilds videoUri for the new file and passes the new title to the controller before
     * restarting the player.
     */
    private void reloadAndPlay() {
        videoUri = UriUtil.getUriForFile(this, new File(currentFilePath));
        Log.i("viewFilePath", currentFilePath);
        playerController.setVideoTitle(videoTitle);
        startPlayer();
    }

    /**
     * reset before release, then the static field is set to null so later null checks see that no
     * player exists.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A temporary Equalizer is used only to read the band range and each band's current level as
     * fallbacks, then released; the live effects are created by setEffectsEnabled. The settings
     * load runs once, but every call re-syncs the effects with eqEnabled.
     */
    private void initEqualizer() {
        // Refreshed on each call because every startPlayer makes a new player with its own
        // session.
        audioSessionId = mediaPlayer.getAudioSessionId();
        if (!equalizerInitialized) {
            try {
                equalizer = new Equalizer(0, audioSessionId);

                minBandLevel = equalizer.getBandLevelRange()[0];
                maxBandLevel = equalizer.getBandLevelRange()[1];

                for (int i = 0; i < 5; i++) {
                    // Keys are the KEY_BAND_LEVEL string followed by the band number 0 to 4; with
                    // nothing saved, a band keeps the device's current level.
                    bandLevels[i] = settings.getInt(PlayerSettings.KEY_BAND_LEVEL + i, equalizer.getBandLevel((short) i));
                }
                eqEnabled = settings.getBoolean(PlayerSettings.KEY_EQ_ENABLED, false);
                // Bass and virtualizer strength fall back to 500, reverb to preset 0, pan to 50
                // and volume to 15 when nothing is saved.
                bassStrength = (short) settings.getInt(PlayerSettings.KEY_BASS_STRENGTH, 500);
                virtualizerStrength = (short) settings.getInt(PlayerSettings.KEY_VIRTUALIZER_STRENGTH, 500);
                reverbPreset = (short) settings.getInt(PlayerSettings.KEY_REVERB_PRESET, 0);
                panPosition = settings.getInt(PlayerSettings.KEY_PAN, 50);
                volume = settings.getInt(PlayerSettings.KEY_STREAM_VOLUME, 15);
                // Released at once because it was only needed to read the range and default
                // levels.
                equalizer.release();
                equalizer = null;
                // Set only after every read above succeeded, so a failure leaves the load to be
                // retried on the next call.
                equalizerInitialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Disabling first releases any effects tied to an earlier player's session; enabling then
        // builds new ones on audioSessionId.
        setEffectsEnabled(false);
        if (eqEnabled) setEffectsEnabled(true);
    }

    /**
     * For a content Uri, takes the display name column of the first row; otherwise, or if none is
     * found, it uses the text after the last '/' of the path, so "/movies/clip.mp4" gives
     * "clip.mp4" and a path with no '/' is returned whole.
     */
    public String getDisplayName(Uri uri) {
        String result = null;
        if (Objects.equals(uri.getScheme(), "content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                assert cursor != null;
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            assert result != null;
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Releases the player before finishing so nothing keeps playing after the activity closes.
     */
    @Override
    public void closePlayer() {
        releaseMediaPlayer();
        finish();
    }

    /**
     * Ignored while no player exists.
     */
    @Override
    public void seekTo(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Clamps the level into the equalizer's range before storing it; with a range of -1500 to
     * 1500, a level of 2000 is stored as 1500. The value is kept even with no Equalizer, and the
     * lock is the activity, shared with the other effect setters.
     */
    public void setBandLevel(int band, int level) {
        synchronized (this) {
            if (minBandLevel > level) {
                bandLevels[band] = minBandLevel;
            } else if (maxBandLevel < level) {
                bandLevels[band] = maxBandLevel;
            } else {
                bandLevels[band] = level;
            }
            if (equalizer != null) {
                // Band index and level are narrowed to short as the Equalizer API takes them.
                equalizer.setBandLevel((short) band, (short) bandLevels[band]);
            }
        }
    }

    /**
     * Shown by onPrepared after it has paused playback. Resume passes the saved position to the
     * controller; Start over and cancelling both toggle play/pause, undoing that pause so the
     * video plays from the start.
     */
    public void showResumeDialog(final long position) {
        CheckBox chk = new CheckBox(this);
        chk.setText(getString(R.string.use_by_default));

        chk.setTextColor(Color.WHITE);
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked},  // checked
        };
        // Both states use the same grey, so the box's tint does not change when it is ticked.
        int[] colors = new int[]{
                Color.parseColor("#cccccc"),
                Color.parseColor("#cccccc")
        };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        androidx.core.widget.CompoundButtonCompat.setButtonTintList(chk, colorStateList);

        // The tick writes KEY_RESUME_DEFAULT at once, even if the dialog is then cancelled or
        // Start over is chosen.
        chk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    settings.putBoolean(PlayerSettings.KEY_RESUME_DEFAULT, true);
                } else {
                    settings.putBoolean(PlayerSettings.KEY_RESUME_DEFAULT, false);
                }
            }
        });
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams checkboxLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        checkboxLayout.weight = 1;
        checkboxLayout.gravity = Gravity.START;
        chk.setLayoutParams(checkboxLayout);
        // setPadding takes pixels, so these offsets are not scaled for screen density.
        linearLayout.setPadding(55, 10, 10, 10);

        linearLayout.addView(chk);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        builder.setView(linearLayout);

        builder.setMessage(getString(R.string.resume_message));
        builder.setPositiveButton(getString(R.string.resume), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With "use by default" ticked, later videos resume without asking.
                if (chk.isChecked()) settings.putBoolean(PlayerSettings.KEY_RESUME_CHOSEN, true);
                playerController.resumeFrom(position);
            }
        });
        // Together with the unticked or ticked box, this choice decides what onPrepared does for
        // later videos: with the default set but no resume chosen, videos start over without
        // asking.
        builder.setNegativeButton(getString(R.string.start_over), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                playerController.togglePlayPause();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                playerController.togglePlayPause();
            }
        });

        builder.show();
    }

    /**
     * Stores the mode and refits the surface to the full screen size using the current video
     * dimensions.
     */
    @Override
    public void setScaleMode(String scaleMode) {
        this.scaleMode = scaleMode;
        surfaceView.adjustSize(DisplayUtil.getScreenWidth(this), DisplayUtil.getScreenHeight(this), videoWidth, videoHeight, this.scaleMode);
    }

    /**
     * The reverb is created lazily on the current session; if that fails, the exception is logged
     * and the preset is still kept for saving.
     */
    public void setReverbPreset(short preset) {
        synchronized (this) {
            try {
                reverbPreset = preset;
                if (reverb == null) {
                    reverb = new PresetReverb(1, audioSessionId);
                }
                reverb.setPreset(preset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enabling creates any missing effect and then applies every stored value: bands, bass,
     * virtualizer, volume and pan, and reverb. Disabling disables and releases all four effects
     * and sets the player's own volume back to full unless the controller is muted.
     */
    public void setEffectsEnabled(boolean enabled) {
        if (enabled) {
            try {
                // Only a newly created Equalizer is enabled here; an existing one is reused as it
                // is.
                if (equalizer == null) {
                    equalizer = new Equalizer(0, audioSessionId);
                    equalizer.setEnabled(true);
                }
            } catch (Exception e) {
                // If creation fails the Equalizer stays null and the setBandLevel calls below only
                // update bandLevels.
                Toast.makeText(getApplicationContext(), "load equalizer error", Toast.LENGTH_SHORT).show();
            }
            for (int i = 0; i < 5; i++) {
                setBandLevel(i, bandLevels[i]);
            }

            if (bassBoost == null) {
                try {
                    bassBoost = new BassBoost(0, audioSessionId);
                    bassBoost.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setBassStrength(bassStrength);

            if (virtualizer == null) {
                try {
                    virtualizer = new Virtualizer(0, audioSessionId);
                    virtualizer.setEnabled(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setVirtualizerStrength(virtualizerStrength);

            // Reapplies the stored volume and pan through the same path the panel's volume bar
            // uses.
            setVolume(panPosition, volume);

            setReverbPreset(reverbPreset);
            // Returning here means the player volume reset below only runs on the disable path.
            return;
        } else {
            if (equalizer != null) {
                equalizer.setEnabled(false);
                equalizer.release();
                equalizer = null;
            }
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoost = null;
            }
            if (virtualizer != null) {
                virtualizer.setEnabled(false);
                virtualizer.release();
                virtualizer = null;
            }
            if (reverb != null) {
                reverb.setEnabled(false);
                reverb.release();
                reverb = null;
            }
        }
        // After the effects are gone, both channels go back to full player volume unless the
        // controller is in its muted state.
        try {
            if (!playerController.isMuted) {
                mediaPlayer.setVolume(1, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always reports 0.
     */
    @Override
    public int getBufferPercent() {
        return 0;
    }

    /**
     * The strength is stored even without a BassBoost and is applied only when the device reports
     * strength as supported.
     */
    public void setBassStrength(int strength) {
        synchronized (this) {
            bassStrength = (short) strength;
            if (bassBoost != null && bassBoost.getStrengthSupported()) {
                bassBoost.setStrength(bassStrength);
            }
        }
    }

    /**
     * Records pan and volume, caps the volume sent to the stream and the bar at maxVolume, and
     * persists any non-zero volume. With maxVolume 15 and volume 20, the bar is set to its max and
     * the stream to 15, while the field keeps the value passed in.
     */
    public void setVolume(int position, int volume) {
        panPosition = position;
        this.volume = volume;
        if (volume > maxVolume) {
            volume = maxVolume;
            if (volumeBar != null) {
                volumeBar.setProgress(volumeBar.getMax());
            }
        } else {
            if (volumeBar != null) {
                volumeBar.setProgress(volume);
            }
        }
        // While muted, the controller's mute runs instead of a stream volume change.
        if (playerController.isMuted) {
            playerController.mute();
        } else {
            playerController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        // A zero volume is not saved, so muting does not overwrite the last audible volume under
        // KEY_VOLUME.
        if (volume != 0)
            settings.putInt(PlayerSettings.KEY_VOLUME, volume);
    }

    /**
     * Reports 0 while no player exists; getDuration below does the same.
     */
    @Override
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Stored even without a Virtualizer so setEffectsEnabled can apply it later.
     */
    public void setVirtualizerStrength(int virtualizerStrength) {
        synchronized (this) {
            this.virtualizerStrength = (short) virtualizerStrength;
            if (virtualizer != null)
                virtualizer.setStrength((short) virtualizerStrength);
        }
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isCompleted() {
        return playbackCompleted;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Clears the completed flag so the controller no longer treats the video as finished.
     */
    @Override
    public void resumePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            playbackCompleted = false;
        }
    }

    /**
     * Flips between sensor portrait and sensor landscape based on the requested orientation, not
     * the current configuration, and keeps the landscape flag in step because showEffectPanel
     * picks its layout from that flag.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void toggleOrientation() {
        if (isLandscape()) {
            landscape = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            landscape = true;
            effectContainer.invalidate();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Pauses playback, then offers the current file to other apps through a chooser along with a
     * subject line and a text message.
     */
    public void shareVideo() {
        if (videoUri != null) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playerController.updatePausePlay();
                }
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            // The read grant lets the receiving app open the content Uri placed in EXTRA_STREAM.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // This local Uri is rebuilt from currentFilePath and hides the field of the same name.
            Uri videoUri = UriUtil.getUriForFile(this, new File(currentFilePath));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String msg = getString(R.string.let_me_recommand) + "\n\n";
            shareIntent.putExtra(Intent.EXTRA_TEXT, msg + getString(R.string.applink));
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
        }
    }

    /**
     * Advances to the next video and wraps around at the end. With 3 items, selectedIndex 2 and
     * playlistIndex 2, the test below fails, playlistIndex becomes -1, and the recursive call
     * raises it to 0 while selectedIndex goes to 3 and wraps to 0, so item 0 plays.
     */
    public void playNext() {
        if (mediaItems != null) {
            if (mediaItems.size() == 0) {
                finish();
                return;
            }
            if (playlistIndex >= 0 && playlistIndex < mediaItems.size()) {
                mediaPlayer.getCurrentPosition();
            }
        }
        if (playlistIndex + 1 < mediaItems.size()) {
            playlistIndex++;

            selectedIndex++;
            Log.i("nextvvvv", mediaItems.size() + ":::" + selectedIndex + ":::");

            // selectedIndex can equal the list size after playPrevious, which stores it that way
            // while item 0 plays; stepping past that value restarts at 1, the item after item 0.
            if (selectedIndex > mediaItems.size()) {
                selectedIndex = 0;
                selectedIndex++;
            }
            // An index one past the last item wraps to the first.
            if (selectedIndex == mediaItems.size()) {
                selectedIndex = 0;
            }
            if (mediaItems.size() > selectedIndex) {
                currentFilePath = mediaItems.get(selectedIndex).getPath();
                currentTitle = mediaItems.get(selectedIndex).getTitle();
                videoTitle = currentTitle;
            }
            reloadAndPlay();
        } else {
            playlistIndex = -1;
            playNext();
        }
    }

    /**
     * Steps back one video and wraps to the last one. The title is read with a modulo first
     * because selectedIndex may equal the list size here, which maps to item 0.
     */
    public void playPrevious() {
        effectPanelVisible = false;
        playerController.controlsEnabled = true;
        currentTitle = mediaItems.get(selectedIndex % mediaItems.size()).getTitle();
        videoTitle = currentTitle;
        if (mediaItems != null) {
            if (mediaItems.size() == 0) {
                finish();
                return;
            }
            if (playlistIndex >= 0 && playlistIndex < mediaItems.size()) {
                mediaPlayer.getCurrentPosition();
            }
        }
        // With 3 items, selectedIndex 1 and playlistIndex 1, both drop to 0, item 0 plays and
        // selectedIndex is then stored as 3; the next call takes the else branch, and its
        // recursive call drops playlistIndex to 2 and selectedIndex to 2, so item 2 plays.
        if (playlistIndex - 1 >= 0) {
            playlistIndex--;

            selectedIndex--;
            Log.i("previous", mediaItems.size() + ":::" + selectedIndex + "::");
            if (mediaItems.size() >= selectedIndex) {
                if (selectedIndex < 0) {
                    selectedIndex = mediaItems.size() - 1;
                }
                if (mediaItems.size() > selectedIndex) {
                    currentFilePath = mediaItems.get(selectedIndex).getPath();
                    currentTitle = mediaItems.get(selectedIndex).getTitle();
                    videoTitle = currentTitle;
                }
                // Storing the size for item 0 lets the next decrement land on the last item
                // without a separate wrap test.
                if (selectedIndex == 0) {
                    selectedIndex = mediaItems.size();
                }
                reloadAndPlay();
            }
        } else {
            assert mediaItems != null;
            // Setting playlistIndex one past the last position makes the recursive call take the
            // decrement branch, also for a single item.
            playlistIndex = mediaItems.size();
            playPrevious();
        }
    }

    /**
     * Lists the player's audio tracks as "Track 1", "Track 2" and so on, with the current one
     * preselected, pausing playback while the dialog is open. Picking an entry selects that track;
     * cancelling resumes playback.
     */
    public void showAudioTrackDialog() {
        int[] audioIndex = {-1};
        int selectedTrack;
        // getSelectedTrack needs Lollipop or later; older versions assume track 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            selectedTrack = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
        } else {
            selectedTrack = 1;
        }
        audioTracks.clear();
        // Playback is paused through the controller so its play/pause state stays in step.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                playerController.togglePlayPause();
            }
        }
        assert mediaPlayer != null;
        MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
        int count = 0;
        for (int i = 0; i < trackInfos.length; i++) {
            if (trackInfos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                // Converts the player's absolute track index into a position among audio tracks
                // only; for tracks [video, audio, audio] with track 2 selected, the dialog
                // preselects position 1.
                if (selectedTrack == i) {
                    audioIndex[0] = count;
                }
                count++;
                AudioTrackItem item = new AudioTrackItem();
                item.setIndex(i);
                item.setName(String.valueOf(i));
                item.setName("Track " + count);
                audioTracks.add(item);
            }
        }
        CharSequence[] items = new CharSequence[audioTracks.size()];
        Log.i("viewAudioTrack", "" + audioTracks.size());
        for (int i = 0; i < audioTracks.size(); i++) {
            items[i] = audioTracks.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppAlertDialog);

        builder.setTitle(getString(R.string.select_audio_track));

        // If the selected track was not found, the index stays -1 and no entry is preselected.
        builder.setSingleChoiceItems(items, audioIndex[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is a position in audioTracks; getIndex turns it back into the player's own
                // track index.
                mediaPlayer.selectTrack(audioTracks.get(which).getIndex());
                playerController.onAudioTrackChanged();
                trackDialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        playerController.togglePlayPause();
                    }
                }
            }
        });
        trackDialog = builder.create();
        trackDialog.show();
    }

    // Saves the current effect settings to the preferences.
    public void savePreferences() {
        // Writes every value that initEqualizer reads back, plus the preset name.
        settings.putBoolean(PlayerSettings.KEY_EQ_ENABLED, eqEnabled);
        for (int i = 0; i < 5; i++) {
            settings.putInt(PlayerSettings.KEY_BAND_LEVEL + i, bandLevels[i]);
        }
        settings.putInt(PlayerSettings.KEY_BASS_STRENGTH, bassStrength);
        settings.putInt(PlayerSettings.KEY_VIRTUALIZER_STRENGTH, virtualizerStrength);
        settings.putInt(PlayerSettings.KEY_REVERB_PRESET, reverbPreset);
        settings.putInt(PlayerSettings.KEY_PAN, panPosition);
        try {
            // The live stream volume is read from the controller's AudioManager; if that throws,
            // for example with no controller, the volume field is saved instead.
            settings.putInt(PlayerSettings.KEY_STREAM_VOLUME, playerController.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        } catch (Exception e) {
            settings.putInt(PlayerSettings.KEY_STREAM_VOLUME, volume);
        }
        String tmpPresetName;
        // A blank or missing preset label is saved as the "user" string.
        if (presetLabel != null && presetLabel.getText().toString().trim().length() > 0) {
            tmpPresetName = presetLabel.getText().toString();
        } else {
            tmpPresetName = getString(R.string.user);
        }
        settings.putString(PlayerSettings.KEY_PRESET_NAME, tmpPresetName);
    }

    /**
     * Reflects the requested orientation, which onPrepared and toggleOrientation set, not the
     * device's current rotation.
     */
    public boolean isLandscape() {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * Back closes an open effect panel and saves, or, when the controls are hidden, stops and
     * releases the player and finishes. When the controls are showing, back does nothing here.
     */
    @Override
    public void onBackPressed() {
        if (effectPanelVisible) {
            effectLayout.setVisibility(View.GONE);
            effectContainer.setVisibility(View.GONE);
            effectPanelVisible = false;
            playerController.controlsEnabled = true;
            Log.i("TAG", "IF Called");
            savePreferences();
        } else if (playerController != null) {
            if (!playerController.isShowing()) {
                if (this.currentFilePath != null) {
                    if (playlistIndex >= 0 && playlistIndex < mediaItems.size()) {
                        mediaPlayer.getCurrentPosition();
                        Log.i("TAG", "Nested if Called");
                    }
                }
                Log.i("TAG", "Else Called");
                // Release the MediaPlayer instance
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                playerController = null;
                Log.i("videoSize1001", "OnBackPress" + MyApplication.sVideoList.size());
                finish();
            }
        }
    }

    /**
     * Marks completion, resets the controls and moves on; since playNext wraps, the list plays in
     * a loop.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        playbackCompleted = true;
        playerController.resetControls();
        playNext();
    }

    /**
     * Refits the surface to the new screen size, passing the surface's own current width and
     * height as the content size, once a video size is known.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if ((videoWidth > 0) && (videoHeight > 0)) {
            surfaceView.adjustSize(DisplayUtil.getScreenWidth(this), DisplayUtil.getScreenHeight(this), surfaceView.getWidth(), surfaceView.getHeight(), scaleMode);
        }
    }

    /**
     * Sets up a full-screen window, loads settings and presets, reads the chosen video, and
     * registers for surface and call-state callbacks; the player itself is created later in
     * surfaceCreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installs a VM policy built with no detections, replacing any policy in force.
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, as the platform
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        settings = PlayerSettings.getInstance(this);
        // Bind views.
        bindViews();
        // Presets are loaded before any panel opens, because showEffectPanel compares the bands
        // against them.
        presetStore = new PresetStore(this);
        presets = presetStore.getAllPresets();

        loadIntentVideo();
        setupSurface();
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // Created here, registered in onResume and unregistered in onPause, so every pause removes
        // a receiver that the matching resume added.
        headsetReceiver = new MusicIntentReceiver();
    }

    /**
     * Saves the effect settings and stops call-state updates; an exception anywhere in the block,
     * including in super.onDestroy, is only logged.
     */
    @Override
    protected void onDestroy() {
        try {
            savePreferences();
            TelephonyManager mgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            super.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses the video only when the screen has gone off, then unregisters the headset receiver
     * added in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older versions use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            boolean isScreenOn = pm.isInteractive();
            if (!isScreenOn) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playerController.updatePausePlay();
                    }
                }
            }
        } else {
            boolean isScreenOn = pm.isScreenOn();
            if (!isScreenOn) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playerController.updatePausePlay();
                    }
                }
            }
        }
        unregisterReceiver(headsetReceiver);
    }

    /**
     * Runs once the player is ready. It picks the orientation from the video shape, starts
     * playback, handles the saved resume position, reports the audio track count, briefly shows
     * the overlay, reapplies effects and restores the saved stream volume.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onPrepared(MediaPlayer player) {
        loadingView.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
        playbackCompleted = false;
        videoHeight = player.getVideoHeight();
        videoWidth = player.getVideoWidth();
        // A wider than tall video, such as 1920 by 1080, locks to sensor landscape; a square or
        // tall one locks to sensor portrait.
        if (videoWidth > videoHeight) {
            landscape = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            landscape = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        mediaPlayer.start();
        playerController.updatePausePlay();

        mediaPlayer.setOnCompletionListener(this);
        assert mediaItems != null;
        if (mediaItems.size() > 0) {
            // Positions are stored per file under KEY_POSITION_PREFIX plus the path; 0 and -1 mean
            // nothing to resume, and videos shorter than 1000 ms are never resumed.
            long position = settings.getLong(PlayerSettings.KEY_POSITION_PREFIX + currentFilePath, 0L);
            if (position != -1 && position != 0 && mediaPlayer.getDuration() >= 1000) {
                // Without the resume default the video is paused and the user is asked. With the
                // default set, it resumes only if resume was chosen with the box ticked; otherwise
                // it plays from the start.
                if (!settings.getBoolean(PlayerSettings.KEY_RESUME_DEFAULT, false)) {
                    playerController.togglePlayPause();
                    showResumeDialog(position);
                } else if (settings.getBoolean(PlayerSettings.KEY_RESUME_CHOSEN, false)) {
                    playerController.resumeFrom(position);
                }
            }
        }

        // Counts only audio tracks so the controller can tell whether there is a choice of tracks.
        MediaPlayer.TrackInfo[] trackInfos = mediaPlayer.getTrackInfo();
        int count = 0;
        for (int i = 0; i < trackInfos.length; i++) {
            if (trackInfos[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                count++;
            }
        }
        playerController.setAudioTrackCount(count);
        playerController.refreshControls();
        // The overlay is shown for 5 seconds after each prepare.
        if (playerController.showOverlay) {
            playerController.overlayView.setVisibility(View.VISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playerController.overlayView.setVisibility(View.GONE);
                }
            }, 5000);
        }
        // When settings say effects are on but this process has not turned them on, the panel is
        // built so its setup loads the saved values and enables the effects, then hidden again
        // straight away.
        if (settings.getBoolean(PlayerSettings.KEY_EQ_ENABLED, false)) {
            if (!equalizerOn) {
                showEffectPanel();
                hideEffectPanel();
            }
        }

        // Effects are bound to an audio session, so each newly prepared player needs them rebuilt
        // on its session.
        if (equalizerOn) {
            initEqualizer();
            if (effectLayout != null)
                effectLayout.setVisibility(View.GONE);
            if (effectContainer != null) {
                effectContainer.setVisibility(View.GONE);
            }
            effectPanelVisible = false;
            playerController.controlsEnabled = true;
            savePreferences();
        }
        try {
            // Any exception from the controller's button is only logged.
            if (!settings.getBoolean(PlayerSettings.KEY_EQ_ENABLED, false) || !equalizerOn) {
                playerController.soundEffectButton.setImageResource(R.drawable.soundenable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores the last saved audible volume, or index 8 if none was saved.
        playerController.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, settings.getInt(PlayerSettings.KEY_VOLUME, 8), 0);
    }

    /**
     * Registers the headset receiver and pauses a playing video, so coming back to the activity
     * leaves playback paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playerController.updatePausePlay();
            }
        }
    }

    /**
     * Called when the user leaves by choice, such as pressing Home; saves the effect settings and
     * lets the controller react.
     */
    @Override
    protected void onUserLeaveHint() {
        try {
            savePreferences();
            playerController.handleUserLeave();
            super.onUserLeaveHint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens for headset plug changes; registered and unregistered with the activity's resume and
     * pause.
     */
    public class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // State 0 means the headset was unplugged; a playing video is paused and the
                // controls shown. Other states and a missing extra are ignored.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:

                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                playerController.show();
                                mediaPlayer.pause();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Before onPrepared has stored a size, both fields are 0 and this call is ignored; afterwards
     * it fits the video into the container with FIT_SCREEN, whatever scaleMode is set.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        if ((videoHeight > 0) && (videoWidth > 0)) {
            surfaceView.adjustSize(videoContainer.getWidth(), videoContainer.getHeight(), mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), VideoPlayerSurfaceView.FIT_SCREEN);
            surfaceView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    /**
     * Rebuilds the effect panel each time it opens: inflates the layout for the current
     * orientation, loads the effect values, shows the controls enabled or disabled to match the
     * saved effects state, wires every listener, labels the bands with a matching preset, sets
     * margins and shows the container.
     */
    @SuppressLint("SetTextI18n")
    public void showEffectPanel() {
        effectPanelVisible = true;
        // The landscape flag, set in onPrepared and toggleOrientation, picks which layout to
        // inflate.
        if (landscape) {
            effectLayout = (LinearLayout) LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.video_effect_layout2, null);
        } else {
            effectLayout = (LinearLayout) LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.video_effect_layout, null);
        }

        // Removes any earlier panel so only the fresh one is attached.
        effectContainer.removeAllViews();
        reverbText = effectLayout.findViewById(R.id.presetreverb);
        presetLabel = effectLayout.findViewById(R.id.preset);

        bassArc = effectLayout.findViewById(R.id.arc_bass_view);
        virtualizerArc = effectLayout.findViewById(R.id.arc_3d_view);

        bassValueText = effectLayout.findViewById(R.id.bass_value_tv);
        virtualizerValueText = effectLayout.findViewById(R.id.the_3d_value_tv);

        bandBar1 = effectLayout.findViewById(R.id.bar1);
        bandBar2 = effectLayout.findViewById(R.id.bar2);
        bandBar3 = effectLayout.findViewById(R.id.bar3);
        bandBar4 = effectLayout.findViewById(R.id.bar4);
        bandBar5 = effectLayout.findViewById(R.id.bar5);

        eqToggleButton = effectLayout.findViewById(R.id.effect_button);
        volumeBar = effectLayout.findViewById(R.id.barVulume);
        panSeekBar = effectLayout.findViewById(R.id.panseekBar);
        Button hideButton = effectLayout.findViewById(R.id.btnHide);

        effectContainer.addView(effectLayout);

        // A band range of 0 means initEqualizer has not yet read the range, and the band bars
        // cannot be scaled without it.
        if (maxBandLevel == 0) {
            initEqualizer();
        }

        // The music stream's largest index sets the volume bar's range; saved volume falls back to
        // 0 here.
        maxVolume = playerController.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = settings.getInt(PlayerSettings.KEY_VOLUME, 0);
        Log.i("KEY_VOLUME", volume + " : " + maxVolume + " : " + settings.getInt(PlayerSettings.KEY_VOLUME, 0));
        int mStepValue = volume;
        int volLevel = volume;
        Log.i("vol_lev__", "" + volume);

        // Places the bar before the branches below set its range: a saved volume of 0 or less
        // shows empty, and one at or above the maximum shows full and is capped.
        if (volume <= 0) {
            volumeBar.setProgress(0);
        }
        if (volume > maxVolume) {
            volume = maxVolume;
            volumeBar.setProgress(volumeBar.getMax());
        }
        if (volume == maxVolume) {
            volume = maxVolume;
            volumeBar.setProgress(volumeBar.getMax());
        }
        // Effects on: loads the saved preset name, reapplies the effects, and enables every
        // control.
        if (settings.getBoolean(PlayerSettings.KEY_EQ_ENABLED, false)) {
            presetLabel.setText(settings.getString(PlayerSettings.KEY_PRESET_NAME, getString(R.string.user)));
            initEqualizer();
            eqEnabled = true;
            eqToggleButton.setImageResource(R.drawable.eq_on);
            panSeekBar.setEnabled(true);
            if (panSeekBar.isEnabled()) {
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust));
            } else {
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust_close));
            }
            bassArc.setEnable(true);
            virtualizerArc.setEnable(true);
            bassArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, bassArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);

            virtualizerArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, virtualizerArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);

            volumeBar.setEnabled(true);
            bandBar1.setEnabled(true);
            bandBar2.setEnabled(true);
            bandBar3.setEnabled(true);
            bandBar4.setEnabled(true);
            bandBar5.setEnabled(true);

            reverbText.setEnabled(true);
            presetLabel.setEnabled(true);

            bassArc.setValue(bassStrength);
            virtualizerArc.setValue(virtualizerStrength);
            // Strengths are shown as percents; 500 becomes "50%".
            bassValueText.setText(String.valueOf(bassStrength / 10) + "%");
            virtualizerValueText.setText(String.valueOf(virtualizerStrength / 10) + "%");
            // Bar range equals the width of the level range and progress is the level minus the
            // minimum; with a range of -1500 to 1500, the bar max is 3000 and level 0 shows as
            // progress 1500.
            bandBar1.setMax(maxBandLevel - minBandLevel);
            bandBar2.setMax(maxBandLevel - minBandLevel);
            bandBar3.setMax(maxBandLevel - minBandLevel);
            bandBar4.setMax(maxBandLevel - minBandLevel);
            bandBar5.setMax(maxBandLevel - minBandLevel);
            // Band 1 falls back to a progress of 300 when its level is at or below the minimum.
            bandBar1.setProgress(bandLevels[0] - minBandLevel > 0 ? bandLevels[0] - minBandLevel : 300);
            bandBar2.setProgress(bandLevels[1] - minBandLevel);
            bandBar3.setProgress(bandLevels[2] - minBandLevel);
            bandBar4.setProgress(bandLevels[3] - minBandLevel);
            bandBar5.setProgress(bandLevels[4] - minBandLevel);

            volumeBar.setMax(maxVolume);
            panSeekBar.setMax(100);
            volumeBar.setProgress(volume);
            panSeekBar.setProgress(panPosition);

            // The name array is indexed in the order of the PresetReverb constants 0 to 6; any
            // other value leaves the reverb text unchanged.
            String[] reverbNames = getResources().getStringArray(R.array.preset_valune);
            switch (reverbPreset) {
                case PresetReverb.PRESET_NONE:
                    reverbText.setText(reverbNames[0]);
                    break;
                case PresetReverb.PRESET_SMALLROOM:
                    reverbText.setText(reverbNames[1]);
                    break;
                case PresetReverb.PRESET_MEDIUMROOM:
                    reverbText.setText(reverbNames[2]);
                    break;
                case PresetReverb.PRESET_LARGEROOM:
                    reverbText.setText(reverbNames[3]);
                    break;
                case PresetReverb.PRESET_MEDIUMHALL:
                    reverbText.setText(reverbNames[4]);
                    break;
                case PresetReverb.PRESET_LARGEHALL:
                    reverbText.setText(reverbNames[5]);
                    break;
                case PresetReverb.PRESET_PLATE:
                    reverbText.setText(reverbNames[6]);
                    break;
            }

        } else {
            // Effects off: the same values are shown, but every control is disabled and the effect
            // buttons show their off icons.
            eqEnabled = false;
            playerController.soundEffectButton.setImageResource(R.drawable.soundenable);
            virtualizerArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, virtualizerArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
            eqToggleButton.setImageResource(R.drawable.eq_off);
            reverbText.setEnabled(false);
            presetLabel.setEnabled(false);
            panSeekBar.setEnabled(false);
            if (panSeekBar.isEnabled()) {
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust));
            } else {
                panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust_close));
            }
            bassArc.setEnable(false);
            virtualizerArc.setEnable(false);

            bassArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, bassArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
            virtualizerArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, virtualizerArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
            bandBar1.setEnabled(false);
            bandBar2.setEnabled(false);
            bandBar3.setEnabled(false);
            bandBar4.setEnabled(false);
            bandBar5.setEnabled(false);
            virtualizerArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, virtualizerArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);

            bassArc.setValue(bassStrength);
            virtualizerArc.setValue(virtualizerStrength);
            bassValueText.setText(String.valueOf(bassStrength / 10) + "%");
            virtualizerValueText.setText(String.valueOf(virtualizerStrength / 10) + "%");
            bandBar1.setMax(maxBandLevel - minBandLevel);
            bandBar2.setMax(maxBandLevel - minBandLevel);
            bandBar3.setMax(maxBandLevel - minBandLevel);
            bandBar4.setMax(maxBandLevel - minBandLevel);
            bandBar5.setMax(maxBandLevel - minBandLevel);
            bandBar1.setProgress(bandLevels[0] - minBandLevel > 0 ? bandLevels[0] - minBandLevel : 300);
            bandBar2.setProgress(bandLevels[1] - minBandLevel);
            bandBar3.setProgress(bandLevels[2] - minBandLevel);
            bandBar4.setProgress(bandLevels[3] - minBandLevel);
            bandBar5.setProgress(bandLevels[4] - minBandLevel);

            volumeBar.setMax(maxVolume);
            panSeekBar.setMax(100);
            volumeBar.setProgress(volume);
            panSeekBar.setProgress(panPosition);
            volumeBar.setEnabled(false);

            String[] reverbNames = getResources().getStringArray(R.array.preset_valune);
            switch (reverbPreset) {
                case PresetReverb.PRESET_NONE:
                    reverbText.setText(reverbNames[0]);
                    break;
                case PresetReverb.PRESET_SMALLROOM:
                    reverbText.setText(reverbNames[1]);
                    break;
                case PresetReverb.PRESET_MEDIUMROOM:
                    reverbText.setText(reverbNames[2]);
                    break;
                case PresetReverb.PRESET_LARGEROOM:
                    reverbText.setText(reverbNames[3]);
                    break;
                case PresetReverb.PRESET_MEDIUMHALL:
                    reverbText.setText(reverbNames[4]);
                    break;
                case PresetReverb.PRESET_LARGEHALL:
                    reverbText.setText(reverbNames[5]);
                    break;
                case PresetReverb.PRESET_PLATE:
                    reverbText.setText(reverbNames[6]);
                    break;
            }

        }
        // Posted so the arc's background and thumb are set again after the panel has been laid
        // out.
        bassArc.post(new Runnable() {
            @Override
            public void run() {
                bassArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, bassArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
            }
        });

        // Hides the panel and hands input back to the controller, without saving.
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                effectLayout.setVisibility(View.GONE);
                effectContainer.setVisibility(View.GONE);
                effectPanelVisible = false;
                playerController.controlsEnabled = true;
            }
        });
        // Turns the effects on or off. The flags are updated first so setEffectsEnabled below
        // creates or releases the effects to match, then the controls are restyled and the
        // settings saved.
        eqToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off clears all three flags; turning on sets them and reloads the saved
                // values through initEqualizer before the effects are rebuilt.
                if (equalizerOn) {
                    equalizerOn = false;
                    eqEnabled = false;
                    playerController.effectsEnabled = false;
                    ImageButton effectButton = playerController.soundEffectButton;
                    if (effectButton != null) {
                        effectButton.setImageResource(R.drawable.soundenable);
                    }
                } else {
                    eqEnabled = true;
                    playerController.effectsEnabled = true;
                    equalizerOn = true;
                    initEqualizer();
                    ImageButton effectButton = playerController.soundEffectButton;

                    if (presetSelecting) {
                        presetLabel.setText(R.string.user);
                        currentPresetName = getResources().getString(R.string.user);
                        presetIsUser = true;
                    }
                }
                // Creates or releases the platform effects to match the new state.
                setEffectsEnabled(eqEnabled);
                if (!equalizerOn) {
                    eqToggleButton.setImageResource(R.drawable.eq_off);
                    reverbText.setEnabled(false);
                    presetLabel.setEnabled(false);
                    panSeekBar.setEnabled(false);
                    if (panSeekBar.isEnabled()) {
                        panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust));
                    } else {
                        panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust_close));
                    }
                    bassArc.setEnable(false);
                    virtualizerArc.setEnable(false);
                    bassArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, bassArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    virtualizerArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, virtualizerArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    volumeBar.setProgress(volume);
                    volumeBar.setEnabled(false);
                    bandBar1.setEnabled(false);
                    bandBar2.setEnabled(false);
                    bandBar3.setEnabled(false);
                    bandBar4.setEnabled(false);
                    bandBar5.setEnabled(false);
                } else {
                    eqToggleButton.setImageResource(R.drawable.eq_on);
                    panSeekBar.setEnabled(true);
                    if (panSeekBar.isEnabled()) {
                        panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust));
                    } else {
                        panSeekBar.setThumb(getResources().getDrawable(R.drawable.eq_button_adjust_close));
                    }
                    bassArc.setEnable(true);
                    virtualizerArc.setEnable(true);
                    bassArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, bassArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    virtualizerArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, virtualizerArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    volumeBar.setEnabled(true);
                    bandBar1.setEnabled(true);
                    bandBar2.setEnabled(true);
                    bandBar3.setEnabled(true);
                    bandBar4.setEnabled(true);
                    bandBar5.setEnabled(true);

                    reverbText.setEnabled(true);
                    presetLabel.setEnabled(true);
                    bassArc.setValue(bassStrength);
                    virtualizerArc.setValue(virtualizerStrength);
                    bassValueText.setText(String.valueOf(bassStrength / 10) + "%");
                    virtualizerValueText.setText(String.valueOf(virtualizerStrength / 10) + "%");
                    bandBar1.setMax(maxBandLevel - minBandLevel);
                    bandBar2.setMax(maxBandLevel - minBandLevel);
                    bandBar3.setMax(maxBandLevel - minBandLevel);
                    bandBar4.setMax(maxBandLevel - minBandLevel);
                    bandBar5.setMax(maxBandLevel - minBandLevel);
                    bandBar1.setProgress(bandLevels[0] - minBandLevel);
                    bandBar2.setProgress(bandLevels[1] - minBandLevel);
                    bandBar3.setProgress(bandLevels[2] - minBandLevel);
                    bandBar4.setProgress(bandLevels[3] - minBandLevel);
                    bandBar5.setProgress(bandLevels[4] - minBandLevel);
                    volumeBar.setMax(maxVolume);
                    panSeekBar.setMax(100);
                    volumeBar.setProgress(volume);
                    panSeekBar.setProgress(panPosition);

                    String[] reverbNames = getResources().getStringArray(R.array.preset_valune);
                    switch (reverbPreset) {
                        case PresetReverb.PRESET_NONE:
                            reverbText.setText(reverbNames[0]);
                            break;
                        case PresetReverb.PRESET_SMALLROOM:
                            reverbText.setText(reverbNames[1]);
                            break;
                        case PresetReverb.PRESET_MEDIUMROOM:
                            reverbText.setText(reverbNames[2]);
                            break;
                        case PresetReverb.PRESET_LARGEROOM:
                            reverbText.setText(reverbNames[3]);
                            break;
                        case PresetReverb.PRESET_MEDIUMHALL:
                            reverbText.setText(reverbNames[4]);
                            break;
                        case PresetReverb.PRESET_LARGEHALL:
                            reverbText.setText(reverbNames[5]);
                            break;
                        case PresetReverb.PRESET_PLATE:
                            reverbText.setText(reverbNames[6]);
                            break;
                    }
                }
                // Saved after every toggle so the next video and the next launch pick up the new
                // state.
                savePreferences();
            }
        });
        // Saves the settings when the pan seek bar moves
        panSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Settings are saved for every non-zero position.
                if (progress != 0) {
                    savePreferences();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // When the PRESET Button is clicked, show the preset list
        presetLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showPresetPopup builds a new popup that is not yet showing, so the dropdown
                // branch below is the one that runs.
                showPresetPopup();

                if (presetPopup.isShowing()) {
                    presetPopup.dismiss();
                } else {
                    presetPopup.showAsDropDown(v, 0, 0);

                }
                savePreferences();
            }
        });
        // When the Reverb Button is clicked, show the reverb list
        reverbText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog positions map in order onto the PresetReverb constants, matching the
                // order of the name array.
                String reverbNames[] = getResources().getStringArray(R.array.preset_valune);

                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
                builder.setTitle(R.string.reverb);
                builder.setItems(reverbNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                setReverbPreset(PresetReverb.PRESET_NONE);
                                break;
                            case 1:
                                setReverbPreset(PresetReverb.PRESET_SMALLROOM);
                                break;
                            case 2:
                                setReverbPreset(PresetReverb.PRESET_MEDIUMROOM);
                                break;
                            case 3:
                                setReverbPreset(PresetReverb.PRESET_LARGEROOM);
                                break;
                            case 4:
                                setReverbPreset(PresetReverb.PRESET_MEDIUMHALL);
                                break;
                            case 5:
                                setReverbPreset(PresetReverb.PRESET_LARGEHALL);
                                break;
                            case 6:
                                setReverbPreset(PresetReverb.PRESET_PLATE);
                                break;
                        }
                        reverbText.setText(reverbNames[item]);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                savePreferences();
            }
        });
        // When the SeekBars are changed, set the frequency band level and update preset name
        final SeekBar seekBars[] = new SeekBar[]{bandBar1, bandBar2, bandBar3, bandBar4, bandBar5};
        for (int i = 0; i < 5; i++) {
            final int band = i;
            seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (progress != 0) {
                        setBandLevel(band, minBandLevel + progress);
                        savePreferences();
                        // While a preset from the popup is being applied, the label keeps the
                        // preset's name instead of switching to the user name.
                        if (!presetSelecting) {
                            presetLabel.setText(R.string.user);

                            currentPresetName = getResources().getString(R.string.user);
                            presetIsUser = true;
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        bassArc.setOnPercentChangeListener(new ArcProgressBar.OnPercentChangeListener() {
            @Override
            public void onPercentChange(int percent) {
                if (percent != 0) {
                    savePreferences();
                    // The arc's percent becomes strength by multiplying by 10, so 35 percent sets
                    // 350.
                    setBassStrength(percent * 10);

                    bassValueText.setText(String.valueOf(percent) + "%");
                }
            }
        });

        virtualizerArc.setOnPercentChangeListener(new ArcProgressBar.OnPercentChangeListener() {
            @Override
            public void onPercentChange(int percent) {
                if (percent != 0) {
                    setVirtualizerStrength(percent * 10);
                    virtualizerValueText.setText(String.valueOf(percent) + "%");
                }
            }
        });
        // Only a saved progress of exactly 0 is pushed to the bar here.
        if (settings.getInt(PlayerSettings.KEY_VOLUME_PROGRESS, 50)
                == 0) {
            volumeBar.setProgress(settings.getInt(PlayerSettings.KEY_VOLUME_PROGRESS, 50));
        }
        // Progress 0 mutes through the controller and clears the volume; any positive value
        // unmutes. Values at or above the stream maximum are raised to the bar's max before
        // setVolume applies them.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!(progress <= 0)) {
                    playerController.unmute();
                } else {
                    playerController.lastVolume = 0;
                    volume = 0;
                    volumeBar.setProgress(volume);
                    playerController.mute();
                }
                if (progress >= maxVolume) {
                    progress = volumeBar.getMax();
                }
                savePreferences();
                setVolume(panPosition, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Margins scale with the window: landscape uses an eighth of the width and a tenth of the
        // height, portrait a tenth of the width and a sixth of the height, so a 1080 by 1920
        // portrait window gets 108 and 320.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) effectContainer.getLayoutParams();
        int scaleX, scaleY;
        if (landscape) {
            scaleX = getWindow().getDecorView().getWidth() / 8;
            scaleY = getWindow().getDecorView().getHeight() / 10;
        } else {
            scaleX = getWindow().getDecorView().getWidth() / 10;
            scaleY = getWindow().getDecorView().getHeight() / 6;
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int height = displaymetrics.heightPixels;
            int width = displaymetrics.widthPixels;
        }

        params.setMargins(scaleX, scaleY, scaleX, scaleY);
        // Posted so the new margins are applied after the current layout pass.
        effectContainer.post(new Runnable() {
            @Override
            public void run() {
                effectContainer.setLayoutParams(params);
            }
        });
        // Returning true consumes every touch on the container, so touches that no panel control
        // handles never reach the video underneath.
        effectContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionevent) {
                return true;
            }
        });

        // A preset matches only when all five band levels are equal to its own. Its name replaces
        // the label, and the controls are restyled for the current effects state; if several
        // presets match, the last one wins.
        for (int i = 0; i < presets.size(); i++) {
            if ((bandLevels[0] == presets.get(i).getBand1Level() && bandLevels[1] == presets.get(i).getBand2Level()) && (bandLevels[2] == presets.get(i).getBand3Level() && bandLevels[3] == presets.get(i).getBand4Level() && bandLevels[4] == presets.get(i).getBand5Level())) {
                presetLabel.setText(presets.get(i).getName());
                currentPresetName = presets.get(i).getName();
                presetIsUser = false;
                if (!eqEnabled) {
                    eqToggleButton.setImageResource(R.drawable.eq_off);
                    reverbText.setEnabled(false);
                    presetLabel.setEnabled(false);
                    panSeekBar.setEnabled(false);
                    bassArc.setEnable(false);
                    virtualizerArc.setEnable(false);
                    bassArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, bassArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    virtualizerArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, virtualizerArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    volumeBar.setEnabled(false);
                    bandBar1.setEnabled(false);
                    bandBar2.setEnabled(false);
                    bandBar3.setEnabled(false);
                    bandBar4.setEnabled(false);
                    bandBar5.setEnabled(false);
                } else {
                    eqToggleButton.setImageResource(R.drawable.eq_on);
                    panSeekBar.setEnabled(true);
                    bassArc.setEnable(true);
                    virtualizerArc.setEnable(true);
                    bassArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, bassArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    virtualizerArc.setBackgroundAndThumb(R.drawable.eq_bg_circle_on_close, virtualizerArc.isEnabled() ? R.drawable.eq_button_adjust : R.drawable.eq_button_adjust_close);
                    volumeBar.setEnabled(true);
                    bandBar1.setEnabled(true);
                    bandBar2.setEnabled(true);
                    bandBar3.setEnabled(true);
                    bandBar4.setEnabled(true);
                    bandBar5.setEnabled(true);
                    reverbText.setEnabled(true);
                    presetLabel.setEnabled(true);
                }
            }
        }
        // The "Normal" preset also shows zero bass, zero virtualizer and no reverb; only the
        // displayed values change, not the stored strengths or the reverb preset.
        if (presetLabel.getText().toString().trim().equals("Normal")) {
            if (virtualizerArc != null) {
                virtualizerArc.setValue(0);
            }
            if (bassArc != null) {
                bassArc.setValue(0);
            }
            if (reverbText != null) {
                reverbText.setText("NONE");
            }
        }
        // The container is shown only after the panel is fully built.
        effectContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a fresh popup and list each time it is called; the caller then shows it. The
     * save-as-user row is visible only while the bands differ from every preset.
     */
    public void showPresetPopup() {
        presetPopup = null;
        presets = presetStore.getAllPresets();
        View layout = getLayoutInflater().inflate(
                R.layout.preset_list_layout, null);
        presetList = layout.findViewById(R.id.preset_list);
        saveUserView = layout.findViewById(R.id.save_user);
        saveUserView.setVisibility(presetIsUser ? View.VISIBLE : View.GONE);
        // Asks for a name and stores the current bands under it, each read back from its bar as
        // progress plus minBandLevel. A name already in use offers to replace that preset instead.
        saveUserView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presetPopup != null && presetPopup.isShowing()) {
                    presetPopup.dismiss();
                }
                final EditText input = new EditText(VideoPlayerActivity.this);

                DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // An empty name skips the save and drops to the hint toast below.
                                if (!input.getText().toString().equals("")) {
                                    Preset p = new Preset();
                                    p.setName(input.getText().toString());
                                    p.setBand1Level(bandBar1.getProgress() + minBandLevel);
                                    p.setBand2Level(bandBar2.getProgress() + minBandLevel);
                                    p.setBand3Level(bandBar3.getProgress() + minBandLevel);
                                    p.setBand4Level(bandBar4.getProgress() + minBandLevel);
                                    p.setBand5Level(bandBar5.getProgress() + minBandLevel);
                                    try {
                                        presetStore.insertPreset(p);
                                        presetLabel.setText(input.getText().toString());

                                        currentPresetName = input.getText().toString();
                                        presetIsUser = false;
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm.isActive()) {
                                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                        }
                                        break;

                                    } catch (Exception e) {

                                        // A store error whose message starts with "UNIQUE" is
                                        // taken to mean the name exists, and the user is asked
                                        // whether to replace that preset.
                                        boolean isDuplicateName = e != null
                                                && e.getMessage().startsWith(
                                                "UNIQUE");
                                        if (isDuplicateName) {

                                            DialogInterface.OnClickListener replacePresetListener = new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog2,
                                                                    int which2) {
                                                    switch (which2) {
                                                        case DialogInterface.BUTTON_POSITIVE:
                                                            Preset p = new Preset();
                                                            p.setName(input.getText().toString());
                                                            p.setBand1Level(bandBar1.getProgress() + minBandLevel);
                                                            p.setBand2Level(bandBar2.getProgress() + minBandLevel);
                                                            p.setBand3Level(bandBar3.getProgress() + minBandLevel);
                                                            p.setBand4Level(bandBar4.getProgress() + minBandLevel);
                                                            p.setBand5Level(bandBar5.getProgress() + minBandLevel);
                                                            presetStore.updatePreset(p, input.getText().toString());
                                                            presetLabel.setText(input.getText().toString());
                                                            currentPresetName = input.getText().toString();
                                                            presetIsUser = false;
                                                            break;
                                                    }

                                                }
                                            };
                                            AlertDialog.Builder adb = new AlertDialog.Builder(VideoPlayerActivity.this);
                                            adb.setTitle(getString(R.string.replace));
                                            adb.setPositiveButton(R.string.replace, replacePresetListener);
                                            adb.setNegativeButton(R.string.cancel, replacePresetListener);
                                            adb.setMessage(R.string.isHavePreset);
                                            AlertDialog ad = adb.create();
                                            ad.show();
                                            break;
                                        }
                                    }
                                }
                                // Reached for an empty name and for any store error other than a
                                // duplicate name.
                                Toast.makeText(VideoPlayerActivity.this, getString(R.string.enter_preset_name_hint), Toast.LENGTH_SHORT).show();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        // The keyboard is hidden after every button, including Cancel.
                        InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm2.isActive()) {
                            imm2.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        VideoPlayerActivity.this);
                builder.setTitle(getString(R.string.save_user));
                builder.setPositiveButton(R.string.save, onclick);
                builder.setNegativeButton(R.string.cancel, onclick);
                builder.setView(input);

                builder.create().show();

                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is forced open so the name can be typed at once.
                imm.showSoftInput(input,
                        InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);

            }
        });

        final PresetAdapter adapter = new PresetAdapter(VideoPlayerActivity.this, presets);
        presetList.setAdapter(adapter);

        // Applies the chosen preset to the labels, the bars and the equalizer. presetSelecting
        // stays true while the bars are moved so their listeners keep the preset's name.
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                presetPopup.dismiss();

                presetSelecting = true;

                presetLabel.setText(presets.get(position).getName());

                if (presetLabel.getText().toString().trim().equals("Normal")) {
                    if (virtualizerArc != null) {
                        virtualizerArc.setValue(0);
                    }
                    if (bassArc != null) {
                        bassArc.setValue(0);
                    }
                    if (reverbText != null) {
                        reverbText.setText("NONE");
                    }
                }

                currentPresetName = presets.get(position).getName();
                presetIsUser = false;
                final SeekBar seekBars[] = new SeekBar[]{bandBar1, bandBar2, bandBar3, bandBar4, bandBar5};
                // Each bar is set first and the level applied directly after, because the bar
                // listener ignores progress 0 and would otherwise skip a band at its minimum.
                seekBars[0].setProgress(presets.get(position).getBand1Level() - minBandLevel);

                setBandLevel(0, presets.get(position).getBand1Level());
                seekBars[1].setProgress(presets.get(position).getBand2Level() - minBandLevel);
                setBandLevel(1, presets.get(position).getBand2Level());
                seekBars[2].setProgress(presets.get(position).getBand3Level() - minBandLevel);
                setBandLevel(2, presets.get(position).getBand3Level());
                seekBars[3].setProgress(presets.get(position).getBand4Level() - minBandLevel);
                setBandLevel(3, presets.get(position).getBand4Level());
                seekBars[4].setProgress(presets.get(position).getBand5Level() - minBandLevel);
                setBandLevel(4, presets.get(position).getBand5Level());

                // Refreshes the list so its rows reflect the selection.
                adapter.notifyDataSetChanged();
                presetList.invalidate();

                presetSelecting = false;
                if (saveUserView.getVisibility() == View.VISIBLE) {
                    saveUserView.setVisibility(View.GONE);
                }
            }
        });
        // Long press opens an edit dialog for the preset: Save renames it, Delete removes it,
        // Cancel does nothing.
        presetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {

                if (presetPopup != null && presetPopup.isShowing()) {
                    presetPopup.dismiss();
                }

                final EditText input = new EditText(VideoPlayerActivity.this);
                input.setHint(R.string.enter_preset_name_hint);
                input.setText(presets.get(position)
                        .getName());
                input.selectAll();
                DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // An empty name skips the rename and drops to the hint toast; a
                                // rename of the preset now shown also updates the label.
                                if (!input.getText().toString().equals("")) {

                                    try {
                                        if (presetLabel
                                                .getText()
                                                .equals(
                                                        presets
                                                                .get(
                                                                        position)
                                                                .getName())) {
                                            presetLabel.setText(
                                                    input.getText().toString());
                                            currentPresetName = input.getText().toString();
                                            presetIsUser = false;
                                        }
                                        presetStore
                                                .updatePreset(
                                                        presets
                                                                .get(
                                                                        position),
                                                        input.getText()
                                                                .toString());
                                        break;
                                    } catch (Exception e) {
                                        // A duplicate name only shows a toast; the preset keeps
                                        // its old name.
                                        boolean isDuplicateName = e != null
                                                && e.getMessage().startsWith(
                                                "UNIQUE");
                                        if (isDuplicateName) {
                                            Toast.makeText(
                                                    VideoPlayerActivity.this,
                                                    getString(R.string.isHavePreset),
                                                    Toast.LENGTH_SHORT).show();
                                            break;
                                        }
                                    }
                                }
                                Toast.makeText(
                                        VideoPlayerActivity.this,
                                        getString(R.string.enter_preset_name_hint),
                                        Toast.LENGTH_SHORT).show();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                // Deleting the preset now shown relabels the bands as the user's,
                                // which makes the save-as-user row appear next time.
                                presetStore
                                        .deletePreset(presets.get(position));

                                if (presetLabel
                                        .getText()
                                        .equals(
                                                presets.get(position)
                                                        .getName())) {
                                    presetLabel.setText(R.string.user);

                                    currentPresetName = getResources().getString(R.string.user);
                                    presetIsUser = true;
                                }
                                break;
                        }
                        InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm2.isActive()) {
                            imm2.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        VideoPlayerActivity.this);
                builder.setTitle(getString(R.string.edit));
                builder.setPositiveButton(R.string.save, onclick);
                builder.setNeutralButton(R.string.delete, onclick);
                builder.setNegativeButton(R.string.cancel, onclick);
                builder.setView(input);

                builder.create().show();

                input.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input,
                        InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                return false;
            }
        });

        // The popup is 120 dp wide and as tall as its content.
        presetPopup = new PopupWindow(layout, UriUtil.dpToPx(this, 120.0F), ViewGroup.LayoutParams.WRAP_CONTENT);

        // Outside touches, a background drawable and focus let the popup be dismissed by tapping
        // elsewhere.
        presetPopup.setOutsideTouchable(true);
        presetPopup.setBackgroundDrawable(new BitmapDrawable());

        presetPopup.setFocusable(true);
    }

    /**
     * Size changes need no handling here; resizing is done in onVideoSizeChanged and
     * onConfigurationChanged.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * The first surface creates the player; a surface that comes back, such as after returning to
     * the app, is reattached to the player that was kept.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.i("surfaceCreated", "surfaceCreated");
        if (mediaPlayer == null) {
            startPlayer();
        }
        mediaPlayer.setDisplay(surfaceView.getHolder());
    }

    /**
     * Saves settings first. With no controller, as after onBackPressed, the player is released;
     * otherwise it is paused and detached from the dying surface so surfaceCreated can reattach
     * it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        savePreferences();
        if (playerController == null) {
            releaseMediaPlayer();
            Log.i("surfaceCreated_", "surfaceDestroyed");
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                Log.i("surfaceCreated_", "surfaceDestroyed___NO");
                mediaPlayer.setDisplay(null);
            }
        }
    }
}
