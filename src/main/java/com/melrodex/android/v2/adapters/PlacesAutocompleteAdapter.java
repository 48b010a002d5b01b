/*
 * Supplies place suggestions to an autocomplete field by querying the place autocomplete web
 * service around a given location. Filtering runs on the Filter's worker thread. performFiltering
 * clears the responseReceived flag, sends the request through the shared Volley queue with this
 * adapter as both listeners, then waits for onResponse or onErrorResponse to set the flag.
 * onResponse swaps in a new suggestion list, and getItem, getCount and getView all read from that
 * list rather than from the ArrayAdapter's own storage.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;

import app.network.VolleySingleton;
import app.network.ApiGetRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutocompleteAdapter extends ArrayAdapter<String> implements Filterable, com.android.volley.Response.Listener, com.android.volley.Response.ErrorListener {
    private ArrayList<String> items;
    Activity activity;
    /**
     * Volatile so that the write made by the response callbacks is seen by the waiting filter
     * thread.
     */
    private volatile boolean responseReceived;
    Location location;

    public PlacesAutocompleteAdapter(Activity activity, int textViewResourceId, Location location) {
        super(activity, textViewResourceId);
        this.activity = activity;
        items = new ArrayList<String>();
        this.location = location;
    }

    private void fetchPredictions(CharSequence input) {
        String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
        HashMap<String, String> params = new HashMap<>();
        params.put("input", input.toString());
        params.put("key", "YOUR_GOOGLE_MAPS_API_KEY");
        params.put("offset", "3");
        params.put("radius","1000");
        // The location must be non-null, because its coordinates are read here and joined as
        // "latitude,longitude".
        params.put("location", location.getLatitude()+","+location.getLongitude());


        // The activity must be an EverythingDotMe whose application is a MelrodexApplication, or
        // these casts throw.
        ApiGetRequest request = new ApiGetRequest(this, url,
                params, ((MelrodexApplication) ((EverythingDotMe) activity).getApplication()).getRequestHeaders());
        // The request is asynchronous; its outcome arrives in onResponse or onErrorResponse below,
        // which both set responseReceived.
        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    @Override
    public String getItem(int position) {
        // items stands in for the ArrayAdapter's internal list, which the super constructor left
        // empty, so these overrides are what the dropdown reads.
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint sends no request and returns empty results, which
                // publishResults turns into notifyDataSetInvalidated.
                if (constraint != null) {
                    responseReceived = false;
                    fetchPredictions(constraint);
                    // block the filter thread until the request has answered or failed
                    while (!responseReceived) {
                        filterResults.values = items;
                        filterResults.count = items.size();
                    }

                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Non-empty results refresh the dropdown; null or zero-count results invalidate
                // the data set instead.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        View view = inflater.inflate(R.layout.layout_autocomplete_item_dropdown, null);
        String item = getItem(position);
        TextView name = (TextView) view.findViewById(R.id.text_name);
        name.setText(item);
        return view;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        // An error leaves the current suggestions in place and only releases the waiting filter
        // thread.
        responseReceived = true;
    }

    @Override
    public void onResponse(Object response) {
        ArrayList<String> newItems = null;
        try {
            // If the text is not valid JSON, newItems stays null and the old list is kept; a
            // missing predictions array instead leaves an empty list, which replaces it.
            JSONObject jsonObject = new JSONObject(response.toString());
            newItems = new ArrayList<String>();
            JSONArray predictions = jsonObject.getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                // A prediction lacking a description is skipped by this inner catch, and the loop
                // moves on to the next one.
                try {
                    JSONObject predicitonObj = predictions.getJSONObject(i);
                    String suggestion = predicitonObj.getString("description");
                    String splitableSuggestion = suggestion;
                    // Only the part before the first comma is kept, so the description "Alpha,
                    // Beta, Gamma" becomes "Alpha".
                    String[] suggestions = splitableSuggestion.split(",");
                    newItems.add(suggestions[0]);
                } catch (JSONException | NullPointerException e) {
                }
            }
        } catch (JSONException e) {
        }
        if (newItems != null) {
            items = newItems;
            notifyDataSetChanged();
        }

        // The flag is set last, after any list swap, on both the success and the parse-failure
        // paths.
        responseReceived = true;
    }
}
