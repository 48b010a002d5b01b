/*
 * Verifies a one-time password for a card PIN operation by posting the otp and its
 * otp_request_token, then reports the result to the Fragment that started it. The constructor
 * queues the request immediately, but only when the Fragment is attached to an Activity. The
 * caller owns the progress dialog, and this class dismisses it on either outcome. onResponse
 * unwraps the resp field and marks success with 200, while onErrorResponse turns Volley errors
 * into status 400 with a readable message.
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

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpVerifyRequest implements Response.Listener, Response.ErrorListener {
	ItemChangeListener callback;
	ApiResponse result;

	Activity activity;
	int requestCode;
	String otpRequestToken, otp;
	ProgressDialog progress;

	/**
	 * The fragment must implement ItemChangeListener or the cast throws; the dialog is supplied
	 * rather than created, so the caller decides when it appears.
	 */
	public OtpVerifyRequest(Fragment fragment, String otp, String otpRequestToken, int requestCode, ProgressDialog progress) {
		this.activity = fragment.getActivity();
		this.callback = (ItemChangeListener) fragment;
		this.requestCode = requestCode;
		this.otpRequestToken = otpRequestToken;
		this.otp = otp;
		this.progress = progress;
		// getActivity returns null for a detached Fragment; then no request is queued and the
		// callback is never invoked, so the passed dialog stays up unless the caller dismisses it.
		if(activity != null) {
			VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "card/v1/pin/otp/", buildParams(), (MelrodexApplication) activity.getApplication()));
		}
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("otp", otp);
		params.put("otp_request_token", otpRequestToken);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		// Timeouts and no-connection errors share one fixed message, replacing whatever text
		// Volley reported.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			// When error.networkResponse.statusCode is 400 or 401, res_str from a JSON body becomes the message. A body
			// that is not JSON is shown raw.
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
		// The dialog is dismissed before the callback runs, and only when a callback exists; any
		// exception from dismiss is ignored so delivery still happens.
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
		// The response is turned back into text and parsed again, which handles both a JSONObject
		// and a JSON string from Volley; a missing resp key yields status 400 with the exception
		// text as message and body.
		JSONObject res = new JSONObject();
		try {
			res = new JSONObject(response.toString());
			ResponseParser responseParser = new ResponseParser();
			result = responseParser.parseResponseWithData(res.getString("resp"));
			result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			result.setStatusCode(400);
			result.setMessage(e.getMessage());
			result.setResponseBody(e.getMessage());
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
