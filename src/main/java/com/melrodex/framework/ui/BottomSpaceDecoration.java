/*
 * Adds a fixed bottom gap under every RecyclerView item except the adapter's last, separating
 * items without padding the end of the list.
 */
package com.melrodex.framework.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public BottomSpaceDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // With no adapter there is no item count to compare against, so no offset is set.
        if (parent.getAdapter() == null) {
            return;
        }

        if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = spacing;
        }
    }
}
