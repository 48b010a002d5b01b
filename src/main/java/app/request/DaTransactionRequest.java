/*
 * Submits a daily-allowance transaction as a POST and reports the result to the hosting activity
 * through ItemChangeListener. Construction only wires up the activity, listener and a fixed
 * request code. Nothing is sent until submitDaTransaction builds the parameter map, shows a
 * blocking progress dialog and queues the request. Volley then calls onResponse or
 * onErrorResponse, which store an ApiResponse in the shared field, dismiss the dialog and call
 * onItemChanged. A parsed success is tagged 200, an unreadable success 300, and the error branches
 * set 400.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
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

public class DaTransactionRequest implements Response.Listener, Response.ErrorListener {

    private ItemChangeListener listener;

    private Activity activity;
    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;

    public DaTransactionRequest(Activity act) {
        this.activity = act;
        activity.getApplication();
        // The activity must implement ItemChangeListener, otherwise this cast throws
        // ClassCastException at construction.
        listener = (ItemChangeListener) act;
        // The request code is fixed at 109 for every instance, so the listener sees 109 for both
        // the success and the failure of a submission.
        requestCode = 109;

    }

    /**
     * Maps each argument to the server's field name. For example, currencyId "3" becomes
     * currency_id=3 and txnId becomes txn_id. Values are put as given, null included, since
     * HashMap accepts null values.
     */
    private HashMap<String, String> buildDaParams(String container, String resourceId, String txnId, String daCategory, String amount, String currencyId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("container", container);
        params.put("resource_id", resourceId);
        params.put("txn_id", txnId);
        params.put("da_category", daCategory);
        params.put("amount", amount);
        params.put("currency_id", currencyId);

        return params;
    }

    public void submitDaTransaction(String container, String resourceId, String txnId, String daCategory, String amount, String currencyId) {
        // The dialog is shown before the request is queued and is not cancelable. The two
        // callbacks below dismiss it, and a later submission replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false, false);
         // The POST is built with the activity instead of a header map. The activity is also the
         // context used to reach the shared request queue.
         MelrodexPostRequest submitDaTransactionRequest = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "daily-allowance/v1/da-created-txn/", buildDaParams(container, resourceId, txnId, daCategory, amount, currencyId), activity);
        VolleySingleton.getInstance(activity).addToRequestQueue(submitDaTransactionRequest);
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseText(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    try {
                        // Other statuses get error_could_not_process. If the body is not JSON, the
                        // message becomes the raw body.
                        String json = new String(error.networkResponse.data, "UTF-8");
                        // A JSON body that lacks res_str also throws JSONException from getString,
                        // so it too falls back to the raw body text.
                        JSONObject jObject = new JSONObject(json);
                        response.setStatusCode(400);
                        response.setMessage(jObject.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is always available; nothing to report
                    }
                } catch (JSONException e) {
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
            // Auth failures use res_str when present. A non-JSON body or one without res_str
            // yields the unauthorized string resource rather than the raw body.
            try {
                String json = new String(error.networkResponse.data, "UTF-8");
                JSONObject jObject = new JSONObject(json);
                response.setStatusCode(400);
                response.setMessage(jObject.getString("res_str"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always available; nothing to report
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Dismissal happens only when a listener is set. Exceptions from dismiss are ignored so
        // onItemChanged still runs.
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The delivered object must be a JSONObject whose resp field holds the string to
            // parse. For example, {"resp":"{...}"} passes the inner text to the parser, and a body
            // without resp throws JSONException here.
            JSONObject jsonResponse = (JSONObject) response;
            String strRespone = jsonResponse.getString("resp");

            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(strRespone);
            this.response.setStatusCode(200);

        } catch (JSONException e) {
            this.response = new ApiResponse();
            // A success that cannot be read gets status 300, which keeps it apart from the 400
            // used for transport and server errors.
            this.response.setStatusCode(300);
            this.response.setMessage(e.getMessage());
            this.response.setResponseText(e.getMessage());
        }

        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }


}
