/*
 * Loads traveller configuration for an optional trf id with a GET sent from the constructor, using
 * the application's request headers. The success path parses the string body into an ApiResponse
 * with status 200, and failures of any kind become status 400 with a message for the user. Either
 * way the progress dialog is dismissed if set, and the activity is told through onItemChanged with
 * the stored request code.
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

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TravellerConfigRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ApiResponse response;
    private ItemChangeListener callback;

    private int requestCode = 0;

    protected ProgressDialog progressDialog;
    String trfId;


    public TravellerConfigRequest(Activity activity, int requestCode, String trfId) {
        this.activity = activity;
        // The activity must implement ItemChangeListener, or this cast throws ClassCastException
        // before the request is made.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.trfId = trfId;
        // Headers come from getApplication(), which must be the app's own Application subclass for
        // this cast to work.
        ApiGetRequest request = new ApiGetRequest(
                this,
                SmsConstants.apiBaseUrl + "travel-booking/v1/traveller_config/",
                buildTravellerParams(),
                ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()
        );
        VolleySingleton.getInstance(this.activity).addToRequestQueue(request);
    }

    private HashMap<String, String> buildTravellerParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        // A null trf id just omits the key, so the query then carries only is_admin.
        if (this.trfId != null) {
            map.put("trf_id", this.trfId);
        }
        // is_admin is always sent as false from this client.
        map.put("is_admin", "false");
        return map;
    }
    @Override
    public void onErrorResponse(VolleyError error) {

        response = new ApiResponse();
        response.setMessage(error.getMessage());
        // The Volley message is kept as the body, and it also stays the message if UTF-8 decoding
        // throws below.
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            // e.g. a 401 with a non-JSON body ends in the catch below and shows that raw text,
            // still as status 400; a status such as 500 skips the body and shows the generic
            // string.
            if (statusCode == 400 || statusCode == 401) {
                //server error, error_message
                try {
                    String responseString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject responseJson = new JSONObject(responseString);
                    response.setStatusCode(400);
                    response.setMessage(responseJson.getString("res_str"));
                } catch (UnsupportedEncodingException e) {

                } catch (JSONException e) {
                    response.setStatusCode(400);
                    //server error, raw message
                    try {
                        String responseString = new String(error.networkResponse.data, "UTF-8");
                        response.setMessage(responseString);
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                //server error, error_message
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            //access denied, error_message
            try {
                String responseString = new String(error.networkResponse.data, "UTF-8");
                JSONObject responseJson = new JSONObject(responseString);
                // Auth failures are not kept apart from other errors: the status is 400 whatever
                // the server code was.
                response.setStatusCode(400);
                response.setMessage(responseJson.getString("res_str"));
            } catch (UnsupportedEncodingException e) {

            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            //general error, error_message
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Dismissal is tied to a non-null callback, so with no listener the dialog stays open.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }

            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseObj) {
        try {
            // The GET listener receives the body as a String; any other type fails this cast with
            // ClassCastException.
            String responseString = (String)responseObj;
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(responseString);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            // Bad JSON shows the generic string to the user and keeps the exception text only in
            // the body.
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }

        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }

            callback.onItemChanged(this.response, requestCode);
        }
    }
}
