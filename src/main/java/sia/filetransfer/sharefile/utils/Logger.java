/*
 * The many aliases funnel into a few base calls: d, e, warn and verbose here, which each check
 * enabled and write to android.util.Log, and info, debug and error inherited from the parent.
 */
package sia.filetransfer.sharefile.utils;

import android.util.Log;

/**
 * Log helper of the file-sharing screens. It extends the ringtone part's Logger, so info, debug
 * and error(String, String) come from there and every form here obeys the same enabled switch.
 * The one-argument forms log under the tag "Sender".
 */
public class Logger extends com.example.ringtone.storage.Logger {

    private static final String TAG = "Sender";

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        // enabled is read on every call, so changing it takes effect from the next message.
        if (enabled) {
            // Appending "" turns a null message into the text "null", so Log always gets a String.
            Log.d(tag, message + "");
        }
    }

    public static void debug(String message) {
        // This resolves to the parent's two-argument debug, not to d here.
        debug(TAG, message);
    }

    public static void e(String message) {
        if (enabled) {
            Log.e(TAG, message + "");
        }
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void w(String message) {
        warn(TAG, message);
    }

    public static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, message + "");
        }
    }

    public static void info(String message) {
        info(TAG, message);
    }

    public static void verbose(String tag, String message) {
        if (enabled) {
            Log.v(tag, message + "");
        }
    }

    public static void log(String message) {
        d(TAG, message);
    }

    public static void log(String tag, String message) {
        d(tag, message);
    }

    public static void logDebug(String tag, String message) {
        d(tag, message);
    }

    public static void logError(String message) {
        e(message);
    }

    public static void logError(String tag, String message) {
        // Unlike logError(message), which goes to e here, the tagged form goes to the parent's
        // error.
        error(tag, message);
    }

    public static void logWarn(String tag, String message) {
        warn(tag, message);
    }

    public static void logMessage(String message) {
        // logMessage and logNotice both log at info level under the Sender tag.
        info(TAG, message);
    }

    public static void logNotice(String message) {
        info(TAG, message);
    }

    public static void print(String message) {
        d(TAG, message);
    }

    public static void trace(String message) {
        verbose(TAG, message);
    }

    public static void trace(String tag, String message) {
        verbose(tag, message);
    }
}
