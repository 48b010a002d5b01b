/*
 * Uploads one file, together with a document-type value, and reports the server's answer to the
 * calling activity. The constructor shows a non-cancelable progress dialog. It then queues a
 * MultipartRequest carrying the file path and a single poi_doc_type parameter. Volley then calls
 * onResponse or onErrorResponse on this object. Both build an ApiResponse (status 200 for success,
 * 400 for any failure), dismiss the dialog and call ItemChangeListener.onItemChanged with the
 * caller's requestCode.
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
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class KycUploadRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener callback;
    private int requestCode = 0;
    private ApiResponse result;
    /**
     * Progress dialog for showing user that the file is being uploaded.
     */
    protected ProgressDialog progressDialog;
    /**
     * Stored before the request is built, because buildParams reads it as the only form field.
     */
    String docType;

    /**
     * Required constructor for initializing the Request class.
     */
    public KycUploadRequest(Activity activityL, int requestCode, String filePath, String docType) {
        this.activity = activityL;
        // The activity must implement ItemChangeListener, or this cast throws ClassCastException
        // before the upload is queued.
        callback = (ItemChangeListener) activityL;
        this.requestCode = requestCode;
        this.docType = docType;

        // Shown before the upload is queued and left up until a callback dismisses it; false stops
        // the back key from cancelling it.
        progressDialog = ProgressDialog.show(activityL,
                "Please Wait", null,
                false);
        // The constant "poi" and filePath go to MultipartRequest next to the form map; this class
        // only passes the path string and never opens the file.
        VolleySingleton.getInstance(activity).addToRequestQueue(new MultipartRequest(this, SmsConstants.apiBaseUrl
                + "access/v1/uploadkyc/", buildParams(), "poi", filePath, activity));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The only form field; a null docType is stored as a null value.
        parameters.put("poi_doc_type", docType);
        return parameters;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's error text seeds both message and body, and only the message is replaced below.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError
                || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // Any other value here gets 400 with the generic message.
            if (error.networkResponse.statusCode == 400
                    || error.networkResponse.statusCode == 401) {

                // For 400 or 401, a JSON body's res_str becomes the message. A non-JSON body, or
                // one missing res_str, is shown raw by the JSONException handler.
                try {
                    JSONObject json = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    result.setStatusCode(400);
                    result.setMessage(json.getString("res_str"));
                } catch (JSONException e1) {
                    result.setStatusCode(400);
                    try {
                        result.setMessage(new String(error.networkResponse.data,
                                "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        result.setMessage(activity.getResources().getString(
                                R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                    // keeps the message set above
                }

            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources()
                        .getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {

            // Auth failures read res_str too; an unparseable body yields the error_unauthorized
            // string instead.
            try {
                JSONObject json = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                result.setStatusCode(400);
                result.setMessage(json.getString("res_str"));
            } catch (JSONException e1) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(
                        R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
                // keeps the message set above
            }

        } else {
            // Error types not matched above get the generic could-not-process message.
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(
                    R.string.error_could_not_process));
        }
        // The dialog is dismissed and the listener called only when a listener is set; a failing
        // dismiss is ignored so notification still happens.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            KycUploadRequest.this.callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // The cast requires a String response; a successful parse is always marked 200.
            result = new ResponseParser().parseResponseWithData((String) response);
            result.setStatusCode(200);
        } catch (JSONException e) {
            // On malformed JSON only the status and generic message are set; no response body is
            // attached here.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(
                    R.string.error_could_not_process));
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            callback.onItemChanged(result, requestCode);
        }

    }
}
