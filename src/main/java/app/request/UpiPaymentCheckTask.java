/*
 * Checks a UPI payment with a GET to check-upi-payment, sending the payment id, and reports the
 * outcome to the calling activity, which must implement ItemChangeListener. The constructor queues
 * the request at once and shows no dialog. Volley then calls onResponse, which parses the body
 * into an ApiResponse marked 200, or onErrorResponse, which maps the failure to an ApiResponse.
 * For a 400 or 401 server error it also copies res_data into the body and res_code into the error
 * code, so the listener gets the server's own code as well as its message.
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

public class UpiPaymentCheckTask implements Response.Listener, Response.ErrorListener {
	private ApiResponse result;
	private ItemChangeListener listener;
	private int callbackId = 0;
	private Activity activity;
	protected ProgressDialog progressDialog;
	String paymentId;

	public UpiPaymentCheckTask(Activity parentActivity, String paymentId, int id) {
		activity = parentActivity;
		// The activity must implement ItemChangeListener or this cast throws ClassCastException.
		listener = (ItemChangeListener) activity;
		callbackId = id;
		// The payment id must be stored before buildParams runs below, because buildParams reads
		// this field.
		this.paymentId = paymentId;
		VolleySingleton.getInstance(activity).addToRequestQueue(
				new ApiGetRequest(this, SmsConstants.apiBaseUrl
						+ "transaction/v1/check-upi-payment/", buildParams(),
						((MelrodexApplication) activity
								.getApplication()).getRequestHeaders()));

	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The payment id is sent under the key payment_id.
		params.put("payment_id", paymentId);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		// The Volley message stays as the body, and stays as the message, unless a branch below
		// overwrites it.
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError
				|| error instanceof NoConnectionError) {
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			final int status = error.networkResponse.statusCode;
			// A 400 or 401 reads the server body, a 500 gets the generic message, and any other
			// status keeps the Volley message.
			if (status == 400 || status == 401) {
				JSONObject json;
				try {
					String responseBody = new String(error.networkResponse.data,
							"UTF-8");
					json = new JSONObject(responseBody);
					// The optional fields have their own try so that a bad value does not stop
					// res_str from being read. For example, with {"res_str":"Limit
					// reached","res_code":"x"}, getInt fails and is swallowed, and the message
					// still becomes "Limit reached".
					try {
						if(json.has("res_data")){
							// res_data replaces the Volley message that was stored as the body.
							result.setResponseBody(json.getString("res_data"));
						}
						if(json.has("res_code")){
							result.setErrorCode(json.getInt("res_code"));
						}
					} catch (Exception e) {
						
					}
					result.setStatusCode(400);
					result.setMessage(json.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
					// keep the error's own message
				} catch (JSONException e) {
					// A body that is not JSON, or that has no res_str, becomes the message as raw
					// text.
					result.setStatusCode(400);
					try {
						String responseBody = new String(error.networkResponse.data,
								"UTF-8");
						result.setMessage(responseBody);
					} catch (UnsupportedEncodingException e1) {
						result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
			} else if (status == 500) {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			} else {
				// Other statuses, such as 404, get status 400 but keep the Volley error message
				// set at the top.
				result.setStatusCode(400);
			}
		} else if (error instanceof AuthFailureError) {
			// Auth failures show res_str when present, and otherwise the unauthorized string.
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
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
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

	@Override
	public void onResponse(Object response) {
		try {
			ResponseParser parser = new ResponseParser();

			// The response is cast to String and parsed whole.
			result = parser.parseResponseWithData((String) response);
			 result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			result.setStatusCode(400);
			// A parse failure gets the generic message, and the response body is left unset.
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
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
