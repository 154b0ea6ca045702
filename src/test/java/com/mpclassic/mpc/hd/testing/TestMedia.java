package com.mpclassic.mpc.hd.testing;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Real media files made with Debian's ffmpeg, registered in {@link FakeMediaStore} and with Robolectric's MediaPlayer. */
public final class TestMedia {
    private TestMedia() {
    }

    /** Runs ffmpeg with the given arguments (after -y) and returns the last one, the output file. */
    public static File ffmpeg(String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        File out = new File(args[args.length - 1]);
        out.getParentFile().mkdirs();
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + log);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** An mp3 of the given length: a sine tone. */
    public static File mp3(File file, int seconds) {
        return ffmpeg("-f", "lavfi", "-i", "sine=d=" + seconds, "-b:a", "64k", file.getPath());
    }

    /** A small video with sound (mp4, mkv, 3gp... by the file's extension). */
    public static File video(File file, int seconds) {
        return ffmpeg("-f", "lavfi", "-i", "testsrc=d=" + seconds + ":s=160x120:r=10", "-f", "lavfi", "-i", "sine=d=" + seconds,
                "-shortest", file.getPath());
    }

    /** A small picture (png or jpg by the file's extension). */
    public static File image(File file) {
        return ffmpeg("-f", "lavfi", "-i", "testsrc=s=64x48", "-frames:v", "1", file.getPath());
    }

    /** Lets Robolectric's MediaPlayer play the file (by path and by file:// Uri) for the given duration. */
    public static void playable(File file, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()), info);
    }

    private static Uri add(Uri table, File file, String title, ContentValues v) {
        v.put("_data", file.getAbsolutePath());
        v.put("title", title);
        v.put("_display_name", file.getName());
        v.put("_size", file.length());
        v.put("date_added", file.lastModified() / 1000);
        v.put("bucket_display_name", file.getParentFile().getName());
        v.put("bucket_id", String.valueOf(file.getParent().hashCode()));
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
    }

    /** A music row (is_music=1) for the file, also made playable. */
    public static Uri addAudio(File file, String title, String artist, int durationMs) {
        ContentValues v = new ContentValues();
        v.put("artist", artist);
        v.put("album", "album");
        v.put("duration", durationMs);
        v.put("is_music", 1);
        v.put("mime_type", "audio/mpeg");
        playable(file, durationMs);
        return add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file, title, v);
    }

    /** A video row for the file, also made playable. */
    public static Uri addVideo(File file, String title, int durationMs) {
        ContentValues v = new ContentValues();
        v.put("artist", "<unknown>");
        v.put("album", file.getParentFile().getName());
        v.put("duration", durationMs);
        v.put("mime_type", "video/mp4");
        v.put("resolution", "160x120");
        playable(file, durationMs);
        return add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, title, v);
    }

    /** An image row for the file. */
    public static Uri addImage(File file) {
        ContentValues v = new ContentValues();
        v.put("mime_type", file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        return add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, file.getName(), v);
    }
}
