package sia.filetransfer.sharefile.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import sia.filetransfer.pcserver.media.MusicUtils;
import sia.filetransfer.sharefile.model.TransferDetail;

/**
 * The songs of the media library for the Music tab, their album art, and duration and size text.
 */
public class FileSizeFormatter {

    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    /**
     * One TransferDetail per song (media rows marked as music), by title: title, album, file path,
     * size in bytes, duration in ms, song id and album id (for getArtwork), file name and mime
     * type.
     */
    public static List<TransferDetail> loadMusic(Context context) {
        ArrayList<TransferDetail> songs = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.MIME_TYPE};
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            return songs;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(6);
                if (path == null) {
                    continue;
                }
                TransferDetail song = new TransferDetail();
                song.setSongId(cursor.getLong(0));
                song.setTitle(cursor.getString(1));
                song.setAlbum(cursor.getString(2));
                song.setAlbumId(cursor.getLong(3));
                song.setDuration(cursor.getLong(4));
                song.setSize(cursor.getLong(5));
                song.setFilePath(path);
                song.setFileName(cursor.getString(7));
                song.setMimeType(cursor.getString(8));
                songs.add(song);
            }
        } finally {
            cursor.close();
        }
        return songs;
    }

    /**
     * The album art of a song, from its album, else from the song itself; null when there is none,
     * or the music icon when allowDefault is set.
     */
    public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault) {
        ContentResolver resolver = context.getContentResolver();
        Uri[] sources = {ContentUris.withAppendedId(ALBUM_ART, albumId),
                Uri.parse("content://media/external/audio/media/" + songId + "/albumart")};
        for (Uri source : sources) {
            try (InputStream in = resolver.openInputStream(source)) {
                Bitmap art = in == null ? null : BitmapFactory.decodeStream(in);
                if (art != null) {
                    return art;
                }
            } catch (Exception ignored) {
                // no art at this source
            }
        }
        return allowDefault ? BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_music) : null;
    }

    /** "mm:ss", e.g. 65000 gives "01:05". */
    public static String formatDuration(long durationMs) {
        return MusicUtils.formatDuration(durationMs);
    }

    public static String formatSize(long size) {
        return StoragePaths.formatSize(size);
    }

    /** The album-art Uri of the song stored at the file, or null when the library has no such song. */
    public static Uri toUri(File file, Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(ALBUM_ART, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }
}
