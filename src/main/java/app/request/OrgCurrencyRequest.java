/*
 * Loads the currency configuration for the org id stored in the activity's preferences with a GET
 * call and returns it to the calling activity. The constructor enqueues the request immediately
 * with a single orgId parameter. This object receives the Volley callbacks. Each callback builds
 * an ApiResponse, closes the progress dialog when one is set, and passes the response with the
 * request code to onItemChanged.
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
import com.melrodex.framework.ui.EverythingDotMe;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

public class OrgCurrencyRequest implements Response.Listener, Response.ErrorListener {
    private ItemChangeListener listener;
    private ApiResponse response;
    protected ProgressDialog progressDialog;
    private int requestCode = 0;
    private Activity activity;

    public OrgCurrencyRequest(Activity activity, int requestCode){
        this.activity = activity;
        // The activity must implement ItemChangeListener, or this cast throws ClassCastException
        // and nothing is queued.
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;

        // No activity is passed to ApiGetRequest here, unlike the paged requests in this package.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/configorgcurrency/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> paramsHashMap = new HashMap<>();

        // The activity must also be an EverythingDotMe so its prefs can be read. A missing org_id
        // is sent as an empty string rather than left out.
        paramsHashMap.put("orgId", ((EverythingDotMe)activity).prefs.getString("org_id", ""));

        return paramsHashMap;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Each error gets a fresh response. responseBody keeps Volley's message even where a
        // branch below rewrites the message.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());
        this.response.setResponseBody(error.getMessage());

        // Timeouts and missing connections get a fixed connection text with status 400.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            switch (error.networkResponse.statusCode) {
                case 401:
                case 400:
                    // For 400 and 401 the body is read as UTF-8 JSON, and its res_str becomes the
                    // message. A non-JSON body, or one without res_str, is shown as raw text.
                    try {
                        JSONObject data = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        this.response.setStatusCode(400);
                        this.response.setMessage(data.getString("res_str"));
                    } catch (JSONException e) {
                        this.response.setStatusCode(400);
                        try {
                            this.response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException ex) {
                            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    } catch (UnsupportedEncodingException e) {

                    }
                    break;
                // 500 and other codes are reported as 400 with the generic could-not-process text.
                case 500:
                default:
                    this.response.setStatusCode(400);
                    this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;

            }
        } else if (error instanceof AuthFailureError) {
            // Auth failures try res_str from the body first. A JSON failure falls back to the
            // unauthorized string, not the raw body.
            try {
                JSONObject data = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                this.response.setStatusCode(400);
                this.response.setMessage(data.getString("res_str"));
            } catch (JSONException e) {
                this.response.setStatusCode(400);
                this.response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {

            }
        } else {
            // Any other VolleyError type gets the generic could-not-process text.
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // Without a listener the response stays only in the field, and the dialog is not touched.
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            ResponseParser parser = new ResponseParser();
            // If parseResponseWithData cannot read the body, the result is a 400 whose message is
            // the generic could-not-process text. The JSON error text is kept only in
            // responseBody, whereas the other requests put it in the message.
            this.response = parser.parseResponseWithData((String) response);
            this.response.setStatusCode(200);
        } catch (JSONException je) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(je.getMessage());
        }

        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }
}
