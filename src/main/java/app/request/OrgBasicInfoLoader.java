/*
 * Fetches organisation basic info with a GET to the basicinfo endpoint and hands the outcome to
 * the activity through ItemChangeListener. The constructor queues the request immediately, with an
 * empty parameter map and the application's request headers. Volley then calls onResponse or
 * onErrorResponse. Each builds an ApiResponse, closes any dialog and passes the result with
 * callbackId to the listener.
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

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrgBasicInfoLoader implements Response.Listener, Response.ErrorListener {

    private ApiResponse result;
    private ItemChangeListener listener;
    private Activity activity;
    private int callbackId = 0;
    /**
     * Never assigned in this class, so it stays null and the dismiss steps below skip it.
     */
    protected ProgressDialog progressDialog;

    public OrgBasicInfoLoader(Activity activity, int callbackId){
        this.activity = activity;
        // The activity must implement ItemChangeListener. If it does not, the cast throws
        // ClassCastException.
        listener = (ItemChangeListener)activity;
        this.callbackId = callbackId;

        // Headers come from the application object, so activity.getApplication() must be a
        // MelrodexApplication or the cast fails.
        ApiGetRequest jsObjRequest = new ApiGetRequest (this, SmsConstants.apiBaseUrl + "organisation/v1/basicinfo/", this.buildParams(), ((MelrodexApplication)activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(this.activity).addToRequestQueue(jsObjRequest);
    }


    private HashMap<String, String> buildParams(){
        // The endpoint is sent no query values, but an empty map is still passed to the request.
        HashMap<String, String> params = new HashMap<String, String>();
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        result = new ApiResponse();
        // The error's own message is the default.
        result.setMessage(error.getMessage());
        result.setResponseText(error.getMessage());
        // Timeout and lost connection share one fixed message and status 400. The error's own text
        // stays in responseText.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        }
        else if (error instanceof ServerError) {
            // 401, 500 and any other status are all reported to the listener as 400.
            int status = error.networkResponse.statusCode;
            if (status == 400 || status == 401) {
                try{
                    try {
                        // A body such as {"res_str":"Not found"} makes that text the message.
                        // Valid JSON without res_str throws JSONException from getString, and the
                        // outer catch then shows the raw body.
                        JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        result.setStatusCode(400);
                        result.setMessage(obj.getString("res_str"));
                    }
                    catch (UnsupportedEncodingException e) {
                        // body could not be decoded; keep the error's own message
                    }
                }
                catch (JSONException e) {
                    result.setStatusCode(400);
                    // body is not JSON: show it as it is
                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException ex) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }

            }
            else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        }
        else if (error instanceof AuthFailureError) {
            try {
                // A JSON body gives res_str as the message, and any other body gives the
                // unauthorized string. A UTF-8 decode failure sets neither status nor message
                // here.
                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                result.setStatusCode(400);
                result.setMessage(obj.getString("res_str"));
            }
            catch (JSONException e) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
            catch (UnsupportedEncodingException ex) {
                // body could not be decoded; keep the error's own message
            }


        }
        else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }


        if (listener != null) {
            try {
                // Any exception from dismiss is ignored, so the listener is still notified.
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
            catch (Exception ex) {
            }

            listener.onItemChanged(result, callbackId);
        }
    }

    @Override
    public void onResponse(Object response) {

        try {
            String resp = (String)response;
            // The status is forced to 200 whatever the parsed body contains. Only a JSONException
            // turns the result into a 400 with the generic message.
            result = new ResponseParser().parseResponseWithData(resp);
            result.setStatusCode(200);
        }
        catch (JSONException ex){
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
            catch (Exception ex) {
            }

            listener.onItemChanged(result, callbackId);
        }
    }
}
