/*
 * Adds a bottom offset, taken from the list_last_item_margin dimension, to the last adapter item
 * of a RecyclerView; all other items keep zero offsets.
 */
package com.melrodex.framework.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;

public class LastItemMarginDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        try {
            // Exceptions, such as from a missing adapter, are swallowed and leave the offset
            // unchanged.
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1)
                outRect.bottom = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_last_item_margin);
        } catch (Exception e) {

        }
    }
}
