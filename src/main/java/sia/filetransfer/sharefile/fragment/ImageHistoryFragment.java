/*
 * Lists the image files found in the Sender/image folder under the storage root, one per row.
 * onCreateView resolves the folder path, finds the views and then starts LoadImagesTask. The task
 * scans the folder in the background. Back on the main thread, it shows a no-data layout when
 * nothing matched and installs ImageHistoryAdapter.
 */
package sia.filetransfer.sharefile.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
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

import sia.filetransfer.sharefile.adapter.ImageHistoryAdapter;
import sia.filetransfer.sharefile.appinfo.AppItem;
import sia.filetransfer.sharefile.utils.StoragePaths;

public class ImageHistoryFragment extends Fragment {
    View rootView;

    RecyclerView recyclerView;
    ArrayList<AppItem> imageList = new ArrayList<>();
    ArrayList<File> cachedFiles = new ArrayList<>();
    private String imageDir;
    RelativeLayout noDataLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. imageDir and the views must be set before the task starts, because
        // doInBackground reads imageDir and onPostExecute uses recyclerView and noDataLayout.
        rootView = inflater.inflate(R.layout.fragment_all_history, container, false);
        initImageDir();
        initViews(rootView);
        loadImages();
        return rootView;
    }

    private void loadImages() {
        ImageHistoryFragment.LoadImagesTask mLoadImagesTask = new ImageHistoryFragment.LoadImagesTask();
        mLoadImagesTask.execute();
    }

    public class LoadImagesTask extends AsyncTask<Void, Void, Void> {
        /**
         * The task's own list hides the fragment's imageList field of the same name. This list is
         * the one that gets filled and passed to the adapter.
         */
        ArrayList<AppItem> imageList = new ArrayList<>();
        AppItem currentImage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (imageList != null && imageList.size() > 0) {
                imageList.clear();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            String path = "" + imageDir;
            File f = new File(path);
            // listFiles returns null when the path is missing or is not a directory. files.length
            // then throws, the outer catch swallows the exception, and the list stays empty, so
            // the no-data layout is shown.
            File[] files = f.listFiles();
            try {
                imageList.clear();
                if (files.length != 0) {
                    for (int i = 0; i < files.length; i++) {
                        String filepaths = files[i].getAbsolutePath();
                        try {
                            // Matching is a case-sensitive substring test on the whole path:
                            // photo.JPG is skipped, while a.jpg.bak is kept. The name holds the
                            // absolute path, the label the file name and the size the length in
                            // bytes. A failure on one file is caught, so the other files are still
                            // scanned.
                            if (filepaths.contains(".jpg") || filepaths.contains(".png") || filepaths.contains(".jpeg")) {
                                currentImage = new AppItem();
                                currentImage.setName(filepaths);
                                currentImage.setLabel(files[i].getName());
                                currentImage.setSize(files[i].length());
                                imageList.add(currentImage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread. Visibility is reset first, and the no-data layout is shown
            // only for an empty list.
            noDataLayout.setVisibility(View.GONE);
            if(imageList.size() <= 0){
                noDataLayout.setVisibility(View.VISIBLE);
            }
            ImageHistoryAdapter historyAdapter = new ImageHistoryAdapter(getActivity(), imageList);
            recyclerView.setHasFixedSize(true);
            // A span count of one makes the grid a single column.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
            recyclerView.setAdapter(historyAdapter);
        }
    }


    private void initImageDir() {
        imageDir =
                StoragePaths.getRootPath() + File.separator + "Sender" + File
                        .separator + "image";
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.rvAllData);
        noDataLayout = view.findViewById(R.id.rlNoData);
    }

}
