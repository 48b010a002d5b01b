/*
 * Fetches the UPI-applicable wallet list with a GET that is queued as soon as the object is built,
 * and reports the outcome to the activity through ItemChangeListener. The constructor stores the
 * activity, listener and request code, then queues the request with headers taken from the
 * application object. Volley later calls onResponse or onErrorResponse, which fill the shared
 * response field, dismiss any dialog and call onItemChanged with the stored request code. Error
 * branches set status 400, and a parsed success is set to 200.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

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

public class UpiWalletsRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;

    public UpiWalletsRequest(Activity act, int requestCode, String requestType) {

        this.activity = act;
        // The activity must implement ItemChangeListener or this cast throws ClassCastException.
        listener = (ItemChangeListener) act;
        this.requestCode = requestCode;
        // The application must be a MelrodexApplication, because the request headers come from it.
        ApiGetRequest signUpRequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/get-upi-applicable-wallets/", buildParams(), ((MelrodexApplication)activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(activity).addToRequestQueue(signUpRequest);
    }

    /**
     * Returns a new empty map, so the request adds no parameters of its own.
     */
    private HashMap<String, String> buildParams() {


        HashMap<String, String> params = new HashMap<String, String>();
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and response text start as Volley's error message. The branches below normally
        // replace the message, but the response text keeps this value.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseText(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // 400 and 401 show the server's message, or the raw body if it is not JSON. Other
            // statuses get the generic message.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    try {
                        String json = new String(error.networkResponse.data, "UTF-8");
                        JSONObject jObject = new JSONObject(json);
                        response.setStatusCode(400);
                        // A JSON body that lacks res_str throws JSONException from getString and
                        // falls back to the raw body text.
                        response.setMessage(jObject.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always available; nothing to report
                    }
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                            response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // Auth failures use res_str when present. A non-JSON body or one without res_str gets
            // the unauthorized string resource instead.
            try {
                String json = new String(error.networkResponse.data, "UTF-8");
                JSONObject jObject = new JSONObject(json);
                response.setStatusCode(400);
                response.setMessage(jObject.getString("res_str"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available; nothing to report
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Any exception from dismiss is swallowed so onItemChanged still runs.
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The delivered object is cast to String, and the whole body goes to parseResponse
            // rather than parseResponseWithData.
            String strRespone = (String) response;
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponse(strRespone);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            // Parse failures show the generic string resource rather than the exception text, and
            // the response text stays unset.
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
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
