/*
 * Loads wallet data from the wallet/v1/empwallet/ endpoint with a GET request and reports the
 * result to the Activity, which must implement ItemChangeListener. The constructor queues an
 * ApiGetRequest with the application's headers and an empty parameter map. Volley then calls
 * either onResponse, which parses the body with parseResponseWithData and sets status 200, or
 * onErrorResponse, which maps the VolleyError to status 400 and a message. Both end by passing the
 * model and the request code to the listener. No progress dialog is shown, so the dismiss blocks
 * find progressDialog null.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletLoader2 implements Response.Listener, Response.ErrorListener {
	private ApiResponse responseModel;
	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	protected ProgressDialog progressDialog;

	public WalletLoader2(Activity activity, int requestNumber) {
		this.activity = activity;
		// A ClassCastException is thrown here if the Activity does not implement
		// ItemChangeListener.
		this.listener = (ItemChangeListener) activity;
		this.requestCode = requestNumber;

		MelrodexApplication app = (MelrodexApplication) activity.getApplication();
		String baseUrl = SmsConstants.apiBaseUrl + "wallet/v1/empwallet/";
		// The request is queued inside the constructor, so creating the object is enough to start
		// the call.
		VolleySingleton.getInstance(activity).addToRequestQueue(
				new ApiGetRequest(this, baseUrl, createParams(), app
						.getRequestHeaders()));


	}

	private HashMap<String, String> createParams() {
		HashMap<String, String> params = new HashMap<>();

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError resp) {
		// The message and body start as the Volley error text; each branch then sets status 400
		// and may replace the message.
		responseModel = new ApiResponse();
		responseModel.setMessage(resp.getMessage());
		responseModel.setResponseBody(resp.getMessage());
		if (resp instanceof TimeoutError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (resp instanceof NoConnectionError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (resp instanceof ServerError) {
			// Only 400 and 401 bodies are read; other server statuses, such as 503, get the
			// generic string.
			if (resp.networkResponse.statusCode == 400
					|| resp.networkResponse.statusCode == 401) {
				try {
					// Example: body {"res_str":"Wallet inactive"} yields message Wallet inactive.
					// If the body is not JSON, the catch uses the raw text.
					JSONObject jsonObj = new JSONObject(new String(
							resp.networkResponse.data, "UTF-8"));
					responseModel.setStatusCode(400);
					responseModel.setMessage(jsonObj.getString("res_str"));
				} catch (JSONException e) {
					responseModel.setStatusCode(400);
					try {
						responseModel.setMessage(new String(
								resp.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						responseModel
								.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				} catch (UnsupportedEncodingException e) {
				}

			} else {
				responseModel.setStatusCode(400);
				responseModel
						.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (resp instanceof AuthFailureError) {
			try {
				// An AuthFailureError without a readable res_str falls back to the unauthorized
				// string.
				JSONObject jsonObj = new JSONObject(new String(
						resp.networkResponse.data, "UTF-8"));
				responseModel.setStatusCode(400);
				responseModel.setMessage(jsonObj.getString("res_str"));
			} catch (JSONException e) {
				responseModel.setStatusCode(400);
				responseModel
						.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			responseModel.setStatusCode(400);
			responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		if (listener != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			listener.onItemChanged(responseModel, requestCode);
		}
	}

	@Override
	public void onResponse(Object response) {
		try {
			ResponseParser respParser = new ResponseParser();
			// The cast requires the request to deliver a String body; the whole body goes to the
			// parser.
			responseModel = respParser
					.parseResponseWithData((String) response);
			responseModel.setStatusCode(200);
		} catch (JSONException e) {
			// On a parse failure the generic string becomes the message, and the exception text is
			// kept as the body.
			responseModel = new ApiResponse();
			responseModel.setStatusCode(400);
			responseModel
					.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			responseModel.setResponseBody(e.getMessage());
		}
		if (listener != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			listener.onItemChanged(responseModel, requestCode);
		}
	}
}
