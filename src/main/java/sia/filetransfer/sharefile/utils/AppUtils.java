package sia.filetransfer.sharefile.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.TypedValue;

import com.example.coman.MyApplication;
import com.mpclassic.mpc.hd.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import sia.filetransfer.sharefile.model.AppEntry;

/**
 * Shared helpers of the file-sharing part: request codes, the avatar pictures, the app context,
 * the buzz vibration, folder expansion for sending and the progress dialog shown while deleting.
 */
public class AppUtils {

    /** Request code for the profile screen; its answer comes back with SETTINGS_REQUEST_CODE. */
    public static final int PERMISSION_REQUEST_CODE = 1001;
    /** Result code the profile screen sets when it saved the profile. */
    public static final int SETTINGS_REQUEST_CODE = 1002;
    /** Request code for the location settings screen. */
    public static final int FILE_REQUEST_CODE = 1003;

    /** Avatar pictures, indexed by the saved avatar index. */
    public static final int[] avatarIds = {R.drawable.avatar_0, R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3};

    private static ProgressDialog progressDialog;

    public static Context getContext() {
        return MyApplication.getAppContext();
    }

    public static float dpToPx(Resources resources, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /** Vibrates twice, as the buzz a peer sent to the named device. */
    public static void vibrate(String deviceName) {
        Logger.d("Buzz", "Buzz for " + deviceName);
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(new long[]{0, 400, 200, 400}, -1);
        }
    }

    /**
     * Adds one entry for every file under dir, sorted by name, to out. Each entry carries the
     * folder's transfer key md5Key as its path and, as its label, the folder it goes into on the
     * receiving side: name for files directly in dir, name/sub/... for files below.
     */
    public static void collectFiles(File dir, ArrayList<AppEntry> out, String md5Key, String name) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, out, md5Key, name + "/" + child.getName());
            } else {
                AppEntry entry = new AppEntry();
                entry.setPackageName(child.getAbsolutePath());
                entry.setPath(md5Key);
                entry.setLabel(name);
                entry.setIcon(child.getName());
                entry.setInstallTime(child.length());
                entry.setIndex(3);
                out.add(entry);
            }
        }
    }

    /** Total size in bytes of the files under a folder. */
    public static long getFolderSize(File dir) {
        return FileUtils.sizeOfDirectory(dir);
    }

    public static void showProgressDialog(Context context, String message) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }
}
