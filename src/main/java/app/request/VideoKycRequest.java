/*
 * Starts a video KYC request with a POST, either with no parameters or with a user_id, and reports
 * the outcome to a given ItemChangeListener. Each constructor can show a wait dialog, then sends
 * at once on the shared Volley queue, keyed by the application context. Volley calls back
 * onResponse or onErrorResponse on this object. Both build an ApiResponse, with 200 for success
 * and 400 otherwise, close any dialog and forward the result with the stored requestCode.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.melrodex.android.v2.R;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class VideoKycRequest implements Response.Listener, Response.ErrorListener {

    protected ProgressDialog progressDialog;
    private Activity activity;
    private ApiResponse response;
    private ItemChangeListener callback;
    private int requestCode = 0;
    private Context appContext;

    public VideoKycRequest(Activity activity,
                           ItemChangeListener callback, int requestCode, boolean shouldShowProgress) {
        this.activity = activity;
        // The application context is kept for queuing and for resource lookups in the callbacks.
        appContext = this.activity.getApplicationContext();
        this.callback = callback;

        this.requestCode = requestCode;
        String url = SmsConstants.apiBaseUrl
                + "access/v1/video-kyc/";

        // Without a progress request, progressDialog stays null, and both callbacks skip
        // dismissal.
        if (shouldShowProgress) {
            progressDialog = ProgressDialog.show(this.activity,
                    this.activity.getString(R.string.message_please_wait), "",
                    true);
        }

        // The POST request receives the Application rather than the activity.
        MelrodexPostRequest request = new MelrodexPostRequest(this, url,
                buildEmptyParams(), this.activity.getApplication());
        VolleySingleton.getInstance(appContext).addToRequestQueue(request);

    }

    /**
     * This constructor matches the first one except that it sends user_id.
     */
    public VideoKycRequest(Activity activity,  ItemChangeListener callback, int requestCode, boolean shouldShowProgress, String userId) {

        this.activity = activity;
        appContext = this.activity.getApplicationContext();
        this.callback = callback;

        this.requestCode = requestCode;
        String url = SmsConstants.apiBaseUrl
                + "access/v1/video-kyc/";

        if (shouldShowProgress) {
            progressDialog = ProgressDialog.show(this.activity,
                    this.activity.getString(R.string.message_please_wait), "",
                    true);
        }
        MelrodexPostRequest request = new MelrodexPostRequest(this, url,
                buildUserParams(userId), this.activity.getApplication());
        VolleySingleton.getInstance(appContext).addToRequestQueue(request);

    }

    private HashMap<String, String> buildEmptyParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The map is empty, so the POST carries no body parameters.
        return params;
    }

    private HashMap<String, String> buildUserParams(String userId) {
        HashMap<String, String> params = new HashMap<String, String>();
        // A null userId is put into the map as is.
        params.put("user_id", userId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        try {
            // Any exception from buildErrorResult is swallowed, which leaves response null for the
            // fallback below.
            response = NetworkUtil.buildErrorResult(error, appContext);
        } catch (Exception e) {
        }

        // The fallback result has status 400 and body "{}", and its message is left unset.
        if (response == null) {
            response = new ApiResponse();
            response.setResponseBody("{}");
            response.setStatusCode(400);
        }

        try {
            // Here the dialog is dismissed even when no callback exists, which onResponse does not
            // do.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

        } catch (Exception e) {
        }
        if (this.callback != null) {
            this.callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object obj) {
        try {
            // The whole response is parsed as JSON, and only its "resp" value goes to the parser.
            JSONObject json = new JSONObject(obj.toString());
            ResponseParser parser = new ResponseParser();

            response = parser
                    .parseResponseWithData(CommonUtils.jsonStringOrNull(json,
                            "resp"));

            response.setStatusCode(200);

        } catch (Exception e) {
            // The catch covers every exception in parsing, so any failure becomes 400 with the
            // generic could-not-process text.
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(appContext.getResources().getString(R.string.error_could_not_process));
        }
        if (this.callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();

                } catch (Exception de) {
                }
            }
            this.callback.onItemChanged(response, requestCode);
        }
    }

}
