/*
 * Fetches the unsubmitted-items endpoint for one item value with a GET and reports the answer to
 * the calling activity. The constructor shows a progress dialog only when called from
 * EmployeesActivity. It then queues an ApiGetRequest with the single item parameter and the
 * application's request headers. Volley calls onResponse or onErrorResponse on this object. Each
 * builds an ApiResponse (200 on success, 400 on every failure), dismisses the dialog if one exists
 * and passes the result with requestCode to ItemChangeListener.onItemChanged.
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
import com.melrodex.android.v2.activity.EmployeesActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class UnsubmittedItemsRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener callback;
    private int requestCode = 0;
    private ApiResponse result;
    /**
     * Assigned only for EmployeesActivity callers, so for any other caller it stays null and the
     * callbacks skip dismissal.
     */
    private ProgressDialog progressDialog;
    private String item;

    public UnsubmittedItemsRequest(Activity activityL, String item, int requestCode) {
        activity = activityL;
        // The activity must implement ItemChangeListener, or this cast throws ClassCastException
        // before anything is queued.
        callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.item = item;
        // Only this activity type gets a non-cancelable dialog; other callers see no progress
        // indicator from this class.
        if (activity instanceof EmployeesActivity) {
            progressDialog = ProgressDialog.show(activity, "Please Wait", null,
                    false);
        }
        // The application must be a MelrodexApplication for the header cast. The request is queued
        // after the optional dialog, so the dialog exists when a callback arrives.
        VolleySingleton.getInstance(activity).addToRequestQueue(
                new ApiGetRequest(this, SmsConstants.apiBaseUrl
                        + "access/v1/unsubmitteditems/", buildParams(),
                        ((MelrodexApplication) activity.getApplication())
                                .getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The item string is sent unchanged; a null item is stored as a null value.
        parameters.put("item", this.item);

        return parameters;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        result = new ApiResponse();
        // Volley's error text seeds both message and body; later branches replace only the
        // message.
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError
                || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Any other value here gets 400 with the generic message.
            if (error.networkResponse.statusCode == 400
                    || error.networkResponse.statusCode == 401) {

                // For 400 or 401, a JSON body's res_str becomes the message, e.g. {"res_str":"No
                // access"} gives "No access". Otherwise the JSONException handler uses the raw
                // body text.
                try {
                    JSONObject json = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    result.setStatusCode(400);
                    result.setMessage(json.getString("res_str"));
                } catch (JSONException e1) {
                    result.setStatusCode(400);
                    try {
                        result.setMessage(new String(error.networkResponse.data,
                                "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        result.setMessage(activity.getResources().getString(
                                R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                    // keeps the message set above
                }

            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources()
                        .getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {

            // Auth failures try res_str as well and fall back to the error_unauthorized string.
            try {
                JSONObject json = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                result.setStatusCode(400);
                result.setMessage(json.getString("res_str"));
            } catch (JSONException e1) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(
                        R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
                // keeps the message set above
            }

        } else {
            // Any other VolleyError subtype gets the generic could-not-process message.
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(
                    R.string.error_could_not_process));
        }
        // Dismissal and notification happen only with a listener set; exceptions from dismiss are
        // swallowed so the listener is still called.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            UnsubmittedItemsRequest.this.callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The cast requires the delivered response to be a String; a successful parse is
            // always marked 200.
            result = new ResponseParser().parseResponseWithData((String) response);
            result.setStatusCode(200);
        } catch (JSONException e) {
            // Malformed JSON yields a 400 with the generic message, keeping the exception text as
            // the response body.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(
                    R.string.error_could_not_process));
            result.setResponseBody(e.getMessage());
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            callback.onItemChanged(result, requestCode);
        }
    }
}
