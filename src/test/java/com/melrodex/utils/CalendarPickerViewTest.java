/*
 * Drives CalendarPickerView through single and range selection, with a listener that records each
 * completed range. The picker is given a span with initRange and a mode before any date is
 * selected; each later selection then replaces, extends or restarts the current one. Dates outside
 * the span are refused and leave the earlier selection in place.
 */
package com.melrodex.utils;

import android.view.ContextThemeWrapper;

import com.melrodex.android.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The calendar screen filters expenses by the first and last selected day: single days, ranges,
 * and days outside the calendar's span.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CalendarPickerViewTest {

    /**
     * clear() drops the current time of day and milliseconds, so two calls for the same day give
     * equal Dates and the selected dates can be compared exactly.
     */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, dayOfMonth);
        return cal.getTime();
    }

    @Test
    public void rangesRunFromTheFirstTapToTheSecondAndSinglesReplace() {
        // Wrapping the application in the app theme gives the view its themed attributes, as it is
        // built in code with no AttributeSet.
        CalendarPickerView calendar = new CalendarPickerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null);
        final List<List<Date>> ranges = new ArrayList<>();
        calendar.setOnDateRangeSelectedListener(new CalendarPickerView.DateRangeSelectedListener() {
            @Override
            public void onDateRangeSelected(List<Date> dates) {
                ranges.add(dates);
            }
        });

        // The span's end is excluded: it stops at the first of April, so three months are built,
        // the last of them March, and that first of April cannot be picked.
        calendar.initRange(day(2024, Calendar.JANUARY, 10), day(2024, Calendar.APRIL, 1))
                .setMode(CalendarPickerView.SelectionMode.SINGLE)
                .setSelectedDate(day(2024, Calendar.FEBRUARY, 3));
        assertEquals(3, calendar.months.size());
        assertEquals(Calendar.MARCH, calendar.months.get(2).getMonth());
        calendar.selectDate(day(2024, Calendar.FEBRUARY, 5));
        assertEquals(1, calendar.getSelectedDates().size());
        assertEquals(day(2024, Calendar.FEBRUARY, 5), calendar.getSelectedDates().get(0));

        // In RANGE mode two taps make a range: from the 27th of February through the 2nd of March
        // fills five days because that February has 29, and the listener fires once for it.
        calendar.setSelectionMode(CalendarPickerView.SelectionMode.RANGE);
        calendar.selectDate(day(2024, Calendar.FEBRUARY, 27));
        calendar.selectDate(day(2024, Calendar.MARCH, 2));
        List<Date> selected = calendar.getSelectedDates();
        assertEquals(5, selected.size());
        assertEquals(day(2024, Calendar.FEBRUARY, 27), selected.get(0));
        assertEquals(day(2024, Calendar.MARCH, 2), selected.get(4));
        assertEquals(1, ranges.size());

        // a third tap starts a new range; a day before the start also starts over
        calendar.selectDate(day(2024, Calendar.MARCH, 10));
        calendar.selectDate(day(2024, Calendar.MARCH, 4));
        assertEquals(1, calendar.getSelectedDates().size());
        assertEquals(day(2024, Calendar.MARCH, 4), calendar.getSelectedDates().get(0));

        // days outside the span can't be picked
        assertFalse(calendar.selectDate(day(2024, Calendar.JANUARY, 9)));
        // Both ends outside the span return false: the day before the start and the excluded end
        // day.
        assertFalse(calendar.selectDate(day(2024, Calendar.APRIL, 1)));
        assertEquals(day(2024, Calendar.MARCH, 4), calendar.getSelectedDates().get(0));
    }
}
