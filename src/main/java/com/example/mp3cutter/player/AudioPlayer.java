/*
 * Wraps one MediaPlayer together with a stored file path. setDataSource records the path, and
 * prepare resets the player and loads that path synchronously. Then play, pause, stop, seekTo and
 * the position queries act on it until release.
 */
package com.example.mp3cutter.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

public class AudioPlayer {

    private AssetManager assetManager;
    private MediaPlayer mediaPlayer;
    /**
     * Stays null until setDataSource is called. prepare only prints any exception, which leaves
     * the player unprepared.
     */
    private String dataSource = null;

    public AudioPlayer(Context context) {
        this.mediaPlayer = new MediaPlayer();
        this.assetManager = context.getAssets();
    }

    public void prepare() {
        // Returns the player to the idle state, so a new source can be set even after an earlier
        // prepare or stop.
        this.mediaPlayer.reset();
        try {
            this.mediaPlayer.setDataSource(this.dataSource);
            this.mediaPlayer.prepare();
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void seekTo(long positionMillis) {
        // The millisecond position is narrowed to int, as MediaPlayer.seekTo takes an int.
        this.mediaPlayer.seekTo((int) positionMillis);
    }

    public void setDataSource(String path) {
        this.dataSource = path;
    }

    public int getCurrentPosition() {
        return this.mediaPlayer.getCurrentPosition();
    }

    public void pause() {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return this.mediaPlayer.isPlaying();
    }

    public void play() {
        if (!this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.start();
        }
    }

    public void stop() {
        // After a stop, MediaPlayer needs prepare again before play can start it.
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
    }

    /**
     * Frees the underlying player; this AudioPlayer cannot be used afterwards.
     */
    public void release() {
        this.mediaPlayer.release();
    }
}
