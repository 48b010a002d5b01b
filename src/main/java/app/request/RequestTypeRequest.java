/*
 * Fetches request-type values for a given trf_id with a GET and forwards the parsed reply to the
 * hosting activity through onItemChanged with the caller's requestCode. The constructor first
 * copies its three string arguments into fields and only then queues the request, because
 * buildParams reads those fields while the request is being built. Headers come from the
 * activity's application, which must be a MelrodexApplication. Success is reported as status 200;
 * every kind of failure becomes status 400, with a message from the server body or from string
 * resources.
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

public class RequestTypeRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ItemChangeListener callback;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    private ApiResponse result;
    /**
     * Package-private inputs for buildParams; they are set once in the constructor and not changed
     * afterwards.
     */
    String trfId, trId, callingTecConfig;

    public RequestTypeRequest(Activity activity, int requestCode, String trf_id, String trId, String callingTecConfig) {
        this.activity = activity;
        // Throws ClassCastException unless the activity implements ItemChangeListener.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.trfId = trf_id;
        this.trId = trId;
        this.callingTecConfig = callingTecConfig;

        VolleySingleton.getInstance(activity).addToRequestQueue(
                new ApiGetRequest(this, SmsConstants.apiBaseUrl + "trf/v1/getrequesttypevalues/", buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders())
        );
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // trf_id is put unconditionally, so a null trfId is stored as a null value in the map. The
        // two optional keys below are left out entirely when their fields are null.
        params.put("trf_id", trfId);
        if (trId != null) {
            params.put("tr_id", trId);
        }
        // Example: trId "7" with a null callingTecConfig gives a map holding trf_id and tr_id=7,
        // with no calling_tec_config key.
        if (callingTecConfig != null) {
            params.put("calling_tec_config", callingTecConfig);
        }

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Starts from the Volley error text, which each branch replaces except when decoding the
        // body as UTF-8 fails.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // A 400 or 401 reply supplies its res_str text, or its raw body when that body is not
            // JSON.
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
                // A 500 or any other status becomes 400 with the generic message.
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                // Authorization failures are reported as 400, not treated as success.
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
            callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            String successResponse = (String) response;
            // The raw String reply is handed directly to the parser, with no inner field to
            // unwrap.
            result = new ResponseParser().parseResponseWithData(successResponse);
            result.setStatusCode(200);
        } catch (JSONException e) {
            result = new ApiResponse();
            result.setStatusCode(400);
            // A reply the parser rejects gives 400 with the generic message; no exception text is
            // kept.
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (callback != null) {
            if (progressDialog != null) {
                // A failure while dismissing is ignored so that the callback still receives the
                // result.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            callback.onItemChanged(result, requestCode);
        }
    }
}
