/*
 * Queries the custom-status endpoint for one status type and reports the reply to an
 * ItemChangeListener. Two constructors send a GET at once, taking the listener from an activity or
 * from a fragment. The third only stores an activity and a listener, and updateStatus sends
 * requests later. Every request uses this object as its Volley listener, so each reply, success or
 * error, reaches the same listener with the same requestId. No progress dialog is involved, and
 * the success path reads res_str and res_data directly from the JSON.
 */
package app.request;

import static app.constants.SmsConstants.apiBaseUrl;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.app.Activity;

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
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomStatusRequest implements Response.Listener, Response.ErrorListener {
    private ItemChangeListener listener;
    private ApiResponse response;
    private Activity activity;
    private int requestId = 0;
    private String statusType;

    /**
     * Sends nothing. statusType stays null until updateStatus sets it and queues the first
     * request.
     */
    public CustomStatusRequest(Activity activity, ItemChangeListener listener, int requestId) {
        this.activity = activity;
        this.listener = listener;
        this.requestId = requestId;
    }

    public CustomStatusRequest(Activity activity, String statusType, int requestId) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.statusType = statusType;
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, apiBaseUrl+"custom-status/v1/status/",
                buildStatusParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }
    /**
     * A detached fragment returns null from getActivity, and then the whole body is skipped: no
     * field is set and no request is sent.
     */
    public CustomStatusRequest(Fragment fragment, String statusType, int requestId) {
        if(fragment.getActivity()!=null) {
            this.activity = fragment.getActivity();
            // The fragment itself, not its activity, is cast to the listener, so the fragment must
            // implement ItemChangeListener.
            this.listener = (ItemChangeListener) fragment;
            this.requestId = requestId;
            this.statusType = statusType;
            VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, apiBaseUrl+"custom-status/v1/status/",
                    buildStatusParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
        }
    }

    /**
     * Reads statusType at call time, so the field must be assigned first. For "open" the result is
     * {status_type=open}.
     */
    private HashMap<String, String> buildStatusParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("status_type", statusType);
        return params;
    }

    /**
     * Overwrites statusType before building parameters and queues a fresh request on every call.
     * Replies carry only requestId, not the status type that produced them.
     */
    public void updateStatus(String statusType) {
        this.statusType = statusType;
        // Headers and the queue both come from activity, so this needs an instance whose
        // constructor set it.
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, apiBaseUrl+"custom-status/v1/status/",
                buildStatusParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The message starts as Volley's error text and the body keeps that text. The branches
        // below replace the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Network failures are reported as 400 with a fixed connection message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(HTTP_BAD_REQUEST);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int status = error.networkResponse.statusCode;
            // Server 400 and 401 replies are both reported as 400, carrying the server's res_str
            // when the body is JSON.
            if(status==HTTP_BAD_REQUEST  ||status==HTTP_UNAUTHORIZED){
                try {
                    String respString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject respObj = new JSONObject(respString);
                    response.setStatusCode(HTTP_BAD_REQUEST);
                    response.setMessage(respObj.getString("res_str"));
                } catch (UnsupportedEncodingException e1) {
                } catch (JSONException e1) {
                    // A non-JSON body, or one without res_str, is passed through as the message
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
            // An auth failure shows the server's res_str when it parses, otherwise the
            // unauthorized string resource.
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
        // There is no dialog in this class, so the listener is notified directly.
        if (listener != null)
            listener.onItemChanged(response, requestId);
    }

    @Override
    public void onResponse(Object str) {
        String respString = (String) str;
        response = new ApiResponse();
        try {
            // Success needs both res_str and res_data. Missing either throws JSONException, and
            // the catch replaces the object, so no partial values survive.
            JSONObject respObj = new JSONObject(respString);
            response.setMessage(respObj.getString("res_str"));
            // getString returns res_data in text form, so a nested object reaches the listener as
            // JSON text that it has to parse.
            response.setResponseBody(respObj.getString("res_data"));
            response.setStatusCode(HTTP_OK);
        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(HTTP_BAD_REQUEST);
            // The generic string resource is used here rather than the exception text, and the
            // body stays unset.
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null)
            listener.onItemChanged(response, requestId);
    }
}
