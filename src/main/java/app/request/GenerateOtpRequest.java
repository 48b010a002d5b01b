/*
 * Requests a bank OTP with a GET to the generate-OTP endpoint, sent as soon as the object is
 * constructed. It can target a given mobile number and extension. Volley calls back onResponse or
 * onErrorResponse on this object. Each fills the shared response field and passes it, with the
 * requestTag, to the activity, which must implement ItemChangeListener. A successful reply is
 * re-parsed as JSON before the common ResponseParser runs. A parse failure can swap the error text
 * for a fixed prompt to enter the OTP.
 */
package app.request;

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

public class GenerateOtpRequest implements Response.Listener, Response.ErrorListener {
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    private Activity activity;
    private ItemChangeListener listener;
    private int requestTag = 0;
    private String mobileExtension, mobileNumber;

    public GenerateOtpRequest(Activity activity, String mobileNumber, String mobileExtension, int requestTag){
        this.activity = activity;
        // This cast throws ClassCastException unless the activity implements ItemChangeListener.
        this.listener = (ItemChangeListener) activity;
        this.requestTag = requestTag;
        this.mobileNumber = mobileNumber;
        this.mobileExtension = mobileExtension;
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,
                SmsConstants.apiBaseUrl+"access/v1/generateotp/", buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));

    }
    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("otp_type", "BANK");
        // Mobile fields are sent only as a pair. If either is null, neither is sent and only
        // otp_type goes out.
        if(mobileNumber != null && mobileExtension != null) {
            params.put("mobile_number", this.mobileNumber);
            params.put("mobile_extension", this.mobileExtension);
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body begin as Volley's message. The branches below replace only the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }else if(error instanceof ServerError){
            switch (error.networkResponse.statusCode){
                case 400:
                case 401:
                    try {
                        // For 400 or 401, a JSON body's res_str is shown. For example,
                        // {"res_str":"Invalid number"} gives the message "Invalid number" with
                        // status 400.
                        JSONObject object = new JSONObject(new String(error.networkResponse.data,
                                "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(object.getString("res_str"));
                    } catch (UnsupportedEncodingException e1) {
                    } catch (JSONException e2) {
                        // If the body is not JSON or has no res_str, the raw body text becomes the
                        // message.
                        response.setStatusCode(400);
                        try {
                            response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    }
                    break;
                case 500:
                default:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        }else if(error instanceof AuthFailureError){
            try {
                // The auth-failure body is decoded as UTF-8, then read as JSON. No JSON or no
                // res_str gives the unauthorized string.
                String failureResponse = new String(error.networkResponse.data, "UTF-8");
                JSONObject object = new JSONObject(failureResponse);
                response.setStatusCode(400);
                response.setMessage(object.getString("res_str"));
            } catch (UnsupportedEncodingException e) {

            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        }else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Delivery needs a non-null listener. Exceptions from dismiss are ignored, so the callback
        // still runs.
        if(listener != null){
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            listener.onItemChanged(response, requestTag);
        }
    }

    @Override
    public void onResponse(Object o) {
        // This starts as an empty object so the catch block can read it even when parsing o itself
        // fails. In that case its text is "{}".
        JSONObject resObject = new JSONObject();
        try{
             resObject = new JSONObject(o.toString());
            ResponseParser parser = new ResponseParser();
            // The parsed object is turned back into text for the parser, so the parser sees the
            // full reply without unwrapping.
            String resStr = resObject.toString();
            response = parser.parseResponseWithData(resStr);
            response.setStatusCode(200);
        }catch (JSONException e){

            response = new ApiResponse();
            response.setStatusCode(400);
            // This holds the reply text only when o parsed but the parser threw. If that text
            // contains "Please Enter OTP", the user gets the fixed prompt; otherwise the message
            // is the JSON exception text.
            String responseMessage = resObject.toString();
            if (responseMessage.contains("Please Enter OTP"))
                response.setMessage("Please Enter OTP sent to your mobile number");
            else
                response.setMessage(e.getMessage());
            // In both cases the body carries the exception message.
            response.setResponseBody(e.getMessage());
        }

        if(listener != null){
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            listener.onItemChanged(response, requestTag);
        }
    }
}
