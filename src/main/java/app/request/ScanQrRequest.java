/*
 * Sends a scanned QR URI and/or a merchant VPA to the scan-qr endpoint with a POST and returns the
 * parsed reply to the activity, which must implement ItemChangeListener. The constructor stores
 * both values, builds the body and queues the request at once. It creates no progress dialog, so
 * the dismissal steps in the callbacks find progressDialog null. Successful replies are unwrapped
 * from a "resp" string field, and errors are turned into a message according to their Volley error
 * type.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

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

public class ScanQrRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private int requestId = 0;
    /**
     * Either value may be null. buildParams then leaves that key out of the body instead of
     * sending a null.
     */
    String uri, merchantVpa;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    private ApiResponse response;

    /**
     * The activity cast to ItemChangeListener throws before anything is queued if the activity
     * does not implement it.
     */
    public ScanQrRequest(Activity activity, int requestId, String uri, String merchantVpa) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.uri = uri;
        this.merchantVpa = merchantVpa;
        MelrodexPostRequest myReq = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/scan-qr/", buildParams(), this.activity);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(myReq);
    }

    /**
     * Example: uri null and merchantVpa "v1" give a body holding only merchant_vpa=v1. Both null
     * give an empty body, which is still sent.
     */
    private HashMap<String, String> buildParams() {

        HashMap<String, String> params = new HashMap<String, String>();

        if (uri != null) {
            params.put("uri", uri);
        }

        if (merchantVpa != null) {
            params.put("merchant_vpa", merchantVpa);
        }

        return params;
    }

    @Override
    public void onResponse(Object rawResult) {

        try {
            // rawResult is reparsed from its toString() instead of being cast, so this works
            // whether the request delivers a JSONObject or its JSON text.
            JSONObject jsonObject = new JSONObject(rawResult.toString());
            // The "resp" field is itself a string that the parser reads as JSON. A missing field
            // or bad JSON gives status 400 with the generic message and no response body.
            response = new ResponseParser().parseResponseWithData(jsonObject.getString("resp"));
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // The listener check gates both dismissal and delivery. Exceptions from dismiss are
        // ignored so the listener is still notified.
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

        // Both fields start as Volley's own message. The branches below replace the message, while
        // the body keeps the Volley text.
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Timeouts and missing connections share one fixed message and a 400 status.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Only 400 and 401 server replies are inspected. Their "res_str" field becomes the
            // message, or the raw body text when the body is not JSON with that field. Other
            // server codes get the generic message.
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
            // Auth failures read "res_str" the same way, but fall back to the unauthorized string
            // instead of the raw body.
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
            // Any other Volley error type ends with the generic could-not-process message.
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
            listener.onItemChanged(response, requestId);
        }
    }
}
