/*
 * Posts an undo-modification call for one trip on a TRF and reports the outcome to the calling
 * activity. The constructor queues the POST at once, passing the activity to MelrodexPostRequest,
 * and shows a progress dialog unless the caller is DashBoardActivity. The success callback expects
 * a JSON object whose resp field holds the payload string, and the error callback maps Volley
 * failures to messages. Both end by dismissing any dialog and calling onItemChanged with the
 * request code, using status 200 for success and 400 for each mapped failure.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;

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

public class UndoTripModificationRequest implements Response.ErrorListener, Response.Listener {


    private Activity activity;
    private ItemChangeListener callback;
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    private int requestCode = 0;

    String trfId, trId;

    /**
     * trId comes before trfId in this signature, while the params map pairs them by name. Swapping
     * the two arguments sends each id under the wrong key.
     */
    public UndoTripModificationRequest(Activity activity, int requestCode, String trId, String trfId) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.trId = trId;
        this.trfId = trfId;

        // On DashBoardActivity progressDialog stays null, so both callbacks skip dismissal.
        if (!(activity instanceof DashBoardActivity))
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "trf/v1/undomodification/", buildParams(), this.activity));

    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("tr_id", trId);
        params.put("trf_id", trfId);

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's error text seeds both message and body; only the message is replaced below.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());


        String responseBody = error.getMessage();
        this.response.setResponseBody(responseBody);
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError) {
            // A 400 or 401 body is read as JSON and its res_str is shown. If the body is not JSON,
            // the raw body text becomes the message.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    try {
                        // A JSON body that lacks res_str also throws JSONException and is shown
                        // raw by the outer catch. Example: {"res_str":"Already undone"} yields the
                        // message "Already undone".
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
                // Other server statuses, such as 500, fall back to the generic could-not-process
                // text.
                this.response.setStatusCode(400);
                this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

            }
        } else if (error instanceof AuthFailureError) {

            // For auth failures, an unreadable body or a missing res_str gives the unauthorized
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
                this.response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }


        } else {
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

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

    @Override
    public void onResponse(Object response) {

        // The response is cast to a JSONObject, unlike the other requests here, which cast to
        // String. A missing resp key throws JSONException, which produces a 400 with the generic
        // message and the exception text as the body.
        JSONObject res = (JSONObject) response;
        try {
            this.response = new ResponseParser().parseResponseWithData(res.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }
        if (this.callback != null) {
            if (progressDialog != null) {
                // Errors from dismiss are swallowed so onItemChanged is still reached.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }

            }
            this.callback.onItemChanged(this.response, requestCode);
        }
    }
}
