/*
 * Keeps the picker's state in plain fields and redraws from it. initRange fills months with one
 * MonthDescriptor per month, and MonthAdapter shows one list item for each, which MonthHolder.bind
 * builds afresh as a grid of CalendarCellView days. Every change to the selection, highlights or
 * mode calls notifyDataSetChanged, so visible months are rebuilt from selectedDates and
 * highlightedDates. Taps and selectDate both go through onDayTapped, which updates selectedDates
 * before calling the listeners. All dates are cut to midnight in the device's zone, so a selected
 * day equals a cell's day.
 */
package com.melrodex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * A scrolling list of months to pick a day or a range of days from. initRange sets the months
 * shown (from the month of the first date up to the day before the second) and returns a builder
 * for the mode and the first selection. In SINGLE mode a tap selects that day; in RANGE mode the
 * first tap starts a range and the second, on or after it, closes it with every day between.
 * Highlighted days (days with events) show their event mark.
 */
public class CalendarPickerView extends RecyclerView {

    public enum SelectionMode {
        SINGLE, RANGE
    }

    public interface DateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    public interface DateRangeSelectedListener {
        void onDateRangeSelected(List<Date> dates);
    }

    /**
     * Sets up the selection after initRange.
     */
    public class SelectionBuilder {

        public SelectionBuilder setMode(SelectionMode mode) {
            setSelectionMode(mode);
            return this;
        }

        public SelectionBuilder setSelectedDate(Date date) {
            selectDate(date);
            return this;
        }
    }

    /** The months shown, in adapter order. */
    public List<MonthDescriptor> months = new ArrayList<>();

    /**
     * Midnight dates. In RANGE mode they run in ascending order, one per day from the start day,
     * because onDayTapped only adds days after the first.
     */
    private final ArrayList<Date> selectedDates = new ArrayList<>();
    /**
     * yyyyMMdd keys, so a day matches whatever its time of day.
     */
    private final HashSet<Integer> highlightedDates = new HashSet<>();
    private SelectionMode selectionMode = SelectionMode.SINGLE;
    /**
     * Midnight bounds set by initRange: minDate is the first selectable day and maxDate the first
     * day past the range. Both are null before initRange.
     */
    private Date minDate, maxDate;
    private DateSelectedListener dateListener;
    private DateRangeSelectedListener rangeListener;
    /**
     * bindCell gives each new cell its views. CalendarCellView.bind reads its day text view, so
     * that view has to be set by then.
     */
    private final CellBinder cellBinder = new CalendarCellPresenter();

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new MonthAdapter());
    }

    public SelectionBuilder initRange(Date minDate, Date maxDate) {
        this.minDate = startOfDay(minDate);
        this.maxDate = startOfDay(maxDate);
        // Reset without telling the listeners, so a selection from an earlier range is simply
        // dropped.
        selectedDates.clear();
        months.clear();
        SimpleDateFormat labelFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        Calendar month = Calendar.getInstance();
        month.setTime(this.minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        // A month is added while its first day is before maxDate. For 20 January to 5 March, the
        // loop adds January, February and March. For 20 January to 1 March, it stops after
        // February, since 1 March is outside the range.
        while (month.getTime().before(this.maxDate)) {
            months.add(new MonthDescriptor(month.get(Calendar.MONTH), month.get(Calendar.YEAR), month.getTime(), labelFormat.format(month.getTime())));
            month.add(Calendar.MONTH, 1);
        }
        getAdapter().notifyDataSetChanged();
        return new SelectionBuilder();
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    /**
     * Changing the mode clears the selection.
     */
    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
        // The cleared days are not reported to onDateUnselected.
        selectedDates.clear();
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Selects the day as a tap would, scrolls to its month and returns whether it could be
     * selected (it must lie in the range).
     */
    public boolean selectDate(Date date) {
        Date day = startOfDay(date);
        // Also false before initRange, as minDate is still null there.
        if (!isSelectable(day)) {
            return false;
        }
        onDayTapped(day);
        int index = monthIndex(day);
        if (index >= 0) {
            scrollToPosition(index);
        }
        return true;
    }

    /**
     * The selected days in order: one day in SINGLE mode, the days of the range in RANGE mode.
     */
    public List<Date> getSelectedDates() {
        return new ArrayList<>(selectedDates);
    }

    /**
     * Days to highlight, each written yyyyMMdd (20240315 for 15 March 2024).
     */
    public void setHighlightedDates(ArrayList<Integer> dates) {
        highlightedDates.clear();
        highlightedDates.addAll(dates);
        getAdapter().notifyDataSetChanged();
    }

    public void highlightDate(Date date) {
        if (date != null) {
            highlightedDates.add(dayKey(date));
            getAdapter().notifyDataSetChanged();
        }
    }

    public void setOnDateSelectedListener(DateSelectedListener listener) {
        this.dateListener = listener;
    }

    public void setOnDateRangeSelectedListener(DateRangeSelectedListener listener) {
        this.rangeListener = listener;
    }

    private void onDayTapped(Date day) {
        // Extends the range only while it holds just its start day and the tap is not before it.
        // Any other tap, including one after a range is closed, starts over from the tapped day.
        // Tapping the start day again adds nothing, so the range listener does not fire.
        if (selectionMode == SelectionMode.RANGE && selectedDates.size() == 1 && !day.before(selectedDates.get(0))) {
            Calendar cal = Calendar.getInstance();
            // Adds every day after the start up to and including the tapped day: with a start of
            // 10 March, tapping 13 March adds 11, 12 and 13.
            cal.setTime(selectedDates.get(0));
            cal.add(Calendar.DAY_OF_MONTH, 1);
            while (!cal.getTime().after(day)) {
                selectedDates.add(cal.getTime());
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            // Loops over a copy, so a listener that changes the selection cannot disturb the loop.
            for (Date unselected : new ArrayList<>(selectedDates)) {
                if (dateListener != null) {
                    dateListener.onDateUnselected(unselected);
                }
            }
            selectedDates.clear();
            selectedDates.add(day);
        }
        getAdapter().notifyDataSetChanged();
        if (dateListener != null) {
            dateListener.onDateSelected(day);
        }
        // Fires with a copy once the range covers more than one day. onDateSelected above was told
        // only the tapped end day.
        if (selectionMode == SelectionMode.RANGE && selectedDates.size() > 1 && rangeListener != null) {
            rangeListener.onDateRangeSelected(getSelectedDates());
        }
    }

    private boolean isSelectable(Date day) {
        // The range is half open: minDate counts and maxDate does not.
        return minDate != null && !day.before(minDate) && day.before(maxDate);
    }

    private int monthIndex(Date day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        for (int i = 0; i < months.size(); i++) {
            if (months.get(i).getMonth() == cal.get(Calendar.MONTH) && months.get(i).getYear() == cal.get(Calendar.YEAR)) {
                return i;
            }
        }
        return -1;
    }

    private static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static int dayKey(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // For 15 March 2024: 2024 * 10000 + (2 + 1) * 100 + 15 = 20240315, since Calendar counts
        // months from 0.
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    private class MonthAdapter extends RecyclerView.Adapter<MonthHolder> {

        @Override
        public MonthHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout monthView = new LinearLayout(parent.getContext());
            monthView.setOrientation(LinearLayout.VERTICAL);
            monthView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new MonthHolder(monthView);
        }

        @Override
        public void onBindViewHolder(MonthHolder holder, int position) {
            holder.bind(months.get(position));
        }

        @Override
        public int getItemCount() {
            return months.size();
        }
    }

    private class MonthHolder extends RecyclerView.ViewHolder {

        private final LinearLayout monthView;

        MonthHolder(LinearLayout monthView) {
            super(monthView);
            this.monthView = monthView;
        }

        void bind(MonthDescriptor month) {
            // Each bind rebuilds the month from scratch, since the holder may have shown another
            // month before.
            monthView.removeAllViews();
            Context context = monthView.getContext();
            TextView title = new TextView(context);
            title.setText(month.getLabel());
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 16, 0, 8);
            monthView.addView(title);

            Calendar cal = Calendar.getInstance();
            cal.setTime(month.getDate());
            // Blank cells before day 1. With weeks starting on Sunday and the 1st on a Wednesday,
            // this is (4 - 1 + 7) % 7 = 3. With weeks starting on Monday and the 1st on a Sunday,
            // it is (1 - 2 + 7) % 7 = 6.
            int leading = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
            int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            int today = dayKey(new Date());
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout row = null;
            for (int cell = 0; cell < leading + days; cell++) {
                // A new row starts every seven cells. With a weight sum of 7 and a weight of 1 per
                // cell, each cell takes a seventh of the width, even in a last row that isn't
                // full.
                if (cell % 7 == 0) {
                    row = new LinearLayout(context);
                    monthView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    row.setWeightSum(7);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                if (cell < leading) {
                    row.addView(new View(context), params);
                    continue;
                }
                cal.set(Calendar.DAY_OF_MONTH, cell - leading + 1);
                // Cut to midnight so that contains() matches the dates in selectedDates.
                final Date day = startOfDay(cal.getTime());
                CalendarCellView cellView = new CalendarCellView(context);
                cellBinder.bindCell(cellView, inflater);
                boolean selectable = isSelectable(day);
                cellView.bind(cell - leading + 1, selectable, selectedDates.contains(day), dayKey(day) == today, highlightedDates.contains(dayKey(day)));
                // Only days in the range get a click listener; taps on other days do nothing.
                if (selectable) {
                    cellView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onDayTapped(day);
                        }
                    });
                }
                row.addView(cellView, params);
            }
        }
    }
}
