package sia.filetransfer.sharefile.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sia.filetransfer.sharefile.model.TransferRecord;

/**
 * The videos of the media library for the Video tab, and size text.
 */
public class MediaUtils {

    /**
     * One TransferRecord per video: code = id, tag = mime type, the name of the folder holding it
     * (the tab's section), name = title, the file name (shown), mime, the file path, the size in
     * bytes and the duration in ms.
     */
    public static List<TransferRecord> getVideoList(Context context) {
        ArrayList<TransferRecord> videos = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Video.Media.DISPLAY_NAME);
        if (cursor == null) {
            return videos;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(4);
                if (path == null) {
                    continue;
                }
                File parent = new File(path).getParentFile();
                videos.add(new TransferRecord(cursor.getInt(0), cursor.getString(3), parent == null ? null : parent.getName(),
                        cursor.getString(1), cursor.getString(2), cursor.getString(3), path, cursor.getLong(5), cursor.getLong(6)));
            }
        } finally {
            cursor.close();
        }
        return videos;
    }

    public static String formatSize(long size) {
        return StoragePaths.formatSize(size);
    }
}
