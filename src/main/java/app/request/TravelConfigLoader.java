/*
 * Loads the travel expense configuration for the organisation stored in preferences. The
 * constructor queues an ApiGetRequest on the shared Volley queue with the application-wide
 * headers. The two Volley callbacks then turn the reply or the error into an ApiResponse, which is
 * passed with the caller's requestCode to an ItemChangeListener.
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
import android.content.SharedPreferences;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelConfigLoader implements Response.Listener, Response.ErrorListener{

    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode = 0;
    /**
     * Checked for null before each dismissal, and a failing dismiss is ignored so that the
     * listener still runs.
     */
    protected ProgressDialog progressDialog;

    /**
     * The activity must implement ItemChangeListener and its application must be a
     * MelrodexApplication, or the casts throw; the request is queued before the constructor
     * returns.
     */
    public TravelConfigLoader(Activity activity, int requestCode, String message) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        ApiGetRequest request = new ApiGetRequest( this,
                SmsConstants.apiBaseUrl+"trf/v1/gettravelexpenseconfig/",
                buildParams(),
                ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders());

        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    // Reports the result to the given listener instead of the activity
    public TravelConfigLoader(Activity activity,ItemChangeListener listener, int requestCode, String message) {
        // The activity still supplies preferences, headers and resources; with a null listener,
        // the result is built but no one is notified.
        this.activity = activity;
        this.listener = listener;
        this.requestCode = requestCode;
        ApiGetRequest request = new ApiGetRequest( this,
                SmsConstants.apiBaseUrl+"trf/v1/gettravelexpenseconfig/",
                buildParams(),
                ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders());

        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    /**
     * The activity must be an EverythingDotMe because its prefs field is read; a missing org_id is
     * sent as an empty string.
     */
    private HashMap<String, String> buildParams()
    {
        HashMap<String, String > params = new HashMap<String, String>();
        EverythingDotMe main = (EverythingDotMe)activity;
        SharedPreferences prefs = main.prefs;
        params.put("org_id", prefs.getString("org_id", ""));
        return params;
    }


    /**
     * Each path ends with status 400. Connection problems get a fixed text, and a 400 or 401
     * server error shows res_str or else the raw body. An auth failure shows res_str or the
     * unauthorized string, and anything else gets the generic error string.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        response = new ApiResponse();
        response.setMessage(volleyError.getMessage());
        response.setResponseBody(volleyError.getMessage());

        if (volleyError instanceof TimeoutError
                || volleyError instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else if (volleyError instanceof ServerError) {
            if (volleyError.networkResponse.statusCode == 400 || volleyError.networkResponse.statusCode == 401) {
                try {
                    JSONObject object = new JSONObject(new String(
                            volleyError.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(object.getString("res_str"));
                } catch (UnsupportedEncodingException e) {

                } catch (JSONException jsonException) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(volleyError.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {

                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }

            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }

        } else if (volleyError instanceof AuthFailureError) {
            try {
                JSONObject object = new JSONObject(new String(
                        volleyError.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(object.getString("res_str"));
            } catch (UnsupportedEncodingException e) {

            } catch (JSONException jsonException) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }

        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {

                }
            }
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseString) {
        JSONObject object = null;
        JSONArray jArray = null;
        String message = null;
        try {

            // A reply is accepted only if res_data is a JSON array and res_str is present, and the
            // array's text becomes the response body. Example: res_data sent as an object throws
            // JSONException, which yields a 400 with the generic message and no body.
            object = new JSONObject((String)responseString);
            jArray = object.getJSONArray("res_data");
            message = object.getString("res_str");

            response = new ApiResponse();
            response.setResponseBody(jArray.toString());
            response.setMessage(message);
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

        }
        if (listener != null) {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {

                }
            }
            listener.onItemChanged(response, requestCode);
        }
    }
}
