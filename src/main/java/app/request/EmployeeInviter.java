/*
 * Sends an employee invitation to the server and reports the result to the calling activity. The
 * constructor shows a blocking progress dialog and immediately queues a POST built from the invite
 * fields. Volley then calls onResponse or onErrorResponse; each turns the outcome into an
 * ApiResponse, dismisses the dialog and passes the response to the activity's ItemChangeListener
 * with the callback id, so the activity can tell which request finished. The activity passed in
 * must implement ItemChangeListener and also be an EverythingDotMe, because it is cast to both.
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

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.MelrodexUtils;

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

public class EmployeeInviter implements Response.Listener, Response.ErrorListener  {

    private Activity activity;
    private ItemChangeListener listener;
    /**
     * Passed back in onItemChanged so that one activity can route the results of several requests.
     */
    private int callbackId = 0;
    private ApiResponse response;
    String mobileNumber,emailId;
    protected ProgressDialog progressDialog;
    String[] contentTypes;
    String role;

    public EmployeeInviter(Activity activity, String _emailId,String number, String[] _contentTypes,String _role, int callbackId) {
        this.activity = activity;
        listener = (ItemChangeListener) activity;
        this.callbackId = callbackId;
        this.mobileNumber = number;
        this.emailId = _emailId;
        this.contentTypes = _contentTypes;
        // Every field is assigned before the request is queued, because buildParams reads them
        // while the constructor is still running.
        this.role =_role;
        // The dialog is not cancelable (last argument false), so it stays up until one of the
        // callbacks dismisses it.
        progressDialog = ProgressDialog.show(activity,
                "Please Wait", null, false);
        VolleySingleton.getInstance(this.activity)
                .addToRequestQueue(new MelrodexPostRequest(
                        this,
                        SmsConstants.apiBaseUrl + "access/v2/empinvite/",
                        buildParams(),activity));
    }

    /**
     * This method is used to build the params required for the employee invite request.
     *
     * @return
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mobile_number", this.mobileNumber);
        params.put("email_id",this.emailId);
        params.put("payment_group","paymentGroup");
        params.put("by_pass_otp","0");
        params.put("role",this.role);
        try {
            // If the stored orgInfo is missing or is not valid JSON, the exception is swallowed
            // below and org_id is left out of the request.
            JSONObject orgInfo = new JSONObject(((EverythingDotMe) activity).prefs.getString("orgInfo", ""));
            params.put("org_id", MelrodexUtils.jsonStringOrNull(orgInfo, "org_id"));
        } catch (JSONException ex){}
        // When contentTypes is given it needs at least two entries: index 0 is sent as the content
        // type id and index 1 as the extra information that goes with it.
        if (contentTypes !=null && contentTypes[0] !=null )
        {
            params.put("content_type_id", contentTypes[0]);
            params.put("extra_information_dict", contentTypes[1]);
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // The branches below report failures as status code 400 whatever the HTTP status was, so
        // callers tell failures apart by message; the two lines above keep Volley's own message as
        // a fallback.
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }
        else if(error instanceof ServerError ) {
            // A 400 or 401 body such as {"res_str":"Number already invited"} makes that res_str
            // text the message; a body that is not JSON is shown as raw text, and any other status
            // gets the generic error string.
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
            else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        }
        else if (error instanceof AuthFailureError){
            try {
                JSONObject parsedResponse = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                // The res_str from the auth failure body is used when the body parses; otherwise
                // the generic unauthorized string is shown.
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
        // The dialog is dismissed only when there is a listener to notify, and dismiss errors are
        // ignored so that the listener is still called.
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
        // Here the response arrives as a JSONObject whose "resp" field holds the payload string
        // for ResponseParser; a missing resp field leads to the 400 fallback below.
        JSONObject parsedResponse =(JSONObject) response;
        ResponseParser parser = new ResponseParser();
        try {
            this.response = parser.parseResponseWithData(parsedResponse.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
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
