/*
 * Sends one POST to the workflow requestadhoc endpoint as soon as the listener is built, carrying
 * the approver and twfs ids, and turns whichever Volley callback follows into an ApiResponse. The
 * constructor opens a progress dialog, builds the body with getParams and queues the request on
 * the shared Volley queue, with itself as both the success and the error listener. onResponse
 * parses the text under "resp" and marks it 200, while onErrorResponse sorts the error by type,
 * and every branch that sets a status sets 400. Both paths store the result in the response field,
 * dismiss the dialog and pass the result to the activity's onItemChanged with the caller's
 * requestCode.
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
import com.melrodex.android.v2.R;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the raw Response interfaces, so onResponse receives a plain Object and has to cast it.
 */
public class AdhocRequestListener implements Response.Listener,
        Response.ErrorListener {

    private Activity activity;
    private int requestCode = 0;
    private ProgressDialog progressDialog;
    /**
     * The same object as activity, cast once in the constructor; results leave this class only
     * through it.
     */
    private ItemChangeListener callback;
    /**
     * Holds the latest result, which each callback replaces before it calls back.
     */
    private ApiResponse response;
    private String twfsId;
    private String approverId;

    /**
     * Method to call API requestadhoc, callback received at onItemChanged()
     *
     * @param activity : Activity instance to refer to
     */
    public AdhocRequestListener(Activity activity, String approverId, String twfsId, int requestCode) {
        this.activity = activity;
        // The cast throws ClassCastException if the activity does not implement
        // ItemChangeListener, and it runs before any dialog is shown or request is queued.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.approverId = approverId;
        this.twfsId = twfsId;
        // Has a title and no message, and stays up until one of the callbacks dismisses it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        // Creating the object is what sends the request, because there is no separate send call.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(
                new MelrodexPostRequest(this, SmsConstants.apiBaseUrl
                        + "workflow/v1/requestadhoc/", getParams(), this.activity));
    }

    /**
     * @return Returns the map to hold request params.
     */
    private HashMap<String, String> getParams() {
        // Builds a fresh map on each call, and HashMap accepts a null id as a null value.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("approver_id", approverId);
        params.put("twfs_id", twfsId);
        return params;
    }

    /**
     * Non-JSON auth failures map to 400 with the unauthorized message. Server statuses other than
     * 400 and 401 map to 400 with the generic message.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as the Volley error's own message, and each branch below
        // overwrites the message, apart from the encoding catches.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // These errors carry no response body, so a fixed English text is used instead of a string
        // resource.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Only 400 and 401 bodies are read for a server-supplied message.
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 400 || statusCode == 401) {
                try {
                    JSONObject jsonBody = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    // The status is set before res_str is read, so JSON without res_str lands in
                    // the JSONException branch and still ends as 400, with the raw body as the
                    // message.
                    response.setStatusCode(400);
                    response.setMessage(jsonBody.getString("res_str"));
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                        // A body that is not JSON is shown to the user as its raw UTF-8 text.
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                    // the error's own message is kept
                }
            } else {
                response.setStatusCode(400);
                response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                // Auth failures parse the body the same way, and a JSON body with res_str gives
                // 400 with that text.
                JSONObject jsonBody = new JSONObject(new
                        String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(jsonBody.getString("res_str"));
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(this.activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
                // the error's own message is kept
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        // The dismissal and the delivery both sit inside this null check, so with no callback the
        // dialog stays on screen.
        if (callback != null) {
            // Any exception from dismiss is swallowed so that the result is still delivered.
            if (progressDialog != null) try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // requestCode lets the activity tell this result apart from other requests that report
            // through the same onItemChanged.
            callback.onItemChanged(response, requestCode);
        }
    }

    /**
     * Only JSONException, from the "resp" lookup or from the parser, is caught; a payload of
     * another type throws ClassCastException out of this method.
     */
    @Override
    public void onResponse(Object response) {
        try {
            // The POST request hands over a JSONObject with the body under "resp".
            String jsonString = ((JSONObject) response).getString("resp");
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(jsonString);
            // Success is set to 200 after parsing, which overrides any status the parser assigned.
            this.response.setStatusCode(200);

        } catch (JSONException e) {
            // The exception text goes into the body so that the cause is kept while the user sees
            // the generic string.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }
        if (callback != null) {
            if (progressDialog != null) try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            callback.onItemChanged(this.response, requestCode);
        }
    }
}
