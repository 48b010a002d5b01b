/*
 * Asks the server to send a one-time password to either an email address or a mobile number,
 * queuing the POST from the constructor. The success handler ignores the body and reports status
 * 200. The error handler maps Volley failures to status 400 with a readable message. Both then
 * dismiss the progress dialog if it is set and call the activity's onItemChanged with the stored
 * request code.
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
import com.melrodex.android.v2.R;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SendOtpRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ApiResponse response;
    private ItemChangeListener callback;

    private int requestCode = 0;
    String mobileExtension, contactValue;
    boolean isEmail;

    protected ProgressDialog progressDialog;


    public SendOtpRequest(Activity activity, int requestCode, String mobileExtension, String contactValue, boolean isEmail) {
        this.activity = activity;
        // The activity must implement ItemChangeListener; otherwise the cast throws
        // ClassCastException before any request is queued.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.contactValue = contactValue;
        this.isEmail = isEmail;
        // All fields are set before buildOtpParams runs below, since it reads isEmail,
        // contactValue and mobileExtension while the request is built.
        this.mobileExtension = mobileExtension;
        MelrodexPostRequest request = new MelrodexPostRequest(
                this,
                SmsConstants.apiBaseUrl + "access/v1/sendotp/",
                buildOtpParams(),
                this.activity
        );
        VolleySingleton.getInstance(this.activity).addToRequestQueue(request);
    }

    private HashMap<String, String> buildOtpParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        // Email sends only email_id; otherwise both mobile_number and mobile_extension are sent,
        // and the extension goes unused for email.
        if (isEmail) {
            map.put("email_id", this.contactValue);
        } else {
            map.put("mobile_number", this.contactValue);
            map.put("mobile_extension", this.mobileExtension);
        }
        return map;
    }
    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();
        // The Volley message is the fallback text and stays only when UTF-8 decoding throws in a
        // branch below.
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            // A 400 or 401 body with res_str becomes the message; e.g. a 400 with body
            // {"res_str":"Invalid number"} shows Invalid number with status 400.
            if (statusCode == 400 || statusCode == 401) {
                //server error, error_message
                try {
                    String responseString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject responseJson = new JSONObject(responseString);
                    response.setStatusCode(400);
                    response.setMessage(responseJson.getString("res_str"));
                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    //server error, raw message
                    response.setStatusCode(400);
                    try {
                        // The body isn't JSON or lacks res_str, so the raw body text is shown
                        // instead.
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        response.setMessage(responseString);
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                //server error, error_message
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            //access denied, error_message
            try {
                String responseString = new String(error.networkResponse.data, "UTF-8");
                JSONObject responseJson = new JSONObject(responseString);
                // Auth failures are reported as 400 like every other error here, with res_str or
                // the unauthorized string as the message.
                response.setStatusCode(400);
                response.setMessage(responseJson.getString("res_str"));
            } catch (UnsupportedEncodingException e) {

            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            //general error, error_message
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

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
        // A fresh ApiResponse with only status 200 is built; no message or body from the server is
        // passed on.
        this.response = new ApiResponse();
        this.response.setStatusCode(200);
        // When the callback is null the dialog is not dismissed, and no one is told the OTP was
        // sent.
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
