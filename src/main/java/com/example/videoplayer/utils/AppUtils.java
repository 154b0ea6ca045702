package com.example.videoplayer.utils;

/**
 * App-wide constants of the player screens.
 */
public class AppUtils {

    /**
     * Publisher name searched in the store by the drawer's "More apps" item.
     */
    public static String developerName = "Example Apps";
}
