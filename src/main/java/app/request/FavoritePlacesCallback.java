/*
 * Requests a user's favorite places with a GET queued at construction. It reports the result to
 * the calling activity, which must implement ItemChangeListener, together with the caller's
 * request code. Success yields a parsed ApiResponse with status 200. Every failure, whether from
 * Volley or from parsing, yields status 400 with a message, so the activity can branch on the
 * status code alone.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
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

public class FavoritePlacesCallback implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode = 0;
    /**
     * Sent as user_id; it is set before the request is queued, because buildParams reads it.
     */
    String userId;
    protected ProgressDialog progressDialog;

    public FavoritePlacesCallback(Activity activity, String userId, int requestCode) {
        this.activity = activity;
        // The activity doubles as the listener. If it does not implement ItemChangeListener, the
        // cast throws and nothing is queued.
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.userId = userId;
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/favorite_places/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }


    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Connection problems get a fixed English message. A 400 or 401 server error gets the
        // body's res_str or the raw body, and an auth failure gets res_str or the unauthorized
        // string. Any other error type gets the generic string. The body field keeps Volley's own
        // message throughout.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {

                try {

                    new String(error.networkResponse.data, "UTF-8");
                    // getString throws when res_str is absent, so a JSON body without it also
                    // falls back to the raw text.
                    JSONObject resStr = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(resStr.getString("res_str"));
                } catch (JSONException e) {
                    response.setStatusCode(400);

                    try {

                        String responsebody = new String(error.networkResponse.data, "UTF-8");
                        response.setMessage(responsebody);
                    } catch (UnsupportedEncodingException e2) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                }

            } else {
                // A 500 or any other status is reported as status 400 with the generic message.
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {

            try {

                JSONObject resStr = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(resStr.getString("res_str"));
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));

            } catch (UnsupportedEncodingException e) {

            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // With a null listener, the outcome is only stored.
        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(response, requestCode);
        }
    }


    @Override
    public void onResponse(Object response) {
        try {

            // The payload text is first parsed as a JSON object, so a body that is an array, or
            // not JSON at all, ends in the 400 branch. The object is then serialized again for the
            // parser.
            JSONObject object = new JSONObject(response.toString());
            ResponseParser parser = new ResponseParser();
            this.response = parser.parseResponse(object.toString());
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            // The JSON error text becomes both the message and the body.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        }

        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            listener.onItemChanged(this.response, requestCode);
        }
    }


}
