/*
 * Sends an action on a UPI collect-money transaction as a POST and passes the parsed reply to a
 * listener supplied at construction. Construction only stores the listener, context and
 * requestCode. Nothing is sent until send() records the request, action and wallet and queues the
 * POST. Errors are converted by NetworkUtil.buildErrorResult, and no progress dialog is involved.
 */
package app.request;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.models.UpiMoneyRequest;
import com.melrodex.utils.AppParams;
import com.melrodex.utils.NetworkUtil;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UpiCollectRequest implements Response.Listener, Response.ErrorListener {
	private Context context;
	private ItemChangeListener callback;
	private ApiResponse result;
	private int requestCode = 0;
	private String walletId;
	private String action;
	private UpiMoneyRequest upiRequest;
	
	/**
	 * context must be an Activity, since send casts it to one when creating the request.
	 */
	public UpiCollectRequest(ItemChangeListener callback, Context context, int requestCode) {
		this.callback = callback;
		this.context = context;
		this.requestCode = requestCode;
	}

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("collect_txn_id", upiRequest.getCollectTxnId());
        params.put("action", action);
        params.put("upi_merchant_id", upiRequest.getMerchantId());
        if (walletId != null)
            params.put("wallet_id", walletId);
        // append the shared extra parameters
        JSONObject extras = AppParams.extraParams;
        // Extra keys are copied after the fixed ones, so an extra with the same name, such as
        // action, overwrites the value set above. A key whose getString call fails is skipped.
        for (Iterator<String> iter = extras.keys(); iter.hasNext();) {
            String key = iter.next();
            try {
                params.put(key, extras.getString(key));
            } catch (JSONException e) {}
        }
        return params;
    }

    public void send(UpiMoneyRequest upiRequest, String action, String walletId) {
		// These fields must be set before the request is built, because buildParams reads them
		// while the POST is constructed.
		this.upiRequest = upiRequest;
		this.action = action;
		this.walletId = walletId;

        VolleySingleton.getInstance(context).addToRequestQueue(
                new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/action-upi-collect-money/", buildParams(),(Activity)context, 30000)
        );
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = NetworkUtil.buildErrorResult(error, context);
		if (callback != null) {
            callback.onItemChanged(result, requestCode);
        }
	}

	@Override
	public void onResponse(Object response) {
		result = new ApiResponse();
		try {
            // The reply is turned into text and parsed again; its "resp" field holds a JSON
            // string, which the parser then reads.
            JSONObject returnObject = new JSONObject(response.toString());
            result = new ResponseParser().parseResponseWithData(returnObject.getString("resp"));
            result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			// A malformed reply becomes 400, with the exception text as both message and body.
			result.setStatusCode(400);
			result.setMessage(e.getMessage());
			result.setResponseBody(e.getMessage());
		}
		if (callback != null) {
            callback.onItemChanged(result, requestCode);
        }
	}
}
