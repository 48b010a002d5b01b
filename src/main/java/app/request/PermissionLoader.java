/*
 * Fetches the user's permissions with a GET sent from the constructor and reports the outcome to
 * the activity's ItemChangeListener along with the caller's request code. onResponse tries two
 * ResponseParser methods in turn, and onErrorResponse maps Volley failures to messages. Both store
 * the outcome in the shared result field, dismiss progressDialog if one exists, and notify the
 * listener. The activity must implement ItemChangeListener and its application must be a
 * MelrodexApplication.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

public class PermissionLoader implements Response.Listener, Response.ErrorListener {

    private int requestCode = 0;
    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse result;
    /**
     * This class never assigns the dialog, so the dismiss steps act only when something else sets
     * it.
     */
    protected ProgressDialog progressDialog;

    public PermissionLoader(Activity activity, int requestCode) {
        this.activity = activity;
        // This cast throws if the activity lacks ItemChangeListener, which stops the request below
        // from being queued.
        listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v2/permissions/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        // Every permission request asks with has_role set to "true".
        params.put("has_role", "true");
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as Volley's error text. Each branch below replaces the message.
        result = new ApiResponse();

        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());


        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For a 400 or 401 reply, the message is res_str from the UTF-8 JSON body, or the
            // whole body when that fails. Other server codes get the generic string.
            if ((error.networkResponse.statusCode == 400) || (error.networkResponse.statusCode == 401)) {
                try {
                    String responsnse = new String(error.networkResponse.data, "UTF-8");
                    JSONObject res = new JSONObject(responsnse);

                    result.setStatusCode(400);
                    result.setMessage(res.getString("res_str"));

                } catch (JSONException ignored) {
                    result.setStatusCode(400);

                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }

                } catch (UnsupportedEncodingException e) {
                }
            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }

        } else if (error instanceof AuthFailureError) {
            try {
                String responsnse = new String(error.networkResponse.data, "UTF-8");
                JSONObject res = new JSONObject(responsnse);

                result.setStatusCode(400);
                result.setMessage(res.getString("res_str"));
            } catch (JSONException e) {

                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // The dialog is closed only when a listener exists. An exception from dismiss is swallowed
        // so the listener still gets the result.
        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(result, requestCode);
        }

    }

    @Override
    public void onResponse(Object obj) {

        String responseString = (String) obj;
        // parseResponseWithData is tried first and parseResponse second, and either success
        // reports 200. Only when both fail is 400 reported, and the message and body then come
        // from the first exception, not the second.
        try {
            result = (new ResponseParser()).parseResponseWithData(responseString);
            result.setStatusCode(200);
        } catch (JSONException e) {
            try {
                result = (new ResponseParser()).parseResponse(responseString);
                result.setStatusCode(200);
            } catch (JSONException e2) {
                result = new ApiResponse();
                result.setStatusCode(400);
                result.setMessage(e.getMessage());
                result.setResponseBody(e.getMessage());
            }

        }

        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(result, requestCode);
        }
    }
}
