package com.melrodex.utils;

import android.view.LayoutInflater;

/**
 * Interface so that an object can bind its data itself
 */
public interface CellBinder {
    /**
     * Implementations write their own data into the given cell view.
     */
    void bindCell(CalendarCellView view, LayoutInflater inflater);
}
