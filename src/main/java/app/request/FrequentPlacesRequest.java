/*
 * Asks the server for a user's frequent places with a GET call and reports the result to the
 * calling activity. The constructor fills the fields, builds a map with a single user_id parameter
 * and enqueues the request immediately. The object is its own Volley listener. onErrorResponse
 * maps the failure to an ApiResponse with status 400 and a message, and onResponse parses the
 * body. Both dismiss any progress dialog before calling the activity's onItemChanged with the
 * stored request code.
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

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

public class FrequentPlacesRequest implements Response.Listener, Response.ErrorListener {
    private ItemChangeListener listener;
    private ApiResponse response;
    protected ProgressDialog progressDialog;
    private int requestCode = 0;
    private Activity activity;
    String userId;

    public FrequentPlacesRequest(Activity activity, String userId, int requestCode){
        this.activity = activity;
        // The activity must implement ItemChangeListener, or this cast throws ClassCastException
        // and nothing is queued.
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.userId = userId;

        // Unlike the paged requests, no activity is passed to ApiGetRequest here. The query map
        // holds only user_id.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/frequent_places/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> paramsHashMap = new HashMap<>();

        // userId goes into the map as given; buildParams does no check on it.
        paramsHashMap.put("user_id", userId);

        return paramsHashMap;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Each error gets a fresh response. responseBody keeps Volley's message even when a branch
        // below rewrites the message.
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
                    // message. A body that is not JSON, or has no res_str, is shown as raw text
                    // instead.
                    try {
                        new String(error.networkResponse.data, "UTF-8");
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
            // Auth failures also try res_str from the body, but a JSON failure falls back to the
            // unauthorized text rather than the raw body.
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
            // The raw response is first parsed as a JSON object, so text that is not a JSON object
            // fails here and becomes a 400 response carrying the exception message. The object is
            // then serialized again for parseResponse; the other requests in this package call
            // parseResponseWithData instead.
            JSONObject jsonObjectMain = new JSONObject(response.toString());
            ResponseParser parser = new ResponseParser();
            this.response = parser.parseResponse(jsonObjectMain.toString());
            this.response.setStatusCode(200);
        } catch (JSONException je) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(je.getMessage());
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
