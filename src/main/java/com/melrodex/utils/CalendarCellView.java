package com.melrodex.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melrodex.android.v2.R;

/**
 * One day of a CalendarPickerView month. A CellBinder fills it with its views; the picker then
 * shows the day's number and its state: selected days get the accent background, today is bold,
 * days outside the picker's range are greyed, and a highlighted day (one with events) shows its
 * event mark.
 */
public class CalendarCellView extends FrameLayout {

    private TextView dayOfMonthTextView;
    private ImageView iconView;
    private View eventView;

    public CalendarCellView(Context context) {
        super(context);
    }

    public CalendarCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDayOfMonthTextView(TextView dayOfMonthTextView) {
        this.dayOfMonthTextView = dayOfMonthTextView;
    }

    public TextView getDayOfMonthTextView() {
        return dayOfMonthTextView;
    }

    public void setIconView(ImageView iconView) {
        this.iconView = iconView;
    }

    public void setEventView(View eventView) {
        this.eventView = eventView;
    }

    void bind(int dayOfMonth, boolean selectable, boolean selected, boolean today, boolean highlighted) {
        dayOfMonthTextView.setText(String.valueOf(dayOfMonth));
        dayOfMonthTextView.setTypeface(null, today ? Typeface.BOLD : Typeface.NORMAL);
        int textColor = !selectable ? R.color.text_disabled : selected ? R.color.white : R.color.text_body;
        dayOfMonthTextView.setTextColor(ContextCompat.getColor(getContext(), textColor));
        setBackgroundColor(selected ? ContextCompat.getColor(getContext(), R.color.accent) : 0);
        setEnabled(selectable);
        if (iconView != null) {
            iconView.setVisibility(GONE);
        }
        if (eventView != null) {
            eventView.setVisibility(highlighted ? VISIBLE : INVISIBLE);
        }
    }
}
