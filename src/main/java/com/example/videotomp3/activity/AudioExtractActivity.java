/*
 * Lets the user pick a time range of a video and saves that range's audio as an MP3 through
 * FFmpeg. onCreate binds the views, reads the video path from the launching intent and makes the
 * output folder. It then sets up the listeners, reads the duration to size the range bar and
 * prepares the VideoView. The range bar listener keeps startPosition and endPosition in step with
 * the thumbs and stores the last moved thumb in startTime or endTime. A background poll, started
 * once the video is prepared, pauses playback when it passes endPosition. The done button runs
 * startExtraction, which turns the millisecond range into whole seconds for cropAudio; cropAudio
 * runs FFmpeg asynchronously and closes the activity on success.
 */
package com.example.videotomp3.activity;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.example.coman.MyApplication;
import com.example.coman.StoragePaths;
import com.example.coman.TopParentActivity;
import com.example.videotomp3.utils.AppConstants;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.io.IOException;

public class AudioExtractActivity extends TopParentActivity {

    ImageView playButton;

    TextView playTimeText;

    TextView totalTimeText;

    CrystalRangeSeekbar rangeSeekBar;

    VideoView videoView;

    TextView previewDoneButton;

    ImageView previewBackButton;


    /**
     * Last end-thumb value in milliseconds; it stays 0 until the end thumb is moved, and
     * startExtraction then falls back to totalDuration.
     */
    public int endTime = 0;

    float volume = 0;
    /**
     * Makes the first poll tick after preparation seek the video back to 0, once.
     */
    boolean seekToStartPending = true;
    private Handler handler = new Handler();
    public int rotation = 0;
    Dialog progressDialog;

    int totalDuration = 0;
    /**
     * Current range-bar thumb values in milliseconds, first set to 0 and the video duration; the
     * listener compares new values against these to tell which thumb moved.
     */
    public int endPosition = 0;
    public int startPosition = 0;

    int videoDuration;
    File outputDir;
    String videoUri;
    String outputDirPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_video_audio);
        bindViews();
        initOutputDir();
        setupListeners();
    }

    private void bindViews() {
        playButton = findViewById(R.id.ivPlay);
        playTimeText = findViewById(R.id.txt_playtime);
        totalTimeText = findViewById(R.id.txt_totaltime);
        rangeSeekBar = findViewById(R.id.rangeSeekBar);
        videoView = findViewById(R.id.videoView);
        previewDoneButton = findViewById(R.id.tvPreviewDone);
        previewBackButton = findViewById(R.id.ivPreviewBack);
    }

    private void initOutputDir() {
        // The key matches the extra put by VideoListAdapter's row click; the value is used as a
        // file path by MediaMetadataRetriever and FFmpeg and is also parsed as a Uri.
        videoUri = getIntent().getStringExtra("SelectedVideoUri");
        Log.i("viewVideoPath",videoUri);
        // Output goes to the external storage root, then the app folder, then the video-to-audio
        // folder, created below with any missing parents.
        outputDirPath = Environment.getExternalStorageDirectory()
                + File.separator
                + MyApplication.appFolderName
                + File.separator +
                StoragePaths.videoToAudioFolder;

        outputDir = new File(outputDirPath);
        if (!outputDir.exists()) {

            outputDir.mkdirs();
        }
    }

    private void setupListeners() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
                // Seeking after the toggle means every press resumes from the selected start, not
                // from where playback paused.
                videoView.seekTo(startPosition);
            }
        });
        previewDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startExtraction();
            }
        });
        previewBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // A throwaway player is used only to read the duration in milliseconds; MediaPlayer.create
        // returns null when the source can't be opened, and then the range bar keeps its layout
        // defaults and only a toast is shown.
        MediaPlayer mp = MediaPlayer.create(this, Uri.parse(videoUri));

        if (mp != null) {
            videoDuration = mp.getDuration();
            Log.i("viewVideoDuration",videoDuration + ":::");
            mp.release();
            totalDuration = videoDuration;
            startPosition = 0;
            endPosition = totalDuration;
            Log.d("VideoAudioFragment", "init: seekEnd: " + endPosition);
            rangeSeekBar.setMinValue(startPosition);
            rangeSeekBar.setMaxValue(endPosition);
            rangeSeekBar.setMinStartValue(startPosition);
            rangeSeekBar.setMaxStartValue(endPosition);
            rangeSeekBar.apply();
        } else {
            Toast.makeText(this, "Invalid Video", Toast.LENGTH_SHORT).show();
        }
        rangeSeekBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {

            @Override
            public void valueChanged(Number minValue, Number maxValue) {

                // startExtraction sets trimming, so thumb moves after extraction begins no longer
                // change the range.
                if (!trimming) {
                    int newStart = minValue.intValue();
                    int newEnd = maxValue.intValue();

                    // Only one thumb is handled per callback, and the start thumb wins if both
                    // changed: moving start from 0 to 5000 with end unchanged sets startTime to
                    // 5000 and seeks there. Both positions are stored afterwards either way.
                    if (startPosition != newStart) {
                        startTime = newStart;
                        Log.d("VideoAudioFragment", "setRangeChangeListener: start: " + startTime);
                        videoView.seekTo(startTime);
                        playTimeText.setText(AppConstants.formatDuration(startTime));
                    } else if (endPosition != newEnd) {
                        endTime = newEnd;
                        Log.d("VideoAudioFragment", "setRangeChangeListener: end: " + endTime);
                        videoView.seekTo(endTime);
                        totalTimeText.setText(AppConstants.formatDuration(endTime));
                    }
                    startPosition = newStart;
                    endPosition = newEnd;
                }
            }
        });
        prepareVideo();
    }

    private String[] ffmpegArgs;
    boolean ended;

    // Start and duration are in seconds.
    public void cropAudio(int startTime, int duration, String inputVideoFile, String outputFile) {

        // The user can't cancel the dialog; each branch of the FFmpeg callback dismisses it.
        progressDialog = new Dialog(this, R.style.DialogTheme_dark);
        progressDialog.setContentView(R.layout.auto_crop_dialog);
        progressDialog.setCancelable(false);
        TextView tvProgressMsg = progressDialog.findViewById(R.id.tv_progress_msg);
        tvProgressMsg.setText("Please Wait...");

        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {

                progressDialog.show();

            }

        }

        // -y overwrites an existing output; -ss and -t placed before -i seek the input to the
        // start and limit the length to the given seconds; -f mp3 with -ab 320k sets the format
        // and bitrate; -vn drops the video stream.
        ffmpegArgs = new String[]{
                "-y",
                "-ss", String.valueOf(startTime),
                "-t", String.valueOf(duration),
                "-i", inputVideoFile,
                "-f", "mp3",
                "-ab","320k",
                "-vn",
                outputFile};

            FFmpeg.executeAsync(ffmpegArgs, new ExecuteCallback() {


            @Override
            public void apply(long executionId, int returnCode) {
                // On success the MP3 is handed to the media scanner so it shows up in media
                // queries, and then the activity closes; this only happens while the progress
                // dialog is still showing.
                if (returnCode == 0) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        MediaScannerConnection.scanFile(AudioExtractActivity.this,
                                new String[]{outputPath}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.e("ExternalStorage", "Scanned " + path + ":");
                                        Log.e("ExternalStorage", "-> uri=" + uri);
                                    }
                                });
                        finish();

                    }


                } else if (returnCode == 255) {
                    // Return code 255 is treated as a user cancel, so the dialog closes with no
                    // toast.
                    Log.i("mobile-ffmpeg", "Async command execution cancelled by user.");
                    progressDialog.dismiss();
                } else {
                    Log.i("mobile-ffmpeg", String.format("Async command execution failed with returnCode=%d.", returnCode));
                    progressDialog.dismiss();
                    Toast.makeText(AudioExtractActivity.this, "File not supported!", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }


    /**
     * If the video is playing, this pauses it and shows the play icon; otherwise it shows the
     * pause icon and starts playback.
     */
    public void togglePlayPause() {

        playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setVisibility(View.VISIBLE);
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_player_play));
        } else {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
            videoView.start();
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the poll thread that onPrepared started.
        prepared = false;
    }

    /**
     * Volatile because the main thread writes it (in onPrepared and onDestroy) and the poll thread
     * reads it.
     */
    volatile boolean prepared = false;

    public void prepareVideo() {
        if (videoView.isPlaying()) {
            videoView.seekTo(0);

        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;

                // The poll loop ends when the position reaches this duration or when prepared
                // turns false.
                final int finalTime = videoView.getDuration();
                totalDuration = mp.getDuration();
                totalTimeText.setText(AppConstants.formatDuration(finalTime));
                // Polls playback and pauses once the selected end position is reached.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        do {
                            // The check is posted to the UI thread, where the VideoView is driven;
                            // with the 30 ms sleep it runs about 33 times a second.
                            playTimeText.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (videoView.isPlaying()) {
                                        if (videoView.getCurrentPosition() >= endPosition) {
                                            pauseVideo();
                                        }
                                    }

                                    if (seekToStartPending) {
                                        videoView.seekTo(0);
                                        seekToStartPending = false;
                                    }
                                }
                            });
                            try {
                                Thread.sleep(30L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!prepared) {
                                return;
                            }

                        } while (videoView.getCurrentPosition() < finalTime);

                    }
                }).start();
            }

        });

        // Reaching the end of the file also goes through pauseVideo, so ended is set in both
        // cases.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                pauseVideo();
            }
        });

        videoView.setVideoPath(videoUri);
        totalTimeText.setText(AppConstants.formatDuration(videoView.getDuration()));

    }

    public void pauseVideo() {
        videoView.pause();
        ended = true;
    }

    boolean trimming = false;

    String outputPath;

    public void startExtraction() {
        if (!videoUri.equals("")) {
            pauseVideo();
            Log.i("viewVideoPath",videoUri + ":::");
            rotation = 0;
            // Freezes the range listener so startTime and endTime can't change while FFmpeg runs.
            trimming = true;
            // Rotation is read only on API 17 and later, where the rotation metadata key exists;
            // on older versions it stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(videoUri);
                mediaMetadataRetriever.getFrameAtTime();
                String rot = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A file without a rotation tag keeps rotation 0. Integer.parseInt throws if the
                // tag is not a plain integer.
                if (rot != null) {
                    rotation = Integer.parseInt(rot.trim());
                    Log.e("Rotation", rot);
                }
            }

            // endTime 0 means the end thumb was never moved, so the full duration is used.
            if (endTime == 0) {
                endTime = totalDuration;

            }


            // The millisecond timestamp gives each extraction its own file name.
            outputPath = outputDir + File.separator + System.currentTimeMillis()+".mp3";

            // Integer division truncates to whole seconds: start 12500 ms and end 47800 ms give
            // -ss 12 and -t 35, so each end can shift by up to a second.
            cropAudio(startTime/1000, (endTime-startTime)/1000, videoUri, outputPath);

        }
    }


    /**
     * Last start-thumb value in milliseconds; it stays 0 until the start thumb is moved, so
     * extraction starts at the beginning of the file by default.
     */
    public int startTime = 0;
    Intent launchIntent = getIntent();

}
