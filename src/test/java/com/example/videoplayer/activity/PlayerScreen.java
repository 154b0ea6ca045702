package com.example.videoplayer.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.example.coman.MyApplication;
import com.example.videoplayer.VideoPlayer.PlayerSettings;
import com.example.videoplayer.model.VideoItem;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Opens VideoPlayerActivity the way the video list does: MyApplication.sVideoList holds real
 * video files (made once with ffmpeg) and the intent carries the row's index.
 */
final class PlayerScreen {
    static final int DURATION = 60000;
    private static File[] files;

    final ActivityController<VideoPlayerActivity> controller;
    final VideoPlayerActivity activity;

    private PlayerScreen(ActivityController<VideoPlayerActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** The three videos a.mp4, b.mp4, c.mp4 in one folder, playable, listed in MyApplication. */
    static File[] videos() throws IOException {
        if (files == null) {
            File dir = Files.createTempDirectory("player").toFile();
            dir.deleteOnExit();
            files = new File[3];
            for (int i = 0; i < 3; i++) {
                files[i] = TestMedia.video(new File(dir, (char) ('a' + i) + ".mp4"), 1);
                files[i].deleteOnExit();
            }
        }
        VideoPlayerActivity.mediaPlayer = null;
        VideoPlayerActivity.equalizerOn = false;
        VideoPlayerActivity.effectPanelVisible = false;
        VideoPlayerActivity.effectLayout = null;
        VideoPlayerActivity.effectContainer = null;
        VideoPlayerActivity.currentPresetName = "";
        MyApplication.sVideoList.clear();
        for (File f : files) {
            TestMedia.playable(f, DURATION);
            VideoItem item = new VideoItem();
            item.setPath(f.getAbsolutePath());
            item.setTitle(f.getName().replace(".mp4", ""));
            MyApplication.sVideoList.add(item);
        }
        return files;
    }

    /** Starts the player on the given list index and lets its surface appear, as a device does. */
    static PlayerScreen open(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("SELECTED_VIDO_PATH", index);
        PlayerScreen screen = new PlayerScreen(Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(screen.activity.surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle();
        return screen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PlayerSettings settings() {
        return PlayerSettings.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Taps a view of the player screen and lets the main looper run what it posted. */
    void tap(int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    String playing() {
        return activity.currentFilePath.substring(activity.currentFilePath.lastIndexOf('/') + 1);
    }
}
