/*
 * Defers a subclass's first data load until the fragment both has a view and is marked visible
 * through the user-visible hint, then reports later visibility changes. onViewCreated caches the
 * first view it gets and loads there if the hint is already true; otherwise setUserVisibleHint
 * loads on the first true hint after that. resetState, run in both onCreate and onDestroy, makes
 * the first load pending again. isLoaded records that a visible report was sent, so a hidden
 * report follows only after one.
 */
package com.example.ringtone.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class LazyBaseFragment extends Fragment {
    private View rootView;//緩存fragment view
    /**
     * True after onVisibilityChanged(true); makes a false hint report hidden once per visible
     * period.
     */
    private boolean isLoaded;
    private boolean viewReady;


    /**
     * True until onLazyLoad has run once after the last resetState.
     */
    private boolean pendingFirstLoad ;


    /**
     * Called from both onDestroy and onCreate. Each pass starts with no cached view and a first load still
     * pending.
     */
    private void resetState() {
        pendingFirstLoad = true;
        isLoaded = false;
        rootView = null;
        viewReady = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        resetState();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Subclass hook: true for each visible hint once a view exists, false once when hidden after
     * being visible.
     */
    protected void onVisibilityChanged(boolean visible) {

    }

    /**
     * Subclass hook for the deferred load; runs at most once between resets.
     */
    protected void onLazyLoad(){ }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resetState();


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // 只記錄第一次創建的view,之後傳給父類的都是這個緩存
        if (rootView == null) {
            rootView = view;
            if (getUserVisibleHint()) {
                if (pendingFirstLoad) {
                    onLazyLoad();
                    pendingFirstLoad = false;
                }
                onVisibilityChanged(true);
                isLoaded = true;
            }
        }
        // resetState sets viewReady true, so super always receives the cached first view.
        super.onViewCreated(viewReady ? rootView : view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes before a view exists are ignored. The first load then happens in
        // onViewCreated if getUserVisibleHint() holds.
        if (rootView == null) {
            return;
        }
        //如果設置爲對用戶可見,則直接加載數據
        if (pendingFirstLoad&&isVisibleToUser) {
            onLazyLoad();
            pendingFirstLoad = false;
        }
        if (isVisibleToUser) {
            onVisibilityChanged(true);
            isLoaded = true;
        } else if (isLoaded) {
            isLoaded = false;
            onVisibilityChanged(false);
        }
    }


}
