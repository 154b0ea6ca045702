/*
 * Shows a video list for one tab of VideoListActivity in a RecyclerView, using the same
 * fragment_song_folder layout as the audio list. The host is cast in onAttach, and the arguments
 * "dirid" and "TabIndex" are read in onCreate. onCreateView finds the recycler and the blank-state
 * view, and loadData calls setupAdapter. setupAdapter empties the shared MyApplication.sVideoList
 * and attaches a fresh VideoListAdapter for the tab. newInstance also keeps the most recently made
 * fragment in a static field, so other code can reach it.
 */
package com.example.videoplayer.fragments;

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
import com.example.coman.MyApplication;
import com.example.videoplayer.activity.VideoListActivity;
import com.example.videoplayer.adapter.VideoListAdapter;
import com.mpclassic.mpc.hd.R;

public class GalleryVideoFragment extends LazyBaseFragment {

    public RecyclerView recyclerView;

    public VideoListAdapter adapter;

    /**
     * Both default to -1 and keep that value unless the arguments carry the "dirid" and "TabIndex"
     * keys.
     */
    int dirId = -1;
    int tabIndex = -1;

    Context context;
    VideoListActivity activity;
    VideoListActivity videoActivity;
    /**
     * Static, so it holds only the fragment made by the latest newInstance call; fragments built
     * with a constructor are not stored here.
     */
    public static GalleryVideoFragment instance;
    RelativeLayout emptyView;

    public GalleryVideoFragment() {
    }

    /**
     * Whatever activity is passed here is replaced in onAttach by the context cast to
     * VideoListActivity.
     */
    public GalleryVideoFragment(VideoListActivity activity) {
        this.activity = activity;
    }

    public static GalleryVideoFragment newInstance() {
        GalleryVideoFragment fragment = new GalleryVideoFragment();
        // The Bundle is empty, so onCreate finds a non-null bundle but gets the -1 defaults for
        // both keys.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        instance = fragment;
        return fragment;
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_song_folder, container, false);
        emptyView = rootView.findViewById(R.id.rl_load_sound_blank);
        // setHasFixedSize below declares that the recycler's bounds don't change with its
        // contents, so item updates skip re-measuring it.
        recyclerView = rootView.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.VISIBLE);
        return rootView;
    }

    @Override
    protected void loadData() {
        Log.i("viewCheck", "Visible" + tabIndex);
        // Exceptions from setupAdapter are printed and logged but not rethrown, so a failure
        // leaves the list without an adapter.
        try {
            setupAdapter();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("Error", "Ex : " + ex.getMessage());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException when the host is not a VideoListActivity.
        activity = (VideoListActivity) context;
    }

    // Reads the directory id and tab index from the fragment arguments.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            dirId = bundle.getInt("dirid", -1);
            tabIndex = bundle.getInt("TabIndex", -1);
        }
    }

    // Returns the directory id passed in the arguments.
    public int getDirId() {
        return dirId;
    }

    public void setupAdapter() {
        Log.d("testVideoAdaper", "settingAdapter() called");
        // The shared static video list is cleared before a new adapter is made, so every setup
        // begins from an empty list.
        MyApplication.sVideoList.clear();
        // The adapter receives this fragment, the host from onAttach, getActivity() and the tab
        // index read in onCreate.
        adapter = new VideoListAdapter(this, activity, this.getActivity(), this.tabIndex);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        recyclerView.setAdapter(adapter);
        // The blank-state view is hidden each time, regardless of how many videos the list ends up
        // with.
        emptyView.setVisibility(View.GONE);
        Log.e("EPEP", "settingAdapter() end" + tabIndex);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
