/*
 * Looks up users by name. The constructor queues an ApiGetRequest on the shared Volley queue, with
 * the name as the only parameter and the application-wide headers. The Volley callbacks turn the
 * reply or the error into an ApiResponse and pass it with the caller's requestCode to an
 * ItemChangeListener. No progress dialog is involved at any point.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListLoader implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode = 0;
    private String userName;

    /**
     * The activity must implement ItemChangeListener and its application must be a
     * MelrodexApplication, since both are cast here; the request starts before the constructor
     * returns.
     */
    public UserListLoader(Activity activity, String userName, int requestCode) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.userName = userName;
        this.requestCode = requestCode;

        ApiGetRequest request = new ApiGetRequest( this,
                SmsConstants.apiBaseUrl+"access/v1/getusers/",
                buildParams(),
                ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders());

        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    private HashMap<String, String> buildParams()
    {
        HashMap<String, String > params = new HashMap<String, String>();
        // The name is passed through as given, with no trimming and no check for null or empty
        // text.
        params.put("name", userName);

        return params;
    }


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
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseString) {
        JSONObject object = null;
        try {
            // Checks that the reply is JSON first; a non-JSON reply leaves object null, and the
            // exception is discarded.
            object = new JSONObject(responseString.toString());
        } catch (JSONException e) {
        }
        try {
            // If object is null, toString throws NullPointerException, which the general catch
            // below reports as 400 with the generic message. A JSONException from ResponseParser
            // instead gives status 300, with the exception text as both message and body.
            response = new ResponseParser().parseResponseWithData(object.toString());
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(300);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
        } catch (Exception e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            listener.onItemChanged(response, requestCode);
        }
    }
}
