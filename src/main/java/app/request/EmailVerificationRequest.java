/*
 * Asks the server to send an email verification link for an account id and delivers the outcome to
 * an ItemChangeListener. Each constructor builds the one-parameter body and queues a POST right
 * away, so no separate send call exists. The fragment constructor casts the fragment to the
 * listener and shows a non-cancelable progress dialog. The activity constructor casts the activity
 * and shows no dialog. onResponse unwraps the "resp" string from the JSON reply, and
 * onErrorResponse turns the Volley error type into a user-facing message.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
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

public class EmailVerificationRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private int requestId = 0;
    String accountId;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    private ApiResponse response;

    /**
     * The fragment must implement ItemChangeListener, or the cast throws ClassCastException before
     * anything is queued. The dialog is shown before queuing so that either callback can dismiss
     * it.
     */
    public EmailVerificationRequest(Activity activity, Fragment fragment, String accountId, int requestId) {
        this.activity = activity;
        this.listener = (ItemChangeListener) fragment;
        this.requestId = requestId;
        this.accountId = accountId;
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        MelrodexPostRequest myReq = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/sendemailverificationlink/", buildParams(), this.activity);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(myReq);
    }

    /**
     * No dialog is shown here, so progressDialog stays null and the callbacks skip dismissal. The
     * activity itself must implement ItemChangeListener.
     */
    public EmailVerificationRequest(Activity activity, String accountId, int requestId) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.accountId = accountId;
        MelrodexPostRequest myReq = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/sendemailverificationlink/", buildParams(), this.activity);
        VolleySingleton.getInstance(activity).addToRequestQueue(myReq);
    }

    private HashMap<String, String> buildParams() {

        HashMap<String, String> params = new HashMap<String, String>();

        // The account id is the only parameter and is sent under melrodex_id.
        params.put("melrodex_id", accountId);

        return params;
    }

    @Override
    public void onResponse(Object rawResult) {

        // The POST request is expected to deliver a JSONObject whose "resp" field holds the server
        // payload as a string. A missing field or bad JSON inside it becomes a 400, with the
        // exception text kept as the response body.
        JSONObject result = (JSONObject) rawResult;

        try {
            response = new ResponseParser().parseResponseWithData(result.getString("resp"));
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            response.setResponseBody(e.getMessage());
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

    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();

        // Both fields start as the Volley message. The branches below overwrite the message, while
        // the body keeps the raw Volley text.
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Timeouts and lost connections share one message, because neither has a server reply to
        // read.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Only 400 and 401 bodies are read. The server's "res_str" field becomes the message,
            // or the whole body text is shown when it is not JSON with that field. Example: a 400
            // with body {"res_str":"Invalid id"} gives the message "Invalid id", while a 500 gets
            // the generic message.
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
            // Auth failures are read the same way. When the body lacks "res_str", though, the
            // message falls back to the unauthorized string instead of the raw body.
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
            // Any other Volley error type, such as a parse error, gets the generic
            // could-not-process message.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Dismissing the dialog and notifying the listener both depend on a listener being
        // present, the same as in onResponse.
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
