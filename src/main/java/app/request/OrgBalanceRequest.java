/*
 * Fetches the organisation's balance with a GET and returns the parsed reply to the hosting
 * activity through onItemChanged, tagged with the caller's requestCode. The constructor queues the
 * request at once, passing the request headers held by the MelrodexApplication instance, so the
 * activity's application must be that class. Volley then calls onResponse or onErrorResponse; each
 * builds a fresh ApiResponse into the result field and forwards it. Every failure, including a
 * rejected authorization, is reported as status 400, with a message taken from the server body or
 * from string resources.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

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

public class OrgBalanceRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ItemChangeListener callback;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    private ApiResponse result;

    public OrgBalanceRequest(Activity activity, int requestCode) {
        this.activity = activity;
        // Throws ClassCastException unless the activity implements ItemChangeListener.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        VolleySingleton.getInstance(activity).addToRequestQueue(
                new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/getorgbalance/", buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders())
        );
    }

    private HashMap<String, String> buildParams() {
        // The endpoint is sent no query parameters, so the map stays empty.
        HashMap<String, String> params = new HashMap<String,  String>();
        return params;
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The success reply arrives as a raw String and is passed whole to the parser, with no
            // inner field to unwrap.
            result = new ResponseParser().parseResponseWithData((String) response);
            result.setStatusCode(200);
        } catch (JSONException e) {
            result = new ApiResponse();
            // A reply the parser cannot read becomes 400 with the generic could-not-process
            // message; the exception text is not kept.
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (callback != null) {
            // Dismissal runs only when progressDialog holds a dialog. Any failure while dismissing
            // is ignored, so the callback still runs.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For both 400 and 401, the message is the server's res_str text when the body is
            // JSON, and otherwise the raw body text.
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
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                // A 500 or any other status is folded into 400 with the generic message.
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                // Unlike the logout request, an authorization failure here counts as an error. It
                // gives status 400 with res_str, or with the unauthorized string when the body is
                // not JSON.
                result.setStatusCode(400);
                result.setMessage(errorObject.getString("res_str"));
            } catch (JSONException e) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e1) {

            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            // Any exception the listener throws while handling an error is caught and dropped
            // here, so it does not reach Volley's delivery code. The success path has no such
            // guard.
            try {
                callback.onItemChanged(result, requestCode);
            } catch (Exception e) {
            }
        }
    }


}
