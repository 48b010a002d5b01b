/*
 * Fetches user suggestions from the server for an autocomplete dropdown as the user types.
 * performFiltering queues a GET request on the shared Volley queue and then spins until onResponse
 * or onErrorResponse sets responseReceived. onResponse parses the reply into a new list in
 * fetchedUsers and copies it into the host activity's adhocUsers. publishResults then makes that
 * list the users list that getCount, getItem and getView read. The context must be a
 * ReportPrivilegedActivity for requests and parsing, and an EverythingDotMe for the error path.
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
import com.melrodex.android.v2.activity.ReportPrivilegedActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.AdhocUserModel;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdhocUserAdapter extends ArrayAdapter<AdhocUserModel> implements Filterable, Response.Listener, Response.ErrorListener {

    /**
     * Backing list for getCount, getItem and getView. It starts empty and publishResults replaces
     * it whole rather than editing it.
     */
    private ArrayList<AdhocUserModel> users;
    // List built by the latest callback; handed to the adapter in publishResults
    private volatile ArrayList<AdhocUserModel> fetchedUsers;
    Context context;
    // Read by the filter thread while the response arrives on another thread
    private volatile boolean responseReceived;

    public AdhocUserAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        users = new ArrayList<AdhocUserModel>();
    }

    /**
     * Sends the typed text as the "name" parameter to the getusers endpoint, with this adapter as
     * both success and error listener, so the reply comes back through onResponse or
     * onErrorResponse. The headers come through a cast of the context, so any other activity type
     * throws ClassCastException.
     */
    private void fetchUsers(CharSequence builder) {

        HashMap<String, String> params = new HashMap<>();
        params.put("name", builder.toString());
        String url = SmsConstants.apiBaseUrl + "access/v1/getusers/";

        ApiGetRequest userRequest = new ApiGetRequest(this, url, params, ((MelrodexApplication) ((ReportPrivilegedActivity) context).getApplication()).getRequestHeaders());

        VolleySingleton.getInstance(context).addToRequestQueue(userRequest);
    }

    @Override
    public AdhocUserModel getItem(int position) {
        return users.get(position);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                // With a null constraint no request is sent, and the results stay empty with a
                // count of 0, so publishResults keeps the old list and invalidates.
                if (constraint != null) {

                    // Reset before the request is queued, so a flag left true by an earlier reply
                    // cannot end the wait early.
                    responseReceived = false;
                    // The current list stays in place if no reply replaces it. onErrorResponse
                    // does not assign fetchedUsers, so after an error the previous suggestions are
                    // published again.
                    fetchedUsers = users;
                    fetchUsers(constraint);
                    // Wait on the filter thread until the request has completed
                    while (!responseReceived);

                    // The results hold the list built by the callback; publishResults makes it the adapter's list.
                    ArrayList<AdhocUserModel> fetched = fetchedUsers;
                    results.values = fetched;
                    results.count = fetched.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.values != null) {
                    users = (ArrayList<AdhocUserModel>) results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.layout_autocomplete_item_dropdown, null);
        AdhocUserModel user = getItem(position);
        TextView textView = (TextView) view.findViewById(R.id.text_name);
        textView.setText(user.getUser_name());
        return view;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        ((EverythingDotMe) context).setSearchText("Your company has not configured");
        responseReceived = true;
    }

    @Override
    public void onResponse(Object r) {

        try {
            JSONObject responseObject = new JSONObject(r.toString());
            // Both lists start empty before parsing, so each holds only this response. A
            // JSONException part way through keeps the users added before it.
            ArrayList<AdhocUserModel> fetched = new ArrayList<AdhocUserModel>();
            fetchedUsers = fetched;
            ((ReportPrivilegedActivity)context).adhocUsers.clear();

            // Expects an object keyed by user id. For example, {"7":{"name":"Ann"}} yields one
            // model with id "7" and name "Ann". A missing res_data or user_details throws, which
            // leaves both lists empty.
            JSONObject response = responseObject.getJSONObject("res_data").getJSONObject("user_details");
            if (response.length() > 0) {
                fetched.clear();
                Iterator keys = response.keys();

                while (keys.hasNext()) {
                    String uid = String.valueOf(keys.next());
                    AdhocUserModel user = new AdhocUserModel();
                    user.setUser_id(uid);
                    user.setUser_name(response.getJSONObject(uid).getString("name"));
                    fetched.add(user);
                    ((ReportPrivilegedActivity)context).adhocUsers.add(user);
                }
            }

        } catch (JSONException e) {
        }
        // Set whether parsing succeeded or failed, so the filter thread stops waiting once any
        // reply arrives.
        responseReceived = true;
    }
}
