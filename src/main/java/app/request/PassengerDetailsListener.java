/*
 * Loads passenger details for one trf_id with a GET and hands the parsed reply, or a failure
 * mapped to status 400, to the activity that started it. The activity doubles as the
 * ItemChangeListener callback and supplies the request headers and the strings for error messages.
 * The constructor stores the id before building the parameters and queues the request immediately,
 * so onResponse or onErrorResponse later reports back under the stored request id.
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

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PassengerDetailsListener implements Response.Listener, Response.ErrorListener {

    /**
     * Package-private, unlike the other fields; buildParams reads it as the single trf_id
     * parameter, and a null value is still put into the map.
     */
    String trfId;
    private int requestId = 0;
    private Activity activity;
    private ItemChangeListener callback;
    private ApiResponse response;
    protected ProgressDialog progressDialog;

    public PassengerDetailsListener(Activity mActivity,
                                    int mListID, String mTrfId) {
        activity = mActivity;
        // A ClassCastException is thrown here if the activity does not implement
        // ItemChangeListener.
        callback = (ItemChangeListener) mActivity;
        requestId = mListID;
        trfId = mTrfId;
        VolleySingleton.getInstance(mActivity).addToRequestQueue(new ApiGetRequest(PassengerDetailsListener.this,
                SmsConstants.apiBaseUrl + "travel-booking/v1/passenger_details/", buildParams(),
                ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));

    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("trf_id", trfId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // error.getMessage() is the starting message and body; each branch below sets the status
        // and may replace the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Set before the status checks so every ServerError ends at 400, including the
            // non-JSON 400 or 401 body, which only sets a message, and statuses other than 400,
            // 401 and 500, which keep error.getMessage() as the message.
            response.setStatusCode(400);

            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                String responseString = null;
                try {
                    responseString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject jsonObject = new JSONObject(responseString);
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));

                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    try {
                        // The raw body text is shown as the message when it is not JSON with
                        // res_str.
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else if (error.networkResponse.statusCode == 500) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // AuthFailureError reads res_str as well, falling back to the unauthorized string when
            // the body is not usable JSON.
            String responseString = null;
            try {
                responseString = new String(error.networkResponse.data, "UTF-8");
                JSONObject jsonObject = new JSONObject(responseString);
                response.setStatusCode(400);
                response.setMessage(jsonObject.getString("res_str"));
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // The activity is only notified when a callback is present; the dialog is dismissed first
        // and dismiss failures are ignored.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            callback.onItemChanged(response, requestId);
        }
    }

    @Override
    public void onResponse(Object re) {
        try {
            // The reply must be a String for this cast; only JSONException is handled below.
            String responseString = (String) re;
            response = new ResponseParser().parseResponseWithData(responseString);
            // Forced to 200 after parsing, overriding anything the parser set.
            response.setStatusCode(200);
        } catch (JSONException je) {
            response = new ApiResponse();
            response.setStatusCode(400);
            // Unlike the error path, a parse failure here shows the generic string and leaves the
            // body unset instead of passing on the exception text.
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            callback.onItemChanged(response, requestId);
        }
    }
}
