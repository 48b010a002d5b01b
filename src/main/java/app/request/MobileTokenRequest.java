/*
 * Asks the access service, with a GET, for a mobile token, naming the device by hardware id and
 * operating system. The parsed answer goes to the activity that created the request. The
 * constructor assembles the headers and query parameters and queues the call. The outcome arrives
 * in onResponse or onErrorResponse, and each stores an ApiResponse and calls onItemChanged with
 * the request id.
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
import com.melrodex.utils.MelrodexUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileTokenRequest implements Response.Listener, Response.ErrorListener {
    protected ProgressDialog progressDialog;
    private Activity activity;
    private ItemChangeListener listener;
    private int requestId = 0;
    private ApiResponse response;

    /**
     * Creating the object is what sends the request. The activity must implement
     * ItemChangeListener.
     */
    public MobileTokenRequest(Activity activity, int requestId) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        // The header map returned by the application gets a User-agent entry with the value web
        // before it is handed to the GET request.
        Map<String, String> headerParams = ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders();
        headerParams.put("User-agent", "web");
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/mobile_token_gen/", buildDeviceParams(), headerParams));
    }

    /**
     * The hardware id comes from getAndroidIdSafe for this activity, and os is fixed to Android.
     */
    private HashMap<String, String> buildDeviceParams() {
        HashMap<String, String> deviceParams = new HashMap<>();
        deviceParams.put("hardware_id", MelrodexUtils.getAndroidIdSafe(this.activity));
        deviceParams.put("os", "Android");
        return deviceParams;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as the Volley error's text. A TimeoutError or NoConnectionError
        // then becomes status 400 with Internet connection issue., and a ServerError with status
        // 500 becomes 400 with error_could_not_process.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());
        this.response.setResponseBody(error.getMessage());
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            // Only 400 and 401 bodies are parsed. Any other code from ServerError gets 400 with the
            // generic message.
            if (statusCode == 400 || statusCode == 401) {
                try {
                    // If the body is not JSON, or is JSON but lacks res_str, the status is 400 and
                    // the raw body becomes the message.
                    JSONObject resObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    this.response.setStatusCode(400);
                    this.response.setMessage(resObj.getString("res_str"));
                } catch (JSONException e) {
                    this.response.setStatusCode(400);
                    try {
                        this.response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e2) {
                        this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e3) {
                    // the error's own message stays
                }
            } else {
                this.response.setStatusCode(400);
                this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // A body such as {"res_str":"Token expired"} yields that text as the message. A body
            // that is not JSON, or that lacks res_str, yields error_unauthorized.
            try {
                JSONObject resObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                this.response.setStatusCode(400);
                this.response.setMessage(resObj.getString("res_str"));
            } catch (JSONException e4) {
                this.response.setStatusCode(400);
                this.response.setMessage(this.activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e5) {
                // the error's own message stays
            }
        } else {
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        if (this.listener != null && this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e6) {
            }
        }
        if (this.listener != null) {
            // The request id given to the constructor is echoed back, so the activity can tell
            // this reply apart from others it is waiting on.
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }

    @Override
    public void onResponse(Object object) {
        try {
            // Here the reply string itself is the parser input; there is no resp wrapper to unwrap
            // first. The object must be a String for the cast to succeed.
            this.response = new ResponseParser().parseResponseWithData((String) object);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            // Parse failures report status 400 with the generic error_could_not_process text
            // instead of the exception message.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        if (this.listener != null && this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e2) {
            }
        }
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }
}
