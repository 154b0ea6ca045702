package com.example.videoplayer.VideoPlayer;

import android.content.Context;

/**
 * Screen size in pixels, for fitting the video surface.
 */
public class DisplayUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
