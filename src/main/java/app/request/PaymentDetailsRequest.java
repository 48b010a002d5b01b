/*
 * Fetches the details of one payment by id with a GET and returns the parsed result, or an error
 * response, to the activity that asked. The constructor builds the single payment_id parameter,
 * adds the application's request headers and queues the call, and Volley then calls onResponse or
 * onErrorResponse. For 400 and 401 server errors the handler also keeps res_data and res_code from
 * the body, so the caller can act on an error code.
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

public class PaymentDetailsRequest implements Response.Listener, Response.ErrorListener {
    protected ProgressDialog progressDialog;
    private Activity activity;
    private ItemChangeListener listener;
    String paymentId;
    private int requestId = 0;
    private ApiResponse response;

    /**
     * The activity must implement ItemChangeListener. It is also the context passed to the queue
     * singleton.
     */
    public PaymentDetailsRequest(Activity activity, String paymentId, int requestId) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.paymentId = paymentId;
        ApiGetRequest apiGetRequest = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/get-payment-details/", buildPaymentParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(activity).addToRequestQueue(apiGetRequest);
    }

    private HashMap<String, String> buildPaymentParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("payment_id", this.paymentId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The Volley error's text is the starting message and body. Each branch below replaces the
        // message, and all of them set status 400 except the paths where decoding the body fails.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());
        this.response.setResponseBody(error.getMessage());
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            // Only 400 and 401 bodies are parsed. Other codes get 400 with the generic message.
            if (statusCode == 400 || statusCode == 401) {
                try {
                    // Once the body parses as JSON, res_data and res_code are copied first.
                    // Example: {"res_code":12,"res_data":"x","res_str":"Limit reached"} gives
                    // error code 12, body x, status 400 and the message Limit reached.
                    JSONObject resObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    // Failures while reading res_data or res_code, such as a res_code that is not
                    // a number, are swallowed so that res_str is still tried.
                    try {
                        if (resObj.has("res_data")) {
                            this.response.setResponseBody(resObj.getString("res_data"));
                        }
                        if (resObj.has("res_code")) {
                            this.response.setErrorCode(resObj.getInt("res_code"));
                        }
                    } catch (Exception e) {
                    }
                    this.response.setStatusCode(400);
                    // If res_str is missing, getString throws JSONException and the raw body
                    // replaces the message. Any res_data or res_code already copied stays on the
                    // response.
                    this.response.setMessage(resObj.getString("res_str"));
                } catch (JSONException e2) {
                    this.response.setStatusCode(400);
                    try {
                        this.response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e3) {
                        this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e4) {
                    // the error's own message stays
                }
            } else {
                this.response.setStatusCode(400);
                this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                // Auth failures use res_str from the body when it can be parsed, and
                // error_unauthorized otherwise.
                JSONObject resObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                this.response.setStatusCode(400);
                this.response.setMessage(resObj.getString("res_str"));
            } catch (JSONException e5) {
                this.response.setStatusCode(400);
                this.response.setMessage(this.activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e6) {
                // the error's own message stays
            }
        } else {
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        if (this.listener != null && this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e7) {
            }
        }
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }

    @Override
    public void onResponse(Object object) {
        try {
            // The raw reply string goes straight to parseResponseWithData, and the result is
            // marked status 200. A parse error gives status 400 with error_could_not_process.
            this.response = new ResponseParser().parseResponseWithData((String) object);
            this.response.setStatusCode(200);
        } catch (JSONException e2) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        if (this.listener != null && this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e3) {
            }
        }
        if (this.listener != null) {
            // The constructor's request id is passed back with the response, so the activity can
            // match the reply to its call.
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }
}
