/*
 * Submits a transaction edit as a PUT carrying the transaction id and the split value, queued from
 * the constructor behind an indeterminate progress dialog. sendRequest chooses the URL, putting
 * the transaction id in the path for its admin form, and adds the request to the shared Volley
 * queue, which it gets through the application context. The reply arrives at onResponse, which
 * parses the JSON under "resp" and marks it 200, or at onErrorResponse, which maps the Volley
 * error to 400 and a message. On either path the dialog is dismissed and the result goes to the
 * activity's onItemChanged with the requestCode.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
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
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionEditListener implements Response.Listener, Response.ErrorListener {

    /**
     * Kept so that the Volley singleton is looked up with the application rather than with the
     * activity.
     */
    private Application application;
    private Activity activity;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    private ItemChangeListener callback;
    private ApiResponse response;
    private String split;
    private String txnId;

    public TransactionEditListener(Activity activity, String txnId, String split, int requestCode) {
        this.activity = activity;
        this.application = activity.getApplication();
        // Throws ClassCastException before any request is sent if the activity does not implement
        // ItemChangeListener.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.split = split;
        this.txnId = txnId;
        // An indeterminate dialog with no title, which only the callbacks dismiss.
        progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        // The constructor sends the plain, non-admin form, so the request goes out as soon as the
        // object exists.
        sendRequest(false);
    }

    private HashMap<String, String> getParams() {
        // txn_id is in the body for both URLs, and the admin form also repeats it in the path.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("split", split);
        params.put("txn_id", txnId);
        return params;
    }

    /**
     * Picks the endpoint by flag, for example txnId "42" with isAdminEdit true gives the base URL
     * followed by "transaction/v1/adminedittxn/42/", and false gives the fixed
     * "transaction/v1/transaction/".
     */
    private void sendRequest(boolean isAdminEdit) {
        String url;
        if (isAdminEdit) {
            url = SmsConstants.apiBaseUrl + "transaction/v1/adminedittxn/"
                    + txnId + "/";
        } else {
            url = SmsConstants.apiBaseUrl + "transaction/v1/transaction/";
        }
        // The request itself gets the activity, while the queue below is reached through the
        // application.
        MelrodexPutRequest request = new MelrodexPutRequest(this, url, getParams(),
                activity);
        VolleySingleton.getInstance(application).addToRequestQueue(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        // These start as the Volley error's message, which survives only in the encoding catches.
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            // Timeouts and lost connections have no body, so a fixed English text is used.
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 400 || statusCode == 401) {
                try {
                    // The status is set before res_str is read, so JSON without that key falls
                    // into the catch below and ends as 400 with the raw body as the message.
                    JSONObject jsonBody = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(jsonBody.getString("res_str"));
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                        // A body that is not JSON is shown as its raw UTF-8 text.
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                    // the error's own message is kept
                }
            } else {
                // Any server status besides 400 and 401, such as 500, gets 400 with the generic
                // string.
                response.setStatusCode(400);
                response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                // An auth failure with a JSON res_str shows that text, and one with any other body
                // shows the unauthorized string, both with status 400.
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
        // Dismissal and delivery both depend on a callback being present.
        if (callback != null) {
            if (progressDialog != null) try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // A payload that is not a JSONObject throws ClassCastException, which is not caught
            // below.
            JSONObject jsonString = (JSONObject) response;
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser
                    .parseResponseWithData(jsonString.getString("resp"));
            // Set after parsing, so it overrides any status from the parser.
            this.response.setStatusCode(200);

        } catch (JSONException e) {
            // Unlike the error path in the other branch, responseBody is not filled here, so the
            // parse error text is not passed on.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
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
