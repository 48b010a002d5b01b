/*
 * Posts a UPI registration request and reports the parsed reply to the listener given at
 * construction. Callers create the registrar, call register, and may call detach once they no
 * longer want the result.
 */
package app.request;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the current user for UPI and forwards the result to the
 * attached ItemChangeListener.
 */
public class UpiRegistrar implements Response.Listener<Object>, Response.ErrorListener {

	private ItemChangeListener listener;
	private int requestCode;
	private Context context;
	private ApiResponse result;

	/**
	 * The context must be an Activity by the time register runs, because register casts it.
	 */
	public UpiRegistrar(ItemChangeListener listener, Context context, int requestCode) {
		this.listener = listener;
		this.context = context;
		this.requestCode = requestCode;
	}

	/**
	 * After detach, onErrorResponse returns early, and onResponse still parses the reply but has
	 * no listener to tell.
	 */
	public void detach() {
		listener = null;
		context = null;
	}

	public void register() {
		String url = SmsConstants.apiBaseUrl + "access/v1/register-upi/";
		MelrodexPostRequest request = new MelrodexPostRequest(this, url, null, (Activity) context);
		VolleySingleton.getInstance(context).addToRequestQueue(request);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (context == null) {
			return;
		}
		result = NetworkUtil.buildErrorResult(error, context);
		if (listener != null) {
			listener.onItemChanged(result, requestCode);
		}
	}

	@Override
	public void onResponse(Object response) {
		result = new ApiResponse();
		try {
			JSONObject jObj = new JSONObject(response.toString());
			// The reply is a JSON object whose resp field is itself a JSON string, which is parsed
			// in a second step.
			result = new ResponseParser().parseResponseWithData(jObj.getString("resp"));
			Log.e("UpiRegisterUserNetwork", result.getResponseBody());
			result.setStatusCode(200);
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
