/*
 * Sends a payment request by POST and reports the result to the activity that started it. The
 * request carries wallet, merchant, amount and currency fields plus shared extra parameters. The
 * constructor queues the request at once. Volley then calls onResponse, which expects a JSON
 * object holding the reply text under resp, or onErrorResponse. Errors become an ApiResponse with
 * a status code and a message. For server 400 or 401 replies it can also carry a res_data body and
 * a res_code error code. Either result is passed on with the stored request code.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;
import com.melrodex.utils.AppParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiPaymentListener implements Response.ErrorListener, Response.Listener {
    /**
     * These four strings are copied into the form as they are. A null value becomes a null map
     * entry.
     */
    String walletId, upiMerchantId, amount, currencyId;
    private ItemChangeListener listener;
    /**
     * The dialog is not opened in this class, so the callbacks dismiss it only if something else
     * has set it.
     */
    protected ProgressDialog progressDialog;
    private Activity activity;
    private ApiResponse response;
    private int requestCode = 0;

    public UpiPaymentListener(Activity activity, String walletId, String upiMerchantId, String amount, String currencyId, int requestCode) {
        this.activity = activity;
        // The activity must implement ItemChangeListener, or the cast throws ClassCastException.
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.amount = amount;
        this.walletId = walletId;
        this.upiMerchantId = upiMerchantId;
        this.currencyId = currencyId;
        // buildParams runs inside this call, so the fields above must already be set.
        VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl + "transaction/v1/make-upi-payment/", buildParams(), activity, 30000));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("wallet_id", walletId);
        map.put("upi_merchant_id", upiMerchantId);
        map.put("amount", amount);
        map.put("currency_id", currencyId);
        // add the shared extra parameters to every payment request
        JSONObject extraParams = AppParams.extraParams;
        // The extra keys are added after the fixed fields, so an extra key with the same name,
        // such as amount, replaces the fixed value.
        Iterator<String> iter = extraParams.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                // A key whose value cannot be read as a string is skipped, and the remaining keys
                // are still copied.
                String value = extraParams.getString(key);
                map.put(key, value);
            } catch (JSONException e) {
            }
        }
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError responseError) {
        response = new ApiResponse();
        response.setMessage(responseError.getMessage());
        response.setResponseBody(responseError.getMessage());
        if (responseError instanceof TimeoutError || responseError instanceof NoConnectionError) {
            // Connection problems get status 408, which sets them apart from the 400 used by every
            // other branch.
            response.setStatusCode(408);
            response.setMessage("Internet connection issue.");
        } else if (responseError instanceof ServerError) {
            if (responseError.networkResponse.statusCode == 400 || responseError.networkResponse.statusCode == 401) {
                try {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(new String(responseError.networkResponse.data, "UTF-8"));
                        try {
                            // res_data and res_code are optional, and a failure reading either one
                            // is swallowed so the message below is still set. For example,
                            // {"res_str":"Declined","res_code":12} gives status 400, message
                            // Declined and error code 12.
                            if (obj.has("res_data"))
                                response.setResponseBody(obj.getString("res_data"));
                            if (obj.has("res_code"))
                                response.setErrorCode(obj.getInt("res_code"));
                        } catch (Exception e) {

                        }
                        response.setStatusCode(400);
                        response.setMessage(obj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks res_str, is shown as raw text with
                    // status 400.
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(responseError.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                response.setStatusCode(400);
                // Any other server status gets 400 and the generic could-not-process string.
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (responseError instanceof AuthFailureError) {
            // A parsable res_str is shown with status 400, and an unreadable body shows the
            // unauthorized string.
            try {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(new String(responseError.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(obj.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                }
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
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
            // The activity gets the error result with the request code it passed in.
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        // This request delivers a JSONObject whose resp key holds the reply text. A missing resp
        // key throws JSONException and takes the failure path below.
        JSONObject jsonResponse = (JSONObject) response;
        ResponseParser parser = new ResponseParser();
        try {
            this.response = parser.parseResponseWithData(jsonResponse.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            // A reply that cannot be read becomes a 400 with the generic string.
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            // The same listener and request code are used as in the error path, so the activity
            // handles both outcomes in one callback.
            listener.onItemChanged(this.response, requestCode);
        }
    }
}
