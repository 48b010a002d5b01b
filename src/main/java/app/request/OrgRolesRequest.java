/*
 * Queries the getorgroles access endpoint with no parameters and hands the parsed result to the
 * calling activity. The constructor always shows a blocking progress dialog and queues the GET
 * immediately. Volley then calls onResponse or onErrorResponse on this object. Each path fills a
 * fresh ApiResponse, closes the dialog and calls onItemChanged with the stored request code. A
 * status of 200 means parsed success, and 400 is used for each failure the code maps, regardless
 * of the real HTTP status.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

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

public class OrgRolesRequest implements Response.ErrorListener, Response.Listener {


    private Activity activity;
    private ItemChangeListener callback;
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    private int requestCode = 0;

    /**
     * The activity doubles as the callback, so it must implement ItemChangeListener or the cast
     * fails here. The dialog is not cancelable (last argument false) and stays up until one of the
     * Volley callbacks dismisses it.
     */
    public OrgRolesRequest(Activity activity, int requestCode) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;

        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        VolleySingleton.getInstance(this.activity)
                .addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v2/getorgroles/",
                                buildParams(),
                        (
                                (MelrodexApplication) this.activity.getApplication()).getRequestHeaders()
                        )

                );

    }

    /**
     * No keys are added, so the map is always empty.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's error text seeds both the message and the body. The later branches replace only
        // the message.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());


        String responseBody = error.getMessage();
        this.response.setResponseBody(responseBody);
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError) {
            // For 400 or 401, res_str from a JSON body is shown. A non-JSON body is shown raw.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    // A missing res_str key also throws JSONException, which the outer catch
                    // handles by showing the raw body. Example: a 401 body of {"res_str":"Session
                    // expired"} becomes the message "Session expired".
                    try {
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

                        this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

                    }

                }
            } else {
                // Server statuses other than 400 and 401, such as 500, fall back to the generic
                // string.
                this.response.setStatusCode(400);
                this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

            }
        } else if (error instanceof AuthFailureError) {

            // Auth failures read res_str the same way, but an unreadable body gives the
            // unauthorized string instead of the raw text.
            try {

                try {
                    JSONObject res = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    this.response.setStatusCode(400);
                    this.response.setMessage(res.getString("res_str"));

                } catch (UnsupportedEncodingException e) {

                }
            } catch (JSONException e) {
                this.response.setStatusCode(400);
                this.response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }


        } else {
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

        }
        if (this.callback != null) {
            if (progressDialog != null) {
                try {
                    // A failing dismiss is ignored so that it cannot stop the callback below.
                    progressDialog.dismiss();
                } catch (Exception e) {
                }

            }
            this.callback.onItemChanged(this.response, requestCode);
        }

    }

    @Override
    public void onResponse(Object response) {

        try {
            String res = (String) response;
            // On a parse failure the 400 response carries the generic message, and the exception
            // text goes into the response body.
            this.response = new ResponseParser().parseResponseWithData(res);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }
        if (this.callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }

            }
            this.callback.onItemChanged(this.response, requestCode);
        }
    }
}
