/*
 * Shows a date-picker dialog whose starting date, allowed range, output format and callback target
 * are all carried in the fragment's arguments Bundle. A static factory fills the Bundle, onCreate
 * copies it into fields and chooses the listener, onCreateDialog builds the dialog from those
 * fields, and onDateSet turns the chosen day into a string. That string goes to exactly one
 * callback, after which an analytics event is queued through a started service. attachActivity or
 * attachFragment has to run before onCreate, because onCreate may replace the listener with the
 * host activity.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.services.KinesisSaveRecordIService;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;
import app.callbacks.FilterListener;
import app.callbacks.TagListener;

import java.util.Calendar;

import org.json.JSONObject;

public class DatePickerFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {

	/**
	 * Receives plain and direction-tagged results; set by attachActivity or attachFragment, or
	 * taken from the host activity in onCreate.
	 */
	TagListener listener;
	/**
	 * Non-null only when fromId is not -1, and then it takes the result ahead of listener.
	 */
	FilterListener extendedListener = null;
	int pickerId;
	/**
	 * Bounds in epoch milliseconds; 0, which is also what a missing Bundle key reads as, leaves
	 * that side of the picker unbounded.
	 */
	long minDate;
	long maxDate;
	/**
	 * Target pattern for the result string; null keeps the raw unpadded day/month/year form.
	 */
	String format;
	/**
	 * -1 means no filter request; every factory writes fromId explicitly, so onCreate never reads
	 * the Bundle default of 0.
	 */
	int fromId = -1;
	boolean fromDialog;
	/**
	 * When non-null, results go to onTagUpdated with this value as the third argument.
	 */
	String direction = null;
	/**
	 * Initial date in epoch milliseconds; 0 opens the picker on the current date.
	 */
	long selectedDate;

	/**
	 * Any exception, including one from sendEvent, is swallowed so logging never disturbs the
	 * picker; onDateSet calls this only after the callback has run.
	 */
	private void logEvent(String date, String viewType) {
		try {

			MelrodexApplication application = (MelrodexApplication) getActivity()
					.getApplicationContext();
			JSONObject event = new JSONObject();
			event.putOpt("viewType", "DatePicker " + viewType);
			event.putOpt("date", date);
			event.putOpt("activity", getActivity().getClass().getSimpleName());
			event.putOpt("deviceInfo", application.getDeviceName());
			event.putOpt("androidVersion", Build.VERSION.SDK_INT);
			event.putOpt(
					"eventTime",
					MelrodexUtils.formatMillis(System.currentTimeMillis(),
							SmsConstants.dateTimeFormat));
			sendEvent(event.toString());
		} catch (Exception e) {

		}
	}

	/**
	 * Only the int/boolean overload stores a caller-chosen fromId, so it alone can route results
	 * to FilterListener.
	 */
	public static DatePickerFragment newInstance(int pickerId) {

		DatePickerFragment frag = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("id", pickerId);
		bundle.putInt("fromId", -1);
		frag.setArguments(bundle);

		return frag;
	}

	public static DatePickerFragment newInstance(int pickerId, long minDate,
			long maxDate) {

		DatePickerFragment frag = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("id", pickerId);
		bundle.putLong("min", minDate);
		bundle.putLong("max", maxDate);
		bundle.putInt("fromId", -1);
		frag.setArguments(bundle);

		return frag;
	}

	public static DatePickerFragment newInstance(int pickerId, long minDate,
			long maxDate, int requestFor, boolean isPicklistFilter) {

		DatePickerFragment frag = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("id", pickerId);
		bundle.putLong("min", minDate);
		bundle.putLong("max", maxDate);
		bundle.putBoolean("from", isPicklistFilter);
		bundle.putInt("fromId", requestFor);
		frag.setArguments(bundle);

		return frag;
	}

	public static DatePickerFragment newInstance(int pickerId, long minDate,
			long maxDate, long selectedDate) {

		DatePickerFragment frag = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("id", pickerId);
		bundle.putLong("min", minDate);
		bundle.putLong("max", maxDate);
		bundle.putLong("selected", selectedDate);
		bundle.putInt("fromId", -1);
		frag.setArguments(bundle);

		return frag;
	}

	public static DatePickerFragment newInstance(int pickerId, long minDate,
			long maxDate, long selectedDate, String format) {

		DatePickerFragment frag = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("id", pickerId);
		bundle.putLong("min", minDate);
		bundle.putLong("max", maxDate);
		bundle.putLong("selected", selectedDate);
		bundle.putInt("fromId", -1);
		bundle.putString("format", format);
		frag.setArguments(bundle);

		return frag;
	}

	public static DatePickerFragment newInstance(int pickerId, long minDate,
			long maxDate, String format) {

		DatePickerFragment frag = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("id", pickerId);
		bundle.putLong("min", minDate);
		bundle.putLong("max", maxDate);
		bundle.putInt("fromId", -1);
		bundle.putString("format", format);
		frag.setArguments(bundle);

		return frag;
	}

	/**
	 * fragmentTag is stored under direction, which makes onDateSet call onTagUpdated instead of
	 * onTagRemoved.
	 */
	public static DatePickerFragment newInstance(int pickerId, long minDate,
			long maxDate, String fragmentTag, boolean isDatePickerWithDialog) {

		DatePickerFragment frag = new DatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("id", pickerId);
		bundle.putLong("min", minDate);
		bundle.putLong("max", maxDate);
		bundle.putInt("fromId", -1);
		bundle.putString("direction", fragmentTag);
		frag.setArguments(bundle);

		return frag;
	}

	/**
	 * Needs an attached activity, which supplies both the Intent's context and startService.
	 */
	private void sendEvent(String eventString) {
		Intent intent = new Intent(getActivity(), KinesisSaveRecordIService.class);
		intent.putExtra("eventString", eventString);
		getActivity().startService(intent);
	}

	/**
	 * Call before onCreate, since onCreate replaces this listener with the activity unless it is
	 * an ExtraFieldsFragment.
	 */
	public void attachActivity(Activity activity) {

		listener = (TagListener) activity;
	}

	public void attachFragment(Fragment fragment) {

		listener = (TagListener) fragment;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// With no arguments every field keeps its default, so fromId stays -1 and listener stays
		// as attached.
		if (getArguments() != null) {
			pickerId = getArguments().getInt("id");
			minDate = getArguments().getLong("min");
			maxDate = getArguments().getLong("max");
			fromDialog = getArguments().getBoolean("from");
			fromId = getArguments().getInt("fromId");
			selectedDate = getArguments().getLong("selected");
			format = getArguments().getString("format");
			direction = getArguments().getString("direction");

			// A filter request binds results to the host activity, which must implement
			// FilterListener for this cast to succeed.
			if (fromId != -1) {
				extendedListener = (FilterListener) getActivity();
			} else {
				// An attached ExtraFieldsFragment keeps the results; any other listener is
				// replaced by the activity when the activity implements TagListener.
				if (!(listener instanceof ExtraFieldsFragment)
						&& getActivity() instanceof TagListener) {
					listener = (TagListener) getActivity();
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {

		// Starts at the current time in the default time zone unless a selected date was supplied.
		Calendar cal = Calendar.getInstance();
		if (selectedDate != 0) {
			cal.setTimeInMillis(selectedDate);
		}

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dp = new DatePickerDialog(getActivity(), this, year,
				month, day);

		if (minDate != 0) {
			dp.getDatePicker().setMinDate(minDate);
		}

		if (maxDate != 0) {
			dp.getDatePicker().setMaxDate(maxDate);
		}

		return dp;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		String date;
		// month is zero-based, hence the +1, and parts are not zero-padded, so day 5 of the first
		// month gives 5/1/ followed by the year.
		if (format == null) {
			date = day + "/" + (month + 1) + "/" + year;
		} else {
			// The unpadded string is handed to MelrodexUtils with source pattern dd/MM/yyyy and
			// the caller's format as target.
			date = MelrodexUtils.formatMillisFromString(day + "/" + (month + 1)
					+ "/" + year, "dd/MM/yyyy", format);
		}

		// Priority is filter listener, then direction-tagged update, then onTagRemoved.
		if (extendedListener != null) {
			extendedListener.onFilterChanged(date, pickerId, fromId, fromDialog);
		} else if (direction != null) {
			listener.onTagUpdated(date, pickerId, direction);

		} else {
			listener.onTagRemoved(date, pickerId);
		}

		logEvent(date, "OK");
	}

	@Override
	public void onResume() {
		super.onResume();

		UiUtils.ignore(DatePickerFragment.class.getSimpleName());

	}
}
