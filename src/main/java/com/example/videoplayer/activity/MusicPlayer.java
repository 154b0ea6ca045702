/*
 * Plays the tracks in MyApplication.sAudioList, starting at the index given by the
 * "SELECTED_AUDIO_PATH" extra, with play/pause, wrapping next and previous, a seek bar in seconds,
 * time labels and a line visualizer. onCreate binds views and calls initPlayer, which creates and
 * starts the player; if that yields null the screen closes before listeners or timers are set.
 * Next, previous and track completion all reset the same MediaPlayer, load the new index's path,
 * prepare and start it. A Runnable on progressHandler reposts itself every second to refresh the
 * seek bar and elapsed time until onDestroy removes it. Playback is paused in onPause, restarted
 * in onResume and released on back or in onDestroy.
 */
package com.example.videoplayer.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.example.coman.MyApplication;
import com.example.coman.TopParentActivity;
import com.example.ringtone.storage.Logger;
import com.example.videoplayer.model.VideoItem;
import com.example.videoplayer.visualizer.VisualizerView;
import com.example.videoplayer.visualizer.renderer.LineRenderer;
import com.mpclassic.mpc.hd.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MusicPlayer extends TopParentActivity {
    MediaPlayer mediaPlayer;
    ImageView playButton, nextButton, prevButton;
    SeekBar seekBar;
    TextView startTimeView, totalTimeView, musicNameView;
    String totalTime;
    String currentTime, currentPath;
    Toolbar toolbar;
    /**
     * Position in audioList of the current track; next, previous and completion wrap it at both
     * ends.
     */
    int currentIndex;
    static VisualizerView visualizerView;
    public static Visualizer visualizer;

    /**
     * initPlayer replaces this with a reference to MyApplication.sAudioList, so later changes to
     * that list, such as its clearing in AudioListActivity, reach this player.
     */
    private ArrayList<VideoItem> audioList = new ArrayList<>();
    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
    private Handler handler = new Handler();
    private Runnable progressUpdater;

    /**
     * Last read playback position in milliseconds, refreshed each second by the progress updater.
     */
    public double currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player_new);
        bindViews();
        // initPlayer creates the player, so the null check can only follow it; the play button
        // listener it sets checks for null itself.
        initPlayer();
        if (mediaPlayer == null) {
            // The track has no path or cannot be opened, so there is nothing to play.
            Toast.makeText(this, "Can't play this song", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setupListeners();
        // Both calls read the player's duration, so they come after the null check.
        updateTotalTime();
        startProgressUpdates();
        // The Runnable is run directly on this thread, not posted.
        new Runnable() {
            public void run() {

                try {
                    visualizerView.linkPlayer(mediaPlayer);
                } catch (RuntimeException e) {
                    // No Visualizer can be made once the microphone was refused at the splash; the
                    // song plays with the view left blank.
                    e.printStackTrace();
                }
                // The renderer is added even when linking failed.
                setupVisualizer();
            }
        }.run();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int pendingProgress = 0;

            // Only user drags seek, so the updater's own setProgress calls do not loop back into
            // seekTo.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // The seek bar works in seconds, the player in milliseconds
                if (mediaPlayer != null && fromUser) mediaPlayer.seekTo(progress * 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Advances to the next track when one ends, wrapping from last to first: with 3 tracks,
        // index 2 goes to 0.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                currentIndex++;
                if (currentIndex == audioList.size()) {
                    currentIndex = 0;
                }
                // reset returns the player to idle, which setDataSource needs before a new file is
                // loaded.
                mediaPlayer.reset();
                Uri myUri = Uri.parse(audioList.get(currentIndex).getPath());
                musicNameView.setText(audioList.get(currentIndex).getTitle() + ".MP3");
                try {
                    mediaPlayer.setDataSource(getApplicationContext(), myUri);
                    // prepare blocks until the new file is ready to play.
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaPlayer.start();
                updateTotalTime();
            }
        });
    }

    private void setupListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIndex++;
                if (currentIndex == audioList.size()) {
                    currentIndex = 0;
                }
                mediaPlayer.reset();
                Uri uri = Uri.parse(audioList.get(currentIndex).getPath());
                try {
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaPlayer.start();
                updateTotalTime();
                // Called again so the seek bar's maximum matches the new track's length.
                startProgressUpdates();
                musicNameView.setText(audioList.get(currentIndex).getTitle() + ".MP3");
                Logger.info("viewMusicPos", currentIndex + "NEXT");
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At index 0 the index jumps to the list size and is then decremented, landing on
                // the last track: with 4 tracks 0 becomes 3.
                if (currentIndex <= 0) {
                    currentIndex = audioList.size();
                }
                currentIndex--;
                mediaPlayer.reset();
                Uri uri = Uri.parse(audioList.get(currentIndex).getPath());
                try {
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mediaPlayer.start();
                updateTotalTime();
                startProgressUpdates();
                musicNameView.setText(audioList.get(currentIndex).getTitle() + ".MP3");
                Logger.info("viewMusicPos", currentIndex + "PREVIOUS");

            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Splits the duration into whole minutes and leftover seconds: 245000 ms gives 4 and 245 - 240
     * = 5, shown "04:05"; minutes are not capped, so 3700000 ms shows "61:40".
     */
    private void updateTotalTime() {
        int dur = mediaPlayer.getDuration();
        String songTime = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(dur), TimeUnit.MILLISECONDS.toSeconds(dur) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(dur)));
        totalTime = songTime;
        totalTimeView.setText("" + totalTime);
    }

    private void initPlayer() {
        progressHandler = new Handler();
        audioList = MyApplication.sAudioList;
        // The extra carries an int index, not a path, and defaults to 0.
        currentIndex = getIntent().getIntExtra("SELECTED_AUDIO_PATH", 0);
        // Requires a non-empty list and an index inside it.
        currentPath = audioList.get(currentIndex).getPath();
        Logger.info("viewMusicPos", currentIndex + ":::" + audioList.size() + currentPath);
        if (currentPath != null) {
            // create returns a player that is already prepared, so start can follow without
            // calling prepare. It returns null for a file it cannot open.
            mediaPlayer = MediaPlayer.create(this, Uri.parse(currentPath));
            if (mediaPlayer != null) mediaPlayer.start();
        }
        // The title is shown with ".MP3" appended, on every track change too.
        musicNameView.setText(audioList.get(currentIndex).getTitle() + ".MP3");
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A playing player is paused and shows the play icon; a paused or stopped one is
                // started and shows the pause icon.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_play));
                } else if (mediaPlayer == null) return;
                else {
                    mediaPlayer.start();
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_audio_pause));
                }


            }
        });
    }

    private void bindViews() {
        seekBar = findViewById(R.id.sbAudio);
        visualizerView = findViewById(R.id.mVisualizerView);
        startTimeView = findViewById(R.id.tvStartTime);
        playButton = findViewById(R.id.ivPlay);
        nextButton = findViewById(R.id.ivNext);
        prevButton = findViewById(R.id.ivPrev);
        totalTimeView = findViewById(R.id.tvFinalTime);
        toolbar = findViewById(R.id.tbMusicPlayer);
        musicNameView = findViewById(R.id.tvMusicName);
    }


    private void setupVisualizer() {
        // Draws the waveform as a 3-pixel, anti-aliased, fully opaque light-blue line.
        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 92, 222, 250));
        LineRenderer lineRenderer = new LineRenderer(paint, true);
        visualizerView.addRenderer(lineRenderer);

    }

    /**
     * Created in initPlayer on the UI thread, so its callbacks run there and may touch views.
     */
    private android.os.Handler progressHandler;


    protected void startProgressUpdates() {

        // Maximum in whole seconds by integer division: 245300 ms gives 245.
        seekBar.setMax(mediaPlayer.getDuration() / 1000);
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    int currentPos = mediaPlayer.getCurrentPosition() / 1000;
                    seekBar.setProgress(currentPos);
                    currentPosition = mediaPlayer.getCurrentPosition();
                    // Split the position (ms) into hours, minutes and seconds
                    double remainder = currentPosition % 3600000;
                    int minutes = (int) (remainder / 60000);
                    int seconds = (int) (remainder % 60000 / 1000);
                    int hours = (int) (currentPosition / 3600000);
                    // Hours appear only past one hour: 3725000 ms gives 1 h, remainder 125000, so
                    // 2 min and 5 s, "01:02:05"; 125000 ms gives "02:05".
                    if (hours > 0) {
                        currentTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    } else {
                        currentTime = String.format("%02d:%02d", minutes, seconds);
                    }

                    startTimeView.setText("" + currentTime);
                }
                // Reposts itself every second, including while paused, until onDestroy clears the
                // handler.
                progressHandler.postDelayed(progressUpdater, 1000);
            }
        };
        progressHandler.postDelayed(progressUpdater, 1000);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The player is stopped and released here only if it is still playing. A paused player is
        // released in onDestroy.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pauses whenever the screen leaves the foreground.
        if (mediaPlayer != null) mediaPlayer.pause();

    }

    @Override
    protected void onDestroy() {
        // Ends every position updater, and frees the player however the screen was left.
        progressHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts playback on every return, even if the user had paused it before leaving.
        if (mediaPlayer != null) mediaPlayer.start();
    }
}
