package sia.filetransfer.sharefile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the file-sharing screens (for now only "key_notification"), in the same shape as
 * com.example.ringtone.storage.SlideshowPrefs.
 */
public class SenderPrefs {

    private SharedPreferences prefs;

    private SenderPrefs(Context context, String name, int mode) {
        prefs = context.getSharedPreferences(name, mode);
    }

    public static SenderPrefs getInstance(Context context) {
        return new SenderPrefs(context, "sender_pref", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /** Writes synchronously; the result is always 0. */
    public int putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
        return 0;
    }
}
