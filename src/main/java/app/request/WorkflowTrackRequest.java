/*
 * Fetches the tracking history of one workflow by id through a GET request queued in the
 * constructor, with headers taken from MelrodexApplication. One constructor takes an explicit
 * listener, and the other uses the activity as the listener. Both show a Please wait dialog unless
 * the activity is TRFNEWGENERICWORKFLOWActivity. Volley then calls onResponse with the raw string,
 * which is parsed into an ApiResponse, or onErrorResponse; both pass the result with requestCode
 * to the listener.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.TRFNEWGENERICWORKFLOWActivity;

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

public class WorkflowTrackRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener handler;
    private ApiResponse response;
    private int requestCode = 0;
    /**
     * Set only by the constructors, and only for activities other than
     * TRFNEWGENERICWORKFLOWActivity.
     */
    protected ProgressDialog progressDialog;


    /**
     * The listener is used as given, so with a null listener the callbacks build a response but
     * notify no one.
     */
    public WorkflowTrackRequest(Activity activity, ItemChangeListener workflowTrackHistoryListener, String id, int requestCode){
        this.activity = activity;
        handler = workflowTrackHistoryListener;
        this.requestCode = requestCode;

        // For TRFNEWGENERICWORKFLOWActivity no dialog is created, so progressDialog stays null and
        // the callbacks skip dismissing.
        if(!(activity instanceof TRFNEWGENERICWORKFLOWActivity)) {
            progressDialog = ProgressDialog.show(this.activity, "Please Wait", null, false);
        }
        // Headers come from MelrodexApplication, so the activity's application must be that class or
        // the cast throws.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/track-workflows/" + id, buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
    }

    /**
     * Here the activity must implement ItemChangeListener or the cast throws. The URL differs from
     * the other constructor by a trailing slash: id 42 gives track-workflows/42/ here and
     * track-workflows/42 there.
     */
    public WorkflowTrackRequest(Activity activity, String id, int requestCode){
        this.activity = activity;
        handler = (ItemChangeListener) activity;
        this.requestCode = requestCode;

        if(!(activity instanceof TRFNEWGENERICWORKFLOWActivity)) {
            progressDialog = ProgressDialog.show(this.activity, "Please Wait", null, false);
        }
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/track-workflows/" + id + "/", buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));


    }

    /**
     * Always empty, because the id travels in the URL path rather than as a parameter.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        return params;
    }

    /**
     * Maps a Volley failure to an ApiResponse. A ServerError with a code other than 400 or 401
     * is reported as 400 with the raw body as the message.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Timeouts and lost connections are checked first and get a fixed English message instead
        // of a localized resource.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError && (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401)) {
            // For a 400 or 401, res_str from a JSON body becomes the message; a non-JSON body or a
            // missing res_str leaves the raw body text, still with status 400.
            String responseBody;
            try {
                responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject object = new JSONObject(responseBody);
                response.setStatusCode(400);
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
            // A 500 or any other status shows the raw response body as the message. Only an
            // unsupported encoding falls back to the generic text.
            response.setStatusCode(400);
            try {
                response.setMessage(new String(error.networkResponse.data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }

        } else if (error instanceof AuthFailureError) {
            // Auth failures use res_str when the body is JSON and the localized unauthorized text
            // otherwise, with status 400 in every case.
            String responseBody;
            try {
                responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject object = new JSONObject(responseBody);
                response.setStatusCode(400);
                response.setMessage(object.getString("res_str"));

            } catch (JSONException e1) {
                response.setStatusCode(400);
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

            // Dismiss runs before the listener, and its exceptions are ignored so the result is
            // delivered even if the dialog can no longer be closed.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            handler.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        String object;
        try {
            // The success payload is cast to String and parsed whole, with no resp wrapper to
            // unpack.
            object = (String) response;
            ResponseParser parser = new ResponseParser();
            this.response = parser.parseResponseWithData(object);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            // A parse failure gives 400 with the localized generic message, and the exception text
            // goes only into the response body.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }

        if (handler != null) {

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            handler.onItemChanged(this.response, requestCode);
        }
    }
}
