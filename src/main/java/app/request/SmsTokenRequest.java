/*
 * Requests an SMS token for a device and SIM slot with a POST, and passes the parsed result to the
 * supplied ItemChangeListener. The object is built first and requestSmsToken sends the request.
 * release detaches the listener and context so that a late Volley callback has nothing to notify.
 * No progress dialog is involved.
 */
package app.request;

import android.app.Activity;
import android.content.Context;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.models.SmsTokenReq;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsTokenRequest implements Response.Listener, Response.ErrorListener {

    private Context context;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode;

    public SmsTokenRequest(ItemChangeListener listener, Context context, int requestCode) {
        this.listener = listener;
        this.context = context;
        this.requestCode = requestCode;
    }

    private HashMap<String, String> buildSmsParams(SmsTokenReq smsTokenReq) {

        HashMap<String, String> params = new HashMap<String, String>();
        // The model's getters supply the values, which are sent as device_id and sim_slot_no.
        params.put("device_id", smsTokenReq.getDeviceId());
        params.put("sim_slot_no", smsTokenReq.getSimSlotNumber());
        return params;
    }

    public void requestSmsToken(SmsTokenReq smsTokenReq) {
        // The context is cast to Activity for the POST, so it must be an Activity or this throws
        // ClassCastException.
        MelrodexPostRequest smsTokenRequest = new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/sms-token/", buildSmsParams(smsTokenReq), (Activity) context);
        VolleySingleton.getInstance(context).addToRequestQueue(smsTokenRequest);
    }


    /**
     * After release, callbacks still run but skip the listener.
     */
    public void release() {
        listener = null;
        context = null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // After release the context is null, so the error is dropped without building a result.
        if (context == null) {
            return;
        }
        response = NetworkUtil.buildErrorResult(error, context);
        if (listener != null) {
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object apiResponse) {

        // This placeholder is replaced in both the success branch and the failure branch below.
        response = new ApiResponse();
        try {
            // The body is read through its string form, and its resp field holds the text the
            // parser needs. A missing resp gives 400 with the exception text.
            JSONObject jsonRespone = new JSONObject(apiResponse.toString());
            String strResponse = jsonRespone.getString("resp");

            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(strResponse);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseText(e.getMessage());
        }
        if (listener != null) {
            listener.onItemChanged(this.response, requestCode);
        }
    }
}
