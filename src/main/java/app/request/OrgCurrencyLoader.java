/*
 * Requests the organisation currency configuration with a GET to the configorgcurrency endpoint
 * and reports the outcome through ItemChangeListener. The three constructors differ only in who
 * listens and whether txn_type and wallet filters are sent, and each one queues the request
 * immediately. The listener is either the activity or a given fragment. The activity still
 * supplies the headers, the Volley queue and the error strings. onResponse and onErrorResponse
 * turn the reply into an ApiResponse and pass it with callbackId to the listener.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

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

public class OrgCurrencyLoader implements Response.Listener, Response.ErrorListener {

    /**
     * Never assigned in this class, so it stays null and the dismiss steps below skip it.
     */
    protected ProgressDialog progressDialog;
    /**
     * Null unless the four-argument constructor sets them. buildParams sends them only when both
     * are non-null.
     */
    String wallet;
    String txnType;
    private ApiResponse result;
    private ItemChangeListener listener;
    private int callbackId = 0;
    private Activity activity;

    public OrgCurrencyLoader(Activity activity, int callbackId) {
        this.activity = activity;
        // The activity must implement ItemChangeListener. If it does not, the cast throws
        // ClassCastException.
        listener = (ItemChangeListener) activity;
        this.callbackId = callbackId;

        // txnType and wallet are still null here, so the query carries no parameters.
        ApiGetRequest jsObjRequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/configorgcurrency/", this.buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders(), activity);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(jsObjRequest);
    }

    public OrgCurrencyLoader(Activity activity, int callbackId, String txnType, String wallet) {
        this.activity = activity;
        listener = (ItemChangeListener) activity;
        this.callbackId = callbackId;
        this.wallet = wallet;
        // Both fields are assigned before buildParams runs, which is how they reach the query.
        this.txnType = txnType;

        ApiGetRequest jsObjRequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/configorgcurrency/", this.buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders(), activity);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(jsObjRequest);
    }

    public OrgCurrencyLoader(Activity activity, Fragment fragment, int callbackId) {
        this.activity = activity;
        // The fragment must implement ItemChangeListener, or the cast throws ClassCastException.
        // Results go to the fragment, not the activity.
        listener = (ItemChangeListener) fragment;
        this.callbackId = callbackId;

        ApiGetRequest jsObjRequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/configorgcurrency/", this.buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders(), activity);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(jsObjRequest);
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Example: txnType "debit" and wallet "W1" give {txn_type=debit, wallet=W1}. If either one
        // is null, the map stays empty and no filter is sent.
        if (txnType != null && wallet != null) {
            params.put("txn_type", this.txnType);
            params.put("wallet", this.wallet);
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        result = new ApiResponse();
        // The error's own message is the default.
        result.setMessage(error.getMessage());
        result.setResponseText(error.getMessage());
        // Timeout and lost connection share one fixed message and status 400. The error's own text
        // stays in responseText.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // 401, 500 and any other status are all reported as 400, so callers cannot tell them
            // apart by status code.
            int status = error.networkResponse.statusCode;
            if (status == 400 || status == 401) {
                try {
                    try {
                        // A body such as {"res_str":"Invalid wallet"} makes that text the message.
                        // Valid JSON without res_str throws JSONException from getString, and the
                        // outer catch then shows the raw body.
                        JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        result.setStatusCode(400);
                        result.setMessage(obj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                        // body could not be decoded; keep the error's own message
                    }
                } catch (JSONException e) {
                    result.setStatusCode(400);
                    // body is not JSON: show it as it is
                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }

            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // A JSON body gives res_str as the message, and any other body gives the unauthorized
            // string. A UTF-8 decode failure sets neither status nor message here.
            try {
                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                result.setStatusCode(400);
                result.setMessage(obj.getString("res_str"));
            } catch (JSONException e) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException ex) {
                // body could not be decoded; keep the error's own message
            }


        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }


        if (listener != null) {
            try {
                // Any exception from dismiss is ignored, so the listener is still notified.
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception ex) {
            }

            listener.onItemChanged(result, callbackId);
        }
    }

    @Override
    public void onResponse(Object response) {

        try {
            String resp = (String) response;
            result = new ResponseParser().parseResponseWithData(resp);
            // The status is forced to 200 regardless of what the parsed body contains.
            result.setStatusCode(200);
        } catch (JSONException ex) {
            // Here a parse failure keeps the JSONException text as both message and responseText,
            // rather than the generic string the other failures use.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(ex.getMessage());
            result.setResponseText(ex.getMessage());
        }

        if (listener != null) {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception ex) {
            }

            listener.onItemChanged(result, callbackId);
        }
    }
}
