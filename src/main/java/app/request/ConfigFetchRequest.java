/*
 * Fetches configuration for a pair of ids from the entity fetch-config endpoint and hands the
 * outcome to the calling activity as an ApiResponse. The constructor does all the work. It shows a
 * progress dialog, builds the query parameters and queues a GET on the shared Volley queue, with
 * this object as both success and error listener. Volley then calls onResponse or onErrorResponse.
 * Either one turns the reply into an ApiResponse, dismisses the dialog and calls onItemChanged
 * with the requestId the caller passed in.
 */
package app.request;

import static app.constants.SmsConstants.apiBaseUrl;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.app.Activity;
import android.app.ProgressDialog;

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
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigFetchRequest implements Response.Listener, Response.ErrorListener {

    private ItemChangeListener listener;
    /**
     * Rebuilt from scratch in each callback before being handed to the listener, so nothing
     * carries over between replies.
     */
    private ApiResponse response;
    private Activity activity;
    /**
     * Echoed back unchanged in onItemChanged, which lets one listener tell several outstanding
     * requests apart.
     */
    private int requestId = 0;
    String parentCtId;
    String attachingCtId;
    protected ProgressDialog progressDialog;

    public ConfigFetchRequest(Activity activity, int requestId, String parentCtId, String attachingCtId) {
        this.activity = activity;
        // The cast throws ClassCastException when the activity does not implement
        // ItemChangeListener, before any dialog or request exists.
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.parentCtId = parentCtId;
        this.attachingCtId = attachingCtId;
        // The dialog is shown before the request is queued, so it is already on screen when either
        // callback dismisses it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        // Headers come from the application object, which must be a MelrodexApplication or this
        // cast fails.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, apiBaseUrl+"entity/v1/fetch-config/", buildConfigParams(),
                ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders(), this.activity));
    }

    /**
     * For ids "12" and "7" this yields {parent_ct_id=12, attaching_ct_id=7}. A null id is stored
     * as a null map value rather than left out.
     */
    private HashMap<String, String> buildConfigParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("parent_ct_id", parentCtId);
        params.put("attaching_ct_id", attachingCtId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as Volley's own error text. The branches below overwrite the
        // message, while the body keeps that text.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and lost connectivity are reported with status 400 like server rejections, so
        // only the fixed message sets them apart.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(HTTP_BAD_REQUEST);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int status = error.networkResponse.statusCode;
            // Both 400 and 401 bodies are read as UTF-8 JSON, and the listener sees the server's
            // res_str under status 400.
            if(status==HTTP_BAD_REQUEST  ||status==HTTP_UNAUTHORIZED){
                try {
                    String respString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject respObj = new JSONObject(respString);
                    response.setStatusCode(HTTP_BAD_REQUEST);
                    response.setMessage(respObj.getString("res_str"));
                } catch (UnsupportedEncodingException e1) {
                } catch (JSONException e1) {
                    // A body that is not JSON, or that lacks res_str, becomes the message as raw
                    // text.
                    response.setStatusCode(HTTP_BAD_REQUEST);
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e2) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                response.setStatusCode(HTTP_BAD_REQUEST);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // An auth failure prefers the server's res_str and falls back to the unauthorized
            // string resource when the body does not parse.
            try {
                String respString = new String(error.networkResponse.data, "UTF-8");
                JSONObject respObj = new JSONObject(respString);
                response.setStatusCode(HTTP_BAD_REQUEST);
                response.setMessage(respObj.getString("res_str"));
            } catch (UnsupportedEncodingException e2) {
            } catch (JSONException e2) {
                response.setStatusCode(HTTP_BAD_REQUEST);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(HTTP_BAD_REQUEST);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            // Any exception from dismiss is swallowed so the listener is still notified.
            if (progressDialog != null)
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            listener.onItemChanged(response, requestId);
        }

    }

    @Override
    public void onResponse(Object str) {
        String respString = (String) str;
        try {
            // ApiGetRequest delivers the body as a String, and a successful parse is stamped 200.
            response = new ResponseParser().parseResponse(respString);
            response.setStatusCode(HTTP_OK);
        } catch (JSONException e) {
            // A parse failure yields 400, with the JSONException message as both message and body.
            response = new ApiResponse();
            response.setStatusCode(HTTP_BAD_REQUEST);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
        }
        if (listener != null) {
            if (progressDialog != null)
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            listener.onItemChanged(response, requestId);
        }
    }
}
