/*
 * Saves a selection preference by queuing one MelrodexPutRequest during construction, with an
 * indeterminate Please wait dialog shown until Volley calls back. The form carries the selection
 * details string and the soft block flag. Results are wrapped in an ApiResponse and passed with
 * requestCode to the activity, which must implement ItemChangeListener. Error mapping checks
 * failures in the same order as the other request classes but reports a 403 auth failure as status
 * 403.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TrfPreferenceRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener handler;
    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    /**
     * Sent as the text true or false under soft_block_ignore.
     */
    boolean softBlockIgnore;
    String selectionDetails;


    public TrfPreferenceRequest(Activity activity,String selectionDetails, int requestCode,boolean softBlockIgnore) {
        this.activity = activity;
        this.selectionDetails = selectionDetails;
        this.requestCode = requestCode;
        handler = (ItemChangeListener) activity;
        this.softBlockIgnore = softBlockIgnore;
        Application application = activity.getApplication();
        progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        // The request gets the application, not the activity, as its last argument, while the
        // queue itself is looked up through the activity.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPutRequest(this, SmsConstants.apiBaseUrl + "trf/v1/preference/", buildParams(), application));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("selection_details",selectionDetails);
        params.put("soft_block_ignore",String.valueOf(softBlockIgnore));
        return params;
    }

    /**
     * Maps a Volley failure to an ApiResponse. A ServerError with a code other than 400 or 401
     * gets 400 with the generic message.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError && (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401)) {
            String responseBody;
            try {
                // Status 400 is set before JSON parsing, so it stays 400 whether res_str is read,
                // is missing, or the body falls back to raw text.
                responseBody = new String(error.networkResponse.data, "UTF-8");
                response.setStatusCode(400);
                JSONObject object = new JSONObject(responseBody);
                response.setMessage(object.getString("res_str"));

            } catch (JSONException e1) {
                response.setStatusCode(400);
                try {
                    response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                }
            } catch (UnsupportedEncodingException e2) {
                // keep the error's own message
            }
        } else if (error instanceof ServerError) {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

        } else if (error instanceof AuthFailureError) {
            // A 403 auth failure is reported as 403, and any other code becomes 400; for example,
            // a 403 with {"res_str":"Blocked"} gives status 403 and the message Blocked.
            String responseBody;
            try {
                responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject object = new JSONObject(responseBody);
                if(error.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                    response.setMessage(object.getString("res_str"));
                } else {
                    response.setStatusCode(400);
                    response.setMessage(object.getString("res_str"));
                }

            } catch (JSONException e1) {
                // A non-JSON body still keeps the 403 distinction, but the message falls back to
                // the localized unauthorized text.
                if(error.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                } else {
                    response.setStatusCode(400);
                }
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e2) {
                // keep the error's own message
            }
        } else if (!(error instanceof ServerError)) {
            // other error types get the generic message
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }



        if (handler != null) {

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the dialog's window is already gone
                }
            }

            handler.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        JSONObject object;
        try {
            // The payload is cast to JSONObject, and its resp string goes to parseBasicResponse
            // rather than parseResponseWithData.
            object = (JSONObject) response;
            ResponseParser parser = new ResponseParser();
            this.response = parser.parseBasicResponse(object.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            // A missing or malformed resp gives 400 with the exception text as both message and
            // body.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        } catch (NullPointerException e) {

        }

        // When a NullPointerException is caught above, no new response is built, so the listener
        // receives whatever this.response held before, which may be null.
        if (handler != null) {

            // Only IllegalArgumentException is swallowed here; any other exception from dismiss
            // propagates, and then the listener is not called.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // the dialog's window is already gone
                }
            }

            handler.onItemChanged(this.response, requestCode);
        }
    }

}
