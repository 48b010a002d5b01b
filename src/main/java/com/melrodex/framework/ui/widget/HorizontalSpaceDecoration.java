/*
 * Gives alternating items half the spacing on the right (even layout positions) or on the left
 * (odd), so with spacing 16 positions 0 and 1 get 8 + 8 between them while positions 1 and 2 get
 * none.
 */
package com.melrodex.framework.ui.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSpaceDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    public HorizontalSpaceDecoration(int spacing) {
        this.spacing = spacing;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        if (parent.getChildLayoutPosition(view) % 2 == 0) {
            outRect.right = spacing / 2;
        } else
            outRect.left = spacing / 2;
    }
}
