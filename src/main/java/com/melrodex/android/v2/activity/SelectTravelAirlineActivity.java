/*
 * Loads airlines from the server, lists them with a name filter, and returns the tapped
 * AirLineModel to the caller. onCreate posts a runnable that shows the refresh spinner and calls
 * onRefresh. onRefresh starts an AirlinesFetcher with request code 1, and its result comes back
 * through onItemChanged. onItemChanged turns each top-level key of the JSON body into a model
 * holding only a name, then refills both lists. Search rebuilds displayAirlines from allAirlines,
 * and the adapter shares displayAirlines.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AirLineAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.AirLineModel;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.category.ApiResponse;
import app.request.AirlinesFetcher;

import app.callbacks.ItemChangeListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectTravelAirlineActivity extends EverythingDotMe implements ItemChangeListener, SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    /**
     * allAirlines holds the last loaded set; displayAirlines is the adapter's list, filtered by
     * the search text.
     */
    public ArrayList<AirLineModel> displayAirlines, allAirlines;
    AirLineAdapter airlineAdapter;
    ListView listView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Stays 0 unless the caller passes "id", and is returned unchanged with the chosen airline.
     */
    int selectedId = 0;

    /**
     * Request code 1 here must match the check in onItemChanged, or the response is ignored.
     */
    private void loadAirlines() {
        new AirlinesFetcher(this, 1);
    }

    @Override
    public void onRefresh() {
        // Load Airlines
        loadAirlines();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_airline);
        getSupportActionBar().setTitle("Select Airline");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        displayAirlines = new ArrayList<>();
        allAirlines = new ArrayList<>();

        if (getIntent().hasExtra("id"))
            selectedId = getIntent().getIntExtra("id", 0);

        listView = (ListView) findViewById(R.id.list);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        // The adapter keeps this list reference, so both lists are only ever cleared and refilled,
        // never reassigned.
        airlineAdapter = new AirLineAdapter(this, displayAirlines);

        listView.setAdapter(airlineAdapter);

        // Return the clicked airline to the caller.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hides any keyboard left open by the search field before the screen closes.
                AppUtils.hideKeyboard(SelectTravelAirlineActivity.this, listView);
                Intent intent = new Intent();
                intent.putExtra("id", selectedId);
                // The position refers to the filtered list, so the airline is read from
                // displayAirlines rather than allAirlines.
                intent.putExtra("airline", displayAirlines.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Show progress indicator at the topmost point of Swipe Refresh Layout.
        // Set the schemes for the progress bar.
        swipeRefresh.setColorSchemeResources(R.color.logo_pink, R.color.logo_blue,
                R.color.logo_orange, R.color.logo_green);
        // Trigger the refresh on swipe down/up.
        swipeRefresh.setOnRefreshListener(this);

        // Start the first load with the progress bar shown.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                // Runs from the view's message queue after onCreate returns, so the first load
                // starts with the spinner visible.
                swipeRefresh.setRefreshing(true); // Show the progress bar.
                onRefresh();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint("Search.. ");

        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (displayAirlines == null || allAirlines == null) {
            return false;
        }
        displayAirlines.clear();
        for (int i = 0; i < allAirlines.size(); i++) {
            // A null name is treated as empty, so such airlines match only an empty query.
            String name = allAirlines.get(i).getName() == null ? "" : allAirlines.get(i).getName();
            // Both sides are lower-cased for a case-insensitive substring match; for example "ind"
            // matches "IndiGo".
            if (name.toLowerCase().contains(newText.toLowerCase())) {
                displayAirlines.add(allAirlines.get(i));
            }
        }
        airlineAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SelectTravelAirlineActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int requestCode) {
        // Only request code 1 is handled; other codes are ignored.
        if (requestCode == 1) {
            // When Airlines are loaded from server
            ApiResponse response = (ApiResponse) item;
            // The spinner stops for both success and failure responses.
            swipeRefresh.setRefreshing(false);
            if (response.getStatusCode() == 200) {
                // After a successful load, pull-to-refresh is turned off, so the list loads at
                // most once per screen.
                swipeRefresh.setEnabled(false);
                JSONObject jsonObject;
                ArrayList<AirLineModel> newAirlines = new ArrayList<>();
                try {
                    jsonObject = new JSONObject(response.getResponseBody());

                    // Each top-level key is one airline; only its "name" field is kept and the key
                    // itself is dropped.
                    Iterator<String> airlines = jsonObject.keys();
                    // A failure here stops the loop but keeps the airlines already parsed; a body
                    // that is not a JSON object skips the loop and leaves the list empty.
                    try {
                        while (airlines.hasNext()) {
                            String key = airlines.next();
                            JSONObject airline = AppUtils.jsonObjectOrNull(jsonObject, key);
                            AirLineModel currAirline = new AirLineModel();
                            currAirline.setName(AppUtils.jsonStringOrNull(airline, "name"));

                            newAirlines.add(currAirline);
                        }
                    } catch (Exception e) {

                    }

                } catch (JSONException je) {
                    // Json Parse Exception
                }

                // Both lists are replaced even when parsing failed, and any current search text is
                // not reapplied, so every loaded airline shows.
                displayAirlines.clear();
                allAirlines.clear();
                displayAirlines.addAll(newAirlines);
                allAirlines.addAll(newAirlines);
                airlineAdapter.notifyDataSetChanged();
            } else {
                // On a non-200 status, the message is shown, the list is left unchanged and
                // pull-to-refresh stays enabled.
                setSearchText(response.getMessage());
            }
        }
    }
}
