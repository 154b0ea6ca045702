package sia.filetransfer.sharefile.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sia.filetransfer.sharefile.model.TransferTask;

/**
 * The pictures of the media library for the Gallery tab, newest first.
 */
public class ImageLister {

    /**
     * One TransferTask per picture: priority = id, tag = mime type, name = file name, url = its
     * content Uri, path = file path, size in bytes, timestamp = when it was added (ms).
     */
    public static List<TransferTask> loadImages(Context context) {
        ArrayList<TransferTask> images = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_ADDED};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return images;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(3);
                if (path == null) {
                    continue;
                }
                long id = cursor.getLong(0);
                // date_added is in seconds; rows without it take the file's date
                long added = cursor.getLong(5) * 1000L;
                if (added <= 0) {
                    added = new File(path).lastModified();
                }
                images.add(new TransferTask((int) id, cursor.getString(1), cursor.getString(2),
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString(),
                        path, cursor.getLong(4), added));
            }
        } finally {
            cursor.close();
        }
        return images;
    }
}
