package sia.filetransfer.sharefile.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import sia.filetransfer.pcserver.media.VideoUtils;

/**
 * Where the share screens keep files (the storage root, whose Sender folder holds what arrived),
 * the kind of a file by its extension (type icon, receive folder, viewer) and opening a file in
 * another app.
 */
public class StoragePaths {

    /** Type icons, indexed by getIconIndex: 0 image, 1 audio, 2 video, 3 other, 4 apk. */
    public static int[] iconResIds = {R.drawable.ic_picture, R.drawable.ic_music, R.drawable.ic_media,
            R.drawable.ic_unkown, R.drawable.ic_apk};

    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "aac", "m4a", "ogg", "flac", "amr", "wma", "mid", "opus");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "avi", "flv", "wmv", "mov", "webm", "mpg", "mpeg", "vob", "m4v", "ts");

    /** The storage root: the device's shared (external) storage. */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The same root as getRootPath. */
    public static String getStoragePath() {
        return getRootPath();
    }

    public static String formatSize(long size) {
        return VideoUtils.formatSize(size);
    }

    /** 0 image, 1 audio, 2 video, 3 any other file, 4 apk (the share screens' type codes). */
    public static int getIconIndex(File file) {
        String ext = extension(file.getName());
        if (IMAGE.contains(ext)) {
            return 0;
        }
        if (AUDIO.contains(ext)) {
            return 1;
        }
        if (VIDEO.contains(ext)) {
            return 2;
        }
        return "apk".equals(ext) ? 4 : 3;
    }

    /** The kind of a file by its name: image, audio, video or apk ("image/*" ... "apk/*"), else any. */
    public static String getMimeType(String fileName) {
        switch (getIconIndex(new File(fileName))) {
            case 0:
                return "image/*";
            case 1:
                return "audio/*";
            case 2:
                return "video/*";
            case 4:
                return "apk/*";
            default:
                return "*/*";
        }
    }

    /** Opens the file in an app that views (or, for an apk, installs) it. */
    public static void openFile(File file, Context context) {
        String type = getMimeType(file.getName());
        if ("apk/*".equals(type)) {
            type = "application/vnd.android.package-archive";
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application found to open this file", Toast.LENGTH_LONG).show();
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
