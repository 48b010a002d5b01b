/*
 * Deletes one attachment of a transaction by posting its txn_id and url to the deleteattachments
 * endpoint, then reports the outcome to the hosting Activity. Either constructor stores its
 * arguments, shows a blocking progress dialog and queues the request at once, so creating an
 * instance is what sends it. Volley then calls onResponse or onErrorResponse. Each builds an
 * ApiResponse in the result field, dismisses the dialog and passes that result with requestCode to
 * onItemChanged.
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

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentDelete implements Response.Listener, Response.ErrorListener {

	private ItemChangeListener callback;
	private ApiResponse result;

	private int requestCode = 0;
	private int index;

	private Activity activity;
	String txnId, url;
	protected ProgressDialog progress;

	public AttachmentDelete(Activity activity, String txnId, String url, int requestCode) {
		this.activity = activity;
		// The cast requires the Activity to implement ItemChangeListener; otherwise the
		// constructor throws ClassCastException before anything is queued.
		this.callback = (ItemChangeListener) activity;
		this.requestCode = requestCode;
		this.txnId = txnId;
		this.url = url;
		progress = ProgressDialog.show(activity, "Please Wait", null, false);

		// buildParams reads txnId and url, so both fields must be assigned before this line, and
		// the dialog is already showing while the request is in flight.
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/deleteattachments/", buildParams(), this.activity));

	}

	/**
	 * Same as the other constructor, but it also records index, which onResponse returns in the
	 * result's detail so the caller can tell which attachment went; the first constructor leaves
	 * index at 0.
	 */
	public AttachmentDelete(Activity activity, String txnId, String url, int index, int requestCode) {
		this.activity = activity;
		this.callback = (ItemChangeListener) activity;
		this.requestCode = requestCode;
		this.txnId = txnId;
		this.url = url;
		this.index = index;
		progress = ProgressDialog.show(activity, "Please Wait", null, false);

		VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/deleteattachments/", buildParams(), this.activity));

	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("txn_id", txnId);
		params.put("url", url);
		return params;
	}


	@Override
	public void onErrorResponse(VolleyError error) {

		result = new ApiResponse();
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		// Timeouts and lost connections get a fixed message. A ServerError with 400 or 401 uses
		// res_str from its JSON body, or the raw body if that is not JSON. Other server codes and
		// unknown errors get the generic string, and AuthFailureError uses res_str or the
		// unauthorized string. These branches set status 400.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
				try {
					String responseBody = new String(error.networkResponse.data, "UTF-8");
					JSONObject jsonObject = new JSONObject(responseBody);
					result.setStatusCode(400);
					result.setMessage(jsonObject.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
				} catch (JSONException e) {
					result.setStatusCode(400);
					try {
						result.setMessage(new String(error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
			} else {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			try {
				String responseBody = new String(error.networkResponse.data, "UTF-8");
				JSONObject jsonObject = new JSONObject(responseBody);
				result.setStatusCode(400);
				result.setMessage(jsonObject.getString("res_str"));
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException e) {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		// The dialog is dismissed only when a callback exists, and any exception from dismiss is
		// swallowed, so a failing dismiss, such as after the Activity has gone, cannot stop the
		// result being delivered.
		if (callback != null) {
			try {
				if (progress != null) {
					progress.dismiss();
				}
			} catch (Exception e) {
			}
			callback.onItemChanged(result, requestCode);
		}
	}

	@Override
	public void onResponse(Object response) {
		// The success payload is cast to JSONObject and the parser gets the string under its resp
		// key; a missing key falls into the catch and is reported as status 400 with the generic
		// message.
		JSONObject responses = (JSONObject) response;
		try {
			ResponseParser responseParser = new ResponseParser();
			result = responseParser.parseResponseWithData(responses.getString("resp"));
			// detail carries the index as text, so index 2 becomes "2".
			result.setDetail(String.valueOf(index));
			result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		if (callback != null) {
			try {
				if (progress != null) {
					progress.dismiss();
				}
			} catch (Exception e) {
			}
			callback.onItemChanged(result, requestCode);
		}
	}
}
