/*
 * A RecyclerView that swaps visibility with a separate empty view: when the adapter reports zero
 * items it hides itself and shows that view, otherwise the reverse. The check runs once when an
 * adapter is set and again on each full data-set change.
 */
package com.example.coman;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    public EmptyRecyclerView(Context context) {
        this(context, null);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Shows the empty view instead of the list while the adapter has no items
    private AdapterDataObserver dataObserver = new AdapterDataObserver() {
        // Only onChanged is overridden, so notifyDataSetChanged triggers the swap but item-range
        // notifications do not; nothing happens until both adapter and empty view are set.
        @Override
        public void onChanged() {
            Adapter adapter = getAdapter();
            if (adapter != null && emptyView != null) {
                if (adapter.getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
        // Runs the check at once so the initial visibility matches the new adapter before any
        // change is notified.
        dataObserver.onChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }
}
