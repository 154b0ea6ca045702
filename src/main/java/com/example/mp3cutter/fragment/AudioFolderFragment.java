/*
 * Shows a list page whose RecyclerView is filled by an AudioFolderAdapter, which is built from
 * this fragment, its Mp3CutterFragment parent and the host activity. onCreate reads the folder id
 * and tab index from the arguments, and getters expose them. setupAdapter runs once while the view
 * is created. It runs again on each setUserVisibleHint call that finds a view. Each run replaces
 * the adapter and the layout manager and hides the blank placeholder.
 */
package com.example.mp3cutter.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.example.mp3cutter.adapter.AudioFolderAdapter;

public class AudioFolderFragment extends LazyBaseFragment {
    public AudioFolderAdapter adapter;
    RelativeLayout blankLayout;

    /**
     * Both fields stay -1 when there are no arguments or when the key "dirid" or "TabIndex" is
     * absent.
     */
    int folderId = -1;
    int tabIndex = -1;
    Mp3CutterFragment parentFragment;
    public RecyclerView recyclerView;

    private boolean dataLoaded = false;
    public AudioFolderFragment() {
    }

    public AudioFolderFragment(Mp3CutterFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    @SuppressLint({"NewApi"})
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle bundle) {
        Log.d("EPEP", "onCreateView() called");
        View rootView = layoutInflater.inflate(com.mpclassic.mpc.hd.R.layout.fragment_song_folder, viewGroup, false);

        blankLayout = rootView.findViewById(com.mpclassic.mpc.hd.R.id.rl_load_sound_blank);

        this.recyclerView = rootView.findViewById(com.mpclassic.mpc.hd.R.id.rv_recycler_view);
        this.recyclerView.setHasFixedSize(true);

        this.recyclerView.setVisibility(View.VISIBLE);

        ((Activity) viewGroup.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    setupAdapter();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Error", "Ex : " + e.getMessage());
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        // This runs before onCreate and onCreateView, so setupAdapter uses the parent read here
        // and not the constructor argument. getParentFragment() returns null when this fragment is
        // not nested.
        super.onAttach(context);
        // A page restored after a rotation was made with the no-arg constructor.
        parentFragment = (Mp3CutterFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args != null) {

            // Each key falls back separately, so arguments holding only "dirid"=3 give folderId 3
            // and tabIndex -1.
            this.folderId = args.getInt("dirid", -1);
            this.tabIndex = args.getInt("TabIndex", -1);
        }
        // The values are joined with no separator, so tabIndex 2 and folderId 15 log as "215".
        Log.e("GetIndex", "" + this.tabIndex + this.folderId);
    }

    public int getFolderId() {
        return this.folderId;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // dataLoaded records whether getView() was non-null on the last call. The adapter is rebuilt
        // only in that case.
        if (getView() != null) {
            this.dataLoaded = true;
            setupAdapter();
            return;
        }
        this.dataLoaded = false;
    }

    public int getTabIndex() {
        return this.tabIndex;
    }

    /**
     * Needs recyclerView and blankLayout from onCreateView, and throws NullPointerException if
     * called earlier. Each call replaces both the adapter and the layout manager.
     */
    public void setupAdapter() {
        Log.d("EPEP", "settingAdapter() called");
        // A fresh adapter is made on every call, so state held by the previous adapter is dropped.
        this.adapter = new AudioFolderAdapter(this, this.parentFragment, getActivity());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(this.adapter);

        // The placeholder is hidden whatever the adapter's item count, so an empty folder shows an
        // empty list.
        this.blankLayout.setVisibility(View.GONE);
        Log.i("viewAdapter1001", "settingAdapter() end" + this.tabIndex);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
