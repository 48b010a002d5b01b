/*
 * Sends a POST that deletes one expense by its id and reports the outcome to the launching
 * activity. The constructor does all the work up front: it shows a wait dialog, builds the request
 * and puts it on the shared Volley queue. Volley later calls either onResponse or onErrorResponse
 * on this same object. Each of these builds an ApiResponse, closes the dialog and passes the
 * result to ItemChangeListener.onItemChanged with the caller's requestCode. A status code of 200
 * marks success and 400 marks every failure.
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

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class DeleteExpenseRequest implements Response.Listener,
        Response.ErrorListener {

    private ApiResponse response;
    private ItemChangeListener callback;
    private Activity activity;
    protected ProgressDialog progressDialog;
    private int requestCode = 0;
    String expenseId;

    public DeleteExpenseRequest(Activity activity, int requestCode,
                                String id) {

        this.activity = activity;
        // The cast requires the activity to implement ItemChangeListener. Otherwise construction
        // throws ClassCastException before any request is sent.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.expenseId = id;
        // The dialog stays up until one of the two callbacks dismisses it, and they do so only
        // when a callback listener is present.
        progressDialog = ProgressDialog.show(this.activity, null,
                "Please wait.", true);

        // This object is passed as the listener, so the outcome of the queued request comes back
        // to onResponse or onErrorResponse here.
        MelrodexPostRequest request = new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl + "trf/v1/deleteexpensetxn/",
                buildParams(), this.activity);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(request);
        return;
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The id is the only body parameter and is put in exactly as the caller gave it.
        params.put("id", expenseId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        // The message and body start as the Volley error's own message, and the branches below
        // overwrite the message where they can.
        response = new ApiResponse();
        response.setMessage(e.getMessage());
        response.setResponseBody(e.getMessage());

        // Errors of type TimeoutError or NoConnectionError get a fixed connection message with status 400.
        if (e instanceof TimeoutError || e instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (e instanceof ServerError) {
            // For e.networkResponse.statusCode of 400 or 401, "res_str" from the UTF-8 JSON body is used; a non-JSON body
            // becomes the message as raw text.
            if (e.networkResponse.statusCode == 400
                    || e.networkResponse.statusCode == 401) {
                try {
                    JSONObject json = new JSONObject(new String(
                            e.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    // getString throws JSONException when "res_str" is absent, so a JSON body such
                    // as {"error":"x"} falls through to the raw-text branch and becomes the
                    // message verbatim.
                    response.setMessage(json.getString("res_str"));
                } catch (JSONException je) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(e.networkResponse.data,
                                "UTF-8"));
                    } catch (UnsupportedEncodingException ee) {
                        response.setMessage(activity.getResources()
                                .getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException ee) {
                }
            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(
                        R.string.error_could_not_process));
            }
        } else if (e instanceof AuthFailureError) {
            // For AuthFailureError, a JSON body supplies "res_str"; otherwise the unauthorized string is
            // used.
            try {
                JSONObject json = new JSONObject(new String(
                        e.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                // A JSON body that lacks "res_str" throws here and gets the unauthorized string
                // instead.
                response.setMessage(json.getString("res_str"));
            } catch (JSONException je) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(
                        R.string.error_unauthorized));
            } catch (UnsupportedEncodingException ee) {
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources()
                    .getString(R.string.error_could_not_process));
        }

        // A failure inside dismiss is swallowed, so the result is still delivered even when the
        // dialog can no longer be closed.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();

                } catch (Exception de) {
                }
            }

            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object obj) {

        // The cast assumes the POST request delivers a JSONObject. Only its "resp" field is
        // parsed, and a missing "resp" throws JSONException, which yields the 400 result below.
        JSONObject response = (JSONObject) obj;
        try {
            this.response = new ResponseParser().parseResponseWithData(response
                    .getString("resp"));
            this.response.setStatusCode(200);

        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();

                } catch (Exception de) {
                }
            }
            callback.onItemChanged(this.response, requestCode);
        }
    }
}
