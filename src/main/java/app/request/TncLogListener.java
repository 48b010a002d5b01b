/*
 * Queues a GET to the log_tnc_acceptance endpoint as soon as the listener is built, with an empty
 * parameter map and with headers taken from the application object. The reply arrives at
 * onResponse, which expects a String body, parses it and marks it 200, or at onErrorResponse,
 * which maps the Volley error to a status and a message. Both paths store the result in the
 * response field and pass it, with the requestCode given at construction, to the activity's
 * onItemChanged. No progress dialog is opened in this class.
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

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the raw Response interfaces, so onResponse receives an Object and casts it to String.
 */
public class TncLogListener implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private int requestCode = 0;
    /**
     * This class never assigns it, so it stays null and both dismiss steps are skipped unless a
     * subclass sets it.
     */
    protected ProgressDialog progressDialog;
    private ItemChangeListener callback;
    private ApiResponse response;

    public TncLogListener(Activity activity, int requestCode) {
        this.activity = activity;
        // Throws ClassCastException when the activity does not implement ItemChangeListener, and
        // this happens before the request is queued.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        // The request headers come from the application, which must be a MelrodexApplication for
        // this cast to succeed.
        VolleySingleton.getInstance(activity).addToRequestQueue(
                new ApiGetRequest(this, SmsConstants.apiBaseUrl
                        + "access/v1/log_tnc_acceptance/", getParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    /**
     * Always returns an empty map, so the request carries no parameters.
     */
    private HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        return params;
    }

    /**
     * Every Volley error becomes an ApiResponse. Server statuses other than 400 and 401 get 400
     * with the generic message.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        // These start as the Volley error's message and survive only where a branch does not
        // replace the message, such as the encoding catches.
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // There is no response body to read here, so a fixed English message is used.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Only 400 and 401 responses have their body read for a server message.
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 400 || statusCode == 401) {
                try {
                    // The status is set before res_str is read. JSON without res_str therefore
                    // ends as 400 with the raw body as message, as does a body that is not JSON.
                    JSONObject jsonBody = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(jsonBody.getString("res_str"));
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                        // The raw text of a non-JSON body becomes the message shown to the user.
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
                // A JSON body that has res_str gives 400 with that text, the same as a 400 or 401
                // server error.
                JSONObject jsonBody = new JSONObject(new
                        String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(jsonBody.getString("res_str"));
            } catch (JSONException e) {
                // Unlike every other branch here, an auth failure whose body is not JSON, or lacks
                // res_str, ends as 403 with the unauthorized string, since the 400 set above is
                // overwritten.
                response.setStatusCode(403);
                response.setMessage(this.activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
                // the error's own message is kept
            }
        } else {
            // Errors of any other Volley type, such as a ParseError, get 400 with the generic
            // string.
            response.setStatusCode(400);
            response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        // The result is delivered only when a callback exists, and the dialog is checked for null
        // first.
        if (callback != null) {
            if (progressDialog != null) try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // requestCode identifies this request to the shared onItemChanged handler.
            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // A payload that is not a String throws ClassCastException, which the JSONException
            // catch below does not handle.
            String jsonString = (String) response;
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(jsonString);
            // Set after parsing, so it overrides any status the parser assigned.
            this.response.setStatusCode(200);

        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            // Keeps the parser's error text in the body while the user sees the generic message.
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
