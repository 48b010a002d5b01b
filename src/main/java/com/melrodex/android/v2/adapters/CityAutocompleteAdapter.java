/*
 * Feeds an autocomplete dropdown with cities fetched from the server as the user types.
 * performFiltering sends a GET request with the typed text as the query. It then loops until a
 * Volley callback sets responseReceived, reading the activity's getCityList on each pass and
 * keeping the last list as its result. onResponse hands the response array to the activity, and
 * onErrorResponse shows a not-configured message. publishResults then swaps that list into cities,
 * which getCount, getItem and getView read. The context must be a CreateTravelDetailActivity that
 * is also an EverythingDotMe, because both casts are made on it.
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CreateTravelDetailActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CityModel;

import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CityAutocompleteAdapter extends ArrayAdapter<CityModel> implements Filterable, Response.Listener, Response.ErrorListener
{
    Context context;
    private ArrayList<CityModel> cities;
    /**
     * volatile because performFiltering reads it on the filter's worker thread while the Volley
     * callbacks set it on another thread.
     */
    private volatile boolean responseReceived;
    String queryPath;

    public CityAutocompleteAdapter(Context context, int textViewResourceId, String queryPath)
    {
        super(context, textViewResourceId);
        this.context = context;
        cities = new ArrayList<>();
        this.queryPath = queryPath;
    }

    private void requestCities(CharSequence charsequence)
    {
        HashMap<String, String> searchParams = new HashMap<>();
        searchParams.put("query", charsequence.toString());
        // The URL is apiBaseUrl plus queryPath. The headers come from the application object,
        // reached through the activity.
        VolleySingleton.getInstance(context).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + queryPath, searchParams,
                ((MelrodexApplication)((CreateTravelDetailActivity)context).getApplication()).getRequestHeaders()));
    }

    /**
     * Any failed lookup, such as a position past the end, returns a new empty CityModel instead of
     * throwing.
     */
    public CityModel getItem(int position)
    {
        try
        {
            return cities.get(position);
        } catch (Exception e)
        {
            return new CityModel();
        }
    }

    @Override
    public int getCount()
    {
        return cities.size();
    }

    @Override
    public Filter getFilter()
    {
        Filter filter = new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence charsequence)
            {
                FilterResults results = new FilterResults();
                // A null constraint skips the request and returns empty results, which
                // publishResults treats as no data.
                if(charsequence!=null)
                {
                    responseReceived = false;
                    requestCities(charsequence);
                    // Each pass re-reads the list, so the result is whatever the activity holds
                    // when the flag turns true. getCityList must not return null, because size is
                    // called on its result.
                    while (!responseReceived)
                    {
                        ArrayList<CityModel> list = ((CreateTravelDetailActivity) context).getCityList();
                        results.values = list;
                        results.count = list.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults)
            {
                // cities is replaced only when values is non-null. An empty result keeps the
                // previous list but still invalidates the dropdown, because its count is 0.
                if (filterResults != null && filterResults.values != null)
                {
                    cities = (ArrayList<CityModel>) filterResults.values;
                }
                if (filterResults != null && filterResults.count > 0)
                {
                    notifyDataSetChanged();
                } else
                {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.layout_autocomplete_item_dropdown, null);
        CityModel model = getItem(position);
        TextView nameText = (TextView) v.findViewById(R.id.text_name);
        // Each row shows the city name followed by its country in brackets.
        nameText.setText(model.getCityName() + " (" + model.getCountry() + ")");
        return v;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        // The flag is set first, so the waiting filter stops even if the message call below
        // throws.
        responseReceived = true;
        ((EverythingDotMe)context).setSearchText("Your company has not configured this city");
    }

    @Override
    public void onResponse(Object response)
    {
        // This only hands res_data to the activity as jsonArray. The filter loop refills cities
        // from getCityList. responseReceived is set even when the body fails to parse, so the
        // filter still stops waiting.
        try
        {
            JSONObject jsonObject = new JSONObject(response.toString());
            cities.clear();
            ((CreateTravelDetailActivity) context).jsonArray = jsonObject.getJSONArray("res_data");
            if(jsonObject.getJSONArray("res_data").length()==0){
                ((EverythingDotMe)context).setSearchText("Your company has not configured this city");
            }
        } catch (JSONException e)
        {
            ((EverythingDotMe)context).setSearchText("Your company has not configured this city");
        }
        responseReceived = true;
    }
}
