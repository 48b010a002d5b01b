/*
 * Looks up users by name with a GET to the fetchusers endpoint, sending the app's request headers,
 * and reports the parsed result to the Activity. The constructor stores the name and queues the
 * request at once. Volley then calls onResponse or onErrorResponse, each of which fills result and
 * forwards it with requestCode to onItemChanged. Unlike the other request classes here, it shows
 * no progress dialog of its own.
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

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFetchRequest implements Response.Listener, Response.ErrorListener {

    private ItemChangeListener callback;
    private ApiResponse result;
    /**
     * Sent as the only query parameter; a null name is still put into the map.
     */
    String name;

    private int requestCode = 0;

    private Activity activity;

    /**
     * Not assigned by this class, so the dismiss calls below act only if something else sets it.
     */
    protected ProgressDialog progress;

    public UserFetchRequest(Activity activity, int requestCode, String name) {
        this.activity = activity;
        // The Activity must implement ItemChangeListener; otherwise the cast throws before the
        // request is queued.
        callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        // buildParams runs while the request below is constructed, so name must already be set
        // here or the map would hold null.
        this.name = name;

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/fetchusers/",
                buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    /**
     * Returns a fresh map on each call, holding just the name entry.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("name", name);

        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {

        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        // The instanceof checks run in order, so the first matching type decides the message; an
        // error of none of these types gets the generic string.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // When error.networkResponse.statusCode is 400 or 401, res_str from a JSON body becomes the message. A
            // non-JSON body is shown raw.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                // A JSON body with res_str supplies the message; a body that is not JSON falls to
                // the catch, which shows the raw text instead.
                try {
                    String responseBody = new String(error.networkResponse.data, "UTF-8");
                    JSONObject jsonObject = new JSONObject(responseBody);
                    result.setStatusCode(400);
                    result.setMessage(jsonObject.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                    result.setStatusCode(400);
                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                // Server codes other than 400 and 401 never expose the body and always get the
                // generic message.
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // AuthFailureError reads res_str from the body when it is JSON, otherwise using the
            // unauthorized string.
            try {
                String responseBody = new String(error.networkResponse.data, "UTF-8");
                JSONObject jsonObject = new JSONObject(responseBody);
                result.setStatusCode(400);
                result.setMessage(jsonObject.getString("res_str"));
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // Dismissal and delivery both need a callback; without one, the result is built but never
        // delivered.
        if (callback != null) {
            try {
                if (progress != null) {
                    progress.dismiss();
                }
            } catch (Exception e) {
            }
            callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        // The reply is cast to String and parsed whole; on a parse failure the generic message is
        // shown, while the exception text is kept in responseBody.
        String res = (String) response;
        try {
            ResponseParser responseParser = new ResponseParser();
            result = responseParser.parseResponseWithData(res);
            result.setStatusCode(200);

        } catch (JSONException e) {
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            result.setResponseBody(e.getMessage());
        }

        // Exceptions from dismiss are swallowed, so a dialog that cannot be closed does not block
        // onItemChanged.
        if (callback != null) {
            try {
                if (progress != null) {
                    progress.dismiss();
                }
            } catch (Exception e) {
            }
            callback.onItemChanged(result, requestCode);
        }
    }
}
