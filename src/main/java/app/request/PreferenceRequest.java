/*
 * Fetches one preference by id with a GET that is queued as soon as the object is built, and
 * reports the outcome to the activity through ItemChangeListener. The constructor stores the id
 * before it builds the parameters. Volley later calls onResponse or onErrorResponse, which fill
 * the shared response field, dismiss any dialog and call onItemChanged with the stored request
 * code. Error branches map to status 400, except that an auth failure carrying HTTP 403 keeps 403
 * so the listener can tell it apart.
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

public class PreferenceRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    String preferenceId;

    public PreferenceRequest(Activity act, String preferenceId, int requestCode) {
        this.activity = act;
        // Must be assigned before buildPreferenceParams runs below, or the request would carry a
        // null preference_id.
        this.preferenceId = preferenceId;
        this.requestCode = requestCode;
        // The activity must implement ItemChangeListener or this cast throws ClassCastException.
        listener = (ItemChangeListener) act;
        ApiGetRequest preferenceRequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "trf/v1/preference/", buildPreferenceParams(), ((MelrodexApplication)activity.getApplicationContext()).getRequestHeaders());
        VolleySingleton.getInstance(activity).addToRequestQueue(preferenceRequest);
    }

    private HashMap<String, String> buildPreferenceParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The id is sent as preference_id, so id "7" gives {preference_id=7}.
        params.put("preference_id", preferenceId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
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
                        // A JSON body that lacks res_str throws JSONException from getString, so
                        // it falls back to the raw body as the message.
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
            try {
                String json = new String(error.networkResponse.data, "UTF-8");
                JSONObject jObject = new JSONObject(json);
                // 403 is the one status passed through as is. Example: a 403 with body
                // {"res_str":"Not allowed"} gives status 403 and message Not allowed, while a 401
                // with the same body gives 400.
                if (error.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                    response.setMessage(jObject.getString("res_str"));
                } else {
                    response.setStatusCode(400);
                    response.setMessage(jObject.getString("res_str"));
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available; nothing to report
            } catch (JSONException e) {
                // The same 403 split applies when the body cannot be read as JSON, and the message
                // becomes the unauthorized string resource.
                if (error.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                } else {
                    response.setStatusCode(400);
                }
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));

            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            if (progressDialog != null) {
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            }
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The delivered object is cast to String, so the request is expected to deliver raw
            // text. A parse failure gives 400 with the exception text.
            String responseString = (String) response;
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(responseString);
            this.response.setStatusCode(200);

        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseText(e.getMessage());
        } catch (NullPointerException e) {

        }

        if (listener != null) {
            if (progressDialog != null) {
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }
}
