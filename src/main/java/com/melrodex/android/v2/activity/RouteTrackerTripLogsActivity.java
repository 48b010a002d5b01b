/*
 * Lists recorded route-tracker trips that are stored as a JSON array in shared preferences,
 * showing only recent trips whose expense type matches the stored expense_type_id. onCreate sets
 * up the list, which opens the preferences and loads the logs. On the first load, a one-time
 * migration stamps every stored trip with the current expense_type_id before display. showTrips
 * rebuilds the trips list through filterRecentTrips, which also prunes the stored JSON, and then
 * binds an adapter with sticky headers. Tapping a trip opens its detail screen, and a successful
 * result from there is passed back to this screen's caller, which closes this screen.
 */
package com.melrodex.android.v2.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TripLogAdapter;
import com.melrodex.models.RouteTrackerTripModel;
import com.melrodex.models.WaypointModel;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.UiUtils;

import app.ui.stickyheaders.StickyHeaderAdapter;
import app.ui.stickyheaders.StickyHeaderDecoration;

import app.core.common.logging.AppLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteTrackerTripLogsActivity extends AppCompatActivity implements TripLogAdapter.TripLogClickListener {

/**
 * Rebuilt by showTrips on each display; onTripClick indexes into it by adapter position, so it
 * must keep the order the adapter was given.
 */
ArrayList<RouteTrackerTripModel> trips;
RecyclerView tripsRecycler;
private RecyclerView.Adapter adapter;
SharedPreferences prefs;
/**
 * Overwrites each stored trip's expense_type_id with the value currently in preferences, saves the
 * array back and displays it. A JSON error abandons the migration without saving.
 */
private void migrateTripLogs() {
	try {
		JSONArray jsLoclist = new JSONArray();
		JSONArray storedLogs = new JSONArray(prefs.getString("pref_rt_trip_logs", "[]"));
		if (storedLogs.length() > 0) {
			for (int i = 0; i < storedLogs.length(); i++) {
				JSONObject jsonObject = storedLogs.getJSONObject(i);
				jsonObject.put("expense_type_id", prefs.getString("expense_type_id", ""));
				jsLoclist.put(jsonObject);
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_rt_trip_logs", jsLoclist.toString()).apply();
			showTrips();
		}
	}catch (JSONException e){
	}
}
private void setupRecyclerView() {
		tripsRecycler = findViewById(R.id.recycler_view_trips);
		tripsRecycler.setHasFixedSize(true);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
		tripsRecycler.setLayoutManager(mLayoutManager);
         // Must be assigned before loadTripLogs, because migrateTripLogs and filterRecentTrips
         // read this field.
         prefs = getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE);
        loadTripLogs();
	}
private void loadTripLogs() {
		//Trip log migration
		SharedPreferences prefs = getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE);
		// The flag defaults to true, so the migration runs on the first load and the flag is then
		// set to false.
		if (prefs.getBoolean("TripLogsMigrate", true)) {
			migrateTripLogs();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("TripLogsMigrate", false).apply();
		} else {
			showTrips();
		}

}
/**
 * Works in two passes. The first drops entries that lack values or stop_time or fall outside the
 * day window, and writes the kept ones back newest first. The second turns kept entries that match
 * the stored expense_type_id into models.
 */
private void filterRecentTrips(){
	try {
		JSONArray jsLoclist = new JSONArray();
		JSONObject jsonObject,jsToCreate;
		JSONObject jsMetaData;
		JSONArray jsLocationInfo;
		JSONArray storedLogs = new JSONArray(prefs.getString("pref_rt_trip_logs", "[]"));
		// Keep only trips that stopped within the last 7 days, newest first
		for (int i = storedLogs.length()-1; i >= 0; i--) {
			jsonObject = storedLogs.getJSONObject(i);

			jsMetaData = CommonUtils.jsonObjectOrNull(jsonObject, "values");
			if(jsMetaData==null)
				continue;
			String date_string = CommonUtils.jsonStringOrNull(jsMetaData, "stop_time");
			if(date_string==null)
				continue;
            // stop_time holds epoch milliseconds as a string; a non-numeric value throws, and the
            // whole filter ends in the catch below.
            if (DateUtils.daysBetween(CommonUtils.endOfTodayMillis(), Long.valueOf(date_string)) <= 7) {
	            jsLoclist.put(jsonObject);
            }
		}
		SharedPreferences.Editor editor = prefs.edit();
		// The pruned array replaces the stored logs, so older trips are removed from storage, not
		// just hidden.
		editor.putString("pref_rt_trip_logs", jsLoclist.toString()).apply();
		for (int i = 0; i < jsLoclist.length(); i++) {
			jsonObject = jsLoclist.getJSONObject(i);
			String expenseTypeId = prefs.getString("expense_type_id", "");
			// getString throws if a kept entry has no expense_type_id, which also ends the filter
			// through the catch below.
			if(expenseTypeId.equalsIgnoreCase(jsonObject.getString("expense_type_id"))){
				jsLocationInfo = CommonUtils.jsonArrayOrNull(jsonObject, "location_info");
				if(jsLocationInfo==null)
					continue;
				//Constructing trip model
				RouteTrackerTripModel model = new RouteTrackerTripModel();
				//Separate waypoint arraylist
				ArrayList<WaypointModel> waypointModels = new ArrayList<>();
				String tripId = CommonUtils.jsonStringOrNull(jsonObject, "trip_id");
				boolean isExpenseFiled = CommonUtils.jsonBooleanOrDefault(jsonObject, "expense_filed", false);

				//Adding WaypointModel
				com.google.gson.Gson gson = new com.google.gson.Gson();
				for(int j=0;j<jsLocationInfo.length();j++) {
					jsToCreate = jsLocationInfo.getJSONObject(j);
					// Gson maps each location_info element to a WaypointModel by field name; the
					// raw array is also kept as the model's metadata string.
					WaypointModel waypointModel = gson.fromJson(jsToCreate.toString(), WaypointModel.class);
					waypointModels.add(waypointModel);
				}
				model.setWaypointModels(waypointModels);
				model.setMetaData(jsLocationInfo.toString());
				model.setId(tripId);
				model.setExpenseFiled(isExpenseFiled);

				//Setting trip values
				jsMetaData = CommonUtils.jsonObjectOrNull(jsonObject, "values");
				if(jsMetaData!=null){
					model.setTripValues(jsMetaData.toString());
					model.setStopTime(CommonUtils.jsonStringOrNull(jsMetaData, "stop_time"));
				}
				trips.add(model);
			}
		}
	// Shown when no trip passes both the date filter and the expense-type filter.
	if(trips.size() == 0) {
		findViewById(R.id.tv_empty).setVisibility(View.VISIBLE);
	}
	}catch (Exception e){
		// On any failure the raw stored JSON is logged at error level, and trips keeps whatever
		// was added before the failure.
		AppLogger.getInstance(this).log("Problem JSON local: " + prefs.getString("pref_rt_trip_logs", "[]"), AppLogger.LogLevel.ERROR, this);
	}
}
/**
 * Each call creates a fresh list and a fresh adapter, and adds another sticky-header decoration to
 * the recycler.
 */
private void showTrips(){
trips = new ArrayList<>();
	filterRecentTrips();
	adapter = new TripLogAdapter(this, this, trips);
	tripsRecycler.setAdapter((TripLogAdapter) adapter);
	StickyHeaderDecoration decor = new StickyHeaderDecoration((StickyHeaderAdapter) adapter);
	tripsRecycler.addItemDecoration(decor);

}

@Override
public void onTripClick(View view, int position, long id) {
		RouteTrackerTripModel model = trips.get(position);
		Intent intent = new Intent(this, RouteTrackerTripDetailActivity.class);
		intent.putExtra("route_tracker_trip_model", model);
		// Request code 1 links the detail screen's result to onActivityResult below.
		startActivityForResult(intent, 1);
	}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// Forwards the detail screen's result data unchanged to this activity's caller.
			setResult(RESULT_OK, data);
			finish();
		}
	}
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_trip_logs);
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setupRecyclerView();

	}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	int id = item.getItemId();
	if (id == android.R.id.home) {
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}
	return super.onOptionsItemSelected(item);
}
	@Override
	protected void onResume() {
		super.onResume();
		UiUtils.ignore(RouteTrackerTripLogsActivity.class.getSimpleName());
	}
}
