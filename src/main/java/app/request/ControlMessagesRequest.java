/*
 * Fetches control messages with a GET that is queued as soon as the object is built, then reports
 * the outcome to the owning fragment through ItemChangeListener. The constructor records the host
 * activity, listener and request code. Volley later calls onResponse or onErrorResponse; each
 * fills the shared response field and passes it to onItemChanged with the stored request code.
 * Error branches set status 400 with a message chosen by error type, and a parsed success is
 * reported as 200.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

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

public class ControlMessagesRequest implements Response.Listener, Response.ErrorListener {

    ItemChangeListener listener;
    Activity activity;
    private ApiResponse response;
    int requestCode;
    ProgressDialog progressDialog;

    public ControlMessagesRequest(Fragment fragment, int requestCode){
        // When the fragment is not attached to an activity, nothing is queued and neither callback
        // ever runs, so the caller gets no result at all.
        if(fragment.getActivity() != null){
            activity = fragment.getActivity();
            // The fragment must implement ItemChangeListener, or this cast throws
            // ClassCastException.
            listener = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            // The activity has to be set first because it supplies both the application object for
            // the headers and the context for the shared request queue.
            ApiGetRequest loginrequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "messagecontroller/v1/getcontrolmessages/", buildParams(), ((MelrodexApplication)activity.getApplication()).getRequestHeaders());
            VolleySingleton.getInstance(activity).addToRequestQueue(loginrequest);
        }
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
        // Message and response text both start as Volley's error message. The branches below
        // normally replace the message, but the response text keeps this value.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseText(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Server codes 400 and 401 show the server's message; any other server code gets 400
            // with the generic message.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    try {
                        String json = new String(error.networkResponse.data, "UTF-8");
                        JSONObject jObject = new JSONObject(json);
                        response.setStatusCode(400);
                        // Example: a 401 with body {"res_str":"Session expired"} ends here as
                        // status 400 with message Session expired. A JSON body without res_str
                        // also throws JSONException from getString, so it reaches the raw-body
                        // fallback.
                        response.setMessage(jObject.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always available; nothing to report
                    }
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    // A body that is not JSON reaches this fallback.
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
            // Auth failures read res_str the same way. A non-JSON body or one without res_str gets
            // the unauthorized string resource, never the raw body.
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
            // Round-tripping through JSONObject checks that the body is a JSON object before
            // parsing. A plain string or an array throws JSONException and is reported as 400,
            // with the exception text as both message and response text.
            JSONObject mainJsonData = new JSONObject(response.toString());
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(mainJsonData.toString());
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseText(e.getMessage());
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
