/*
 * Item offsets for a two-column GridLayoutManager: full-width items get only a bottom gap,
 * half-width items split the horizontal spacing between the two columns, and the final row gets a
 * larger bottom margin from resources.
 */
package com.melrodex.framework.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.utils.MelrodexUtils;

public class GridSpaceDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public GridSpaceDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        // The casts require a GridLayoutManager and grid layout params; any other layout manager
        // throws ClassCastException here.
        int spanSize = ((GridLayoutManager) parent.getLayoutManager()).getSpanSizeLookup().getSpanSize(position);
        int index = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();

        if (spanSize == 2) {
            outRect.bottom = MelrodexUtils.dpToPxByDensity(16);
        } else if (spanSize == 1 && index == 0) {
            outRect.right = spacing / 2;
            outRect.bottom = spacing;
        } else if (spanSize == 1 && index == 1) {
            outRect.left = spacing / 2;
            outRect.bottom = spacing;
        }

        // Matches the left item of a final pair: with 10 items, position 8 in column 0 matches
        // because 8 + 1 equals 10 - 1, so both it and position 9 get the last-item margin.
        if ((position + 1) == parent.getAdapter().getItemCount() - 1 && index == 0 && spanSize == 1) {
            outRect.bottom = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_last_item_margin);
        }
        if ((position + 1) == parent.getAdapter().getItemCount()) {
            outRect.bottom = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_last_item_margin);
        }
    }
}
