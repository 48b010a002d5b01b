/*
 * Logs a user in by POSTing credentials, a device hardware id and optional extras to the login
 * endpoint, sending the request as soon as any of the four constructors runs. The request code
 * selects which credential fields buildLoginParams writes, so it must be set before that call. On
 * success the handler saves session values from the response in private shared preferences, then
 * passes a parsed ApiResponse to the activity's onItemChanged with the same request code. On
 * failure it passes a status 300 or 400 one instead.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;
import com.melrodex.utils.MelrodexUtils;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ApiResponse response;
    private ItemChangeListener callback;

    private int requestCode = 0;
    /**
     * tokenId starts empty so buildLoginParams can test isEmpty without a null check when a
     * constructor without a token is used; userId and mobileExtension stay null unless set.
     */
    String username, password, userId = null, mobileExtension = null,tokenId="";

    protected ProgressDialog progressDialog;


    public LoginRequest(Activity activity, int requestCode, String username, String password, String mobileExtension, boolean isEmail) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.username = username;
        this.password = password;
        // For email logins the extension is ignored and stays null, so no mobile_extension field
        // is sent.
        if (!isEmail) {
            this.mobileExtension = mobileExtension;
        }
        // The fields must be assigned before this point because buildLoginParams reads them while
        // the request is built.
        MelrodexPostRequest request = new MelrodexPostRequest(
                this,
                SmsConstants.apiBaseUrl + "access/v1/login/",
                buildLoginParams(),
                this.activity
        );
        VolleySingleton.getInstance(this.activity).addToRequestQueue(request);
    }


    public LoginRequest(Activity activity, int requestCode, String username, String password, String mobileExtension, boolean isEmail,String tokenId) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.username = username;
        this.password = password;
        this.tokenId = tokenId;
        if (!isEmail) {
            this.mobileExtension = mobileExtension;
        }
        MelrodexPostRequest request = new MelrodexPostRequest(
                this,
                SmsConstants.apiBaseUrl + "access/v1/login/",
                buildLoginParams(),
                this.activity
        );
        VolleySingleton.getInstance(this.activity).addToRequestQueue(request);
    }

    public LoginRequest(Activity activity, int requestCode, String username, String password, String userId, String mobileExtension, boolean isEmail) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.username = username;
        this.password = password;
        // This variant supplies user_id, which buildLoginParams sends with the password, or with
        // the OTP when requestCode is 8.
        this.userId = userId;
        if (!isEmail) {
            this.mobileExtension = mobileExtension;
        }
        MelrodexPostRequest request = new MelrodexPostRequest(
                this,
                SmsConstants.apiBaseUrl + "access/v1/login/",
                buildLoginParams(),
                this.activity
        );
        // Unlike the first two constructors, this one adds the request directly to the queue
        // returned by getRequestQueue() instead of going through addToRequestQueue.
        VolleySingleton.getInstance(this.activity).getRequestQueue().add(request);
    }

    public LoginRequest(Activity activity, int requestCode, String username, String password, String userId, String mobileExtension, boolean isEmail,String tokenId) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.username = username;
        this.password = password;
        this.userId = userId;
        this.tokenId = tokenId;
        if (!isEmail) {
            this.mobileExtension = mobileExtension;
        }
        MelrodexPostRequest request = new MelrodexPostRequest(
                this,
                SmsConstants.apiBaseUrl + "access/v1/login/",
                buildLoginParams(),
                this.activity
        );
        VolleySingleton.getInstance(this.activity).getRequestQueue().add(request);
    }



    private HashMap<String, String> buildLoginParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("user", this.username);
        // Code 5 sends the password value as otp. Code 8 sends it as otp plus user_id. Any other
        // code sends it as password, with user_id only when one is set; e.g. code 8 with user ABC
        // gives the keys user, otp and user_id.
        if (this.requestCode == 5) {
            map.put("otp", this.password);
        } else if (this.requestCode == 8) {
            map.put("otp", this.password);
            map.put("user_id", this.userId);
        } else {
            map.put("password", this.password);
            if (this.userId != null) {
                map.put("user_id", this.userId);
            }
        }

        if (this.mobileExtension != null) {
            map.put("mobile_extension", this.mobileExtension);
        }
        // Every login body carries hardware_id, and token_id is added only for a non-empty token.
        map.put("hardware_id",MelrodexUtils.getAndroidIdSafe(activity));
        if (!this.tokenId.isEmpty()){
            map.put("token_id",this.tokenId);
        }
        return map;
    }
    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and lost connections get a fixed message. 400 and 401 server errors show
        // res_str or the raw body, and auth failures show res_str or the unauthorized string, all
        // with status 400.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 400 || statusCode == 401) {
                //server error, error_message
                try {
                    JSONObject responseJson = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(responseJson.getString("res_str"));
                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    response.setStatusCode(400);
                    //server error, raw message
                    try {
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

            // The activity receives every failure through the same callback as a success, told
            // apart only by the status code.
            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseObj) {
        // The cast assumes the POST layer delivers a JSONObject; a missing resp field throws
        // JSONException and takes the status-300 path.
        JSONObject response = (JSONObject) responseObj;
        try {
            ResponseParser responseParser = new ResponseParser();
            /* Unwrap inner JSON body */
            this.response = responseParser.parseResponseWithData(response.getString("resp"));

            /* add to shared preferences */
            SharedPreferences sharedPref = activity.getSharedPreferences("melrodex_pref", activity.MODE_PRIVATE);
            // Session values sit beside resp at the top level of the object, and each is saved
            // only if present, so an absent key leaves any earlier stored value untouched.
            if (response.has("melrodex-cid")) {
                sharedPref.edit().putString("melrodex-cid", response.getString("melrodex-cid")).apply();
            }
            if (response.has("melrodex-token")) {
                sharedPref.edit().putString("melrodex-token", response.getString("melrodex-token")).apply();
            }
            try {
                // The parsed body is read again as JSON to find details.org_id; any failure here
                // is swallowed, so a body without that shape still counts as a success.
                JSONObject respobj = new JSONObject(this.response.getResponseBody());
                if (respobj.has("details")) {
                    JSONObject respdetail = respobj.getJSONObject("details");
                    if (respdetail.has("org_id")) {
                        sharedPref.edit().putString("org_id", respdetail.getString("org_id")).apply();
                    }

                }
            }catch (JSONException e){

            }
            // Status 200 is set only after the preference writes, and it means resp parsed,
            // whether or not org_id was found.
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            // Parse failures here use status 300, distinct from the 400 that onErrorResponse sets
            // for network and server errors.
            this.response.setStatusCode(300);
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
