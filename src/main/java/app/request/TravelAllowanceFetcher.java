/*
 * Fetches the travel allowance for a container and resource id with a GET request and passes the
 * raw outcome to a fragment. The constructor only stores references; fetchTravelAllowance must be
 * called to send the request. Volley then calls onResponse or onErrorResponse, each forwarding its
 * object unchanged to the fragment's ItemChangeListener under code 111.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.MelrodexApplication;

import java.util.HashMap;

import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

public class TravelAllowanceFetcher implements Response.Listener, Response.ErrorListener {

    Activity activity;
    Application application;
    ItemChangeListener callback;

    /**
     * The fragment must implement ItemChangeListener, or this cast throws ClassCastException.
     */
    public TravelAllowanceFetcher(Activity activity, Fragment fragment) {
        this.activity = activity;
        application = activity.getApplication();
        callback = (ItemChangeListener) fragment;
    }

    private HashMap<String, String> buildParams(String container, String resourceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("container", container);
        params.put("resource_id", resourceId);
        return params;
    }

    /**
     * Sends container and resource_id as the request parameters.
     */
    public void fetchTravelAllowance(String container, String resourceId) {
        String apiUrl = SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-allowance/";
        HashMap<String, String> params = buildParams(container, resourceId);
        // The application must be a MelrodexApplication to supply the request headers.
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, apiUrl, params,
                ((MelrodexApplication) application).getRequestHeaders()));
    }

    @Override
    public void onResponse(Object response) {
        // Success and failure share code 111, so only the type of the forwarded object tells them
        // apart.
        if (callback != null) {
            callback.onItemChanged(response, 111);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (callback != null) {
            callback.onItemChanged(error, 111);
        }
    }
}
