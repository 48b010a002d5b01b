/*
 * Requests the city list for one TRF and returns the result to the calling Activity through
 * ItemChangeListener. The constructor stores the TRF id, shows a blocking "Please Wait" dialog and
 * queues a GET built from buildParams. onResponse and onErrorResponse each turn the outcome into
 * an ApiResponse with status 200 or 400. Each then closes the dialog and calls onItemChanged with
 * the caller's requestCode.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

/**
 * Loads the city list of a TRF.
 */

public class TrfCityLoader implements Response.Listener, Response.ErrorListener {
    private ApiResponse response;
    private Activity activity;
    private int requestCode = 0;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    /**
     * Has to be assigned before buildParams runs, because it is sent as trf_id.
     */
    String trfId;
    /**
     * Sent as city_admin_arr only when it is not null at the moment the parameters are built.
     */
    JSONArray cityAdminArray = null;


    public TrfCityLoader(Activity activity, int requestCode, String trfId) {
        this.activity = activity;
        // The Activity must implement ItemChangeListener, or construction fails on this cast.
        listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.trfId = trfId;
        String url = SmsConstants.apiBaseUrl + "trf/v1/trfcitylist/";
        // The dialog is not cancelable and stays up until one of the callbacks dismisses it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        ApiGetRequest request = new ApiGetRequest(this, url, buildParams(),
                ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders());
        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // A null trfId is placed into the map as a null value. It is not skipped.
        params.put("trf_id", trfId);
        if (cityAdminArray != null) {
            // The array is sent as its JSON text in a single parameter.
            params.put("city_admin_arr", cityAdminArray.toString());
        }
        return params;
    }

    /**
     * The error is mapped the same way as in the other loaders here. For example, a ServerError
     * with status 403 becomes 400 with error_could_not_process, and a TimeoutError becomes 400
     * with "Internet connection issue.".
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError) {

            int statusCode = error.networkResponse.statusCode;
            // Only 400 and 401 are allowed to show server text. Every other server status falls to
            // the generic resource message.
            if (statusCode == 400 || statusCode == 401) {

                try {
                    // A non-JSON body gets 400 and uses the raw text as the message.
                    JSONObject jsonObject = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));
                } catch (JSONException je) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(
                                error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        response.setMessage(activity.getResources().getString(R.string
                                .error_could_not_process));
                    }
                } catch (UnsupportedEncodingException ee) {
                    // the error's own message stays
                }

            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string
                        .error_could_not_process));

            }

        } else if (error instanceof AuthFailureError) {
            // On an auth failure, the body's res_str becomes the message when it can be read.
            // Otherwise the localized unauthorized text is used.
            try {
                JSONObject jsonObject = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(jsonObject.getString("res_str"));
            } catch (JSONException jsonException) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string
                        .error_unauthorized));
            } catch (UnsupportedEncodingException ex) {
                // the error's own message stays
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string
                    .error_could_not_process));
        }
        // Without a listener, the dialog also stays open, because dismissal sits inside this
        // check.
        if (null != listener) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestCode);
        }

    }

    @Override
    public void onResponse(Object responseBody) {
        try {
            // Two body shapes are accepted. A JSONObject carries its payload under "resp" and goes
            // through parseResponseWithData. A String goes through parseResponse. Any other type
            // fails on the String cast.
            if (responseBody instanceof JSONObject) {
                JSONObject responseObject = (JSONObject) responseBody;
                response = new ResponseParser().parseResponseWithData(responseObject.getString
                        ("resp"));
            } else {
                String responseString = (String) responseBody;

                response = new ResponseParser().parseResponse(responseString);
            }
            // A 200 status is set only after parsing succeeds. A parse failure skips it and goes
            // to the catch.
            response.setStatusCode(200);
        } catch (JSONException exception) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string
                    .error_could_not_process));
            // The exception text is kept in the body so that the listener can see why parsing
            // failed, while the message stays generic.
            response.setResponseBody(exception.getMessage());
        }
        if (null != listener) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestCode);
        }
    }
}
