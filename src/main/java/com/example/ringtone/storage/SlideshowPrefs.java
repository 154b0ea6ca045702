/*
 * Wraps the private SharedPreferences file "slideshow_pref" for string reads and writes.
 * getInstance builds a new wrapper on every call and returns null if construction throws.
 * putString writes synchronously with commit and always returns 0.
 */
package com.example.ringtone.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SlideshowPrefs {

    private SharedPreferences prefs;

    private SlideshowPrefs(Context context, String name, int mode) {
        prefs = context.getSharedPreferences(name, mode);
    }

    static public SlideshowPrefs getInstance(Context context) {

        try {
            return new SlideshowPrefs(context, "slideshow_pref", Context.MODE_PRIVATE);
        } catch (Exception ex) {

        }
        return null;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);

    }

    public int putString(String key, String value) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();

        return 0;
    }
}
