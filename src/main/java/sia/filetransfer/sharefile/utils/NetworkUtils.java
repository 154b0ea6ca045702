package sia.filetransfer.sharefile.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device's profile as peers see it: display name, avatar index and the generated hotspot
 * name. The name is kept as preference "host_name" of the "properties" file, the same entry
 * TransferService reads for the file server's name. The callers use several names for one value:
 * getDeviceName, getSavedName, getUserName and getDeviceType all read the display name.
 */
public class NetworkUtils {

    private static final String PREFS = "properties";
    private static final String KEY_NAME = "host_name";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_HOTSPOT = "hotspot_name";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved display name, or an empty string when none is saved. */
    public static String getDeviceName(Context context) {
        return prefs(context).getString(KEY_NAME, "");
    }

    public static void setDeviceName(Context context, String name) {
        prefs(context).edit().putString(KEY_NAME, name).commit();
    }

    public static String getSavedName(Context context) {
        return getDeviceName(context);
    }

    public static void saveName(Context context, String name) {
        setDeviceName(context, name);
    }

    public static String getUserName(Context context) {
        return getDeviceName(context);
    }

    public static void saveUserName(Context context, String name) {
        setDeviceName(context, name);
    }

    /** The name this device announces to its peers. */
    public static String getDeviceType(Context context) {
        return getDeviceName(context);
    }

    public static int getAvatarIndex(Context context) {
        return prefs(context).getInt(KEY_AVATAR, 0);
    }

    public static int getSavedAvatar(Context context) {
        return getAvatarIndex(context);
    }

    public static void saveAvatar(Context context, int index) {
        prefs(context).edit().putInt(KEY_AVATAR, index).commit();
    }

    /** The generated hotspot name, or null when none was made yet. */
    public static String getHotspotName(Context context) {
        return prefs(context).getString(KEY_HOTSPOT, null);
    }

    public static void setHotspotName(Context context, String name) {
        prefs(context).edit().putString(KEY_HOTSPOT, name).commit();
    }

    /** The generated hotspot name, or an empty string when none was made yet. */
    public static String getPreferenceName(Context context) {
        String name = getHotspotName(context);
        return name == null ? "" : name;
    }

    public static void setPreferenceName(Context context, String name) {
        setHotspotName(context, name);
    }
}
