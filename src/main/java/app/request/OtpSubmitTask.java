/*
 * Submits a one-time password with its request token to the cms-verification submit-otp endpoint
 * and reports the outcome to an ItemChangeListener. When the activity is not null, the constructor
 * shows a progress dialog and queues the POST at once. Volley then calls onResponse, which unwraps
 * the resp field and parses it into an ApiResponse marked 200, or onErrorResponse, which maps the
 * failure to a user-facing message. Both dismiss the dialog and pass the result and callbackId to
 * the listener.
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
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpSubmitTask implements Response.Listener, Response.ErrorListener {
	ItemChangeListener listener;
	protected ProgressDialog progressDialog;
	ApiResponse result;
	int callbackId;
	Activity activity;
	String otpRequestToken;
	String otp;
	public OtpSubmitTask(Activity parentActivity, ItemChangeListener l,
			String otpRequestToken, String otp, int callbackId) {
		activity = parentActivity;
		listener = l;
		this.callbackId = callbackId;
		// The token and the otp are stored before the request is built, because buildParams reads
		// them from these fields.
		this.otpRequestToken = otpRequestToken;
		this.otp = otp;
		// With a null activity, no dialog is shown and no request is sent, so the listener never
		// hears back.
		if (activity != null) {
			// The fixed title and null message give a dialog without body text; the fourth
			// argument is the indeterminate flag.
			progressDialog = ProgressDialog.show(activity, "Please Wait",
					null, false);
			VolleySingleton.getInstance(activity).addToRequestQueue(
					new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/cms-verification/submit-otp",
							buildParams(), (MelrodexApplication) activity
									.getApplication()));
		}
	}
	
	/**
	 * Builds the POST form, with the otp under otp and the token under otp_request_token.
	 */
	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("otp", otp);
		params.put("otp_request_token", otpRequestToken);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		// The Volley message is the default message and body, and later branches may overwrite the
		// message.
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError
				|| error instanceof NoConnectionError) {
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			final int status = error.networkResponse.statusCode;
			// 400 and 401 show the server's message. Any other status gets the generic message.
			if (status == 400 || status == 401) {
				JSONObject json;
				try {
					// The raw error body is decoded as UTF-8 before it is parsed as JSON.
					String responseBody = new String(error.networkResponse.data,
							"UTF-8");
					json = new JSONObject(responseBody);
					result.setStatusCode(400);
					result.setMessage(json.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
					// keep the error's own message
				} catch (JSONException e) {
					// If the body is not JSON or has no res_str, the raw body text becomes the
					// message.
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
			// Auth failures use res_str when present; otherwise they show the unauthorized string.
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
			// Any other VolleyError subtype gets the generic could-not-process message.
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		// Without a listener, the dialog stays up and no result is delivered.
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
		// Starts as an empty object and is replaced once the reply parses.
		JSONObject jsonResponse = new JSONObject();
		try {
			jsonResponse = new JSONObject(response.toString());
			ResponseParser parser = new ResponseParser();
			// Only the resp string is parsed, so a reply without resp throws JSONException and
			// becomes a 400 result.
			result = parser.parseResponseWithData(jsonResponse
					.getString("resp"));
			result.setStatusCode(200);
		} catch (JSONException e) {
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
