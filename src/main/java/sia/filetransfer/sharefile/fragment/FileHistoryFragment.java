/*
 * Lists the files in the Sender/other folder under the storage root whose path contains one of
 * five document extensions, and shows them in a one-column list. onCreateView sets folderPath,
 * binds the views, then starts LoadHistoryTask. The task's background step reads folderPath,
 * builds AppItems with an icon chosen by suffix, and fills the task's own items list.
 * onPostExecute then runs on the main thread, toggles the no-data layout and installs a
 * DocumentAdapter over that list, so the path must be set and the views bound before the task
 * starts.
 */
package sia.filetransfer.sharefile.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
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

import sia.filetransfer.sharefile.adapter.DocumentAdapter;
import sia.filetransfer.sharefile.appinfo.AppItem;
import sia.filetransfer.sharefile.utils.StoragePaths;

/**
 * Lists the documents found directly in the Sender/other folder under the storage root.
 */
public class FileHistoryFragment extends Fragment {



    RecyclerView recyclerView;
    View rootView;
    RelativeLayout noDataLayout;

    /**
     * Absolute path of Sender/other, written by initFolderPath on the main thread and read on the
     * background thread by LoadHistoryTask.
     */
    private String folderPath;



    ArrayList<AppItem> pickedItems = new ArrayList<>();
    ArrayList<File> pickedFiles = new ArrayList<>();
    public FileHistoryFragment() {

    }
    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap, and setting the
     * bounds to the canvas size makes it fill that bitmap exactly.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // createBitmap throws when either size is zero or less, so drawables with no intrinsic
        // size cannot be converted.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void loadFiles() {


        // Each call creates a new task with its own items list, since one AsyncTask instance can
        // be executed only once.
        new LoadHistoryTask().execute();

    }
    private void initViews(View rootView)
    {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rvAllData);
        noDataLayout = (RelativeLayout) rootView.findViewById(R.id.rlNoData);
    }

    private void initFolderPath()
    {
           // For a root of "/storage/emulated/0" this gives "/storage/emulated/0/Sender/other".
           this.folderPath = StoragePaths.getRootPath() + File.separator  +"Sender" + File.separator +"other";
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_all_history, container, false);
        // The path is set first because the task reads it, and the views are bound before the task
        // can deliver its result to noDataLayout and recyclerView.
        initFolderPath();
        initViews(rootView);
        loadFiles();

        return this.rootView;
    }

    /**
     * The rows live in this task's items list, not in the fragment's fields, and currentItem is
     * replaced for each matching file.
     */
    public class LoadHistoryTask extends AsyncTask<Void,Void,Void> {

        ArrayList<AppItem> items = new ArrayList<>();
        AppItem  currentItem;
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A task instance starts with a fresh list, so this clear only matters if the same
            // task is run again.
            if (items != null && items.size() > 0)
                items.clear();

        }

        @Override
        public Void doInBackground(Void... voids) {

            // Concatenation turns a null folderPath into the text "null", so initFolderPath has to
            // run before execute.
            String path =  "";
            path += folderPath;
            File f = new File(path);
            // listFiles returns null when the folder is missing or unreadable. The length check
            // then throws, the catch absorbs it, and the list stays empty, so the no-data view is
            // shown.
            File[] files = f.listFiles();
            try {
                items.clear();
                // An empty folder falls through with nothing added, so onPostExecute shows the
                // no-data layout.
                if (files.length == 0) {

                }
                else {

                    for (int i = 0; i < files.length; i++) {
                        String fileAbs = files[i].getAbsolutePath();
                        String fileName = files[i].getName();
                        long fileSze = files[i].length();
                        // The extension is matched anywhere in the path, so a name like
                        // "notes.txt.bak" is listed. Such names fall through every endsWith check
                        // below and keep no icon.
                        if(fileAbs.contains(".txt") || fileAbs.contains(".docx") || fileAbs.contains(".xlsx") || fileAbs.contains(".pdf") || fileAbs.contains(".zip") ) {
                            currentItem = new AppItem();
                            currentItem.setLabel(fileName);
                            currentItem.setName(fileAbs);
                            currentItem.setSize(fileSze);
                            // The first matching suffix wins, so "report.docx" ends in "docx" and
                            // gets ic_zip, while "data.xlsx" gets ic_excel.
                            if (fileName.endsWith("txt")) {
                                // Fragment.getResources throws when the fragment is no longer
                                // attached, and the outer catch then ends the scan with only the
                                // rows added so far.
                                currentItem.setIcon(drawableToBitmap(FileHistoryFragment.this.getResources().getDrawable(R.drawable.ic_text)));
                            } else if (fileName.endsWith("pdf")) {
                                currentItem.setIcon(drawableToBitmap(FileHistoryFragment.this.getResources().getDrawable(R.drawable.ic_pdf)));
                            } else if (fileName.endsWith("zip")) {
                                currentItem.setIcon(drawableToBitmap(FileHistoryFragment.this.getResources().getDrawable(R.drawable.ic_zip)));
                            } else if (fileName.endsWith("rar")) {
                                currentItem.setIcon(drawableToBitmap(FileHistoryFragment.this.getResources().getDrawable(R.drawable.ic_zip)));
                            } else if (fileName.endsWith("docx")) {
                                currentItem.setIcon(drawableToBitmap(FileHistoryFragment.this.getResources().getDrawable(R.drawable.ic_zip)));
                            } else if (fileName.endsWith("xlsx")) {
                                currentItem.setIcon(drawableToBitmap(FileHistoryFragment.this.getResources().getDrawable(R.drawable.ic_excel)));
                            } else if (fileName.endsWith("doc")) {
                                currentItem.setIcon(drawableToBitmap(FileHistoryFragment.this.getResources().getDrawable(R.drawable.ic_zip)));
                            } else if (fileName.endsWith("xls")) {
                                currentItem.setIcon(drawableToBitmap(FileHistoryFragment.this.getResources().getDrawable(R.drawable.ic_excel)));
                            }
                            // The item is added even when no suffix matched, so such rows have no
                            // icon set.
                            items.add(currentItem);
                        }
                    }
                }


            }
            catch (Exception e)
            {
                // This catch wraps the whole loop, so one failing file stops the scan and the
                // files after it are not listed.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            // Runs on the main thread after loading. A new adapter is built on every run.
            FileHistoryFragment.this.noDataLayout.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
            // The adapter gets the task's items list itself, so this list backs the displayed
            // rows.
            DocumentAdapter docAdapter = new DocumentAdapter(FileHistoryFragment.this.getActivity(), items);
            recyclerView.setHasFixedSize(true);
            // A span count of 1 lays the grid out as a single column.
            recyclerView.setLayoutManager(new GridLayoutManager(FileHistoryFragment.this.getActivity(),1));
            recyclerView.setAdapter(docAdapter);
        }


    }

}
