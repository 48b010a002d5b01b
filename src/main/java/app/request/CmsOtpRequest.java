/*
 * Asks the server to generate an OTP for CMS verification, using a GET sent as soon as the object
 * is constructed. The GET carries no query parameters and the application's request headers.
 * Volley calls back onResponse or onErrorResponse on this object. Each builds an ApiResponse in
 * the shared response field and hands it, with the caller's requestTag, to the listener passed in.
 * Here the listener is a separate argument rather than the activity, and the constructor shows no
 * progress dialog.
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

public class CmsOtpRequest implements Response.Listener, Response.ErrorListener {
    private int requestTag = 0;
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    private Activity activity;
    private ItemChangeListener listener;
    /**
     * The listener can be any object, not only the activity. If it is null, both callbacks build a
     * response and then drop it.
     */
    public CmsOtpRequest(Activity activity, ItemChangeListener listener, int requestTag) {
        this.activity = activity;
        this.listener = listener;
        this.requestTag = requestTag;
        // Headers come from the application object, so the activity's Application must be a
        // MelrodexApplication or this cast throws.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,SmsConstants.apiBaseUrl+"access/v1/cms-verification/generate-otp", buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
    }
    /**
     * The map is empty, so the endpoint is called with no query parameters.
     */
    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String, String>();
        return params;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as Volley's message. Later branches replace only the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }else if(error instanceof ServerError){
            // 400 and 401 show the server's message; other server codes get the generic one.
            switch (error.networkResponse.statusCode){
                case 400:
                case 401:
                    try {
                        JSONObject object = new JSONObject(new String(error.networkResponse.data,
                                "UTF-8"));
                        // A JSON body's res_str becomes the message, with status 400 even when the
                        // HTTP code was 401.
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
                // Auth failures read res_str from the JSON body. If that fails, the unauthorized
                // string is used.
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

        if(listener != null){
            // progressDialog is protected and never assigned in this class, so it is non-null only
            // if something outside set it.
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
            // toString turns the whole reply into text, whether Volley delivers a String or a
            // JSONObject. The text goes to the parser directly, with no "resp" unwrapping.
            response = parser.parseResponseWithData(o.toString());
            response.setStatusCode(200);
        }catch (JSONException e){
            // On a parse failure, the generic message is reported with status 400.
            response = new ApiResponse();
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
