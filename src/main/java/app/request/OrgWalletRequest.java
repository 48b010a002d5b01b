/*
 * Fetches the organisation wallet with a GET queued as soon as the object is constructed. The GET
 * carries no query parameters and the application's request headers. Volley calls back onResponse
 * or onErrorResponse on this object. Each fills the shared response field and hands it, with the
 * caller's requestTag, to the activity through ItemChangeListener. Failures are reported with
 * status 400. If a successful reply fails to parse, the activity gets the JSON exception text
 * instead of a resource string.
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

public class OrgWalletRequest implements Response.Listener, Response.ErrorListener{
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    private Activity activity;
    private ItemChangeListener listener;
    private int requestTag = 0;

    public OrgWalletRequest(Activity activity, int requestTag){
        this.activity = activity;
        // This throws ClassCastException unless the activity implements ItemChangeListener.
        this.listener = (ItemChangeListener) activity;
        this.requestTag = requestTag;
        // The headers require the Application to be a MelrodexApplication. The empty parameter map
        // means no query values are sent.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,
                SmsConstants.apiBaseUrl+"wallet/v1/orgwallet/", buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
    }
    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String, String>();
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as Volley's message. The branches below replace only the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }else if(error instanceof ServerError){
            // Codes other than 400 and 401 get the generic message.
            switch (error.networkResponse.statusCode){
                case 400:
                case 401:
                    try {
                        // A JSON body's res_str is shown with status 400, even for HTTP 401.
                        JSONObject object = new JSONObject(new String(error.networkResponse.data,
                                "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(object.getString("res_str"));
                    } catch (UnsupportedEncodingException e1) {
                    } catch (JSONException e2) {
                        // A body that is not JSON or has no res_str is shown as raw text.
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
                // An auth failure shows res_str from the JSON body, or else the unauthorized
                // string.
                JSONObject object = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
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

        // Without a listener the result is dropped. Dismiss errors are swallowed, so the listener
        // still hears back.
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
        try{
            ResponseParser parser = new ResponseParser();
            // The reply is cast to String, so this path expects the request to deliver raw text.
            // Any other type throws ClassCastException, which the JSONException catch does not
            // handle.
            response = parser.parseResponseWithData((String) o);
            response.setStatusCode(200);
        }catch (JSONException e){
            // On a parse failure, the exception text goes to both message and body, so the
            // activity may show a technical JSON message.
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(e.getMessage());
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
