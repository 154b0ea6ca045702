/*
 * Lists the APK files found in the Sender/app folder under the storage root as rows showing icon,
 * label and size. onCreateView binds the views and then calls setupRecyclerView, which sets the
 * folder path before refreshList runs loadApps, so that order matters. Each refresh rebuilds the
 * apps list from disk and installs a new adapter over it. The empty view is shown whenever the
 * folder yields no item that could be parsed.
 */
package sia.filetransfer.sharefile.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import sia.filetransfer.sharefile.adapter.AppHistoryAdapter;
import sia.filetransfer.sharefile.appinfo.AppItem;
import sia.filetransfer.sharefile.utils.StoragePaths;

public class AppHistoryFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    RelativeLayout emptyView;
    ArrayList<AppItem> apps = new ArrayList<>();
    private String appDir;


    private void bindViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.rvAllData);
        emptyView = rootView.findViewById(R.id.rlNoData);
    }

    private void setupRecyclerView() {

        // Resolves to the storage root followed by Sender and app, for example root/Sender/app;
        // loadApps reads this path, so it must be set first.
        appDir = StoragePaths.getRootPath() + File.separator +"Sender"+File.separator+ "app";
        recyclerView.setHasFixedSize(true);
        // A single-column grid, so each row holds one app.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        refreshList();
    }

    /**
     * Draws the drawable stretched onto a new 100 by 100 ARGB bitmap, so every icon comes out the
     * same size whatever its own dimensions. Setting the bounds changes the passed drawable as a
     * side effect.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_all_history, container, false);
        bindViews(rootView);
        setupRecyclerView();
        return rootView;
    }

    /**
     * Rebuilds the apps list from the folder: files ending in .apk are parsed with the package
     * manager for icon and label, other files are ignored, and an APK whose parsing throws is
     * skipped without a message.
     */
    public void loadApps() {
        File[] files = new File(appDir).listFiles();
        // listFiles returns null when the folder is missing or unreadable. That case is treated
        // like an empty folder, and the rows of an earlier listing are dropped.
        if(files == null || files.length <= 0){
            apps.clear();
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
            if (files != null && files.length >= 1) {
                // Arrays.asList is backed by the array, so reversing the list reverses files in
                // place and rows appear in the opposite of the listing order.
                Collections.reverse(Arrays.asList(files));
            }
            Log.e("TAGAPPNAME", "name : " + files.length);
            if (files != null) {
                apps.clear();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].getName().endsWith(".apk")) {
                        long size = files[i].length();
                        String appPath = files[i].getAbsolutePath();
                        AppItem appItem = new AppItem();
                        PackageManager pm = getActivity().getPackageManager();
                        // The archive is read without being installed. A file that cannot be
                        // parsed can give a null result, and the exception that follows lands in
                        // the catch below, so that file is skipped.
                        PackageInfo info = pm.getPackageArchiveInfo(appPath, 0);

                        try {
                            // Pointing both source paths at the archive lets loadIcon and
                            // loadLabel read resources from the file itself rather than from an
                            // installed package.
                            info.applicationInfo.sourceDir = appPath;
                            info.applicationInfo.publicSourceDir = appPath;
                            Drawable icon = info.applicationInfo.loadIcon(pm);
                            Bitmap bitmap = drawableToBitmap(icon);
                            String appName = (String) info.applicationInfo.loadLabel(pm);

                            appItem.setPath(files[i].getAbsolutePath());
                            appItem.setLabel(appName);
                            appItem.setIcon(bitmap);
                            appItem.setSize(size);
                            apps.add(appItem);
                        }catch (Exception e){ }
                    }
                }
            }
            // Covers a folder with files but no usable APK, for example one holding only text
            // files.
            if (apps != null && apps.size() > 0) ;else{
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * A fresh adapter is created over the apps list on every call, so the rows match the latest
     * loadApps result.
     */
    public void refreshList() {
        loadApps();
        AppHistoryAdapter appAdapter = new AppHistoryAdapter(getActivity(), apps);
        recyclerView.setAdapter(appAdapter);
        appAdapter.notifyDataSetChanged();
    }
}
