/*
 * Shows one folder's videos as a page of the folder pager. onCreate reads the folder id and tab
 * index from the arguments, and onCreateView inflates a RecyclerView with a placeholder layout.
 * setupAdapter then fills the list with a VideoListAdapter built from this page, the parent
 * VideoMp3Fragment and the activity. The list is built either from the base class's loadData hook
 * or from setUserVisibleHint once the view exists. parentFragment comes from the constructor and
 * is then replaced in onAttach by getParentFragment.
 */
package com.example.videotomp3.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.coman.LazyBaseFragment;
import com.example.videotomp3.adapter.VideoListAdapter;
import com.mpclassic.mpc.hd.R;

public class VideoFolderFragment extends LazyBaseFragment {
    public RecyclerView recyclerView;
    VideoMp3Fragment parentFragment;
    RelativeLayout blankLayout;
    /**
     * Stays -1, as does tabIndex, when the arguments are absent or lack the key; getFolderId
     * returns it unchanged.
     */
    int dirId = -1;
    int tabIndex = -1;
    public VideoListAdapter adapter;
    private boolean dataLoaded = false;

    /**
     * parentFragment is set in onAttach, from the fragment whose pager holds this page.
     */
    public VideoFolderFragment() {

    }

    public VideoFolderFragment(VideoMp3Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("EPEP", "onCreateView() called");
        // attachToRoot is false because the pager adds the returned view to the container itself.
        final View view = inflater.inflate(R.layout.fragment_song_folder, container, false);
        blankLayout = view.findViewById(R.id.rl_load_sound_blank);
        recyclerView = view.findViewById(R.id.rv_recycler_view);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout when items update.
        recyclerView.setHasFixedSize(true);

        recyclerView.setVisibility(View.VISIBLE);
        return view;
    }

    @Override
    protected void loadData() {
        Log.i("viewCheck", "Visible" + tabIndex);
        try {
            // An exception while building the list is only logged, so the page stays as it was; if
            // the failure comes before blankLayout is hidden, the placeholder stays on screen.
            setupAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("Error", "Ex : " + ex.getMessage());
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A page restored after a rotation was made with the no-arg constructor.
        parentFragment = (VideoMp3Fragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The keys "dirid" and "TabIndex" must match the ones FolderPagerAdapter.getItem writes.
        if (args != null) {
            dirId = args.getInt("dirid", -1);
            tabIndex = args.getInt("TabIndex", -1);
        }
        Log.i("viewDataID", dirId + ":::" + tabIndex + "::");
    }

    public int getFolderId() {
        return dirId;
    }

    /**
     * Builds the list only when getView() is non-null. dataLoaded records which case ran.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, while recyclerView and blankLayout are still
        // null, and setupAdapter dereferences both.
        if (getView() != null) {
            dataLoaded = true;
            setupAdapter();
        } else {
            dataLoaded = false;
        }
    }

    public void setupAdapter() {
        Log.d("EPEP", "settingAdapter() called");
        // A new adapter is made on every call, so each visible hint rebuilds the list and replaces
        // the adapter already attached.
        adapter = new VideoListAdapter(this, parentFragment, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        blankLayout.setVisibility(View.GONE);
        Log.e("EPEP", "settingAdapter() end" + tabIndex);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
