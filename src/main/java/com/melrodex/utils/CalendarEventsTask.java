/*
 * Reads calendar event instances for a date range off the main thread and hands them to the
 * hosting screen. The constructor needs a Context that also implements EventsListener and is an
 * Activity. doInBackground walks each calendar the provider returns and queries instances between
 * the first and last entries of dates. onPostExecute delivers the list with the refresh flag
 * unless the activity is finishing. Without an account name or without READ_CALENDAR permission,
 * the result is an empty list.
 */
package com.melrodex.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.melrodex.models.EventsModels;

import app.callbacks.EventsListener;

import java.util.ArrayList;
import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarEventsTask extends AsyncTask<Void, Void, ArrayList<EventsModels>> {
	
	/**
	 * Only checked for null; calendars are not filtered by it, and the loop declares a local with
	 * the same name.
	 */
	String accountName;
	/**
	 * Dates in dd MMM yyyy form; only the first and last entries set the range, so they must be in
	 * ascending order.
	 */
	ArrayList<String> dates;
	boolean refresh;
	Context context;
	private EventsListener listener;
	
	public CalendarEventsTask(Context context, ArrayList<String> dates, String accountName, boolean refresh) {
		this.context = context;
		// Throws ClassCastException if the context does not implement EventsListener.
		listener = (EventsListener) context;
		this.dates = dates;
		this.accountName = accountName;
		this.refresh = refresh;
	}

	/**
	 * Column order here fixes the indices read in doInBackground: 0 id, 1 account name, 2 display
	 * name, 3 owner.
	 */
	public static final String[] calendarProjection = new String[] {
		CalendarContract.Calendars._ID,
		CalendarContract.Calendars.ACCOUNT_NAME,
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
		CalendarContract.Calendars.OWNER_ACCOUNT };
	
	
	private Cursor queryCalendar(String[] projection, String selection, String path, String sortOrder) {
		Cursor cursor=null;
	    Uri eventsUri = Uri.parse("content://calendar/" + path);
	    //if no cursor is found, try alternative uri
	    try {
	    	cursor = context.getContentResolver().query(eventsUri, projection, selection, null, sortOrder);
	    }
	    catch (IllegalArgumentException ex) {
	    	//suppress message    	
	    }
	    if (cursor == null){
	    	eventsUri = Uri.parse("content://com.android.calendar/" + path);
		    try {
		    	cursor = context.getContentResolver().query(eventsUri, projection, selection, null, sortOrder);
		    }
	    	catch (IllegalArgumentException ex) {
	    		//suppress message 
	    	}
	    }
	    return cursor;
	}
	
	
	@Override
	@SuppressWarnings("deprecation")
	protected ArrayList<EventsModels> doInBackground(Void... params) {
		ArrayList<EventsModels> eventsModels = new ArrayList<EventsModels>();
		if(accountName != null) {
			ContentResolver cr = context.getContentResolver();
			Uri uri = CalendarContract.Calendars.CONTENT_URI;            


			// Checked before any provider query, so a missing permission returns the empty list
			// instead of the provider throwing SecurityException.
			if (ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_CALENDAR)
				!= PackageManager.PERMISSION_GRANTED) {
				return eventsModels;

			}
			Cursor calendarCursor = cr.query(uri, calendarProjection, null, null, null);

			while (calendarCursor != null &&  calendarCursor.moveToNext()) {

				long _id = calendarCursor.getLong(0);
				String displayName = calendarCursor.getString(2);
				String accountName = calendarCursor.getString(1);
				String ownerName = calendarCursor.getString(3);


				Calendar cal = Calendar.getInstance();

				long now = cal.getTimeInMillis();
				int day = cal.get(Calendar.DATE);
				int month = cal.get(Calendar.MONTH);
				int year = cal.get(Calendar.YEAR);

				// query range: from the first date up to one day and ten minutes after the last date
				long endMillis = 0, startMillis = 0;
				// A single date parsed to time T gives the range T to T plus 86,400,000 plus
				// 600,000 ms, one day and ten minutes later; with an empty dates list both bounds
				// stay 0.
				if(dates.size() == 1){
					startMillis = MelrodexUtils.parseDateToMillisSafe(dates.get(0), "dd MMM yyyy");
					endMillis = startMillis + 86400000L + 600000L;
				} else if(dates.size() > 1){
					String startdate = dates.get(0), enddate = dates.get(dates.size() - 1);
					startMillis = MelrodexUtils.parseDateToMillisSafe(startdate, "dd MMM yyyy");
					endMillis = MelrodexUtils.parseDateToMillisSafe(enddate, "dd MMM yyyy");
					endMillis += 86400000L + 600000L;
				}

				String calselection = "(calendar_id=" + _id  + ")";
				// The path /instances/when/start/end selects instances overlapping the range, and
				// begin DESC puts the latest first; the column indices read below follow this
				// projection.
				Cursor cur = queryCalendar(new String[]{"title", "description", "begin", "dtstart", "eventLocation"}, calselection, "instances/when/"+startMillis+"/"+endMillis, "begin DESC");
				while(cur.moveToNext()){
					EventsModels eventsModel = new EventsModels();
					String title = cur.getString(0);
					String description = cur.getString(1);
					String location = cur.getString(4);

					// begin comes back as a string of epoch milliseconds and is reformatted as dd
					// MM yyyy, which differs from the dd MMM yyyy input format.
					long dateMillis = Long.parseLong(cur.getString(2));
					String eventDate = MelrodexUtils.formatMillis(dateMillis, "dd MM yyyy");

					eventsModel.setDescrption(description);

					eventsModel.setDate(eventDate);
					eventsModel.setLoaction(location);
					eventsModel.setEventName(title);

					eventsModels.add(eventsModel);

				}
				// Each per-calendar cursor is closed before the next calendar is read.
				cur.close();



			}

			if (calendarCursor != null) calendarCursor.close();
		}

		return eventsModels;
	}

	@Override
	protected void onPostExecute(ArrayList<EventsModels> result) {
		// The cast assumes the listener is an Activity; if it is finishing the results are dropped
		// and no callback happens.
		if(listener != null && !((Activity)listener).isFinishing())
			listener.onEventsLoaded(result, refresh);
	}
	





	@Override
	protected void onProgressUpdate(Void... values) {
	}
	
	


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
}
