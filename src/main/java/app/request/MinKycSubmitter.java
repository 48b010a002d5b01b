/*
 * Submits a user's minimum KYC detail to the server and reports the result to the calling
 * activity. The constructor can show a progress dialog and then queues a POST. Volley calls
 * onResponse or onErrorResponse, which build an ApiResponse, dismiss the dialog and pass the
 * response with the callback id to the activity, cast to ItemChangeListener. When the activity is
 * null nothing is shown and nothing is sent, so no callback arrives.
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

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MinKycSubmitter implements Response.Listener, Response.ErrorListener {
    Activity activity;
    ItemChangeListener listener;
    int callbackId;
    String kycDetail, kycType, userId;
    ApiResponse response;
    ProgressDialog progressDialog;


    /**
     * showLoader controls only the dialog; the request is sent either way, as long as the activity
     * is not null.
     */
    public MinKycSubmitter(Activity activity, String _kycType, String _kycDetail, String _userId, int _callbackId, boolean showLoader){
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.callbackId = _callbackId;
        this.kycDetail = _kycDetail;
        this.kycType = _kycType;
        // The fields are set before the request is queued, because buildParams reads them.
        this.userId = _userId;

        if(showLoader && this.activity != null){
            this.progressDialog = ProgressDialog.show(activity,
                    "Saving minimum KYC details",
                    "Please wait...");
        }
        if(this.activity != null) {
            VolleySingleton.getInstance(this.activity)
                    .addToRequestQueue(new MelrodexPostRequest(
                            this,
                            SmsConstants.apiBaseUrl + "access/v1/min_kyc/",
                            buildParams(), ((MelrodexApplication) this.activity.getApplication())));
        }
    }

    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", this.userId);
        // The type is lower-cased and its spaces are turned into underscores, so "PAN Card" is
        // sent as "pan_card"; only spaces are replaced, and kycType must not be null.
        params.put("kyc_type", this.kycType.toLowerCase().replace(" ", "_"));
        params.put("kyc_detail", this.kycDetail);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and lost connections get a fixed connection message; server errors, auth
        // failures and every other error are reported with status 400.
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }
        else if(error instanceof ServerError ) {
            // A 400 or 401 body such as {"res_str":"Invalid PAN"} makes that text the message; a
            // body that is not JSON is shown raw, and any other status gets the generic error
            // string.
            if(error.networkResponse.statusCode ==400 || error.networkResponse.statusCode ==401){
                try{
                    JSONObject parsedResponse = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(parsedResponse.getString("res_str"));
                }
                catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try{
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            }
            else{
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        }
        else if (error instanceof AuthFailureError){
            try {
                // For auth failures the body's res_str is used when the body parses; otherwise the
                // generic unauthorized string is shown.
                String res_str = new String(error.networkResponse.data, "UTF-8");
                JSONObject parsedResponse = new JSONObject(res_str);
                response.setStatusCode(400);
                response.setMessage(parsedResponse.getString("res_str"));
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        }
        else  {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // Dismiss failures are swallowed so that the listener is still notified.
        if(this.listener != null){
            if(progressDialog != null){
                try {
                    progressDialog.dismiss();
                } catch (Exception ex){
                    // Do nothing
                }
            }
            this.listener.onItemChanged(this.response, this.callbackId);
        }
    }

    @Override
    public void onResponse(Object response) {
        JSONObject parsedResponse = new JSONObject();
        try {
            // The response text is parsed as JSON again and its "resp" string is handed to
            // ResponseParser; on a parse error this path puts the exception text itself into both
            // the message and the body.
            parsedResponse = new JSONObject(response.toString());
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(parsedResponse.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        }

        if(this.listener != null){
            if(progressDialog != null){
                try {
                    progressDialog.dismiss();
                } catch (Exception ex){
                    // Do nothing
                }
            }
            this.listener.onItemChanged(this.response, this.callbackId);
        }
    }
}
