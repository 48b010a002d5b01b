/*
 * Sends a GET to the workflow comment endpoint as soon as it is constructed. It turns the Volley
 * result into an ApiResponse, which it hands to an ItemChangeListener along with the caller's
 * request code. The constructor fills the query fields, and buildParams reads them to build the
 * query. Volley later calls either onResponse or onErrorResponse. Every outcome becomes status 200
 * with a parsed body or status 400 with a message, so listeners branch on the status code and show
 * the message.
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

public class CommentCallback implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse response;
    /**
     * Passed back unchanged in every listener call, so one listener can tell several requests
     * apart.
     */
    private int requestCode = 0;
    private int filterType;
    private String objectId = null;
    private String id;
    /**
     * Defaults to empty so that the first constructor, which takes no resource id, leaves
     * resource_id out of the query.
     */
    private String resourceId = "";
    /**
     * Dismissed before the listener is notified, but only when non-null; this class never assigns
     * it itself.
     */
    protected ProgressDialog progressDialog;

    /**
     * The listener is given explicitly here, so it may be any object, or null to make the request
     * without any notification.
     */
    public CommentCallback(Activity activity, ItemChangeListener listener, int filterType, String id, String objectId, int requestCode) {
        this.activity = activity;
        this.listener = listener;
        this.requestCode = requestCode;
        this.filterType = filterType;
        this.id = id;
        this.objectId = objectId;
        // All fields must be assigned before this line, because buildParams reads them while the
        // request is being built.
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/comment/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    public CommentCallback(Activity activity, int filterType, String id, String objectId, String resourceId, int requestCode) {
        this.activity = activity;
        // The activity itself must implement ItemChangeListener; otherwise this cast throws before
        // any request is queued.
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.filterType = filterType;
        this.id = id;
        this.objectId = objectId;
        this.resourceId = resourceId;
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/comment/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }


    /**
     * filter_type is always sent, and each string field is added only when it is non-null and
     * non-empty. Example: filterType 3, id "17", objectId null and resourceId "" give
     * {filter_type=3, id=17}.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("filter_type", String.valueOf(filterType));
        if (id != null && !id.isEmpty())
            params.put("id", id);
        if (objectId != null && !objectId.isEmpty())
            params.put("object_id", objectId);
        if (resourceId != null && !resourceId.isEmpty())
            params.put("resource_id", resourceId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error's own message seeds both the message and the body. The branches below replace
        // only the message, so the body keeps Volley's text.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 and 401 the server body is read as JSON and its res_str value is shown. If
            // the body is not JSON or lacks res_str, getString throws JSONException and the raw
            // body text is used instead.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {

                try {

                    JSONObject resStr = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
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
                // Any other status is reported to the listener as 400 with the generic message,
                // the same code as every other failure here.
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {

            try {

                // Auth failures also prefer the server's res_str. They fall back to the
                // unauthorized string resource when the body cannot be read as JSON with that key.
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

        // With no listener, the result is only kept in the response field.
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
            // The Volley payload must be the body String; parseResponse turns it into the
            // ApiResponse, which is then marked 200.
            this.response = parser.parseResponse(((String) response));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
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
