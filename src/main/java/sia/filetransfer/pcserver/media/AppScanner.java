/*
 * Builds lists of installed non-system apps as VideoItem records and serves them one 25-item page
 * at a time. listUserApps gathers packages through collectUserPackages, then turns each one into
 * an item holding its label, uid, rendered icon bitmap, package name (in the album field), APK
 * path and formatted size. loadAppPage rebuilds that full list on every call and slices it using
 * the shared LoadHandler.appsOffset and appsEnabled fields. It also caches each page icon as a PNG
 * under the external storage .ws/.temp directory. Successive calls walk forward through the list
 * because the offset persists between them.
 */
package sia.filetransfer.pcserver.media;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.handlers.LoadHandler;
import sia.filetransfer.pcserver.video.model.VideoItem;

public class AppScanner {

    public static List<VideoItem> listUserApps(Context context) {
        Log.d("TAG", "All Appp");
        List<VideoItem> lst_apps = new ArrayList<>();
        PackageManager pkManager = context.getPackageManager();
        ArrayList<PackageInfo> lst_pkInfo = new ArrayList<>();
        // Fills the list in place; it is cleared first, so it holds only this scan's packages.
        collectUserPackages(lst_pkInfo, pkManager);

        List<VideoItem> lst_AppItem = new ArrayList<>();
        Log.d("Tag", "PackageSize=" + lst_pkInfo.size());
        for (int i = 0; i < lst_pkInfo.size(); i++) {
            VideoItem app = new VideoItem();
            app.setTitle(String.valueOf(lst_pkInfo.get(i).applicationInfo.loadLabel(context.getPackageManager())));
            String packageName = String.valueOf(lst_pkInfo.get(i).applicationInfo.packageName);
            // The uid becomes the item id and the loop index its 0-based position, which
            // loadAppPage copies onto page items.
            app.setId(String.valueOf(lst_pkInfo.get(i).applicationInfo.uid));
            app.setPosition(i);

            Drawable appIcon = lst_pkInfo.get(i).applicationInfo.loadIcon(context.getPackageManager());
            // The icon is drawn at its intrinsic size onto a new ARGB_8888 bitmap so it can later
            // be written out as a PNG.
            Bitmap bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            appIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            appIcon.draw(canvas);
            app.setThumbnail(bitmap);
            app.setThumbnailPath("");
            // The package name is kept in the album field; loadAppPage reads it back from there as
            // the cache file name.
            app.setAlbum(packageName);
            String path = "";

            long size = 0;
            // If the package lookup throws, path stays empty and size stays 0, so the item still
            // appears with size text "0 B".
            try {
                path = context.getPackageManager().getApplicationInfo(lst_pkInfo.get(i).packageName, 0).sourceDir;
                File file = new File(context.getPackageManager().getApplicationInfo(lst_pkInfo.get(i).packageName, 0).publicSourceDir);
                size = file.length();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            app.setPath(path);

            app.setSizeText(MusicUtils.formatFileSize(size));
            app.checked = true;
            if (AppConfig.Settings.allowDelete) {
                app.allowDelete = true;
            }
            if (AppConfig.Settings.allowDownload) {
                app.allowDownload = true;
            }
            lst_AppItem.add(app);


        }

        return lst_AppItem;
    }

    /**
     * Keeps only packages whose ApplicationInfo lacks FLAG_SYSTEM. An exception stops the scan but
     * leaves any packages already added in the list.
     */
    private static void collectUserPackages(ArrayList<PackageInfo> pkgInfoArr, PackageManager pkgManager) {

        pkgInfoArr.clear();
        try {
            List<PackageInfo> pkgInfo_list = pkgManager.getInstalledPackages(0);
            for (int m = 0; m < pkgInfo_list.size(); m++) {
                PackageInfo tmp_info = pkgInfo_list.get(m);
                if ((tmp_info.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM)) > 0) {

                } else {
                    pkgInfoArr.add(tmp_info);
                }
            }
        } catch (Exception ec) {
            ec.printStackTrace();
        }


    }

    /**
     * Returns the next page of at most 25 apps, starting at LoadHandler.appsOffset. Each call
     * rescans all apps and renders every icon before slicing, so its cost grows with the number of
     * installed apps, not with the page size.
     */
    public static List<VideoItem> loadAppPage(Context mContext) throws Throwable

    {
        VideoItem app;
        List<VideoItem> appList = new ArrayList<>();
        List<VideoItem> mReturnList = listUserApps(mContext);
        int lastItemNo = 0;
        Log.d("Tag", "AppListSize=" + mReturnList.size());
        // Example with 60 apps and offset 0: 60 > 25, so items 0 to 24 are returned and offset
        // becomes 25; then items 25 to 49 with offset 50; then 60 > 75 fails, so items 50 to 59
        // come back, offset becomes 60 and appsEnabled turns false. A list of exactly offset+25
        // items also takes the final-page branch, and a call after the end returns an empty list.
        if (mReturnList.size() > LoadHandler.appsOffset + 25) {
            lastItemNo = LoadHandler.appsOffset;
            LoadHandler.appsEnabled = true;
            LoadHandler.appsOffset = LoadHandler.appsOffset + 25;
        } else {
            lastItemNo = LoadHandler.appsOffset;
            LoadHandler.appsOffset = mReturnList.size();
            LoadHandler.appsEnabled = false;
        }

        for (int i = lastItemNo; i < LoadHandler.appsOffset; i++) {
            app = new VideoItem();
            Bitmap thumb = mReturnList.get(i).getThumbnail();
            String packageName = mReturnList.get(i).getAlbum();

            // Cached icons live in .ws/.temp on external storage; mkdir below creates only the
            // last level of that path.
            String dirPath = Environment.getExternalStorageDirectory().toString() + "/.ws/";
            if (thumb != null) {
                Log.d("TAG", "THumbImage==" + thumb.toString());
                File mDir = new File(dirPath, ".temp");
                if (!mDir.exists()) {
                    mDir.mkdir();
                }
                // An icon file already present for this package name is reused and not rewritten,
                // so a changed icon keeps its earlier cached image.
                if (!new File(dirPath + "/.temp/", packageName).exists()) {
                    Log.d("", "Temp not exists");
                    File tempFile = new File(mDir.getPath(), packageName);
                    FileOutputStream outStream = null;
                    try {
                        outStream = new FileOutputStream(tempFile.getPath());
                        thumb.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    } catch (Exception e) {
                        // A failed write still yields an item pointing at the cache path; the
                        // finally block runs before continue, so the stream is closed on both
                        // paths.
                        e.printStackTrace();
                        app.setId(mReturnList.get(i).getId());
                        app.setPosition(mReturnList.get(i).getPosition());
                        app.setThumbnailPath(dirPath + ".temp/" + packageName);
                        app.setAlbum(packageName);
                        app.setTitle(mReturnList.get(i).getTitle());
                        app.setSizeText(mReturnList.get(i).getSizeText());
                        app.setPath(mReturnList.get(i).getPath());
                        app.setMediaType("App");
                        appList.add(app);
                        // already added, skip the shared add below
                        continue;
                    } finally {
                        try {
                            if (outStream != null) {
                                outStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("", "Exists==" + packageName);
                }

            }
            // The thumbnail path is set to the cache location even when thumb is null and no file
            // was written.
            app.setId(mReturnList.get(i).getId());
            app.setPosition(mReturnList.get(i).getPosition());
            app.setThumbnailPath(dirPath + ".temp/" + packageName);
            app.setAlbum(packageName);
            app.setTitle(mReturnList.get(i).getTitle());
            app.setSizeText(mReturnList.get(i).getSizeText());
            app.setPath(mReturnList.get(i).getPath());
            app.setMediaType("App");
            appList.add(app);
        }
        return appList;
    }
}
