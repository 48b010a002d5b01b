/*
 * Posts a currency conversion query (two currencies, two amounts, a date range and a wallet) and
 * reports the parsed ApiResponse to the Activity, which must implement ItemChangeListener. The
 * constructor stores the inputs and queues a POST whose form fields come from buildParams. Unlike
 * the sibling requests, this class never assigns progressDialog, so no dialog appears and the
 * callbacks skip the dismiss step. Volley then calls onResponse or onErrorResponse, which pass the
 * result and requestCode to onItemChanged.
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

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class CurrencyConversionRequest  implements Response.Listener, Response.ErrorListener {

    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    private ItemChangeListener callback;
    private Activity activity;
    /**
     * Chooses both the is_ta text and whether for_user is sent.
     */
    boolean isTa;
    /**
     * Sent as for_user only when isTa is true; it starts as an empty string.
     */
    String forUser = "";
    String fromCurrency, toCurrency, firstAmount, secondAmount, toDate, fromDate, wallet;


    public CurrencyConversionRequest(Activity activity, String fromCurrency, String toCurrency, String firstAmount,
                                     String secondAmount, String fromDate, String toDate,
                                     String wallet, boolean isTa, int requestCode) {
        this.activity = activity;
        // Throws ClassCastException if the Activity does not implement ItemChangeListener.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.isTa = isTa;
        this.fromCurrency = fromCurrency;
        this.toCurrency = toCurrency;
        this.firstAmount = firstAmount;
        this.secondAmount = secondAmount;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.wallet = wallet;
        // buildParams is called here and reads every field set above, so this must stay the last
        // step.
        VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl + "transaction/v1/currency-conversion/", buildParams(),activity));

    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        String param = "false";
        // is_ta is always sent: isTa false gives is_ta=false with no for_user, and isTa true gives
        // is_ta=true plus for_user.
        if (isTa) {
            param = "true";
            params.put("is_ta", param);
            params.put("for_user", forUser);
        } else {
            params.put("is_ta", param);
        }

        // These values are put as given with no check, so a null argument becomes a null map
        // value.
        params.put("from_currency", fromCurrency);
        params.put("to_currency", toCurrency);
        params.put("first_currency_amount", firstAmount);
        params.put("second_currency_amount", secondAmount);
        params.put("from_date", fromDate);
        params.put("to_date", toDate);
        params.put("wallet", wallet);
        return params;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        // Starts from the Volley error text for both message and body; the branches below
        // overwrite the message only.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // All failures are reported as status 400, whatever the HTTP status.
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            response.setStatusCode(400);
            response.setMessage("" + "Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 and 401 the server's "res_str" field becomes the message. A body that is not
            // JSON is shown as raw text. Other codes get the generic message.
            switch (error.networkResponse.statusCode) {
                case 400:
                case 401:
                    JSONObject jObject = null;
                    try {
                        String resp = new String(error.networkResponse.data, "UTF-8");
                        try {
                            jObject = new JSONObject(resp);
                            response.setStatusCode(400);
                            response.setMessage(jObject.getString("res_str"));
                        } catch (JSONException je) {
                            response.setStatusCode(400);
                            try {
                                response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // the message taken from the error stays
                    }
                    break;
                // 500 shares the default branch, so every status other than 400 and 401 shows the
                // generic message.
                case 500:
                default:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            JSONObject jObject = null;
            try {
                String resp = new String(error.networkResponse.data, "UTF-8");
                try {
                    jObject = new JSONObject(resp);
                    response.setStatusCode(400);
                    response.setMessage(jObject.getString("res_str"));
                } catch (JSONException je) {
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                }
            } catch (UnsupportedEncodingException e) {
                // the message taken from the error stays
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (this.callback != null) {
            if (this.progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // The listener is called even though no dialog was dismissed, because the dialog step
            // only runs when progressDialog is set.
            this.callback.onItemChanged(response, requestCode);
        }

    }

    @Override
    public void onResponse(Object responseObject) {
        JSONObject jObject = null;
        try {
            // Going through toString and parsing again accepts either a JSONObject or JSON text as
            // the response object.
            jObject = new JSONObject(responseObject.toString());
            response = new ResponseParser().parseResponseWithData(jObject.getString("resp"));
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            // A missing "resp" field or bad JSON becomes a 400 with the exception text as both
            // message and body.
            response.setStatusCode(400);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
        }
        if (this.callback != null) {
            if (this.progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            this.callback.onItemChanged(response, requestCode);
        }
    }
}
