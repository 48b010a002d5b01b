/*
 * Shows a TimePickerDialog preset from timeMillis, or the current time when it is zero. The picked
 * time goes to the TagListener together with requestId, and trackEvent then builds a JSON event
 * that startEventService passes to KinesisSaveRecordIService. The listener comes either from the
 * Activity constructor or from setListener.
 */
package com.melrodex.android.v2.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.services.KinesisSaveRecordIService;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;
import app.callbacks.TagListener;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Dialog that hands the picked time to a TagListener as "H:M:00" and logs the choice.
 */
@SuppressLint("ValidFragment")
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
{

	TagListener listener;
	int requestId;
	/**
	 * Zero means the current time is used as the preset.
	 */
	long timeMillis;

	/**
	 * Sets no listener, so setListener must be called before the user picks a time.
	 */
	public TimePickerFragment(int requestId, long timeMillis)
	{
		this.requestId = requestId;
		this.timeMillis = timeMillis;
	}
	
	public TimePickerFragment(Activity listener, int requestId)
	{
		// Throws ClassCastException if the activity does not implement TagListener.
		this.listener = (TagListener) listener;
		this.requestId = requestId;

	}

	/**
	 * Any exception while building or sending the event is swallowed, so logging never interrupts
	 * handing back the time.
	 */
	private void trackEvent(String date, String selectedOption)
	{
		try
		{
			MelrodexApplication application = (MelrodexApplication) getActivity().getApplicationContext();

			JSONObject eventObject = new JSONObject();
			eventObject.putOpt("viewType", "TimePicker " + selectedOption);
			eventObject.putOpt("date", date);
			eventObject.putOpt("activity", getActivity().getClass().getSimpleName());
			eventObject.putOpt("deviceInfo", application.getDeviceName());
			eventObject.putOpt("androidVersion", android.os.Build.VERSION.SDK_INT);
			eventObject.putOpt("eventTime", CommonUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
			startEventService(eventObject.toString());
		}
		catch (Exception e)
		{
		}
	}

	private void startEventService(String eventString)
	{
		Intent serviceIntent = new Intent(getActivity(), KinesisSaveRecordIService.class);
		serviceIntent.putExtra("eventString", eventString);
		getActivity().startService(serviceIntent);
	}

	public void setListener(TagListener listener)
	{
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();

		// A non-zero value presets the hour and minute from that instant in the device's default
		// time zone.
		if (timeMillis != 0)
		{
			c.setTimeInMillis(timeMillis);
		}

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UiUtils.ignore(TimePickerFragment.class.getSimpleName());
	}

	@Override
	public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute)
	{
		// Neither field is zero-padded, so 9:05 becomes "9:5:00".
		String date = hourOfDay + ":" + minute + ":00";
		// The listener is called before logging, so it gets the time even if logging fails.
		listener.onTagAdded(date, requestId);
		trackEvent(date, "OK");
	}
}
