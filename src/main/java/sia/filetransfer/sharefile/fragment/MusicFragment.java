/*
 * Lists the device's music tracks grouped under album headers and lets the user select, send or
 * delete them. initData loads the tracks on a worker thread, waits two seconds and posts message
 * 327. The handler then calls displayMusic, which sorts by album, builds MusicAdapter and wraps it
 * in SectionedAdapter with one header per album. Selection changes come back through
 * onSelectionChanged to the inherited bottom bar. Deletion is confirmed by a dialog, removes files
 * and their entries, and rebuilds the headers on the existing section adapter.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.adapter.MusicAdapter;
import sia.filetransfer.sharefile.adapter.SectionedAdapter;
import sia.filetransfer.sharefile.base.BaseFragment;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.TransferDetail;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.FileSizeFormatter;

public class MusicFragment extends BaseFragment implements MusicAdapter.SelectionListener {


    private SectionedAdapter sectionAdapter;

    private MusicAdapter musicAdapter;

    /**
     * Assigned by the loader thread in initData. displayMusic sorts it in place and
     * deleteSelectedFiles removes entries from it.
     */
    List<TransferDetail> musicItems;

    private ProgressBar progressBar;

    private RecyclerView recyclerView;
    private LinearLayout emptyView;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<Object> sectionHeaders;
    AdView adView;
    private TextView bottomCountText;
    private LinearLayout bottomBar;
    private Button bottomSendButton;

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment, so handleMessage runs there
     * and can update views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 327 is the code that initData posts. initData posts it only for a non-null list, so
            // the else branch handles an empty list by showing the empty view.
            if (msg.what == 327) {
                if (musicItems != null && musicItems.size() > 0) {
                    displayMusic();
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                }
            }

        }

    };


    /**
     * Builds both adapters again on every run, so any earlier selection is discarded.
     */
    private void displayMusic() {
        progressBar.setVisibility(View.INVISIBLE);
        emptyView.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        Collections.sort(musicItems, new Comparator() {
            public int compare(Object o1, Object o2) {

                // Null albums sort as "Other", the same title used for the sections, so items of
                // each section stay contiguous. compareTo is case-sensitive, so uppercase titles
                // come before lowercase ones.
                String album1 = ((TransferDetail) o1).getAlbum() == null ? "Other" :
                        ((TransferDetail) o1).getAlbum();
                String album2 = ((TransferDetail) o2).getAlbum() == null ? "Other" :
                        ((TransferDetail) o2).getAlbum();

                return album1.compareTo(album2);

            }
        });

        musicAdapter = new MusicAdapter(getContext(), musicItems);
        musicAdapter.setSelectionListener(this);
        // Adds one header per album, placed at the index of that album's first track in sorted
        // order; tracks with a null album fall under Other. Example, given that Sections with
        // equal titles are equal: albums A, A, B, Other give headers A at 0, B at 2 and Other at
        // 3.
        sectionHeaders = new ArrayList<Object>();
        for (int j = 0; j < musicItems.size(); j++) {
            SectionedAdapter.Section section = new SectionedAdapter.Section();
            section.setTitle(musicItems.get(j).getAlbum() == null ? "Other" : musicItems.get(j).getAlbum());
            if (sectionHeaders.indexOf(section) < 0) {
                sectionHeaders.add(new SectionedAdapter.Section(j, musicItems.get(j).getAlbum() == null ? "Other" : musicItems.get(j).getAlbum()));
            }
        }

        // The section adapter wraps musicAdapter, and its header rows use the section_listview
        // layout with textSeparator inside it.
        sectionAdapter = new
                SectionedAdapter(getActivity(), R.layout.section_listview, R.id.textSeparator, musicAdapter);
        sectionAdapter.setSections(sectionHeaders.
                toArray(new SectionedAdapter.Section[sectionHeaders.size()]));

        recyclerView.setAdapter(sectionAdapter);

    }

    /**
     * MusicAdapter calls this through the listener set in displayMusic. It does nothing until that
     * adapter exists.
     */
    @Override
    public void onSelectionChanged() {
        if (musicAdapter != null) {
            updateBottomBar(musicAdapter.getSelectedCount());
        }
    }

    /**
     * The buttons dismiss through the DialogInterface they receive, so no dialog field is kept.
     * The builder shows the dialog directly.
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
                dialog.dismiss();

                deleteSelectedFiles();

            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel_dialog), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                clearSelection();


            }

        }).show();
    }


    /**
     * Called from the dialog's delete button, so it runs on the main thread between showing and
     * dismissing the progress dialog. Each selected entry's getPackageName() is used as the file
     * path. Matching tracks are removed from musicItems only after a successful File.delete(). A
     * failed delete leaves the track listed and reports nothing.
     */
    public void deleteSelectedFiles() {
        AppUtils.showProgressDialog(getActivity(), "Deleting Files..");
        AppEntry appItem = null;
        for (int i = 0; i < musicAdapter.getSelectedItems().size(); i++) {

            appItem = musicAdapter.getSelectedItems().get(i);

            File fdelete = new File(appItem.getPackageName());
            if (fdelete.delete()) {

                // Removing through the Iterator avoids a ConcurrentModificationException during
                // the scan.
                for (Iterator<TransferDetail> it = musicItems.iterator(); it.hasNext(); ) {
                    TransferDetail task = it.next();

                    // Each detail's file path is compared with the deleted path. A null file path
                    // throws NullPointerException here.
                    if (task.getFilePath().equals(appItem.getPackageName())) {

                        it.remove();
                    }
                }




            }

        }
        musicAdapter.notifyDataSetChanged();


        // Positions shift after removals, so the section list is rebuilt from the re-filtered
        // items. The order is still by album, so headers stay valid.
        sectionHeaders = new ArrayList<Object>();
        for (int j = 0; j < musicItems.size(); j++) {
            SectionedAdapter.Section section = new SectionedAdapter.Section();
            section.setTitle(musicItems.get(j).getAlbum() == null ? "Other" : musicItems.get(j).getAlbum());
            if (sectionHeaders.indexOf(section) < 0) {
                sectionHeaders.add(new SectionedAdapter.Section(j, musicItems.get(j).getAlbum() == null ? "Other" : musicItems.get(j).getAlbum()));
            }
        }
        sectionAdapter.setSections(sectionHeaders.toArray(new SectionedAdapter.Section[sectionHeaders.size()]));

        sectionAdapter.notifyDataSetChanged();
        // Cleared only after the loop, because the loop reads the selected list by index on every
        // pass.
        musicAdapter.getSelectedItems().clear();
        refreshSelectionCount();

        AppUtils.dismissProgressDialog();
    }

    /**
     * Empties both the list from getSelectedItems and the adapter's own selection state, redraws
     * all rows, and then updates the bar count.
     */
    public void clearSelection() {
        musicAdapter.getSelectedItems().clear();
        musicAdapter.clearSelection();
        musicAdapter.notifyDataSetChanged();

        refreshSelectionCount();
    }

    public void refreshSelectionCount() {
        if (musicAdapter != null) {
            updateBottomBar(musicAdapter.getSelectedCount());
        }
    }

    /**
     * Finds the bottom send bar's views, and the listener set here passes the selection to the
     * controller. setupViews needs this button, so it must run after this method, and it sets its
     * own listener on the same button. A View keeps only one OnClickListener, so that later
     * listener replaces this one.
     */
    public void initViews(View rootView) {


        bottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_send_frame);
        bottomCountText = (TextView) rootView.findViewById(R.id.bottom_txt_count);
        bottomSendButton = (Button) rootView.findViewById(R.id.bottom_btn_send);

        bottomSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.onFileList(musicAdapter.getSelectedItems());
            }
        });
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views and the list layout are set up here; the track data arrive through initData.
        View rootView = inflater.inflate(R.layout.fragment_music, container, false);

        adView = rootView.findViewById(R.id.adView);
        loadAd();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_music);
        emptyView = (LinearLayout) rootView.findViewById(R.id.linear_empty_music);
        // Rows are laid out as a single vertical list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(layoutManager);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_music);
        initViews(rootView);


        return rootView;
    }

    @Override
    public void setupViews() {

        bottomSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is copied before clearSelection empties the adapter's list, so
                // updateSelection keeps the entries.
                updateSelection(new ArrayList<AppEntry>(musicAdapter.getSelectedItems()));
                clearSelection();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as clearSelection, but the count is read without the null check.
                musicAdapter.getSelectedItems().clear();
                musicAdapter.clearSelection();
                musicAdapter.notifyDataSetChanged();
                updateBottomBar(musicAdapter.getSelectedCount());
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
        // Loads the tracks off the main thread, then sleeps two seconds before posting. A null
        // result posts nothing, so neither the list nor the empty view appears.
        new Thread(new Runnable() {
            @Override
            public void run() {
                musicItems = FileSizeFormatter.loadMusic(getContext());
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (musicItems != null) {

                    Message message = new Message();
                    message.what = 327;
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
