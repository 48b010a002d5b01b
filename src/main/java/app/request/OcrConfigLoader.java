/*
 * Fetches the OCR configuration for the camera and hands the outcome back to the calling Activity,
 * which must implement ItemChangeListener. The constructor builds the GET and queues it straight
 * away. Volley then calls exactly one of onResponse or onErrorResponse. Each callback fills an
 * ApiResponse with a status of 200 on success or 400 on failure, plus a message. It then calls
 * onItemChanged with the requestCode the caller supplied, so one Activity can tell several
 * requests apart.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

/**
 * Makes the network request for getting OCR config.
 */

public class OcrConfigLoader implements Response.Listener, Response.ErrorListener {
    /**
     * Rebuilt from scratch in each callback. It is the object passed to the listener.
     */
    private ApiResponse response;
    private int requestCode=0;
    /**
     * The same object as activity, cast here. A class cast error is thrown at construction if the
     * Activity does not implement ItemChangeListener.
     */
    private ItemChangeListener listener;
    /**
     * Dismissed before the listener runs if it has been set. Nothing in this class assigns it.
     */
    protected ProgressDialog progressDialog;
    private Activity activity;

    /**
     * Executes the request.
     * @param activity The Activity that needs OCR config.
     * @param requestCode Code for identification by the caller.
     */
    public OcrConfigLoader(Activity activity,int requestCode){
        this.activity =activity;
        // The cast has to happen before the request is queued, because the callbacks read
        // listener.
        listener=(ItemChangeListener)activity;
        this.requestCode=requestCode;
        // The config type "camera" is fixed as the last segment of the path.
        String url=SmsConstants.apiBaseUrl+"ocr/v1/ocr-config-detail-list/"+"camera";
        ApiGetRequest request = new ApiGetRequest(this, url, buildParams(),
                ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    /**
     * Always returns an empty map: this GET sends no query parameters.
     */
    private HashMap<String,String> buildParams(){
        HashMap<String,String> params =new HashMap<>();
        return params;
    }

    /**
     * Every branch ends with status 400, except the outer UnsupportedEncodingException catches,
     * which assign no status. For example, a ServerError of 500 becomes 400 with
     * error_could_not_process. A 401 whose body is {"res_str":"Session expired"} becomes 400 with
     * "Session expired".
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        response=new ApiResponse();
        // The Volley message is the default. Each branch below overwrites it.
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and lost connections get the same fixed English text and are not taken from
        // resources.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError) {

            // A ServerError is expected to carry a network response here, because its status code
            // and body are read directly.
            int statusCode = error.networkResponse.statusCode;
            // 400 and 401 show the server's message. Any other value gets the generic message.
            if (statusCode == 400 || statusCode == 401) {

                try {
                    // If the body is not JSON, or the JSON lacks "res_str", the status is 400 and
                    // the message is the raw body.
                    JSONObject jsonObject = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));
                } catch (JSONException je) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(
                                error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        response.setMessage(activity.getResources().getString(R.string
                                .error_could_not_process));
                    }
                } catch (UnsupportedEncodingException ee) {
                    // the error's own message stays
                }

            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string
                        .error_could_not_process));

            }

        } else if (error instanceof AuthFailureError) {
            // An auth failure whose body lacks JSON or lacks res_str falls back to the localized
            // unauthorized text. A ServerError in the same situation shows the raw body instead.
            try {
                JSONObject jsonObject = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(jsonObject.getString("res_str"));
            } catch (JSONException jsonException) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string
                        .error_unauthorized));
            } catch (UnsupportedEncodingException ex) {
                // the error's own message stays
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string
                    .error_could_not_process));
        }
        // The dialog is dismissed before notifying the listener. Any dismiss failure, for example
        // if the window is already gone, is swallowed so that the listener still runs.
        if (null != listener) {
            if (progressDialog != null) {
                try{ progressDialog.dismiss();}catch(Exception e){}
            }
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseBody) {
        try {
            // The body is cast to String. The parser both reads the message and extracts the data
            // part.
            response = new ResponseParser().parseResponseWithData((String) responseBody);
            response.setStatusCode(200);
        } catch (JSONException exception) {
            // A body that cannot be parsed is reported like a server failure: status 400 with the
            // generic could-not-process text.
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources()
                    .getString(R.string.error_could_not_process));
        }
        if (null != listener) {
            if (progressDialog != null) {
                try{ progressDialog.dismiss();}catch(Exception e){}
            }
            listener.onItemChanged(response, requestCode);
        }
    }
}
