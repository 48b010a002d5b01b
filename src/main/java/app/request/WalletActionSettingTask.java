/*
 * Fetches the wallet action settings with a GET to walletactionsetting that sends no parameters.
 * The outcome goes to the calling activity, which must implement ItemChangeListener. The
 * constructor queues the request at once and shows no dialog. onResponse parses the body into an
 * ApiResponse marked 200. onErrorResponse maps timeouts, server errors, auth failures and other
 * errors to a user-facing message. Both dismiss any assigned progress dialog and pass the result
 * and callbackId to the listener.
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

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletActionSettingTask implements Response.Listener,
		Response.ErrorListener {
	private ApiResponse result;
	private ItemChangeListener listener;
	private int callbackId = 0;
	private Activity activity;
	/**
	 * This class never assigns the dialog, so the dismiss steps only take effect if a subclass
	 * sets it.
	 */
	protected ProgressDialog progressDialog;

	public WalletActionSettingTask(Activity parentActivity, int id) {
		activity = parentActivity;
		// The activity must implement ItemChangeListener or this cast throws ClassCastException.
		listener = (ItemChangeListener) activity;
		callbackId = id;
		
		// The headers come from the application, so the activity's application must be a
		// MelrodexApplication.
		VolleySingleton.getInstance(activity).addToRequestQueue(
				new ApiGetRequest(this, SmsConstants.apiBaseUrl + "trf/v1/walletactionsetting/",
						buildParams(), ((MelrodexApplication) activity
								.getApplication()).getRequestHeaders()));

	}
	
	/**
	 * Returns an empty map because this endpoint takes no parameters.
	 */
	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		// The Volley message is the default message and body until a branch below overwrites the
		// message.
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError
				|| error instanceof NoConnectionError) {
			// Timeouts and lost connections get a fixed message, and no server body is read.
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			final int status = error.networkResponse.statusCode;
			// 400 and 401 show the server's message. Other statuses get the generic message.
			if (status == 400 || status == 401) {
				JSONObject json;
				try {
					String responseBody = new String(error.networkResponse.data,
							"UTF-8");
					// If the body is not JSON or lacks res_str, the JSONException catch below uses
					// the raw body text as the message.
					json = new JSONObject(responseBody);
					result.setStatusCode(400);
					result.setMessage(json.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
					// keep the error's own message
				} catch (JSONException e) {
					result.setStatusCode(400);
					try {
						String responseBody = new String(error.networkResponse.data,
								"UTF-8");
						result.setMessage(responseBody);
					} catch (UnsupportedEncodingException e1) {
						result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
			} else {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			// Auth failures show res_str when the body has it, and otherwise the unauthorized
			// string.
			JSONObject json;
			try {
				String responseBody = new String(error.networkResponse.data,
						"UTF-8");
				json = new JSONObject(responseBody);
				result.setStatusCode(400);
				result.setMessage(json.getString("res_str"));
			} catch (UnsupportedEncodingException e) {
				// keep the error's own message
			} catch (JSONException e) {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			// Error types not matched above get the generic could-not-process message.
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		// The listener is called only when it is set.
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

	@Override
	public void onResponse(Object response) {
		try {
			ResponseParser parser = new ResponseParser();

			// The response is cast to String and parsed whole, with no wrapper field to unwrap.
			result = parser.parseResponseWithData((String) response);
			 result.setStatusCode(200);
		} catch (JSONException e) {
			// An unparseable body gives a 400 result whose message and body both hold the
			// exception text.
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
