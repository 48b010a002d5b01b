/*
 * Sends a GET for a daily allowance breakup as soon as it is constructed and hands the outcome to
 * the caller's ItemChangeListener together with the caller's request id. The constructor queues
 * the request on the shared Volley queue with this object as both success and error listener, so
 * Volley later calls back into onResponse or onErrorResponse. Both paths build a fresh
 * ApiResponse, use status 200 for a parsed success and 400 for every failure, and then notify the
 * callback.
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
import android.content.Context;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyBreakupListener implements Response.Listener, Response.ErrorListener {

    /**
     * Passed back unchanged in every onItemChanged call, so one callback serving several requests
     * can tell which one finished.
     */
    private int requestId = 0;
    private Activity activity;
    private ItemChangeListener callback;
    private ApiResponse response;
    private ProgressDialog progressDialog;

    public DailyBreakupListener(ItemChangeListener mCallback,
                                Context mActivity, HashMap<String, String> params, int mListID) {

        callback = mCallback;
        requestId = mListID;
        // The context is cast to Activity, so it must be one; the activity supplies the
        // Application for request headers and the resources for error strings.
        activity = (Activity) mActivity;
        // The request is queued during construction, so callback, request id and activity must
        // already be assigned; params are passed through exactly as the caller built them.
        VolleySingleton.getInstance(mActivity)
                .addToRequestQueue(new ApiGetRequest(this,
                        SmsConstants.apiBaseUrl + "daily-allowance/v1/travel-daily-breakup/", params,
                        ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // error.getMessage() is the default message and body; the branches below overwrite the
        // message and set the status.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and missing connectivity share one fixed message, so the callback cannot tell
        // them apart.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {

            // For 400 and 401 the server's JSON body supplies the message through res_str, e.g. a
            // body {"res_str":"Invalid date"} gives status 400 and message Invalid date.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                String responseString = null;
                try {
                    responseString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject jsonObject = new JSONObject(responseString);
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));

                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    // A body that is not JSON, or lacks res_str, is shown raw as the message
                    // instead.
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                // A 500 or any other status gets a generic message.
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // AuthFailureError reads res_str the same way, but falls back to the unauthorized
            // string rather than the raw body.
            String responseString = null;
            try {
                responseString = new String(error.networkResponse.data, "UTF-8");
                JSONObject jsonObject = new JSONObject(responseString);
                response.setStatusCode(400);
                response.setMessage(jsonObject.getString("res_str"));
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            // Any other VolleyError type gets the generic could-not-process message.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // With a null callback nothing is dismissed or reported; the response is only kept in the
        // field.
        if (callback != null) {
            if (progressDialog != null) {
                // Dismiss failures are swallowed so that the callback still runs.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            callback.onItemChanged(response, requestId);
        }
    }

    @Override
    public void onResponse(Object re) {
        try {
            // The status is forced to 200 after parsing, replacing anything the parser set,
            // because every reply that reaches onResponse counts as success.
            response = new ResponseParser().parseResponse(re.toString());
            response.setStatusCode(200);
        } catch (JSONException je) {
            // A reply the parser cannot read becomes a 400 carrying the JSON exception text as
            // both message and body.
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(je.getMessage());
            response.setResponseBody(je.getMessage());
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            callback.onItemChanged(response, requestId);
        }
    }
}
