/*
 * Turns UPI authentication on or off on the server with one POST per setUpiAuth call, and reports
 * the outcome to the listener passed at construction. The requested value is kept in authEnabled
 * and sent as enable_auth. It is also echoed in the result's detail: the requested value on
 * success, and its opposite on failure.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.content.Context;

import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

/**
 * This class sends the UPI auth enable/disable setting
 *
 */
public class UpiAuthRequest implements Response.Listener, Response.ErrorListener {
    private Context context;
    private ApiResponse result;
    private int requestCode;
    private ItemChangeListener listener;
    private boolean authEnabled;

    public UpiAuthRequest(ItemChangeListener listener, Context context, int requestCode) {
        this.listener = listener;
        this.context = context;
        this.requestCode = requestCode;
    }

    /**
     * String.valueOf sends the flag as the text true or false.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("enable_auth", String.valueOf(authEnabled));
        return map;
    }

    public void setUpiAuth(boolean enabled) {
        // authEnabled is assigned before the request is built because buildParams reads it. The
        // context must be an Activity, or the cast throws ClassCastException.
        authEnabled = enabled;
        final MelrodexPostRequest request = new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl + "access/v1/upi-auth-enable/", buildParams(), (Activity) context);
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        result = NetworkUtil.buildErrorResult(error, context);
        // For example, a failed attempt to enable gives the detail "false", the opposite of what
        // was asked.
        result.setDetail(String.valueOf(!authEnabled));
        if (listener != null) {
            listener.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        String responseStr = response.toString();
        result = new ApiResponse();
        try {
            // The response text is parsed again as JSON, and its resp field goes to the parser. A
            // failure keeps the JSON error text as both message and body and sets no detail.
            JSONObject jsonObject = new JSONObject(responseStr);
            result = new ResponseParser().parseResponseWithData(jsonObject.getString("resp"));
            result.setStatusCode(200);
            result.setDetail(String.valueOf(authEnabled));
        } catch (JSONException e) {
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(e.getMessage());
            result.setResponseBody(e.getMessage());
        }
        if (listener != null) {
            listener.onItemChanged(result, requestCode);
        }
    }
}
