/*
 * Posts one file to the ocr endpoint along with transaction settings, and reports the result to
 * the calling activity. The constructor stores its arguments and shows a progress dialog. Then
 * submitOcrRequest wraps the single file path in a list and queues a multipart request built from
 * buildParams. Volley answers through onResponse or onErrorResponse on this object. Both attach
 * filePath as the result's detail so the listener can tell which file an answer belongs to, set
 * status 200 or 400, dismiss the dialog and call ItemChangeListener.onItemChanged with the
 * requestCode.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class OcrRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    /**
     * Kept apart from the activity because submitOcrRequest uses it for the request queue and as
     * the fallback request context.
     */
    private Application application;
    private ItemChangeListener callback;
    private int requestCode = 0;
    private ApiResponse result;
    /**
     * Progress dialog for showing user that the file is being uploaded.
     */
    protected ProgressDialog progressDialog;
    /**
     * Held as fields because buildParams and submitOcrRequest read them after the constructor
     * assigns them.
     */
    private String filePath, txnTypeId, txnMode;
    boolean userPref;

    /**
     * Required constructor for initializing the Request class.
     */
    public OcrRequest(Activity activityL, String filePath, String txnTypeId,
                         String txnMode, boolean userPref, int requestCode) {
        this.activity = activityL;
        // Dereferences the activity, so activityL must be non-null here.
        this.application = activity.getApplication();
        callback = (ItemChangeListener) activityL;
        this.requestCode = requestCode;
        this.filePath = filePath;
        this.txnTypeId = txnTypeId;
        this.txnMode = txnMode;
        this.userPref = userPref;

        // This four-argument show gives the dialog a message but no title, makes it indeterminate
        // (true) and leaves it non-cancelable.
        progressDialog = ProgressDialog
                .show(activity,
                        null,
                        "Please wait.", true);
        // Called last, so every field is set before buildParams reads it.
        submitOcrRequest();
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("txn_type_id", txnTypeId);
        parameters.put("txn_mode", txnMode);
        // The boolean goes as "1" or "0": userPref true sends user_pref=1. Source is always the
        // fixed value SmartScan.
        parameters.put("user_pref", userPref?"1":"0");
        parameters.put("source", "SmartScan");
        return parameters;
    }

    private void submitOcrRequest() {
        String url = SmsConstants.apiBaseUrl + "ocr/v1/make-ocr-req/";
        // The single path is wrapped in a list for the list-taking MultipartRequest constructor,
        // under the field name "files".
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(filePath);
        MultipartRequest request;
        HashMap<String, String> data;
        data = buildParams();
        // Chooses the context passed to the request: the activity when present, otherwise the
        // application.
        if (activity != null) {
            request = new MultipartRequest(this, url, data, arrayList, "files", activity);
        } else {
            request = new MultipartRequest(this, url, data, arrayList, "files", application);
        }
        // The queue is looked up through the application, not the activity.
        VolleySingleton.getInstance(application).addToRequestQueue(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        // Every error result carries filePath as its detail, matching onResponse.
        result.setDetail(filePath);
        if (error instanceof TimeoutError
                || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            if (error.networkResponse.statusCode == 400
                    || error.networkResponse.statusCode == 401) {

                try {
                    JSONObject json = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    result.setStatusCode(400);
                    result.setMessage(json.getString("res_str"));
                    // When the JSON body also has res_data, that string replaces Volley's error
                    // text as the response body; otherwise the body keeps that text.
                    if (json.has("res_data")) {
                        result.setResponseBody(json.getString("res_data"));
                    }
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

            // Auth failures read res_str, or fall back to the error_unauthorized string when the
            // body cannot be parsed.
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
            // Unmatched error types get the generic could-not-process message.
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

    @Override
    public void onResponse(Object response) {
        try {
            // The response is parsed into a JSONObject and reserialized before the parser sees it.
            // Any non-JSON response, or JSON array text, throws JSONException here and becomes a
            // 400 result.
            JSONObject o = new JSONObject(response.toString());
            result = new ResponseParser().parseResponseWithData(o
                    .toString());
            result.setDetail(filePath);
            result.setStatusCode(200);
        } catch (JSONException e) {
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(
                    R.string.error_could_not_process));
            result.setDetail(filePath);
        }
        // This dismiss runs outside the listener check, so the dialog closes even when no listener
        // is set.
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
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
