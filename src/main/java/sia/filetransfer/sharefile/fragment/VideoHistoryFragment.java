/*
 * Lists video files received into the app's `Sender/video` folder. `onCreateView` builds the
 * folder path, binds the list and the empty-state views, then starts a task. The task scans the
 * folder on a background thread and keeps files whose path contains one of ten extensions. It then
 * shows either the single-column list or the empty view on the main thread.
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

import sia.filetransfer.sharefile.adapter.VideoHistoryAdapter;
import sia.filetransfer.sharefile.appinfo.AppItem;
import sia.filetransfer.sharefile.utils.StoragePaths;

public class VideoHistoryFragment extends Fragment {
    ArrayList<AppItem> fileItems = new ArrayList<>();
    RecyclerView recyclerView;
    View rootView;

    ArrayList<File> fileList = new ArrayList<>();

    RelativeLayout emptyView;
    private String mediaPath;

    /**
     * A new task is made for each load, so each run gets its own item list.
     */
    private void loadVideoFiles() {
        (new LoadVideoTask()).execute();
    }
    private void bindViews(View rootView) {
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.rvAllData);
        this.emptyView = (RelativeLayout) rootView.findViewById(R.id.rlNoData);
    }

    private void initPath() {
        // For a root of `/sdcard` this gives `/sdcard/Sender/video`.
        this.mediaPath = StoragePaths.getRootPath() + File.separator + "Sender" + File.separator + "video";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_all_history, container, false);
        this.initPath();
        this.bindViews(this.rootView);
        // Runs after `bindViews`, because `onPostExecute` uses `recyclerView` and `emptyView`.
        this.loadVideoFiles();

        return this.rootView;
    }

    public class LoadVideoTask extends AsyncTask<Void, Void, Void> {
        ArrayList<AppItem> items = new ArrayList<>();
        AppItem ai;

        @Override
        public Void doInBackground(Void... params) {
            File root = new File("" + VideoHistoryFragment.this.mediaPath);
            // `listFiles()` returns null when the folder is missing or is not a directory. The
            // `.length` check then throws, the outer catch swallows it, and the empty view is
            // shown.
            File[] fileNames = root.listFiles();

            try {
                if (fileNames.length != 0) {
                    for(int i = 0; i < fileNames.length; ++i) {
                        String filePath = fileNames[i].getAbsolutePath();
                        String name = fileNames[i].getName();

                        try {
                            // Each extension is matched as a substring anywhere in the absolute
                            // path and is case-sensitive. So `clip.mp4.tmp` is listed while
                            // `clip.MP4` is not, and `.gif` files count as videos here.
                            if (filePath.contains(".mp4") || filePath.contains(".3gp") || filePath.contains(".ogg") || filePath.contains(".wmv") || filePath.contains(".flv") || filePath.contains(".avi") || filePath.contains(".mpe") || filePath.contains(".vob") || filePath.contains(".gif") || filePath.contains(".mkv")) {
                                this.ai = new AppItem();
                                // The full path goes in `name` and the bare file name in `label`.
                                // The size is the file length in bytes.
                                this.ai.setName(filePath);
                                this.ai.setLabel(name);
                                this.ai.setSize(fileNames[i].length());
                                this.items.add(this.ai);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The empty view is `GONE` when at least one file matched, and visible otherwise.
            VideoHistoryFragment.this.emptyView.setVisibility(this.items.size() > 0 ? View.GONE : View.VISIBLE);

            VideoHistoryAdapter allFileAdapter = new VideoHistoryAdapter(VideoHistoryFragment.this.getActivity(), this.items);
            VideoHistoryFragment.this.recyclerView.setHasFixedSize(true);
            // A grid with a span of 1 lays the items out as a single column.
            VideoHistoryFragment.this.recyclerView.setLayoutManager(new GridLayoutManager(VideoHistoryFragment.this.getActivity(), 1));
            VideoHistoryFragment.this.recyclerView.setAdapter(allFileAdapter);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // `items` is initialized at declaration, so it is never null. Unlike the music task,
            // this task does not clear the list in `doInBackground`, so this is its only reset.
            if(this.items != null) {
                if(this.items.size() > 0) {
                    this.items.clear();
                }

            }
        }
    }
}
