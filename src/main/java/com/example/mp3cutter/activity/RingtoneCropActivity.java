/*
 * Plays one song named by intent extras and repeats the span between a start and end time picked
 * on a PlayMusicControllerView. onCreate finds the views, reads the path, name and duration, and
 * creates the player. After 100 ms it prepares playback and starts a background loop. The
 * controller callbacks write startTimeMillis, endTimeMillis and pausedPosition. Once a second the
 * loop reads them to push progress, seek back to the start once the end is passed, and refresh the
 * time label. Back navigation stops the player and opens the audio list, and onDestroy ends the
 * loop.
 */
package com.example.mp3cutter.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.example.mp3cutter.view.PlayMusicControllerView;
import com.example.videoplayer.activity.AudioListActivity;
import com.mpclassic.mpc.hd.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class RingtoneCropActivity extends AppCompatActivity implements View.OnClickListener, PlayMusicControllerView.MusicControllerListener {

    /**
     * Static, so the values are shared by every instance. The UI callbacks write them and the
     * background loop reads them. Until onEndTimeChanged runs, endTimeMillis is 0, so every tick
     * finds position >= 0 and seeks to startTimeMillis.
     */
    public static long startTimeMillis;
    public static long endTimeMillis;
    private PlayMusicControllerView controllerView;
    private Handler handler = new Handler();
    /**
     * Volatile, so the loop thread sees the false written by onDestroy on the main thread.
     */
    private volatile boolean progressLoopActive = true;
    /**
     * The position resumePlayback seeks to. It is set on pause, on a start-time change and on a
     * play request.
     */
    private long pausedPosition;
    /**
     * Comes from the SongDuration extra and defaults to 0 when that extra is absent.
     */
    private long songDuration;
    private SimpleDateFormat timeFormat;
    public com.example.mp3cutter.player.AudioPlayer audioPlayer;
    ImageView playPauseView;
    ImageView cdView;
    TextView playTimeView;
    String songPath;
    String songName;
    TextView songNameView;
    TextView endTimeView;
    Toolbar toolbar;

    private void initViews() {
        toolbar = findViewById(R.id.toolbarSetAsRingtone);
        playPauseView = findViewById(R.id.ivPlayPause);
        songNameView = findViewById(R.id.tvSongName);
        cdView = findViewById(R.id.ivCd);
        endTimeView = findViewById(R.id.txt_end_time);
        playTimeView = findViewById(R.id.txt_play_time);
        controllerView = findViewById(R.id.music_controller_view);
        controllerView.setOnMusicPlayControllerListener(this);
    }

    private void initPlayer() {
        // Set up the supportActionBar
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // With the GMT zone, a millisecond count formats as elapsed time: 75000 gives "01:15".
        // Minutes wrap at an hour, so 3600000 gives "00:00".
        timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

        try {
            if (getIntent() != null) {
                songPath = getIntent().getStringExtra("PlayerSongPath");
                songName = getIntent().getStringExtra("PlayerSongName");
                songDuration = getIntent().getLongExtra("SongDuration", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (audioPlayer != null) {
            audioPlayer.stop();
        }

        audioPlayer = new com.example.mp3cutter.player.AudioPlayer(this);
        songNameView.setText(songName);

        // Start progress updates and playback after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The setup runnable is queued on the main handler, and the progress thread starts
                // right away.
                startProgressUpdates();
                audioPlayer.play();
            }
        }, 100);
    }

    private void setupListeners() {
        playPauseView.setOnClickListener(this);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Posts setup to the main thread: set the source, prepare, resume from pausedPosition, set the
     * controller range. Then starts a thread that ticks each second while progressLoopActive is
     * true.
     */
    private void startProgressUpdates() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                audioPlayer.setDataSource(songPath);
                audioPlayer.prepare();
                resumePlayback();
                controllerView.setTimeRange(songDuration, songDuration);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (progressLoopActive) {
                    // Called straight from the background thread, not through runOnUiThread.
                    controllerView.setPlayProgress(audioPlayer.getCurrentPosition());

                    // Check if playback reached the end time
                    if (audioPlayer.getCurrentPosition() >= endTimeMillis) {
                        Log.i("TAG", "start : " + startTimeMillis);
                        // Wraps playback. For example, with start 10000 and end 30000, a tick
                        // reading 30500 seeks back to 10000.
                        audioPlayer.seekTo(startTimeMillis);
                    }

                    // A TextView may only be changed on the UI thread, so the label update is
                    // posted there.
                    runOnUiThread(new Runnable() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void run() {
                            playTimeView.setText(timeFormat.format(audioPlayer.getCurrentPosition()) + " - ");
                        }
                    });

                    try {
                        // The one-second sleep sets the refresh rate and how far playback can run
                        // past endTimeMillis before the seek, up to about a second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void resetState() {
    }

    private void stopCdAnimation() {
        cdView.clearAnimation();
    }

    private void pausePlayback() {
        audioPlayer.pause();
        // Records where playback stopped so resumePlayback continues from the same point.
        pausedPosition = audioPlayer.getCurrentPosition();
        playPauseView.setImageResource(R.drawable.icon_player_play);
        stopCdAnimation();
    }

    private void resumePlayback() {
        resetState();
        audioPlayer.play();
        // Starts playback and then jumps to pausedPosition, so playback resumes at that point.
        audioPlayer.seekTo(pausedPosition);
        playPauseView.setImageResource(R.drawable.ic_pause);
    }

    // MusicControllerListener implementation
    @Override
    public void onEndTimeChanged(long timeMillis) {
        endTimeMillis = timeMillis;
        endTimeView.setText(timeFormat.format(timeMillis));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onStartTimeChanged(long timeMillis) {
        Log.d("Tag", "Onstart =>" + timeMillis);
        startTimeMillis = timeMillis;
        pausedPosition = timeMillis;
        // A start change moves both the loop start and the resume point, so the next resume begins
        // at the new start.
        playTimeView.setText(timeFormat.format(timeMillis) + " - ");
    }

    @Override
    public void onPlayRequested() {
        // A play request from the controller restarts at the loop start, not where playback was
        // paused.
        pausedPosition = startTimeMillis;
        resumePlayback();
    }

    @Override
    public void onPauseRequested() {
        pausePlayback();
    }

    @Override
    public void onBackPressed() {
        if (audioPlayer.isPlaying()) {
            pausePlayback();
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        // Opens the list screen and finishes this one, so it does not stay on the back stack.
        startActivity(new Intent(this, AudioListActivity.class));
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivPlayPause) {
            try {
                if (audioPlayer.isPlaying()) {
                    pausePlayback();
                } else {
                    resumePlayback();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_ringtone);

        initViews();
        initPlayer();
        setupListeners();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop exits only after its current sleep ends, so one more tick may run.
        progressLoopActive = false; // Stop the progress loop
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        try {
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                // Unlike pausePlayback, this leaves pausedPosition and the play/pause icon
                // unchanged.
                audioPlayer.pause();
                stopCdAnimation();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Goes through pausePlayback, so the position is saved and the icon switches to play.
        if (audioPlayer.isPlaying()) {
            pausePlayback();
        }
    }
}
