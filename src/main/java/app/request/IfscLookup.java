/*
 * Looks up one ifscCode value through the ifsccode GET endpoint and reports the outcome as an
 * ApiResponse to a listener supplied by the caller. The constructor stores the code, builds the
 * one-entry parameter map and queues the request. Volley then calls onResponse or onErrorResponse,
 * which fill the response field and pass it on with the caller's request code. Success carries
 * status 200 and every handled failure 400.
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

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class IfscLookup implements Response.Listener, Response.ErrorListener {
	
	private Activity activity;
	private ApiResponse response;
	private ItemChangeListener callback;
	private String ifscCode;
	protected ProgressDialog progressDialog;
	
	private int requestCode = 0;

	/**
	 * The listener is passed in rather than cast from the activity, so it may be any object or
	 * null. With null the request still runs, but no result is delivered.
	 */
	public IfscLookup(Activity act, ItemChangeListener callback, String ifscCode, int requestCode) {
		this.activity = act;
		this.callback = callback;
		this.requestCode = requestCode;
		this.ifscCode = ifscCode;
		// ifscCode is assigned before this line because buildParams reads it, so moving that
		// assignment below the queue call would send a null code.
		VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "payment/v1/ifsccode/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		// A null code is stored as a null value, since HashMap accepts null values.
		map.put("ifsc_code", ifscCode);
		return map;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// Volley's text fills both message and body first, and only the message is overridden by
		// the branches below.
		response = new ApiResponse();
		response.setMessage(error.getMessage());
		response.setResponseBody(error.getMessage());
		// For TimeoutError and NoConnectionError, a fixed connection message is reported with 400.
		if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			// When error.networkResponse.statusCode is 400 or 401, a JSON body's "res_str" is shown. A non-JSON body is
			// shown as raw UTF-8 text.
			if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
				try {
					JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					response.setStatusCode(400);
					response.setMessage(jsonObject.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
				} catch (JSONException e) {
					response.setStatusCode(400);
					try {
						response.setMessage(new String(error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
			} else {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			// For AuthFailureError, a JSON body's "res_str" is shown. A body that is not JSON gives the
			// unauthorized string.
			try {
				JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
				response.setStatusCode(400);
				response.setMessage(jsonObject.getString("res_str"));
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException e) {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		// The dialog is dismissed only when one was set. Exceptions from dismiss are ignored so
		// that the listener call below still runs whenever a listener exists.
		if (callback != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			callback.onItemChanged(response, requestCode);
		}
	}

	@Override
	public void onResponse(Object result) {
		try {
			// ResponseParser turns the String body into an ApiResponse, and status 200 is set only
			// once that succeeds.
			response = new ResponseParser().parseResponseWithData((String) result);
			response.setStatusCode(200);
		} catch (JSONException e) {
			// A parse failure reports the generic could-not-process string and leaves the body
			// unset, so the exception text is not passed on here.
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		if (callback != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			callback.onItemChanged(response, requestCode);
		}
	}

}
