/*
 * Keeps the player's settings in one private SharedPreferences file, "video_player_settings", and
 * reads and writes single values through typed getters and setters keyed by the KEY_ constants.
 * Every put opens its own editor and saves with apply(). A later get in the same process therefore
 * sees the value at once, while the write to disk goes on in the background.
 */
package com.example.videoplayer.VideoPlayer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The video player's saved state: sound-effect values, volume, the resume choice and, per file,
 * the last playback position (KEY_POSITION_PREFIX + path).
 */
public class PlayerSettings {
    public static final String KEY_BAND_LEVEL = "band_level_";
    public static final String KEY_EQ_ENABLED = "eq_enabled";
    public static final String KEY_BASS_STRENGTH = "bass_strength";
    public static final String KEY_VIRTUALIZER_STRENGTH = "virtualizer_strength";
    public static final String KEY_REVERB_PRESET = "reverb_preset";
    public static final String KEY_PAN = "pan";
    public static final String KEY_STREAM_VOLUME = "stream_volume";
    public static final String KEY_RESUME_DEFAULT = "resume_default";
    public static final String KEY_RESUME_CHOSEN = "resume_chosen";
    public static final String KEY_VOLUME = "volume";
    public static final String KEY_PRESET_NAME = "preset_name";
    public static final String KEY_POSITION_PREFIX = "position_";
    public static final String KEY_VOLUME_PROGRESS = "volume_progress";

    private SharedPreferences prefs;

    private PlayerSettings(Context context) {
        // Context.getSharedPreferences returns the same object for a given name within a process,
        // so every PlayerSettings built here reads and writes the same values.
        prefs = context.getSharedPreferences("video_player_settings", Context.MODE_PRIVATE);
    }

    public static PlayerSettings getInstance(Context context) {
        return new PlayerSettings(context);
    }

    public int getInt(String key, int defValue) {
        // Gives defValue when the key is absent; a key saved under a different type makes
        // SharedPreferences throw ClassCastException.
        return prefs.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        // Storing null removes the key, so a later getString returns its default.
        prefs.edit().putString(key, value).apply();
    }
}
