/*
 * Click listener that stores a list position at construction and, on each click, passes that
 * position and the clicked view to an ItemClickCallback. The position never changes after
 * construction.
 */
package com.melrodex.android.v2.callbacks;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {

    final ItemClickCallback callback;
    final int position;

    public PositionClickListener(ItemClickCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(position, v);
    }

    /**
     * Implemented by the item-click handler, which receives the stored position and the clicked
     * view.
     */
    public interface ItemClickCallback {
        void onItemClick(int position, View view);
    }
}
