/*
 * Fetches virtual account data with a GET that has no query parameters, queued at construction
 * from a fragment. It delivers the outcome to that fragment, as an ItemChangeListener, together
 * with the caller's request code. onResponse reports a parsed body with status 200. Volley errors
 * and parse failures report status 400 with a message for display.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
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

public class VirtualAccountCallback implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;


    /**
     * The request is queued only while the fragment is attached to an activity. Otherwise no field
     * is set and no callback runs.
     */
    public VirtualAccountCallback(Fragment fragment, int requestCode) {

        if (fragment.getActivity() != null) {
            this.activity = fragment.getActivity();
            // The fragment, not its activity, must implement ItemChangeListener, or this cast
            // throws before the request is queued.
            this.listener = (ItemChangeListener) fragment;
            this.requestCode = requestCode;

            PreferenceManager.getDefaultSharedPreferences(this.activity);
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "virtualaccount/v1/virtualaccount/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
        }
    }

    /**
     * Returns an empty map, so the endpoint is called with only the shared request headers.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Connection problems get a fixed English message. A 400 or 401 server error gets the
        // body's res_str or the raw body, and an auth failure gets res_str or the unauthorized
        // string. Any other error type gets the generic string, while the body keeps Volley's
        // message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {

                try {

                    // Setting 400 before decoding means the status is already set even if decoding
                    // throws and is caught below.
                    response.setStatusCode(400);
                    JSONObject resStr = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setMessage(resStr.getString("res_str"));
                } catch (JSONException e) {
                    response.setStatusCode(400);

                    try {

                        String responsebody = new String(error.networkResponse.data, "UTF-8");
                        response.setMessage(responsebody);
                    } catch (UnsupportedEncodingException e2) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                }

            } else {
                // Any other code is reported as status 400 with the generic message.
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {

            try {

                JSONObject resStr = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(resStr.getString("res_str"));
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));

            } catch (UnsupportedEncodingException e) {

            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // With a null listener, the outcome is only stored in the response field.
        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            ResponseParser parser = new ResponseParser();
            // The payload must be the body String; parseResponseWithData builds the ApiResponse
            // from it, and that response is then marked 200.
            this.response = parser.parseResponseWithData(((String) response));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            // Unlike the error path, a parse failure shows the generic string resource and keeps
            // the exception text only in the body.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }

        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(this.response, requestCode);
        }
    }


}
