/*
 * Submits an action on a workflow container to the container-action endpoint and reports the
 * parsed result to the calling activity. The three constructors differ only in which optional
 * values they record: an entity allocation map and a self-selected approver id. Each then shows a
 * progress dialog and queues a POST built by buildParams, so the optional fields must be assigned
 * before that call. Replies return through onResponse, which parses the nested "resp" string, or
 * through onErrorResponse, which maps Volley errors to 400 and keeps the server's res_data for
 * rejected requests. Either path dismisses the dialog and calls onItemChanged with the caller's
 * requestId.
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
import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowActionRequest implements Response.Listener, Response.ErrorListener {

    private ItemChangeListener listener;
    private ApiResponse response;
    private Activity activity;
    private int requestId = 0;
    String resourceId;
    String twfsId;
    /**
     * Sent as given under action_map; this class never inspects it.
     */
    String actionMap;
    protected ProgressDialog progressDialog;
    /**
     * Null unless one of the longer constructors supplies it. Null leaves entity_allocation_map
     * out of the request.
     */
    private HashMap<String, String> entityAllocationMap;
    /**
     * Null leaves self_selected_approver_id out of the request.
     */
    String selfSelectedApproverId;

    /**
     * Sends the action with neither optional value, so only the four fixed keys go out.
     */
    public WorkflowActionRequest(Activity activity, int requestId, String resourceId, String actionMap, String twfsId) {
        this.activity = activity;
        // The activity must implement ItemChangeListener, or this cast throws before the dialog is
        // shown.
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.resourceId = resourceId;
        this.actionMap = actionMap;
        this.twfsId = twfsId;
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, apiBaseUrl+"workflow/v1/container-action/",
                buildParams(), this.activity));
    }

    /**
     * Adds the allocation map. Passing null here produces the same parameters as the shorter
     * constructor.
     */
    public WorkflowActionRequest(Activity activity, int requestId, String resourceId, String actionMap, String twfsId,
                                 HashMap<String, String> entityAllocationMap) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.resourceId = resourceId;
        this.actionMap = actionMap;
        this.twfsId = twfsId;
        this.entityAllocationMap = entityAllocationMap;
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, apiBaseUrl+"workflow/v1/container-action/",
                buildParams(), this.activity));
    }

    public WorkflowActionRequest(Activity activity, int requestId, String resourceId, String actionMap, String twfsId,
                                 HashMap<String, String> entityAllocationMap, String selfSelectedApproverId) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.resourceId = resourceId;
        this.actionMap = actionMap;
        this.twfsId = twfsId;
        // Both optional fields are assigned before the enqueue because buildParams reads them
        // while the request is built.
        this.selfSelectedApproverId = selfSelectedApproverId;
        this.entityAllocationMap = entityAllocationMap;
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, apiBaseUrl+"workflow/v1/container-action/",
                buildParams(), this.activity));
    }

    /**
     * Puts resource_id, action_map, twfs_id and the string "True" for is_new_ui on every call.
     * Null values among these are stored as null map values.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("resource_id", resourceId);
        params.put("action_map", actionMap);
        params.put("twfs_id", twfsId);
        params.put("is_new_ui", "True");
        if(entityAllocationMap!=null) {
            // For a map {role=u5}, the JSONObject constructor produces {"role":"u5"}, and that
            // text goes under entity_allocation_map.
            JSONObject json = new JSONObject(entityAllocationMap);
            params.put("entity_allocation_map", json.toString());
        }
        if (selfSelectedApproverId != null) {
            params.put("self_selected_approver_id", selfSelectedApproverId);
        }
        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body both begin as Volley's error text. The branches below replace the
        // message, and on a rejected request they may replace the body.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Network failures are reported as 400 with a fixed connection message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(HTTP_BAD_REQUEST);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int status = error.networkResponse.statusCode;
            // For 400 and 401 the server's res_str becomes the message. When res_data is present
            // it replaces Volley's text in the body, so the listener can read the rejection
            // details.
            if(status==HTTP_BAD_REQUEST||status==HTTP_UNAUTHORIZED){
                try {
                    String respString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject respObj = new JSONObject(respString);
                    response.setStatusCode(HTTP_BAD_REQUEST);
                    response.setMessage(respObj.getString("res_str"));
                    if(respObj.has("res_data"))
                        response.setResponseBody(respObj.getString("res_data"));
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
            // An auth failure uses res_str when the body parses, otherwise the unauthorized string
            // resource.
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
            // Exceptions from dismiss are swallowed so the listener is always reached once the
            // dialog step is done.
            if (progressDialog != null)
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            listener.onItemChanged(response, requestId);
        }

    }

    @Override
    public void onResponse(Object responseObject) {
        // MelrodexPostRequest delivers a JSONObject. The string under "resp" is what gets parsed, and
        // if that key is missing the result is a 400 with the generic message.
        JSONObject respObj = (JSONObject) responseObject;
        try {
            response = new ResponseParser().parseResponseWithData(respObj.getString("resp"));
            // The parsed result is stamped 200 regardless of what parseResponseWithData read
            // inside it.
            response.setStatusCode(HTTP_OK);
        } catch (JSONException e) {
            // A fresh object replaces any partial parser result, and the generic string resource
            // becomes the message.
            response = new ApiResponse();
            response.setStatusCode(HTTP_BAD_REQUEST);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            if (progressDialog != null)
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            listener.onItemChanged(response, requestId);
        }
    }
}
