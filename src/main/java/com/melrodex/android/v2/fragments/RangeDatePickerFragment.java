/*
 * Shows a date-picker dialog that opens on the current date within optional bounds. It reports the
 * chosen day to a RecordListener, together with the fromId, toId and pos values it was created
 * with. newInstance packs these into the arguments Bundle, onCreate copies them into fields and
 * settles the listener, and onDateSet formats the date, notifies the listener and then queues an
 * analytics event through a started service.
 */
package com.melrodex.android.v2.fragments;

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
import app.callbacks.RecordListener;

import java.util.Calendar;

import org.json.JSONObject;

public class RangeDatePickerFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {

	/**
	 * Set by attachFragment before onCreate. onCreate replaces it with the host activity when the
	 * activity implements RecordListener and the attached one is not an ExtraFieldsFragment.
	 */
	RecordListener listener;

	int fromId;
	int toId;
	int pos;
	/**
	 * A value of 0 for either bound leaves that side of the picker unbounded.
	 */
	long minDate;
	long maxDate;

	/**
	 * Any failure while building or sending the event is discarded; onDateSet calls this only
	 * after the listener has been notified.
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

	public static RangeDatePickerFragment newInstance(int fromId, int toId, int pos, long minDate,
			long maxDate) {

		RangeDatePickerFragment frag = new RangeDatePickerFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("fromId", fromId);
		bundle.putInt("toId", toId);
		bundle.putInt("pos", pos);
		bundle.putLong("min", minDate);
		bundle.putLong("max", maxDate);
		frag.setArguments(bundle);

		return frag;
	}

	private void sendEvent(String eventString) {
		Intent intent = new Intent(getActivity(), KinesisSaveRecordIService.class);
		intent.putExtra("eventString", eventString);
		getActivity().startService(intent);
	}

	public void attachFragment(Fragment fragment) {

		listener = (RecordListener) fragment;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		if (getArguments() != null) {

			fromId = getArguments().getInt("fromId");
			toId = getArguments().getInt("toId");
			minDate = getArguments().getLong("min");
			maxDate = getArguments().getLong("max");
			pos = getArguments().getInt("pos");

			if (!(listener instanceof ExtraFieldsFragment)
					&& getActivity() instanceof RecordListener) {
				listener = (RecordListener) getActivity();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {

		// No preselected date is read from the arguments, so the dialog starts at the current
		// date.
		Calendar cal = Calendar.getInstance();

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

		// Fixed unpadded day/month/year text with the zero-based month shifted by one; no custom
		// format is applied.
		String date = day + "/" + (month + 1) + "/" + year;
		listener.onRecordSelected(date, fromId, toId, pos);
		logEvent(date, "OK");
	}

	@Override
	public void onResume() {
		super.onResume();

		UiUtils.ignore(RangeDatePickerFragment.class.getSimpleName());

	}
}
