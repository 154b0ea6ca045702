package sia.filetransfer.sharefile.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Runtime permission check. When every permission is held, the callback's onGranted runs at once;
 * otherwise the missing ones are requested from the user, once per activity instance. The caller
 * checks again when it resumes after the system dialog, and a refusal leaves it waiting.
 */
public final class PermissionHelper {
    static final int REQUEST_CODE = 6739;

    private static final Set<Activity> asked = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    private PermissionHelper() {
    }

    /**
     * @param rationale not shown by this helper (callers pass null)
     * @param options   not used by this helper (callers pass null)
     */
    public static void check(Activity activity, String[] permissions, String rationale, Object options, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted();
        } else if (asked.add(activity)) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
