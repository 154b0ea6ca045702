/*
 * Static wrappers over android.util.Log that drop every message while the public enabled flag is
 * false. Appending "" turns a null message into the text "null".
 */
package com.example.ringtone.storage;

import android.util.Log;

public class Logger {

    public static void info(String tag, String message) {
        if (Logger.enabled) {
            Log.i(tag, message + "");
        }
    }

    public static void error(String tag, String message) {
        if (Logger.enabled) {
            Log.e(tag, message + "");
        }
    }

    public static void debug(String tag, String message) {
        if (Logger.enabled) {
            Log.d(tag, message + "");
        }
    }

    public static boolean enabled = true;
}
