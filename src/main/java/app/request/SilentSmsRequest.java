/*
 * Posts device and token details to the silent SMS endpoint and passes the parsed result to a
 * listener chosen by the caller. Building the object sends nothing: send queues the POST. detach
 * clears the listener and the context, so a late callback reports nothing to the old listener.
 * Error responses come from NetworkUtil.buildErrorResult rather than an inline chain of branches.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import com.melrodex.models.SilentSmsReq;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SilentSmsRequest implements Response.Listener, Response.ErrorListener {
    private Context context;
    private ItemChangeListener listener;
    private int requestId;
    private ApiResponse response;

    public SilentSmsRequest(ItemChangeListener listener, Context context, int reqId) {
        this.listener = listener;
        this.context = context;
        this.requestId = reqId;
    }

    private HashMap<String, String> buildParams(SilentSmsReq silentSmsReq) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("token_id", silentSmsReq.getTokenId());
        fields.put("device_id", silentSmsReq.getDeviceId());
        fields.put("dev_os", silentSmsReq.getDeviceOs());
        fields.put("dev_app", silentSmsReq.getDeviceApp());
        fields.put("dev_type", silentSmsReq.getDeviceType());
        fields.put("dev_model", silentSmsReq.getDeviceModel());
        fields.put("app_version", silentSmsReq.getAppVersion());
        return fields;
    }

    /**
     * The context must be an Activity, because it is cast to one for the POST request. Each call
     * queues a new request built from the given SilentSmsReq.
     */
    public void send(SilentSmsReq silentSmsReq) {
        VolleySingleton.getInstance(this.context).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/silent-sms/", buildParams(silentSmsReq), (Activity) this.context));
    }

    public void detach() {
        this.listener = null;
        this.context = null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // After detach the error is dropped without building a response, because buildErrorResult
        // needs the context.
        if (this.context == null) {
            return;
        }
        this.response = NetworkUtil.buildErrorResult(error, this.context);
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }

    @Override
    public void onResponse(Object object) {
        this.response = new ApiResponse();
        try {
            JSONObject jsonObj = new JSONObject(object.toString());
            // The reply wraps the payload as a string under resp. That string is parsed, its body
            // is logged, and the result is marked status 200.
            this.response = new ResponseParser().parseResponseWithData(jsonObj.getString("resp"));
            Log.e("UpiSilentSmsNetwork", this.response.getResponseBody());
            this.response.setStatusCode(200);
            // The parsed body must itself be a JSON object. res_code is then added to it from the
            // parser's error code, so the listener finds the code inside the body. A body that is
            // not a JSON object ends in the catch with status 400.
            JSONObject respBody = new JSONObject(this.response.getResponseBody());
            respBody.put("res_code", this.response.getErrorCode());
            this.response.setResponseBody(respBody.toString());
        } catch (JSONException e2) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e2.getMessage());
            this.response.setResponseBody(e2.getMessage());
        }
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }
}
