/*
 * Fetches user info with a GET to the getuserinfo endpoint, queued from either constructor with an
 * empty parameter map and with headers supplied by the application object. One constructor reports
 * to the activity itself, and the other reports to a fragment while using the fragment's host
 * activity for the queue, the headers and the string resources. The reply reaches onResponse,
 * which parses a String body and marks it 200, or onErrorResponse, which maps the Volley error to
 * a status and a message. Both store the result in the response field and pass it, with the
 * requestCode, to onItemChanged. No progress dialog is opened in this class.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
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

public class UserInfoListener implements Response.Listener, Response.ErrorListener {

    /**
     * Supplies the context for the queue and the string resources, and it is the fragment's host
     * when the fragment constructor is used.
     */
    private Activity activity;
    /**
     * Is the activity or the fragment, depending on which constructor ran.
     */
    private ItemChangeListener callback;
    private int requestCode = 0;
    /**
     * This class never assigns it, so the dismiss steps below do nothing unless a subclass sets
     * it.
     */
    protected ProgressDialog progressDialog;
    private ApiResponse response;

    /**
     * Method to call API getuserinfo, callback received at onItemChanged()
     *
     * @param activity : Activity instance to refer to
     */
    public UserInfoListener(Activity activity, int requestCode) {
        this.activity = activity;
        // Throws ClassCastException, before anything is queued, if the activity does not implement
        // ItemChangeListener.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        PreferenceManager.getDefaultSharedPreferences(activity);
        // The request is sent from the constructor, so building the object triggers the call.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(
                new ApiGetRequest(this, SmsConstants.apiBaseUrl
                        + "access/v1/getuserinfo/", getParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    public UserInfoListener(Fragment fragment, int requestCode) {
        // With no host activity this constructor does nothing, so no request is queued, the fields
        // stay unset and no callback ever fires.
        if (fragment.getActivity() != null) {
            this.activity = fragment.getActivity();
            // Here the fragment, not its activity, must implement ItemChangeListener, or the cast
            // throws.
            this.callback = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            PreferenceManager.getDefaultSharedPreferences(this.activity);
            VolleySingleton.getInstance(this.activity).addToRequestQueue(
                    new ApiGetRequest(this, SmsConstants.apiBaseUrl
                            + "access/v1/getuserinfo/", getParams(),((MelrodexApplication)activity.getApplication()).getRequestHeaders()));
        }
    }

    /**
     * @return Returns the map to hold request params.
     */
    private HashMap<String, String> getParams() {
        // Always empty, so the request carries no parameters.
        HashMap<String, String> params = new HashMap<>();
        return params;
    }

    /**
     * Timeouts, missing connections, server statuses other than 400 and 401, unparsed auth
     * failures and unknown errors all map to 400 with the app's own message.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        // These hold the Volley error's message and survive only where no branch replaces the
        // message, such as the encoding catches.
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            // No body exists for these errors, so a fixed English text is used.
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 400 || statusCode == 401) {
                try {
                    // The status is set before res_str is read. If that key is missing the result
                    // is 400 with the raw body, as it is for a body that is not JSON.
                    JSONObject jsonBody = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(jsonBody.getString("res_str"));
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                        // A non-JSON body becomes the message as its raw UTF-8 text.
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                    // the error's own message is kept
                }
            } else {
                response.setStatusCode(400);
                response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                // An auth failure with a JSON res_str shows that text with 400, and any other body
                // gives the unauthorized string with 400.
                JSONObject jsonBody = new JSONObject(new
                        String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(jsonBody.getString("res_str"));
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(this.activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
                // the error's own message is kept
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        // Delivery happens only when a callback was set, which is never the case after the
        // fragment constructor skipped its work.
        if (callback != null) {
            if (progressDialog != null) try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // requestCode lets the receiver tell this result apart from other requests that use
            // the same onItemChanged.
            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // A non-String payload throws ClassCastException, which the JSONException catch does
            // not cover.
            String jsonString = (String) response;
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(jsonString);
            // Set after parsing, so it overrides any status the parser assigned.
            this.response.setStatusCode(200);

        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            // Keeps the parser's error text in the body while the user sees the generic string.
            this.response.setResponseBody(e.getMessage());
        }
        if (callback != null) {
            if (progressDialog != null) try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            callback.onItemChanged(this.response, requestCode);
        }
    }
}
