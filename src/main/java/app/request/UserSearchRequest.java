/*
 * Searches users by a query string on one of two access endpoints and reports the result to a
 * supplied listener. The four-argument constructor queries controlleduserscombined with
 * name_param. The five-argument one queries fetchusers with either name or name_param, chosen by
 * byName. Both queue the GET at once with headers from the application context, and Volley then
 * calls onResponse or onErrorResponse here. Each callback builds an ApiResponse, 200 for success
 * and 400 for mapped failures, and passes it to onItemChanged with the request code.
 */
package app.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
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

public class UserSearchRequest implements Response.ErrorListener, Response.Listener {


    private Context context;
    private ItemChangeListener callback;
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    private int requestCode = 0;
    String query;
    /**
     * Chooses the parameter key in buildParams. It stays false for the four-argument constructor.
     */
    boolean byName = false;

    /**
     * Unlike the activity-based requests, the listener is passed in separately and may be null. In
     * that case results are still built, but nobody is notified.
     */
    public UserSearchRequest(Context context, ItemChangeListener callback, int requestCode, String query) {
        this.context = context;
        this.callback = callback;
        this.requestCode = requestCode;
        this.query = query;
        PreferenceManager.getDefaultSharedPreferences(context);

        // The application context must be a MelrodexApplication to supply the request headers.
        VolleySingleton.getInstance(this.context)
                .addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v2/controlleduserscombined/",
                                buildParams(),
                        (
                                (MelrodexApplication) this.context.getApplicationContext()).getRequestHeaders()
                        )

                );

    }

    public UserSearchRequest(Context context, ItemChangeListener callback, int requestCode, String query, boolean byName) {
        this.context = context;
        this.callback = callback;
        this.requestCode = requestCode;
        this.query = query;
        PreferenceManager.getDefaultSharedPreferences(context);
        // byName must be set before the request is built, because buildParams reads it while the
        // constructor enqueues. Example: byName true with query "ann" sends name=ann, and false
        // sends name_param=ann.
        this.byName = byName;
        VolleySingleton.getInstance(this.context).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/fetchusers/",
                buildParams(),
                (
                        (MelrodexApplication) this.context.getApplicationContext()).getRequestHeaders()
                )

        );

    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        if(this.byName){
            params.put("name", query);
        }else{
            params.put("name_param", query);
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's error text seeds both message and body; only the message is overwritten below.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());


        String responseBody = error.getMessage();
        this.response.setResponseBody(responseBody);
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            // Only connection failures are logged; other errors go straight into the response.
            Log.e("resp", "not connected.");
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError) {
            // For 400 or 401, res_str from a JSON body is shown. A non-JSON body is shown raw.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    try {
                        // A JSON body without res_str also raises JSONException, so the outer
                        // catch shows the raw body. For instance, {"res_str":"Not allowed"} yields
                        // "Not allowed".
                        JSONObject res = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        this.response.setStatusCode(400);
                        this.response.setMessage(res.getString("res_str"));

                    } catch (UnsupportedEncodingException e) {

                    }
                } catch (JSONException e) {
                    this.response.setStatusCode(400);
                    try {
                        this.response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {

                            this.response.setMessage(context.getResources().getString(R.string.error_could_not_process));

                    }

                }
            } else {
                // Server statuses other than 400 and 401, such as 500, get the generic
                // could-not-process text.
                this.response.setStatusCode(400);
                this.response.setMessage(context.getResources().getString(R.string.error_could_not_process));

            }
        } else if (error instanceof AuthFailureError) {

            // Auth failures read res_str too, but an unreadable body gives the unauthorized
            // string.
            try {

                try {
                    JSONObject res = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    this.response.setStatusCode(400);
                    this.response.setMessage(res.getString("res_str"));

                } catch (UnsupportedEncodingException e) {

                }
            } catch (JSONException e) {
                this.response.setStatusCode(400);
                this.response.setMessage(context.getResources().getString(R.string.error_unauthorized));
            }


        } else {
            this.response.setStatusCode(400);
            this.response.setMessage(context.getResources().getString(R.string.error_could_not_process));

        }
        if (this.callback != null) {
            if (progressDialog != null) {

                    // A failing dismiss is ignored so the listener is still called.
                    try { progressDialog.dismiss(); } catch (Exception ignored) {}

            }
            this.callback.onItemChanged(this.response, requestCode);
        }

    }

    @Override
    public void onResponse(Object response) {

        // Two parsers are tried in turn: parseResponse first, then parseResponseWithData on the
        // same string if the first throws JSONException. A 400 is built only if the fallback also
        // throws. Its message and body then carry the first parser's exception text, not the
        // fallback's.
        try {
            String res = (String) response;
            this.response = new ResponseParser().parseResponse(res);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            try {
                this.response = new ResponseParser().parseResponseWithData((String) response);
                this.response.setStatusCode(200);
            } catch (Exception e1) {
                this.response = new ApiResponse();
                this.response.setStatusCode(400);
                this.response.setMessage(e.getMessage());
                this.response.setResponseBody(e.getMessage());
            }
        }
        if (this.callback != null) {
            if (progressDialog != null) {

                    try { progressDialog.dismiss(); } catch (Exception ignored) {}

            }
            this.callback.onItemChanged(this.response, requestCode);
        }
    }
}
