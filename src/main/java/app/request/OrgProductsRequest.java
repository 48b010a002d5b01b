/*
 * Requests the organisation's product list with a GET and forwards the outcome to the hosting
 * activity as an ApiResponse tagged with requestCode. Only the activity's base context is stored.
 * The Volley queue and the request headers are both obtained from that context, and the headers
 * come from its application context, which must be a MelrodexApplication. onResponse and
 * onErrorResponse each replace the result field and call onItemChanged, reporting status 200 on
 * success and 400 for every failure.
 */
package app.request;

import android.app.Activity;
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

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgProductsRequest implements Response.Listener, Response.ErrorListener {
    private Context context;
    private ItemChangeListener callback;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    private ApiResponse result;

    public OrgProductsRequest(Activity activity, int requestCode) {
        // Resource strings in the failure paths below are read through this base context.
        this.context = activity.getBaseContext();
        // The activity must implement ItemChangeListener, or this cast throws ClassCastException.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        
        VolleySingleton.getInstance(context).addToRequestQueue(
                new ApiGetRequest(this, SmsConstants.apiBaseUrl + "entity/v1/org-products/", buildParams(),((MelrodexApplication)context.getApplicationContext()).getRequestHeaders())
        );
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Both filters are sent as the literal string "0".
        params.put("pt_list", "0");
        params.put("product_status", "0");
        return params;
    }

    @Override
    public void onResponse(Object response) {
        try {
            String jsonResponse = (String) response;
            // This calls parseResponse rather than parseResponseWithData, which the other requests
            // here use, so the result's shape depends on that parser method.
            result = new ResponseParser().parseResponse(jsonResponse);
            result.setStatusCode(200);
        } catch (JSONException e) {
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(context.getResources().getString(R.string.error_could_not_process));
            // The parser's exception text is kept in the body while the message shows the generic
            // string, so the cause is still available to the caller.
            result.setResponseBody(e.getMessage());
        }

        if (callback != null) {
            if (progressDialog != null) {
                // Exceptions from dismiss are swallowed so the callback below still runs.
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            }
            callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        result = new ApiResponse();
        // These starting values are replaced by the branches below, except when the body cannot be
        // decoded as UTF-8; in that case the Volley text stays.
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Example: a 400 with body {"res_str":"Invalid filter"} yields status 400 and message
            // "Invalid filter". If the body is not JSON, the whole body text becomes the message.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    result.setStatusCode(400);
                    result.setMessage(errorObject.getString("res_str"));
                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    result.setStatusCode(400);
                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        result.setMessage(context.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                // A 500 or any other status becomes 400 with the generic message.
                result.setStatusCode(400);
                result.setMessage(context.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                // An authorization failure is mapped to 400. The message is the res_str text when
                // the body is JSON, and otherwise the unauthorized resource string.
                result.setStatusCode(400);
                result.setMessage(errorObject.getString("res_str"));
            } catch (JSONException e) {
                result.setStatusCode(400);
                result.setMessage(context.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e1) {
                
            }
        } else {
            result.setStatusCode(400);
            result.setMessage(context.getResources().getString(R.string.error_could_not_process));
        }

        if (callback != null) {
            if (progressDialog != null) {
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            }
            callback.onItemChanged(result, requestCode);
        }
    }

}
