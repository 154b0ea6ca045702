/*
 * Plays one sound at a time from a URL through a single static MediaPlayer, and also offers
 * network-check and dp/sp-to-pixel helpers. playAudio with selected true releases the previous
 * player and prepares a new one asynchronously. With selected false it clears currentUrl and
 * pauses. The player and the index and URL fields are static, so every caller shares one playback
 * state.
 */
package com.example.ringtone.storage;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.example.ringtone.model.Download;

import java.io.IOException;
import java.util.ArrayList;

public class RingtonePlayer {
    public static final RingtonePlayer instance = new RingtonePlayer();
    public static MediaPlayer mediaPlayer;

    /**
     * True whenever an active network exists; whether it is actually connected is not checked.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager;
        try {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception exception) {
            exception.printStackTrace();
            manager = null;
        }

        NetworkInfo info = manager.getActiveNetworkInfo();

        if (info != null)
            return true;

        return false;
    }

    public static float dpToPx(Resources r, float dp) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Rounds by adding 0.5 but keeps the float: 10 dp at density 2.0 gives 20.5.
        return (dp * metrics.density) + 0.5F;
    }


    public static int dpToPixels(Context context, float dpValue) {
        Resources r = context.getResources();
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.75 gives 28.
        return (int) (dpValue * r.getDisplayMetrics().density + 0.5f);
    }


    public static float spToPx(Resources r, float sp) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Uses scaledDensity, so the user's font scale applies. There is no rounding.
        return sp * metrics.scaledDensity;
    }


    public static int playIndex = 0;

    /**
     * Position of the selected sound, -1 when none is selected.
     */
    public static int currentIndex = -1;

    /**
     * URL of the sound that should be playing. The prepared callback compares against it.
     */
    public static String currentUrl = "";

    public static int pendingIndex = -1;

    public static int lastIndex = -1;

    public static ArrayList<String> playlist = new ArrayList<String>();

    public static ArrayList<Download> downloads = new ArrayList<Download>();

    Handler handler = new Handler();


    public void stopAndRelease(MediaPlayer player) {
        if (player == null) {
            return;
        }

        try {
            player.stop();
        } catch (Exception ex) {
            Log.d("ERR", "stopPlaying() = " + ex.getMessage());
        } finally {
            // Released even when stop() throws, as it does on a player that is still preparing.
            player.release();
        }

    }

    String spaceReplacement = "%20";
    String extension = ".mp3";
    String pendingPath = "";

    public void playAudio(String url, boolean selected, final int pos) {
        if (selected) {

            Log.e("rePlayAudio", url);

            if (url == null) {
                return;
            }

            currentIndex = pos;
            currentUrl = url;

            // Releasing the old player before creating the new one keeps at most one player alive.
            stopAndRelease(mediaPlayer);
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(url);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer player) {

                        // pause() cannot stop a player that is still preparing, so a sound
                        // deselected meanwhile (currentUrl cleared) is not started.
                        if (url.equals(currentUrl)) {
                            player.start();
                        }

                    }
                });
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            currentIndex = -1;

            currentUrl = "";

            try {
                // pause() from a state that doesn't allow it throws IllegalStateException, which
                // is only logged.
                mediaPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no network, shows a toast only when showToast is true and returns false. Any exception
     * also gives false.
     */
    public boolean ensureNetwork(Context context, boolean showToast) {
        try {
            if (isNetworkAvailable(context)) {
                return true;
            }

            if (showToast) {
                Toast.makeText(context, "Data/Wifi Not Available", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
