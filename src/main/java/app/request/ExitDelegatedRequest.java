/*
 * Asks the server to end delegated access for this device by POSTing its hardware id, showing a
 * progress dialog from the moment the object is built. The constructor queues the request with
 * this object as both listeners. Whichever Volley callback fires maps the result into an
 * ApiResponse, dismisses the dialog and calls onItemChanged on the activity with the stored
 * request code.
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
import com.melrodex.utils.MelrodexUtils;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitDelegatedRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ApiResponse response;
    private ItemChangeListener callback;

    private int requestCode = 0;

    private ProgressDialog progressDialog;


    public ExitDelegatedRequest(Activity activity, int requestCode) {
        this.activity = activity;
        // The activity must implement ItemChangeListener or this cast throws ClassCastException;
        // in that case the dialog below is never shown.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        // The dialog opens before the request is queued, and only the listener callbacks close it,
        // so it stays up until a response or an error arrives.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        MelrodexPostRequest request = new MelrodexPostRequest(
                this,
                SmsConstants.apiBaseUrl + "access/v1/exitfromdelegated/",
                buildHardwareParams(),
                this.activity
        );
        VolleySingleton.getInstance(this.activity).addToRequestQueue(request);
    }
    private HashMap<String, String> buildHardwareParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        // The body carries only the device's hardware id; no user or token field is added here.
        map.put("hardware_id",MelrodexUtils.getAndroidIdSafe(activity));
        return map;
    }
    @Override
    public void onErrorResponse(VolleyError error) {

        // Starts from Volley's own message, which stays in place only if UTF-8 decoding throws
        // below.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            // Only 400 and 401 server errors have their body read; e.g. a 500 skips parsing and
            // shows the generic could-not-process string.
            if (statusCode == 400 || statusCode == 401) {
                //server error, error_message
                try {
                    String responseString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject responseJson = new JSONObject(responseString);
                    response.setStatusCode(400);
                    response.setMessage(responseJson.getString("res_str"));
                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    response.setStatusCode(400);
                    //server error, raw message
                    try {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        response.setMessage(responseString);
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                //server error, error_message
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            //access denied, error_message
            try {
                // Auth failures are reported with status 400 whether or not the body parses, so
                // callers see them the same as other errors; only the message differs.
                String responseString = new String(error.networkResponse.data, "UTF-8");
                JSONObject responseJson = new JSONObject(responseString);
                response.setStatusCode(400);
                response.setMessage(responseJson.getString("res_str"));
            } catch (UnsupportedEncodingException e) {

            } catch (JSONException e) {
                response.setStatusCode(400);
                // Falls back to the unauthorized string when the body is not JSON or has no
                // res_str.
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            //general error, error_message
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Dismissal and the callback are skipped together when no listener is set, which leaves
        // the dialog open.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }

            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseObj) {
        // This POST listener receives a JSONObject whose resp field holds the real body as a
        // string; that string is what ResponseParser unwraps.
        JSONObject response = (JSONObject) responseObj;
        try {
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(response.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            // When the resp field is missing or its inner JSON is bad, the user sees the generic
            // string and the exception text is kept as the body.
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }

        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }

            callback.onItemChanged(this.response, requestCode);
        }
    }
}
