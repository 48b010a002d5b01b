/*
 * Fetches the trfstatusconfig settings with a GET queued as soon as the object is constructed. The
 * GET carries no query parameters and the application's request headers. Volley calls back
 * onResponse or onErrorResponse on this object. Each fills the shared response field, dismisses
 * any progress dialog and passes the result, with the caller's requestTag, to the activity through
 * ItemChangeListener. Failures carry status 400. An unexpected server code keeps Volley's own
 * message rather than the generic string.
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

public class TrfStatusConfigRequest implements Response.Listener, Response.ErrorListener{
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    private Activity activity;
    private ItemChangeListener listener;
    private int requestTag = 0;
    public TrfStatusConfigRequest(Activity activity,  int requestTag){
        this.activity = activity;
        // This throws ClassCastException unless the activity implements ItemChangeListener.
        this.listener = (ItemChangeListener) activity;
        this.requestTag = requestTag;
        // The request is queued in the constructor. The Application must be a MelrodexApplication
        // to supply the headers.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,
                SmsConstants.apiBaseUrl+"trf/v1/trfstatusconfig/", buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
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
            switch (error.networkResponse.statusCode){
                case 400:
                case 401:
                    try {
                        // For 400 or 401, res_str from the JSON body is shown with status 400.
                        JSONObject object = new JSONObject(new String(error.networkResponse.data,
                                "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(object.getString("res_str"));
                    } catch (UnsupportedEncodingException e1) {
                    } catch (JSONException e2) {
                        // If there is no JSON or no res_str, the raw body becomes the message.
                        response.setStatusCode(400);
                        try {
                            response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    }
                    break;
                // Only 500 gets the generic resource string. Any other code, such as 503, falls to
                // default and keeps Volley's message from above.
                case 500:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
                default:
                    response.setStatusCode(400);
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
        // is still called.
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
            // The reply is cast to String, so a non-String reply throws ClassCastException, which
            // the JSONException catch does not handle.
            response = parser.parseResponseWithData((String) o);
            response.setStatusCode(200);
        }catch (JSONException e){
            response = new ApiResponse();
            // On a parse failure, the generic string is reported with status 400.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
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
