/*
 * Sends a logout POST for the current device and turns whatever comes back into an ApiResponse for
 * the hosting activity. The constructor does all the work: it shows a progress dialog, builds the
 * parameters and queues the request on the shared Volley queue. Volley then calls either
 * onResponse or onErrorResponse. Both paths fill the result field, dismiss the dialog and hand the
 * result to the activity's onItemChanged along with the caller's requestCode, so the caller can
 * tell this reply apart from others.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;
import com.melrodex.utils.CommonUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ItemChangeListener callback;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    private ApiResponse result;

    public LogoutRequest(Activity activity, int requestCode) {
        this.activity = activity;
        // The activity must implement ItemChangeListener, otherwise this cast throws
        // ClassCastException before anything is queued.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        // The dialog is shown before the request is queued, so it is already up when either
        // listener method runs and dismisses it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        VolleySingleton.getInstance(this.activity).addToRequestQueue(
                new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/logout/", buildParams(),this.activity)
        );
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The device is identified only by its Android ID; no other parameter is sent.
        params.put("hardware_id", CommonUtils.getAndroidIdSafe(activity));
        return params;
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The success payload is expected as a JSONObject whose "resp" field holds a JSON
            // string; the parser reads that inner string.
            JSONObject returnObject = (JSONObject) response;
            result = new ResponseParser().parseResponseWithData(returnObject.getString("resp"));
            result.setStatusCode(200);
        } catch (JSONException e) {
            result = new ApiResponse();
            // A malformed reply is reported with status 300 and the exception text, which sets it
            // apart from the 400 used for network and server failures.
            result.setStatusCode(300);
            result.setMessage(e.getMessage());
            result.setResponseBody(e.getMessage());
        }

        // With no listener the dialog is left open, because dismissal sits inside this check.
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

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as the Volley error text. Each branch below replaces the message,
        // except when decoding the body as UTF-8 fails; then the original text remains along with
        // whatever status the new ApiResponse holds.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Example: a 400 with body {"res_str":"Token expired"} yields status 400 and message
            // "Token expired". A 400 whose body is plain text, such as Bad token, yields 400 with
            // "Bad token" as the message.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    result.setStatusCode(400);
                    result.setMessage(errorObject.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                    result.setStatusCode(400);
                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // an expired session still counts as logged out
            try {
                JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                // The server's res_str text becomes the message. When the body is not JSON, the
                // unauthorized resource string is used instead, still with status 200.
                result.setStatusCode(200);
                result.setMessage(errorObject.getString("res_str"));
            } catch (JSONException e) {
                result.setStatusCode(200);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e1) {

            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (callback != null) {
            // Unlike onResponse, this path dismisses the dialog only while it is still showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            callback.onItemChanged(result, requestCode);
        }
    }
}
