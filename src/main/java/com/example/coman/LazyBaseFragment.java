package com.example.coman;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base fragment that defers loadData until the cached view is visible. Subclasses override
 * loadData and onVisibilityChanged.
 */
public abstract class LazyBaseFragment extends Fragment {
    private boolean isFirstLoad;
    private boolean isLoaded;
    
    private View rootView;
    
    private boolean useCachedView;
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // reset the lazy-load state
        resetState();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only the first view after a reset is cached. Later calls skip the load and visibility
        // steps until resetState clears rootView.
        if (rootView == null) {
            rootView = view;
            // if this is the first time creating this view, use the incoming view as the cache view
            // if this fragment is visible, load the data immediately
            if (getUserVisibleHint()) {
                // isFirstLoad keeps loadData to once per reset, while onVisibilityChanged(true)
                // may fire on every visible pass.
                if (isFirstLoad) {
                    loadData();
                    isFirstLoad = false;
                }
                
                onVisibilityChanged(true);
                isLoaded = true;
            }
        }
        
        // pass the cached root view on while caching is enabled, otherwise the incoming view
        super.onViewCreated(useCachedView ? rootView : view, savedInstanceState);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // reset the lazy-load state
        resetState();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes that arrive before a view is cached are ignored. The first load then
        // waits for onViewCreated to see getUserVisibleHint() true, or for a later
        // setUserVisibleHint(true).
        if (rootView == null) {
            return;
        }
        
        // if first load, loadData when fragment visible
        if (isFirstLoad && isVisibleToUser) {
            loadData();
            isFirstLoad = false;
        }
        
        // visible now
        if (isVisibleToUser) {
            // Unlike the hidden branch, this does not check isLoaded, so repeated true calls
            // notify repeatedly.
            onVisibilityChanged(true);
            isLoaded = true;
        } else {
            // hidden now, notify only if it was shown before
            if (isLoaded) {
                isLoaded = false;
                onVisibilityChanged(false);
            }
        }
    }
    
    /**
     * After this, the next onViewCreated caches a new view and loadData runs again.
     */
    private void resetState() {
        isFirstLoad = true;
        isLoaded = false;
        rootView = null;
        // useCachedView reset to enable caching
        useCachedView = true;
    }
    
    /**
     * 加载数据
     */
    protected void loadData() {}
    
    protected void onVisibilityChanged(boolean visible) {}
}
