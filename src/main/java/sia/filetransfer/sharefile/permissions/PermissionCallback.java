package sia.filetransfer.sharefile.permissions;

/**
 * Told by PermissionHelper.check once every asked permission is held.
 */
public abstract class PermissionCallback {

    public abstract void onGranted();
}
