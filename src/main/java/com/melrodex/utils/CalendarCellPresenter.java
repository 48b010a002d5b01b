/*
 * Builds the contents of one calendar cell by inflating the date layout, adding it to the cell,
 * and registering its day text, icon and event views with the cell.
 */
package com.melrodex.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrodex.android.v2.R;

public class CalendarCellPresenter implements CellBinder {
    @Override
    public void bindCell(CalendarCellView cellView, LayoutInflater inflater) {

        View dateCalView = inflater.inflate(R.layout.layout_calender, null);
        TextView dayText = (TextView)dateCalView.findViewById(R.id.text_date);
        ImageView amountImage = (ImageView) dateCalView.findViewById(R.id.image_currency);
        View eventView = dateCalView.findViewById(R.id.eventView);
        // Lets the day text take its pressed and selected drawable state from its parent view.
        dayText.setDuplicateParentStateEnabled(true);
        cellView.addView(dateCalView);
        cellView.setDayOfMonthTextView(dayText);
        cellView.setIconView(amountImage);
        cellView.setEventView(eventView);
    }

}
