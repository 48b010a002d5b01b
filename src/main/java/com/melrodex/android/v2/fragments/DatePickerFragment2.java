/*
 * Shows a date picker dialog and reports the chosen day to a StateListener as text, together with
 * the dialogId and position the fragment was created with. The initial day and the allowed range
 * come from the arguments bundle that newInstance builds. onCreate copies those arguments into
 * fields before onCreateDialog reads them. The listener comes from setListener or, failing that,
 * from the host activity, and onDestroy clears it.
 */
package com.melrodex.android.v2.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import app.callbacks.StateListener;

import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.util.Calendar;

public class DatePickerFragment2 extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Epoch milliseconds. A value of 0 means no bound for minDate and maxDate, and means today for
     * selectedDate.
     */
    long minDate;
    long maxDate;
    long selectedDate;
    int dialogId;
    int position;
    StateListener listener;
    String dateFormat;


    public DatePickerFragment2() {
    }

    public static DatePickerFragment2 newInstance(int id, long min, long max, int pos, long selectedDate, String format) {
        DatePickerFragment2 f = new DatePickerFragment2();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putLong("min", min);
        args.putLong("max", max);
        args.putInt("pos", pos);
        args.putLong("date", selectedDate);
        args.putString("format", format);
        f.setArguments(args);

        return f;
    }

    /**
     * This must run before onCreate, or onCreate falls back to the activity. It throws
     * ClassCastException when f does not implement StateListener.
     */
    public void setListener(Fragment f) {
        this.listener = (StateListener) f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            dialogId = getArguments().getInt("id");
            minDate = getArguments().getLong("min");
            maxDate = getArguments().getLong("max");
            position = getArguments().getInt("pos");
            selectedDate = getArguments().getLong("date");
            dateFormat = getArguments().getString("format", null);
            // The activity is used only when no listener was set beforehand, and only when
            // arguments exist. The cast fails unless the activity implements StateListener.
            if (listener == null) {
                this.listener = (StateListener) getActivity();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        // Without a preset the calendar keeps the current time, so the dialog opens on today.
        if (selectedDate != 0) {
            c.setTimeInMillis(selectedDate);
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // A bound of 0 is skipped, so the epoch instant itself cannot be used as a limit.
        if (minDate != 0)
            dialog.getDatePicker().setMinDate(minDate);
        if (maxDate != 0)
            dialog.getDatePicker().setMaxDate(maxDate);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based, so March arrives as 2 and is written as 3. Day and
        // month get no leading zeros, for example 5/3/ followed by the year.
        String date = day + "/" + (month + 1) + "/" + year;

        if (dateFormat != null) {
            // When a format was supplied, the d/M/yyyy text goes to formatMillisFromString with
            // the pattern dd/MM/yyyy and dateFormat, and the result replaces it. Otherwise the
            // text is sent as built.
            date = MelrodexUtils.formatMillisFromString(date, "dd/MM/yyyy", dateFormat);
        }
        listener.onStateChanged(date, dialogId, position);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(DatePickerFragment2.class.getSimpleName());
    }
}
