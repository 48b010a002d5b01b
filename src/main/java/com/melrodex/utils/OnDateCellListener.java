package com.melrodex.utils;

import java.util.Date;

/**
 * Listener for Date cell creation
 */
public interface OnDateCellListener {

    /**
     * Invoked when a new date cell is created.
     *
     * @param cell        The cell
     * @param date        The date for this cell
     */
    void onDateCell(CalendarCellView cell, Date date);
}
