/*
 * RecyclerView that shows a separate empty view, and hides itself, while its adapter has no items;
 * an observer kept on the current adapter re-checks on each full data change.
 */
package com.melrodex.framework.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptySupportRecyclerView extends RecyclerView {
    /**
     * Only onChanged is overridden, so only whole-data notifications update the empty state; range
     * notifications such as item inserts do not.
     */
    private RecyclerView.AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateEmptyState();
        }
    };
    private View emptyView;

    public EmptySupportRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing until both an empty view and an adapter exist, so setEmptyView should come
     * before setAdapter for the first check to run.
     */
    private void updateEmptyState() {
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {

        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(observer);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        super.setAdapter(adapter);

        updateEmptyState();
    }


    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

}
