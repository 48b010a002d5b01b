/*
 * Fetches the conversion rate for one currency at today's date with a GET, which the constructor
 * sends straight away, and hands the outcome to the calling context through
 * ItemChangeListener.onItemChanged with the request code it was given. Both Volley callbacks build
 * a fresh ApiResponse into the shared response field: status 200 for a parsed body, and 400 or 403
 * for failures. Each callback then dismisses the progress dialog if one is set and notifies the
 * callback.
 */
package app.request;

import android.app.ProgressDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.MelrodexUtils;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyConversionRequest2 implements Response.Listener, Response.ErrorListener  {
    private Context context;
    private ApiResponse response;
    private ItemChangeListener callback;

    private int requestCode = 0;
    private String currencyId;
    protected ProgressDialog progressDialog;


    public CurrencyConversionRequest2(Context context, String currencyId, int requestCode) {
        this.context = context;
        // The context must implement ItemChangeListener; otherwise this cast throws
        // ClassCastException before any request is sent.
        this.callback = (ItemChangeListener)context;
        this.requestCode = requestCode;
        this.currencyId = currencyId;
        // Headers come from the application object, so getApplicationContext() must return the
        // app's own Application subclass for this cast to succeed.
        ApiGetRequest request = new ApiGetRequest(
                this,
                SmsConstants.apiBaseUrl + "transaction/v1/currency-conversion-rate/",
                buildCurrencyParams(),
                ((MelrodexApplication)context.getApplicationContext()).getRequestHeaders()
        );
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    private HashMap<String, String> buildCurrencyParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("currency_id", this.currencyId);
        // The rate is asked for the device's current date, written year-month-day with zero-padded
        // fields.
        map.put("date", MelrodexUtils.formatNow("yyyy-MM-dd"));
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's own message is stored first as a fallback; the branches below overwrite the
        // message, except when UTF-8 decoding throws into an empty catch.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and lost connections carry no server body, so they get a fixed text rather than
        // anything read from networkResponse.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            // For 400 or 401 the body's res_str is shown; e.g. a 401 with body {"res_str":"Rate
            // missing"} yields status 400 and message Rate missing. Any other server status falls
            // back to the generic string resource.
            if (statusCode == 400 || statusCode == 401) {
                //server error, error_message
                try {
                    String responseString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject responseJson = new JSONObject(responseString);
                    response.setStatusCode(400);
                    response.setMessage(responseJson.getString("res_str"));
                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    // The body is not JSON or has no res_str, so the raw body text is shown as it
                    // is.
                    response.setStatusCode(400);
                    //server error, raw message
                    try {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        response.setMessage(responseString);
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(context.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                //server error, error_message
                response.setStatusCode(400);
                response.setMessage(context.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            //access denied, error_message
            try {
                String responseString = new String(error.networkResponse.data, "UTF-8");
                JSONObject responseJson = new JSONObject(responseString);
                // Unlike the other request classes here, this one keeps 403 apart from other auth
                // failures, so the caller can tell access denied from other errors.
                if (error.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                    response.setMessage(responseJson.getString("res_str"));
                } else {
                    response.setStatusCode(400);
                    response.setMessage(responseJson.getString("res_str"));
                }
            } catch (UnsupportedEncodingException e) {

            } catch (JSONException e) {
                // The same 403 split applies when the body can't be read as JSON or lacks res_str;
                // e.g. a 403 with an HTML body gives status 403 and the unauthorized string
                // resource.
                if (error.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                } else {
                    response.setStatusCode(400);
                }
                response.setMessage(context.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            //general error, error_message
            response.setStatusCode(400);
            response.setMessage(context.getResources().getString(R.string.error_could_not_process));
        }

        // With no callback the dialog is also left open, since dismissal sits inside this check.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }

            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseObj) {
        try {
            // This GET listener expects the body as a String; the cast fails with
            // ClassCastException for any other type.
            String responseString = (String)responseObj;
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(responseString);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            // A parse failure reports the exception text as both the message and the body, with
            // status 400.
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        }

        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            callback.onItemChanged(this.response, requestCode);
        }
    }
}
