/*
 * Fetches a live currency exchange rate and passes the outcome to the calling activity. The
 * constructor shows a blocking progress dialog. It then queues a GET carrying the currency pair,
 * the amount and the application's request headers. Volley later calls either onResponse or
 * onErrorResponse on this same object. Each path builds an ApiResponse (status 200 on success, 400
 * for every failure), dismisses the dialog and reports through ItemChangeListener.onItemChanged
 * with the caller's requestCode.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class CurrencyRateRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener callback;
    /**
     * Sent back unchanged in onItemChanged, so one activity can tell apart several requests that
     * share its listener.
     */
    private int requestCode = 0;
    /**
     * Holds the outcome of the latest callback; it is rebuilt from scratch on every onResponse or
     * onErrorResponse call.
     */
    private ApiResponse result;
    protected ProgressDialog progressDialog;

    /**
     * Required constructor for initializing the Request class.
     */
    public CurrencyRateRequest(Activity activityL, int requestCode, String fromType, String toType, String amount) {
        this.activity = activityL;
        // The activity must implement ItemChangeListener; otherwise this cast throws
        // ClassCastException and no request is sent.
        callback = (ItemChangeListener) activityL;
        this.requestCode = requestCode;

        // The last argument, false, makes the dialog non-cancelable, so the back key cannot close
        // it; it stays up until one of the callbacks dismisses it.
        progressDialog = ProgressDialog.show(activityL,
                "Please Wait", null,
                false);
        // The application must be a MelrodexApplication for the header cast to succeed. The dialog
        // is shown before the request is queued, so it already exists when any callback runs.
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this,
                SmsConstants.apiBaseUrl + "transaction/v1/get-live-currency-exchange-rate/", buildParams(fromType, toType, amount),
                ((MelrodexApplication) activity.getApplication())
                        .getRequestHeaders()));
    }

    /**
     * Values go in unchanged. For example, ("USD", "EUR", "100") yields from_currency=USD,
     * to_currency=EUR, from_amount=100. A null argument is stored as a null value, since HashMap
     * accepts nulls.
     */
    private HashMap<String, String> buildParams(String fromType, String toType, String amount) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("from_currency", fromType);
        parameters.put("to_currency", toType);
        parameters.put("from_amount", amount);
        return parameters;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's own error text seeds both message and body; the branches below overwrite the
        // message but leave the body as this text.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        // Timeouts and missing connectivity share one fixed message; no server body is read for
        // them.
        if (error instanceof TimeoutError
                || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 or 401, the server's res_str field becomes the message: body
            // {"res_str":"Invalid amount"} gives message "Invalid amount". A body that is not JSON
            // or lacks res_str falls to the JSONException handler, which uses the raw text
            // instead.
            if (error.networkResponse.statusCode == 400
                    || error.networkResponse.statusCode == 401) {

                try {
                    // UTF-8 is a charset every Java platform must support, so the
                    // UnsupportedEncodingException handlers around these decodes are not expected
                    // to run.
                    JSONObject json = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    result.setStatusCode(400);
                    result.setMessage(json.getString("res_str"));
                } catch (JSONException e1) {
                    result.setStatusCode(400);
                    try {
                        result.setMessage(new String(error.networkResponse.data,
                                "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        result.setMessage(activity.getResources().getString(
                                R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                    // keeps the message set above
                }

            } else if (error.networkResponse.statusCode == 500) {
                // When error.networkResponse.statusCode is 500, the raw body text becomes the message, still reported
                // with status 400.
                result.setStatusCode(400);
                try {
                    result.setMessage(new String(error.networkResponse.data,
                            "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    result.setMessage(activity.getResources()
                            .getString(R.string.error_could_not_process));
                }
            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(
                        R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {

            // Auth failures read res_str the same way, but a body that cannot be parsed gets the
            // error_unauthorized string rather than its raw text.
            try {
                JSONObject json = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                result.setStatusCode(400);
                result.setMessage(json.getString("res_str"));
            } catch (JSONException e1) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(
                        R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
                // keeps the message set above
            }

        } else {
            // Any other VolleyError subtype, such as a parse error, gets the generic
            // could-not-process message.
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(
                    R.string.error_could_not_process));
        }
        // Dismissing the dialog and notifying the listener both happen only when a listener is
        // set.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    // Exceptions from dismiss are swallowed, for example when the activity's
                    // window is already gone, so the listener is still notified.
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            CurrencyRateRequest.this.callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The cast requires the delivered response to be a String. The parsed ApiResponse is
            // then marked 200, whatever status its body may contain.
            result = new ResponseParser().parseResponseWithData((String) response);
            result.setStatusCode(200);
        } catch (JSONException e) {
            // Malformed JSON becomes a 400 result with the generic message; the parser's exception
            // text is kept as the response body.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(
                    R.string.error_could_not_process));
            result.setResponseBody(e.getMessage());
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            callback.onItemChanged(result, requestCode);
        }
    }
}
