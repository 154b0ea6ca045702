/*
 * Shows the device's videos grouped by folder, with a header per folder, and lets the user select,
 * send or delete them. `initData` starts a worker thread that loads the list and posts message 375
 * to a handler. The handler shows either the empty layout or the sectioned list. `VideoAdapter`
 * tracks the selection and calls back `onSelectionChanged`, which updates the bottom bar's count.
 * The send, close and delete buttons act on that same selection. `deleteSelected` removes deleted
 * files from `videos` and rebuilds the section headers over the same list the adapter displays.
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

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.adapter.SectionedAdapter;
import sia.filetransfer.sharefile.adapter.VideoAdapter;
import sia.filetransfer.sharefile.base.BaseFragment;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.TransferRecord;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.MediaUtils;

public class VideoFragment extends BaseFragment implements VideoAdapter.OnSelectionChangedListener {
    AdView adView;
    private LinearLayout emptyLayout;
    private RecyclerView.LayoutManager layoutManager;

    private RecyclerView recyclerView;
    /**
     * Holds `SectionedAdapter.Section` objects. Each one pairs the index of the first video of a
     * folder with that folder's title.
     */
    private ArrayList<Object> sectionItems;

    private SectionedAdapter sectionedAdapter;
    private VideoAdapter selectAdapter;
    private Handler handler;

    private LinearLayout bottomBar;
    private TextView bottomCountText;

    private ProgressBar progressBar;

    private Button bottomSendButton;

    /**
     * Written by the loader thread and then read on the handler's thread. The message send in
     * `run()` comes after the assignment.
     */
    private ArrayList<TransferRecord> videos;

    private class VideoLoader implements Runnable {
        private VideoLoader() {
        }

        public void run() {
            // The media query runs on the worker thread.
            VideoFragment.this.videos = (ArrayList) MediaUtils.getVideoList(VideoFragment.this.getContext());
            try {
                // This pause delays the result by at least two seconds after the query returns.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A null list posts nothing, so the progress bar stays visible.
            if(VideoFragment.this.videos != null) {
                // 375 signals that the video list has been loaded
                Message msg = new Message();
                msg.what = 375;
                VideoFragment.this.handler.sendMessage(msg);
            }

        }
    }

    public VideoFragment() {
        // A `Handler` built with no looper argument binds to the constructing thread's looper, and
        // `handleMessage` runs on that thread.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 375) {
                    // The handler reads `progressBar`, `recyclerView` and `emptyLayout`, so
                    // `createView` must have bound them before the message arrives.
                    if (VideoFragment.this.videos.size() > 0) {
                        VideoFragment.this.showVideos();
                    } else {
                        VideoFragment.this.progressBar.setVisibility(View.INVISIBLE);
                        VideoFragment.this.recyclerView.setVisibility(View.INVISIBLE);
                        VideoFragment.this.emptyLayout.setVisibility(View.VISIBLE);
                    }
                }

            }
        };
    }

    private void setupAds() {
        this.adView.loadAd(new AdRequest.Builder().build());
    }

    private void showVideos() {
        this.progressBar.setVisibility(View.INVISIBLE);
        this.emptyLayout.setVisibility(View.INVISIBLE);
        this.recyclerView.setVisibility(View.VISIBLE);
        // Sort by folder so that videos of the same section are adjacent; a missing folder counts as "Other"
        Collections.sort(this.videos, new Comparator<TransferRecord>() {
            @Override
            public int compare(TransferRecord first, TransferRecord second) {
                // Null folders compare as "Other", so the folders "Camera", null, "Movies" end up as
                // "Camera", "Movies", null.
                return (first.getFolder() == null ? "Other" : first.getFolder()).compareTo((second.getFolder() == null ? "Other" : second.getFolder()));
            }

        });
        // The adapter gets the sorted list object itself, so removals in `deleteSelected` change
        // what it shows.
        this.selectAdapter = new VideoAdapter(this.getContext(), this.videos);
        this.selectAdapter.setSelectionListener(this);
        this.sectionItems = new ArrayList();

        // Each section records the index of its first video after sorting. The probe sc carries
        // only a title, so duplicates are caught only if Section equality compares titles. With
        // sorted folders A, A, B this gives sections (0, A) and (2, B).
        for(int i = 0; i < this.videos.size(); ++i) {
            SectionedAdapter.Section sc = new SectionedAdapter.Section();
            sc.setTitle(this.videos.get(i).getFolder() == null ? "Other" : this.videos.get(i).getFolder());
            if(this.sectionItems.indexOf(sc) < 0) {
                this.sectionItems.add(new SectionedAdapter.Section(i, this.videos.get(i).getFolder() == null ? "Other" : this.videos.get(i).getFolder()));
            }
        }

        // The sectioned adapter wraps `selectAdapter` and draws each header with
        // `section_listview`, writing the title into `textSeparator`.
        this.sectionedAdapter = new SectionedAdapter(this.getActivity(), R.layout.section_listview, R.id.textSeparator, this.selectAdapter);
        this.sectionedAdapter.setSections(this.sectionItems.toArray(new SectionedAdapter.Section[this.sectionItems.size()]));
        this.recyclerView.setAdapter(this.sectionedAdapter);
    }

    @Override
    public void onSelectionChanged() {
        // `selectAdapter` exists only after `showVideos` has run.
        if (this.selectAdapter != null)
            this.updateBottomBar(this.selectAdapter.getSelectedCount());
    }

    public void showDeleteConfirm() {
        AlertDialog.Builder alertDialogBuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this.getActivity(),
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(getActivity());
        }

        // set title
        alertDialogBuilder.setTitle("Are you want to delete selected items?");

        // Not cancelable, so only the two buttons close the dialog, and Cancel also clears the
        // selection.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder
                .setPositiveButton(getResources().getString(R.string.delete_dialog), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        deleteSelected();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                cancelSelection();
            }
        }).show();
    }

    /**
     * Runs on the calling thread. Only files whose delete succeeds lose their records (matched by
     * file path against the entry's package name); the selection is cleared at the end.
     */
    public void deleteSelected() {
        AppUtils.showProgressDialog(getActivity(), "Deleting Files..");
        // The size is re-read on each pass. The loop does not change the selected list, so every
        // selected item is tried once.
        for (int i = 0; i < selectAdapter.getSelectedItems().size(); i++) {
            AppEntry item = selectAdapter.getSelectedItems().get(i);

            if (new File(item.getPackageName()).delete()) {
                // The iterator allows removal during traversal, and every record with a matching
                // path is removed, not just the first.
                Iterator<TransferRecord> it = videos.iterator();

                while(it.hasNext()) {
                    TransferRecord record = it.next();

                    if (record.getFilePath().equals(item.getPackageName())) {
                        it.remove();
                    }
                }

            }
        }

        // The headers are rebuilt because removals shift the start indices. Removal keeps the
        // folder order, so the adjacency the loop relies on still holds. For A, A, B with the
        // first A deleted, the result is (0, A) and (1, B).
        this.sectionItems = new ArrayList();

        for(int i = 0; i < this.videos.size(); ++i) {
            SectionedAdapter.Section sc = new SectionedAdapter.Section();
            sc.setTitle(this.videos.get(i).getFolder() == null ? "Other" : this.videos.get(i).getFolder());
            if(this.sectionItems.indexOf(sc) < 0) {
                this.sectionItems.add(new SectionedAdapter.Section(i, this.videos.get(i).getFolder() == null ? "Other" : this.videos.get(i).getFolder()));
            }
        }

        this.sectionedAdapter.setSections(this.sectionItems.toArray(new SectionedAdapter.Section[this.sectionItems.size()]));
        this.sectionedAdapter.notifyDataSetChanged();
        // The selection is cleared only after the records are removed, and `refreshAdapter` then
        // sets the bottom bar to the new count.
        selectAdapter.getSelectedItems().clear();
        refreshAdapter();
        AppUtils.dismissProgressDialog();
    }

    public void cancelSelection() {
        // Both the selected list and the adapter's own selection state are cleared before
        // redrawing and updating the bar.
        selectAdapter.getSelectedItems().clear();
        selectAdapter.clearSelection();
        selectAdapter.notifyDataSetChanged();
        refreshAdapter();
    }

    public void refreshAdapter() {

        if (selectAdapter != null)
            this.updateBottomBar(selectAdapter.getSelectedCount());
    }

    public void bindViews(View rootView) {
        this.bottomBar = (LinearLayout) rootView.findViewById(R.id.bottom_send_frame);
        this.bottomCountText = (TextView) rootView.findViewById(R.id.bottom_txt_count);
        this.bottomSendButton = (Button) rootView.findViewById(R.id.bottom_btn_send);
        this.bottomSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `controller` comes from `BaseFragment`. This listener lasts only until
                // `setupViews` sets another on the same button, since a view keeps one click
                // listener.
                controller.onFileList(selectAdapter.getSelectedItems());
            }
        });
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        // The ad is requested as soon as the view is inflated.
        this.adView = rootView.findViewById(R.id.adView);
        this.setupAds();
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_video);
        this.emptyLayout = (LinearLayout) rootView.findViewById(R.id.linear_empty_video);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.loading_video);
        this.bindViews(rootView);
        return rootView;
    }

    @Override
    public void setupViews() {
        this.bottomSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy is passed because `cancelSelection` clears the selected list immediately
                // afterwards.
                updateSelection(new ArrayList<AppEntry>(selectAdapter.getSelectedItems()));
                cancelSelection();
            }
        });

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does the same work as `cancelSelection`, minus its null check on
                // `selectAdapter`.
                selectAdapter.getSelectedItems().clear();
                selectAdapter.clearSelection();
                selectAdapter.notifyDataSetChanged();

                updateBottomBar(selectAdapter.getSelectedCount());
            }
        });

        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoFragment.this.showDeleteConfirm();
            }
        });
        // The base setup runs after this fragment's listeners are attached.
        super.setupViews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        if (isVisible) {
            // The static menu is shown whenever this tab becomes visible; this method never hides
            // it.
            MainActivity.fabMenu.setVisibility(View.VISIBLE);
        }
        super.setUserVisibleHint(isVisible);
    }

    @Override
    public void bindController() {
        super.bindController();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
    }

    @Override
    public void initData() {
        // The worker is started after the base data setup. It runs off the main thread, and its
        // only link back to the UI is the handler message.
        super.initData();
        (new Thread(new VideoLoader())).start();
    }
}
