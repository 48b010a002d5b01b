/*
 * Fetches search totals from the all-counts endpoint with a GET request and hands the result to
 * the owning fragment through its item-change callback. Building the object is what sends the
 * request. Volley later calls onResponse or onErrorResponse. Each one fills the shared response
 * field with a fresh ApiResponse and passes it on with the request code given at construction.
 * Errors are turned into an ApiResponse with a status code and a message, so the fragment gets the
 * same result type whether the request worked or failed.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AllCountsListener implements Response.ErrorListener, Response.Listener {
    private ItemChangeListener listener;
    private ApiResponse response;
    private Activity activity;
    private ProgressDialog progressDialog;
    private int requestCode = 0;
    private Boolean hasRole=false;

    /**
     * The fragment must implement ItemChangeListener, or the cast throws ClassCastException. When
     * the fragment is detached, getActivity() returns null, nothing is set and no request is sent,
     * so no callback ever arrives.
     */
    public AllCountsListener(Fragment fragment, boolean hasRole, int requestCode) {
        if (fragment.getActivity() != null) {
            listener = (ItemChangeListener) fragment;
            this.activity = fragment.getActivity();
            this.requestCode = requestCode;
            response = new ApiResponse();
            this.hasRole = hasRole;
            // buildParams reads hasRole, so that field must be assigned before this call. The
            // request gets this object as its listener, so both Volley callbacks below land here.
            VolleySingleton.getInstance(fragment.getActivity()).addToRequestQueue(new ApiGetRequest(this,
                    SmsConstants.apiBaseUrl + "search/v1/allcounts/", buildParams(),
                    ((MelrodexApplication) activity.getApplication()).getRequestHeaders(),activity));
        }
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        // The flag is sent as text, so hasRole=false produces has_role=false.
        map.put("has_role", hasRole ? "true" : "false");
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A new ApiResponse replaces whatever an earlier callback left. Volley's own error text
        // starts as both message and body, and every branch below except the encoding-failure
        // paths overwrites the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and lost connections have no server body to read, so they get status 400 and a
        // fixed message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Only 400 and 401 bodies are read for a res_str field. For example, a 401 body
            // {"res_str":"Session expired"} gives status 400 with that text. A body that is not
            // JSON, or that lacks res_str, goes to the JSONException handler, which shows the raw
            // body text instead.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(obj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                    }
                } catch (JSONException e) {
                    try {
                        response.setStatusCode(400);
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                // Any other server status, for example 500, gets the generic could-not-process
                // string.
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // A parsable res_str still maps to status 400 here. Only a body that cannot be read as
            // JSON with res_str gives 401 and the unauthorized string.
            try {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(obj.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                }

            } catch (JSONException e) {
                response.setStatusCode(401);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null || activity != null) {
            if (progressDialog != null) {
                try {
                    // Any exception thrown by dismiss is swallowed, so the callback below still
                    // runs.
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // The request code lets a fragment that starts several requests tell which one
            // finished.
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {

        // The cast expects ApiGetRequest to deliver the body as a String.
        String jsonResponse = (String) response;
        try {
            ResponseParser parser = new ResponseParser();
            // The parser builds the ApiResponse from the JSON text, and status 200 then marks it
            // as a success for the listener.
            this.response = parser.parseResponseWithData(jsonResponse);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            // A success body that cannot be parsed becomes a 400 whose message and body are both
            // the parser's exception text.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        }

        if (listener != null || activity != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }
}
