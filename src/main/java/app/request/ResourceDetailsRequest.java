/*
 * Fetches the details of a workflow resource with a GET request and hands the parsed result to an
 * ItemChangeListener under the caller's requestId. The four constructors differ in where the
 * listener comes from (passed in, or the activity cast to it) and in whether otherTwfs is set.
 * Each stores its fields, builds the query with buildParams and queues the request at once,
 * attaching the application's request headers. A progress dialog appears only from the two
 * constructors without otherTwfs, and only when the activity is not one of the two excluded
 * activity classes. On the response side, otherTwfs picks the parser, and a JSON error triggers a
 * retry with the plain parser before a 400 is reported.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.TRFNEWGENERICWORKFLOWActivity;
import com.melrodex.android.v2.activity.TravelRequestsActivity;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceDetailsRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private int requestId = 0;
    String resourceId;
    String container;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    /**
     * When true, buildParams adds other_twfs=true and onResponse uses parseResponse instead of
     * parseResponseWithData. It is false unless one of the otherTwfs constructors sets it.
     */
    boolean otherTwfs;

    /**
     * Fields are assigned before the request is built because buildParams reads container,
     * resourceId and otherTwfs at that moment.
     */
    public ResourceDetailsRequest(Activity activity, ItemChangeListener listener, String resourceId, int requestId, String container) {
        this.activity = activity;
        this.listener = listener;
        this.requestId = requestId;
        this.resourceId = resourceId;
        this.container = container;
        // For TRFNEWGENERICWORKFLOWActivity and TravelRequestsActivity no dialog is created, so
        // progressDialog stays null and the callbacks skip dismissal.
        if (!(activity instanceof TRFNEWGENERICWORKFLOWActivity) && !(activity instanceof TravelRequestsActivity)) {
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        }
        ApiGetRequest myReq = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/resource-details/", buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(this.activity).addToRequestQueue(myReq);
    }

    /**
     * This variant carries otherTwfs and never shows a progress dialog, whatever the activity is.
     */
    public ResourceDetailsRequest(Activity activity, ItemChangeListener listener, String resourceId, int requestId, String container,
                                  boolean otherTwfs) {
        this.activity = activity;
        this.listener = listener;
        this.requestId = requestId;
        this.resourceId = resourceId;
        this.container = container;
        this.otherTwfs = otherTwfs;
        ApiGetRequest myReq = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/resource-details/", buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(this.activity).addToRequestQueue(myReq);
    }

    /**
     * The activity must implement ItemChangeListener, or the cast throws before the request is
     * queued. The same activity-class rule decides whether a dialog is shown.
     */
    public ResourceDetailsRequest(Activity activity, String resourceId, int requestId, String container) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.resourceId = resourceId;
        this.container = container;

        if (!(activity instanceof TRFNEWGENERICWORKFLOWActivity) && !(activity instanceof TravelRequestsActivity)) {
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        }
        ApiGetRequest myReq = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/resource-details/", buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(this.activity).addToRequestQueue(myReq);
    }

    /**
     * Combines the activity-as-listener cast with otherTwfs. Like the other otherTwfs constructor,
     * it shows no dialog.
     */
    public ResourceDetailsRequest(Activity activity, String resourceId, int requestId, String container, boolean otherTwfs) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.resourceId = resourceId;
        this.container = container;
        this.otherTwfs = otherTwfs;

        ApiGetRequest myReq = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/resource-details/", buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(this.activity).addToRequestQueue(myReq);
    }

    /**
     * Example: container "X", resourceId "42" and otherTwfs true give {container=X,
     * resource_id=42, other_twfs=true}. With otherTwfs false the third key is left out entirely
     * rather than sent as "false".
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("container", container);
        params.put("resource_id", resourceId);
        if (otherTwfs) {
            params.put("other_twfs", "true");
        }
        return params;
    }

    @Override
    public void onResponse(Object rawResult) {

        // The GET request must deliver the body as a String, or this cast throws.
        String result = (String) rawResult;

        try {

            if (otherTwfs) {
                response = new ResponseParser().parseResponse(result);
            } else {
                response = new ResponseParser().parseResponseWithData(result);
            }

            // Either parser's success is marked with status 200 here.
            response.setStatusCode(200);

        } catch (JSONException e) {
            // Fall back to the plain parser before reporting a failure
            try {
                response = new ResponseParser().parseResponse(result);
                response.setStatusCode(200);
            } catch (JSONException e1) {
                // If both parses fail, the message and body carry the first exception's text, not
                // the retry's.
                response = new ApiResponse();
                response.setStatusCode(400);
                response.setMessage(e.getMessage());
                response.setResponseBody(e.getMessage());
            }

        }

        // Dismissal and delivery happen only when a listener exists. Any exception from dismiss is
        // swallowed so the listener still gets the result.
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            listener.onItemChanged(response, requestId);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();

        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Timeouts and lost connections become a 400 with a fixed connection message, since there
        // is no server body to show.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For server errors only 400 and 401 bodies are read. "res_str" becomes the message if
            // present, otherwise the raw body text is used. Example: a 401 with body
            // {"res_str":"Expired"} shows "Expired", and a 503 gets the generic message.
            int status = error.networkResponse.statusCode;
            if (status == 400 || status == 401) {
                try {
                    JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(obj.getString("res_str"));
                } catch (UnsupportedEncodingException e1) {

                } catch (JSONException e2) {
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
            // An auth failure whose body has no readable "res_str" gets the unauthorized string
            // instead of the raw body.
            try {
                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(obj.getString("res_str"));
            } catch (UnsupportedEncodingException e1) {

            } catch (JSONException e) {

                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            // Error types not named above fall through to the generic could-not-process message.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestId);
        }
    }

}
