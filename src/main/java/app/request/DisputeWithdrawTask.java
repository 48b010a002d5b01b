/*
 * Withdraws a dispute by posting its id to the dispute-withdraw endpoint and reports the outcome
 * through an ItemChangeListener. The constructor sends nothing, so the caller must call
 * withdrawDispute, which shows a progress dialog and queues the POST. Volley then calls onResponse
 * or onErrorResponse. Each stores an ApiResponse in the result field, dismisses the dialog and
 * passes the result and callbackId to the listener.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DisputeWithdrawTask implements Response.Listener, Response.ErrorListener {
	
	private ApiResponse result;
	private ItemChangeListener listener;
	/**
	 * Passed back unchanged with the result, so one listener can tell this task's reply from the
	 * replies of other tasks.
	 */
	private int callbackId = 0;
	private Activity activity;
	private MelrodexApplication app;
	protected ProgressDialog progressDialog;
	
	public DisputeWithdrawTask(Activity parentActivity, ItemChangeListener l, int id) {
		activity = parentActivity;
		// The application must be a MelrodexApplication or this cast throws ClassCastException; it
		// feeds both the request queue and the POST request.
		app = (MelrodexApplication)activity.getApplication();
		callbackId = id;
		listener = l;
	}
	
	public void withdrawDispute(String txnId){
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("dispute_id", txnId);
		// The dialog is shown before the request is queued, so it is already in place when either
		// callback dismisses it.
		progressDialog = ProgressDialog.show(activity, activity.getString(R.string.title_raising_dispute),activity.getString(R.string.text_please_wait));
		VolleySingleton.getInstance(app).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl+"transaction/v1/dispute-withdraw/", params, app));
	
	}
	@Override
	public void onErrorResponse(VolleyError error) {
		// NetworkUtil.buildErrorResult turns the Volley error into the ApiResponse, so this class
		// has no error mapping of its own.
		result = NetworkUtil.buildErrorResult(error, activity);
		// With no listener, nothing is reported and the dialog is not dismissed.
		if (listener != null) {
			if (progressDialog != null) {
				try {
					// Any exception from dismiss is swallowed so that the listener is still
					// called.
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			listener.onItemChanged(result, callbackId);
		}
	
		
	}

	@Override
	public void onResponse(Object response) {
		JSONObject jsonResponse=null;
		try {
			// The reply is a JSON object, and only its resp string is handed to the parser.
			jsonResponse = new JSONObject(response.toString());
			Log.e("onResponse", response.toString());
			ResponseParser parser = new ResponseParser();
			result = parser.parseResponseWithData(jsonResponse.getString("resp"));
			// A reply that parses is marked 200 whatever its payload says.
			result.setStatusCode(200);
		} catch (JSONException e) {
			// Malformed JSON or a missing resp key gives a 400 result whose message and body both
			// hold the exception text.
			result = new ApiResponse();
			result.setStatusCode(400);
			result.setMessage(e.getMessage());
			result.setResponseBody(e.getMessage());
		}
		if (listener != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			listener.onItemChanged(result, callbackId);
		}
		
	}

}
