/*
 * Posts a workflow comment and reports the outcome to the hosting Activity, which must implement
 * ItemChangeListener. The constructor does all the work: it stores the inputs, shows a progress
 * dialog, builds the form fields with buildParams and queues a POST on the shared Volley queue.
 * Volley later calls onResponse or onErrorResponse. Each of these builds an ApiResponse, dismisses
 * the dialog and passes the result, with the caller's requestCode, to onItemChanged.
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
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.core.common.logging.AppLogger;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class AddCommentRequest implements Response.Listener, Response.ErrorListener {
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    /**
     * Returned unchanged to the listener so one listener can tell apart the results of several
     * requests.
     */
    private int requestCode = 0;

    private Activity activity;
    private ItemChangeListener callback;

    int commentType, commentSubType;
    String comment, twfId, resourceId, inputLineItem;

    public AddCommentRequest(Activity activity, int requestCode, int commentType, int commentSubType,
                             String comment, String twfId, String resourceId,
                             String inputLineItem) {
        this.activity = activity;
        // The Activity itself is the listener; if it does not implement ItemChangeListener this
        // cast throws ClassCastException and nothing is queued.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;

        this.commentType = commentType;
        this.commentSubType = commentSubType;
        this.comment = comment;
        this.twfId = twfId;
        this.resourceId = resourceId;
        this.inputLineItem = inputLineItem;

        // Shown before queuing so it is visible for the whole round trip; only the two callbacks
        // below dismiss it.
        progressDialog = ProgressDialog.show(activity, "Adding Comment", "Please wait...");
        // buildParams reads the fields assigned above, so it must run after them or the map would
        // hold nulls and zeros.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl + "workflow/v1/comment/", buildParams(),this.activity));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        params.put("com_type", String.valueOf(commentType));
        params.put("sub_type", String.valueOf(commentSubType));
        params.put("comment", comment);

        // twf_id is sent in every case: a null or empty id goes out as the literal text "null"
        // rather than being left out, e.g. twfId "" gives twf_id=null.
        if (twfId != null && !twfId.isEmpty())
            params.put("twf_id", twfId);
        else
            params.put("twf_id", "null");

        // Unlike twf_id, input_line_item and resource_id are left out entirely when null or empty.
        if (inputLineItem != null && !inputLineItem.isEmpty())
            params.put("input_line_item", inputLineItem);

        if (resourceId != null && !resourceId.isEmpty())
            params.put("resource_id", resourceId);

        // Logging sits in its own try so a failure while building the log text cannot stop the map
        // from being returned.
        try {
            String logParams = "";
            Set<String> keys = params.keySet();
            // HashMap iteration order is unspecified, so the logged pairs may come in any order,
            // each followed by a comma, e.g. "com_type=1,sub_type=2,comment=ok,twf_id=null,".
            for (String key : keys) {
                logParams = logParams + key + "=" + params.get(key) + ",";
            }
            AppLogger.getInstance(activity).log("AddComments Parameters -- " + logParams, AppLogger.LogLevel.INFO, activity);
        } catch (Exception e) {
            AppLogger.getInstance(activity).log("AddComments Parameters Log Exception -- " + e.toString(), AppLogger.LogLevel.ERROR, activity);
        }

        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // The Volley error text starts as both message and body; the branches below replace only
        // the message, so the body keeps the original error text.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Every branch reports status 400 whatever the real HTTP status was, so the listener sees
        // 400 for any failure.
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            response.setStatusCode(400);
            response.setMessage("" + "Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 and 401 the "res_str" field is shown, or the raw body text if it is not
            // JSON.
            switch (error.networkResponse.statusCode) {
                case 400:
                case 401:
                    JSONObject jObject = null;
                    try {
                        String resp = new String(error.networkResponse.data, "UTF-8");
                        try {
                            jObject = new JSONObject(resp);
                            response.setStatusCode(400);
                            response.setMessage(jObject.getString("res_str"));
                        } catch (JSONException e) {
                            response.setStatusCode(400);
                            try {
                                response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                            } catch (UnsupportedEncodingException e2) {
                                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // the message taken from the error stays
                    }
                    break;
                // A 500 and any code other than 400 or 401 get the same generic message.
                case 500:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
                default:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            JSONObject jObject = null;
            try {
                String resp = new String(error.networkResponse.data, "UTF-8");
                try {
                    jObject = new JSONObject(resp);
                    response.setStatusCode(400);
                    response.setMessage(jObject.getString("res_str"));
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                }
            } catch (UnsupportedEncodingException e) {
                // the message taken from the error stays
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (this.callback != null) {
            if (this.progressDialog != null) {
                try {
                    // Any exception from dismiss is swallowed so the listener is still called.
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            this.callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseObject) {
        // A successful reply must arrive as a JSONObject whose "resp" string holds the payload
        // handed to ResponseParser.
        JSONObject jObject = (JSONObject) responseObject;
        try {
            response = new ResponseParser().parseResponseWithData(jObject.getString("resp"));
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            // A reply that cannot be parsed is reported as 300, not 400, with the exception text
            // as both message and body.
            response.setStatusCode(300);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
        }
        if (this.callback != null) {
            if (this.progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            this.callback.onItemChanged(response, requestCode);
        }
    }
}
