package com.example.coman;

import android.os.Environment;

import java.io.File;

/**
 * Folder names and paths under the app folder on external storage.
 */
public class StoragePaths {

    // Default music folder name
    public static String defaultMusicFolder = "default_music";

    // Local theme folder name
    public static String localThemeFolder = "local_theme";

    // Ringtone folder name
    public static String ringtoneFolder = "Mbit Ringtone";

    // Temporary audio folder name
    public static String tempAudioFolder = "ffpTempAud";

    // MP3 cutter folder name
    public static String mp3CutterFolder = "Mbit Mp3 Cutter";

    // Video to audio folder name
    public static String videoToAudioFolder = "Mbit Video To Audio";

    // Complete app root directory path
    public static String appRootFolder = Environment.getExternalStorageDirectory() + File.separator + MyApplication.appFolderName;

    // Returns the app folder name
    public final String getAppFolderName() {
        return MyApplication.appFolderName;
    }

    // Returns the base directory path for the app, creating it if needed
    public final String getBaseDirectory() {
        // The result ends with a separator, so folder names are appended directly. The mkdirs
        // result is ignored, and the path is returned even if creation fails.
        String baseDir = Environment.getExternalStorageDirectory().toString()
                + File.separator + getAppFolderName() + File.separator;

        // Create directory if it doesn't exist
        File dir = new File(baseDir);
        if (!dir.exists()) dir.mkdirs();

        return baseDir;
    }

    // Returns the ringtone directory path, creating it if needed
    public String getRingtoneDirectory() {
        // This folder is "Mbit Ringtone", separate from the "Ringtone" folder that
        // MyApplication.setRingtone writes to.
        String ringtoneDir = getBaseDirectory() + ringtoneFolder;

        // Create directory if it doesn't exist
        File dir = new File(ringtoneDir);
        if (!dir.exists()) dir.mkdirs();

        return ringtoneDir;
    }
}
