/*
 * Holds process-wide storage paths and server switches in static fields that the HTTP handlers
 * read on each request.
 */
package sia.filetransfer.pcserver;

import android.os.Environment;

public final class AppConfig {
public static String wsDirName="/.ws/";
/**
 * Built once at class load from external storage plus wsDirName, so a later change to wsDirName
 * does not move this path or the cache, root and temp paths derived from it below.
 */
public static String rootStorageDir=Environment.getExternalStorageDirectory()+wsDirName;
public static class Settings {
public static boolean allowDelete=true;
public static boolean allowUpload=true;
public static boolean allowDownload=true;
public static final String cacheDir=rootStorageDir+"cache/";
public static int httpPort=7766;
public static int fallbackPort=8866;
public static final String rootDir=rootStorageDir+"root/";
public static final String tempDir=rootDir+"temp/";
public static boolean allowRename=true;
public static boolean allowCreateDir=true;
public static String pathSeparator="/";
}
}
