/*
 * Fills an autocomplete dropdown with city suggestions fetched from a server typeahead endpoint as
 * the user types. The Filter runs performFiltering off the main thread, sends a Volley GET request
 * with the query, and loops until onResponse or onErrorResponse sets responseReceived. onResponse
 * replaces the contents of cities, which getCount, getItem and getView all read. publishResults
 * then refreshes the dropdown and, when the context implements CityFilterListener, tells it
 * results are shown. The context must also be an EverythingDotMe whose application is
 * MelrodexApplication, since fetchCities casts through both to get request headers.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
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
import com.melrodex.models.CityModel;
import com.melrodex.utils.MelrodexUtils;

import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityAutoCompleteAdapter extends ArrayAdapter<CityModel> implements Filterable, Response.Listener, Response.ErrorListener {
    Context context;
    public ArrayList<CityModel> cities;

    /**
     * Marked volatile so the response callback's write is seen by the filter thread's waiting
     * loop.
     */
    private volatile boolean responseReceived;

    CityFilterListener listener;

    public CityAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        cities = new ArrayList<>();
        // The listener is optional and is set only when the context implements CityFilterListener.
        if(context instanceof CityFilterListener) listener = (CityFilterListener) context;
    }

    private void fetchCities(CharSequence query) {
        String url = SmsConstants.apiBaseUrl+"organisation/v1/happaycitytypeahead/";
        HashMap<String, String> params = new HashMap<>();
        params.put("query", query.toString());
        final Map<String, String> headers = ((MelrodexApplication) ((EverythingDotMe)context).getApplication()).getRequestHeaders();
        // This adapter is passed as both the response listener and the error listener, so one of
        // its two callbacks ends the filter's wait.
        ApiGetRequest request = new ApiGetRequest(this, url, params, headers);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    @Override
    public CityModel getItem(int position) {
        return cities.get(position);
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence query) {

                FilterResults filterResults = new FilterResults();

                // A null query sends no request and returns zero results, which publishResults
                // turns into notifyDataSetInvalidated.
                if (query != null) {
                    responseReceived = false;
                    fetchCities(query);

                    // waits on the filter thread until the request has answered
                    while (responseReceived != true) {
                        filterResults.values = cities;
                        filterResults.count = cities.size();
                    }

                    // The results hold the same list object the adapter reads, not a copy.
                    filterResults.values = cities;
                    filterResults.count = cities.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // Only a non-empty result notifies the listener; an empty answer invalidates the
                // dropdown.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                    if(listener   != null) listener.onResultsPublished();

                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row; a null model leaves the name text as inflated.
        view = inflater.inflate(R.layout.layout_autocomplete_item_dropdown, null);
        String items = null;
        CityModel cityModel = getItem(position);
        TextView name = view.findViewById(R.id.text_name);
        if (cityModel != null) {
            items = cityModel.getCityName();
            name.setText(items);
        }

        return view;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // An error leaves cities as the previous answer left it, so the filter returns those
        // entries again.
        responseReceived = true;
    }

    @Override
    public void onResponse(Object response) {
        // Built in a separate list and copied in at the end, so cities is replaced in one step per
        // response.
        ArrayList<CityModel> mCountryCities = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(response.toString());
            // If the body is not an object holding res_data, the outer catch leaves the new list
            // empty and cities ends up cleared.
            JSONArray array = object.getJSONArray("res_data");

            for(int i=0; i<array.length(); i++) {
                CityModel model;
                // An entry missing name or id is skipped without dropping the others.
                try {
                    object = array.getJSONObject(i);
                    String countryName = MelrodexUtils.jsonStringOrNull(object, "country");
                    String cityName = object.getString("name");
                    // A country, when present, is appended in parentheses, so name "Paris" with
                    // country "France" becomes "Paris (France)".
                    if(countryName != null)
                        cityName += " ("+countryName+")";
                    model = new CityModel();
                    model.setCityId(object.getString("id"));
                    model.setCityName(cityName);
                    // The whole JSON entry is kept as the model's value.
                    model.setValue(object.toString());
                    mCountryCities.add(model);
                } catch (JSONException mJSONException) {
                }
            }

        } catch (JSONException mJSONException) {

        }
        cities.clear();
        cities.addAll(mCountryCities);
        // Set only after cities is refilled; this is what ends the filter's wait.
        responseReceived = true;
    }

    public interface CityFilterListener {
        void onResultsPublished();
    }
}
