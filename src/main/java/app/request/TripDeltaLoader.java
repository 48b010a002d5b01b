/*
 * Requests the trip_delta endpoint with a GET for one trip, sending its id as tr_id, and reports
 * the outcome through ItemChangeListener. Both constructors queue the request immediately. One
 * notifies the activity. The other notifies any listener passed in, while the activity still
 * supplies the headers, the queue and the error strings. onResponse or onErrorResponse builds an
 * ApiResponse and passes it with callbackId to the listener.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TripDeltaLoader implements Response.Listener, Response.ErrorListener {

    /**
     * Never assigned in this class, so it stays null and the dismiss steps below skip it.
     */
    protected ProgressDialog progressDialog;
    private ApiResponse result;
    private ItemChangeListener listener;
    private int callbackId = 0;
    private Activity activity;
    /**
     * Assigned in both constructors before buildParams reads it.
     */
    String tripId;

    public TripDeltaLoader(Activity activity, int callbackId, String tripId) {
        this.activity = activity;
        // The activity must implement ItemChangeListener. If it does not, the cast throws
        // ClassCastException.
        listener = (ItemChangeListener) activity;
        this.callbackId = callbackId;
        this.tripId = tripId;

        ApiGetRequest jsObjRequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "trf/v1/trip_delta/", this.buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(this.activity).addToRequestQueue(jsObjRequest);
    }

    public TripDeltaLoader(Activity activity, ItemChangeListener listener, int callbackId, String tripId) {
        this.activity = activity;
        // The listener is taken as given. With a null listener the result is still built, but
        // nobody is notified.
        this.listener = listener;
        this.callbackId = callbackId;
        this.tripId = tripId;

        ApiGetRequest jsObjRequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "trf/v1/trip_delta/", this.buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(this.activity).addToRequestQueue(jsObjRequest);
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Example: tripId "T42" gives {tr_id=T42}.
        params.put("tr_id", tripId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        result = new ApiResponse();
        // The error's own message is the default.
        result.setMessage(error.getMessage());
        result.setResponseText(error.getMessage());
        // Timeout and lost connection share one fixed message and status 400. The error's own text
        // stays in responseText.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // 401, 500 and any other status are all reported to the listener as 400.
            int status = error.networkResponse.statusCode;
            if (status == 400 || status == 401) {
                try {
                    try {
                        // A body such as {"res_str":"Trip not found"} makes that text the message.
                        // Valid JSON without res_str throws JSONException from getString, and the
                        // outer catch then shows the raw body.
                        JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        result.setStatusCode(400);
                        result.setMessage(obj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                        // body could not be decoded; keep the error's own message
                    }
                } catch (JSONException e) {
                    result.setStatusCode(400);
                    // body is not JSON: show it as it is
                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }

            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // A JSON body gives res_str as the message, and any other body gives the unauthorized
            // string. A UTF-8 decode failure sets neither status nor message here.
            try {
                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                result.setStatusCode(400);
                result.setMessage(obj.getString("res_str"));
            } catch (JSONException e) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException ex) {
                // body could not be decoded; keep the error's own message
            }


        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }


        if (listener != null) {
            try {
                // Any exception from dismiss is ignored, so the listener is still notified.
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception ex) {
            }

            listener.onItemChanged(result, callbackId);
        }
    }

    @Override
    public void onResponse(Object response) {

        try {
            String resp = (String) response;
            // The status is forced to 200 whatever the parsed body says.
            result = new ResponseParser().parseResponseWithData(resp);
            result.setStatusCode(200);
        } catch (JSONException ex) {
            // A parse failure reports 400 with the generic string, and the exception text is not
            // kept.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception ex) {
            }

            listener.onItemChanged(result, callbackId);
        }
    }
}
