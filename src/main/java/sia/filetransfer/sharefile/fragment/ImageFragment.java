/*
 * Shows the device's images in a three-column grid grouped under date headers, and lets the user
 * select, send or delete them. initData loads the list on a worker thread, waits two seconds and
 * posts message 311. The handler then calls displayImages, which sorts the items newest first,
 * builds PictureAdapter and wraps it in SectionedGridAdapter. Selection changes come back through
 * onSelectionChanged to the inherited bottom bar. Deletion goes through a confirmation dialog,
 * removes files from disk and from imageItems, and rebuilds the date headers on the existing
 * section adapter.
 */
package sia.filetransfer.sharefile.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.adapter.PictureAdapter;
import sia.filetransfer.sharefile.adapter.SectionedGridAdapter;
import sia.filetransfer.sharefile.base.BaseFragment;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.TransferTask;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.ImageLister;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.MediaScanner;
import sia.filetransfer.sharefile.utils.RandomUtils;

public class ImageFragment extends BaseFragment implements PictureAdapter.SelectionListener {

    private static final String TAG = "ImageFragment";

    /**
     * Kept so the button handlers can dismiss the dialog. It is assigned in showDeleteConfirmation
     * before show(), so it is set by the time any button is clicked.
     */
    private AlertDialog deleteDialog = null;


    AdView adView;

    private PictureAdapter imageAdapter;

    /**
     * Assigned by the loader thread in initData. displayImages sorts it in place and hands it to
     * PictureAdapter, and deleteSelectedFiles removes entries from it.
     */
    private ArrayList<TransferTask> imageItems;

    private ProgressBar progressBar;

    /**
     * Maps a date-title key to the item indexes under that date. Because it is static, every
     * instance shares it and it outlives the fragment. Nothing in this class clears it, so entries
     * build up across displayImages calls.
     */
    public static HashMap<String, ArrayList<Integer>> sectionPositions = new HashMap<>();
    private SectionedGridAdapter sectionAdapter;

    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private GridLayoutManager gridLayoutManager;
    private ArrayList<Object> sectionHeaders;
    private static long lastUpdate;


    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment. handleMessage therefore runs there rather than on the loader
     * thread, and that is what lets it change views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 311 is the code that initData posts after loading. initData posts it only for a
            // non-null list, so the else branch here handles an empty result: the spinner is
            // hidden and the empty view is shown instead of the grid.
            if (msg.what == 311) {
                if (imageItems != null && imageItems.size() > 0) {
                    displayImages();
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                }
            }

        }

    };

    @Override
    public void onSelectionChanged() {
        refreshSelectionCount();
    }

    /**
     * imageAdapter stays null until displayImages has run, so a selection count requested before
     * the first load is skipped rather than read from a null adapter.
     */
    public void refreshSelectionCount() {
        if (imageAdapter != null) {
            updateBottomBar(imageAdapter.getSelectedCount());
        }
    }


    /**
     * Builds a confirmation that cannot be cancelled by tapping outside. API 21 and later get the
     * Material light alert theme; older versions get the default theme.
     */
    public void showDeleteConfirmation() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }

        builder.setTitle("Are you want to delete selected items?");
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.delete_dialog), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Dismisses through the field, which holds the dialog created below, and then runs
                // the deletion.
                deleteDialog.dismiss();
                deleteSelectedFiles();

            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel_dialog), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteDialog.dismiss();
                // Cancelling also drops the whole current selection.
                clearSelection();

            }
        });

        deleteDialog = builder.create();
        deleteDialog.show();
    }


    /**
     * Called from the dialog's delete button, so the whole loop runs on the main thread between
     * showing and dismissing the progress dialog.
     */
    public void deleteSelectedFiles() {
        AppUtils.showProgressDialog(getActivity(), "Deleting Files..");
        AppEntry appItem = null;
        // Each selected entry's getPackageName() is used as the file's path. A matching task is
        // removed from imageItems, and a MediaScanner is built for that path, only when
        // File.delete() returns true. A failed delete is only logged, and the item stays listed.
        for (int i = 0; i < imageAdapter.getSelectedItems().size(); i++) {

            appItem = imageAdapter.getSelectedItems().get(i);

            File fdelete = new File(appItem.getPackageName());
            if (fdelete.delete()) {

                // An explicit Iterator lets every task whose path equals the deleted one be
                // removed during the scan without a ConcurrentModificationException.
                for (Iterator<TransferTask> it = imageItems.iterator(); it.hasNext(); ) {
                    TransferTask task = it.next();

                    if (task.getPath().equals(appItem.getPackageName())) {

                        it.remove();
                    }
                }


                MediaScanner scanner = new MediaScanner(getActivity(), new
                        File(appItem.getPackageName()));


            } else {

                Logger.log(TAG, "Not Deleted");

            }

        }
        imageAdapter.notifyDataSetChanged();


        // Removals change the indexes, so the headers are rebuilt from the remaining list, which
        // is still newest first. Example, given that Sections with equal titles are equal: items
        // dated T1, T1, T2 give headers at 0 and 2.
        sectionHeaders = new ArrayList<Object>();
        for (int j = 0; j < imageItems.size(); j++) {
            SectionedGridAdapter.Section section = new SectionedGridAdapter.Section();
            section.setTitle(RandomUtils.formatDate((imageItems.get(j).getTimestamp()), "MMM dd yyyy"));
            if (sectionHeaders.indexOf(section) < 0) {
                sectionHeaders.add(new SectionedGridAdapter.Section(j, RandomUtils.formatDate((imageItems.get(j).getTimestamp()), "MMM dd yyyy")));
            }
        }
        sectionAdapter.setSections(sectionHeaders.toArray(new SectionedGridAdapter.Section[sectionHeaders.size()]));

        sectionAdapter.notifyDataSetChanged();
        // Cleared only after the loop, because the loop reads this list by index on every pass.
        imageAdapter.getSelectedItems().clear();
        refreshSelectionCount();

        AppUtils.dismissProgressDialog();
    }

    /**
     * Empties both the list from getSelectedItems and the adapter's own selection state, redraws
     * all items, and then updates the bar count.
     */
    public void clearSelection() {
        imageAdapter.getSelectedItems().clear();
        imageAdapter.clearSelection();
        imageAdapter.notifyDataSetChanged();
        refreshSelectionCount();
    }

    /**
     * Runs on the handler's thread once data has loaded. It builds new adapters on every call, so
     * the previous PictureAdapter and its selection are discarded.
     */
    public void displayImages() {
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        // Timestamps are compared as numbers. Sorting ascending and then reversing gives newest
        // first.
        Collections.sort(imageItems, new Comparator() {
            public int compare(Object o1, Object o2) {

                long time1 = ((TransferTask) o1).getTimestamp();
                long time2 = ((TransferTask) o2).getTimestamp();

                return Long.compare(time1, time2);

            }
        });
        // newest first
        Collections.reverse(imageItems);


        imageAdapter = new PictureAdapter(getContext(), imageItems);
        imageAdapter.setSelectionListener(this);


        sectionHeaders = new ArrayList<Object>();
        ArrayList<Integer> pos = null;
        // Walks the sorted list once. A new date opens a header at index j and starts a new
        // position list. Later items of the same date are appended to that current list, which is
        // the right one because equal dates sit together after the sort. Example: items dated T1,
        // T1, T2 give headers at 0 and 2, with lists [0,1] and [2].
        for (int j = 0; j < imageItems.size(); j++) {
            SectionedGridAdapter.Section section = new SectionedGridAdapter.Section();
            String sectionTitle = RandomUtils.formatDate((imageItems.get(j).getTimestamp()), "MMM dd yyyy");
            section.setTitle(RandomUtils.formatDate((imageItems.get(j).getTimestamp()), "MMM dd yyyy"));


            if (sectionHeaders.indexOf(section) < 0) {
                pos = new ArrayList<>();

                sectionHeaders.add(new SectionedGridAdapter.Section(j, RandomUtils.formatDate((imageItems.get(j).getTimestamp()), "MMM dd yyyy")));
                pos.add(j);
                // A new section's list is stored under the title with the header count appended,
                // so the first header, titled T, is keyed T1. Later items store the same list
                // object under the bare title T, so both keys point to one list.
                sectionPositions.put(sectionTitle + sectionHeaders.size(), pos);

            } else {
                pos.add(j);
                sectionPositions.put(sectionTitle, pos);

            }
        }


        // The section adapter wraps imageAdapter and is given the RecyclerView. The layout and id
        // arguments name the header row and the text and check views inside it.
        sectionAdapter = new SectionedGridAdapter(getActivity(), R.layout.section_listview, R.id.textSeparator, R.id.section_check, recyclerView, imageAdapter);
        sectionAdapter.setSections(sectionHeaders.toArray(new SectionedGridAdapter.Section[sectionHeaders.size()]));


        recyclerView.setAdapter(sectionAdapter);
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views and sets up the grid here; the image data arrive later through
        // initData.
        View rootView = inflater.inflate(R.layout.fragment_picture, container, false);

        adView = rootView.findViewById(R.id.adView);
        // The ad request is sent as soon as the view exists and does not wait for the image load.
        loadAd();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.gv_picture);
        emptyView = (LinearLayout) rootView.findViewById(R.id.linear_empty_picture);
        recyclerView.setHasFixedSize(false);
        // Three columns per row.
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading);

        return rootView;
    }


    @Override
    public void setupViews() {

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is copied into a new list before clearSelection empties the
                // adapter's list, so updateSelection keeps the selected entries.
                updateSelection(new ArrayList<AppEntry>(imageAdapter.getSelectedItems()));
                clearSelection();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as clearSelection, except the count is read here without the null
                // check that refreshSelectionCount makes.
                imageAdapter.getSelectedItems().clear();
                imageAdapter.clearSelection();
                imageAdapter.notifyDataSetChanged();
                updateBottomBar(imageAdapter.getSelectedCount());
            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteConfirmation();
            }
        });


        super.setupViews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Shows the activity's shared floating menu whenever this page becomes visible.
        if (isVisibleToUser) {
            MainActivity.fabMenu.setVisibility(View.VISIBLE);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void initData() {
        super.initData();
        // Loads off the main thread, then sleeps a fixed two seconds before posting the result.
        // imageItems is assigned on this thread and read by the handler once the message arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                imageItems = (ArrayList<TransferTask>) ImageLister.loadImages(getContext());
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A null list posts nothing, so neither the grid nor the empty view is shown.
                if (imageItems != null) {

                    Message message = new Message();
                    message.what = 311;
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
    }

    @Override
    public void bindController() {
        super.bindController();
    }
}
