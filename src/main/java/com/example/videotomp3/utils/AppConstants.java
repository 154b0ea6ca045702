/*
 * Holds shared static settings: the permission sets for camera and storage, the app's output
 * folders under external storage, and a duration formatter.
 */
package com.example.videotomp3.utils;

import android.Manifest;
import android.os.Environment;

public class AppConstants {

    public static int launchCount = 1;

    private static String appFolderName = "VideoConverter";

    public static String [] cameraPermissions = {Manifest.permission.CAMERA};
    public static String [] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};

    public static int requestCode = 0;

    /**
     * Computed once when the class loads. Each output folder appends its name directly, so
     * rootDirectory + "GIF" gives the external storage path followed by /VideoConverter/GIF.
     */
    private final static String rootDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + appFolderName + "/";

    public final static String gifDirectory = rootDirectory + "GIF";
    public final static String imageDirectory = rootDirectory + "Image";
    public final static String videoDirectory = rootDirectory + "Video";
    public final static String audioDirectory = rootDirectory + "Audio";

    /**
     * Hours are subtracted out and not printed: 3,725,000 ms is 3725 s, 62 min and 1 h, so minutes
     * becomes 2 and seconds 5, giving "02:05".
     */
    public static String formatDuration(int milliSeconds) {
        int seconds = milliSeconds /1000;
        int minutes  = seconds/60;
        int hours  = seconds / 3600;
        minutes = minutes - (hours*60);
        seconds = seconds - (hours * 3600) - (minutes * 60);
        String formattedTime =  String.format("%02d:%02d", minutes, seconds);
        return formattedTime;
    }

}
