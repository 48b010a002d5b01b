/*
 * Calls the passbook export-as-excel endpoint with a GET for one wallet and date range, and
 * reports the outcome through ItemChangeListener. The constructor stores the wallet and dates,
 * shows a progress dialog and queues the request immediately. The fields must therefore be set
 * before buildParams reads them. onResponse or onErrorResponse then builds an ApiResponse, closes
 * the dialog and passes the result with callbackId to the activity.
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

public class PassbookExporter implements Response.Listener, Response.ErrorListener {

    /**
     * Sent as wallet_id, from_date and to_date. The values are passed through as given, with no
     * format check.
     */
    String walletId;
    String fromDate;
    String toDate;


    protected ProgressDialog progressDialog;
    private ApiResponse result;
    private ItemChangeListener listener;
    private int callbackId = 0;
    private Activity activity;

    public PassbookExporter(Activity activity, int callbackId, String from, String to, String walletId){
        this.activity = activity;
        // The activity must implement ItemChangeListener. If it does not, the cast throws
        // ClassCastException before the dialog is shown.
        listener = (ItemChangeListener) activity;
        this.callbackId = callbackId;

        this.fromDate = from;
        this.toDate = to;
        this.walletId = walletId;

        // Shown before the request is queued so that it covers the whole call. Either callback
        // dismisses it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        ApiGetRequest jsObjRequest = new ApiGetRequest (this, SmsConstants.apiBaseUrl + "transaction/v1/passbook/export-as-excel/", this.buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(this.activity).addToRequestQueue(jsObjRequest);
    }

    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<>();
        params.put("wallet_id", walletId);
        // is_org is always "0" for this request.
        params.put("is_org", "0");
        params.put("from_date", fromDate);
        params.put("to_date", toDate);

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseText(error.getMessage());
        // This overwrites the error's own message. The generic string becomes the default message,
        // and the error's text survives only in responseText.
        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Every failure reports 400, including 401, 500 and any other status.
            int status = error.networkResponse.statusCode;
            if (status == 400 || status == 401) {
                try {
                    try {
                        // A body such as {"res_str":"No entries"} makes that text the message.
                        // Valid JSON without res_str throws JSONException from getString, and the
                        // outer catch then shows the raw body.
                        JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        result.setStatusCode(400);
                        result.setMessage(obj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                        // body could not be decoded; keep the message set above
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
            try {
                // A JSON body gives res_str as the message, and any other body gives the
                // unauthorized string. A UTF-8 decode failure leaves the status unset and keeps
                // the generic message.
                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                result.setStatusCode(400);
                result.setMessage(obj.getString("res_str"));
            } catch (JSONException e) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException ex) {
                // body could not be decoded; keep the message set above
            }


        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }


        if (listener != null) {
            // Any exception from dismiss is ignored, so the listener is still notified.
            try {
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
            // The status is forced to 200 whatever the parsed body says.
            result = new ResponseParser().parseResponseWithData(resp);
            result.setStatusCode(200);
        } catch (JSONException ex) {
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            // The user sees the generic message, while the parser's error text is kept in
            // responseText.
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
