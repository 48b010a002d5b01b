package com.melrodex.utils;

import android.view.View;

/**
 * Binding adapter that uses the same layout type for every position
 */
public abstract class FixedValueCellBase extends BindingAdapter {

    /**
     * Every position reports this same layout type.
     */
    private final int fixedValue;

    public FixedValueCellBase(int fixedValue) {
        this.fixedValue = fixedValue;
    }

    @Override protected int getLayoutType(int position) { return fixedValue; }

    /**
     * Interface used to define callback for item click events
     */
    public interface ItemClickListener {
        void onItemClicked(View view, int position);
    }
}
