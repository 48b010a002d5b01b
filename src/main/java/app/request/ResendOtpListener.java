/*
 * Asks the server to send a new one-time password for a request token and reports the outcome to
 * an ItemChangeListener given by the caller. The constructor shows a progress dialog and queues a
 * POST with the token. Volley later calls onResponse or onErrorResponse, which fill the response
 * field, dismiss the dialog and pass the result with requestId to the callback. The callback is
 * separate from the activity, so it may be a fragment, another object, or null.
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

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import api.parser.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ResendOtpListener implements Response.Listener, Response.ErrorListener {

	Activity activity;
	/**
	 * May be null. Results are then still built, but none is delivered and the dialog stays up.
	 */
	ItemChangeListener callback;
	ApiResponse response;
	/**
	 * Sent as otp_request_token. It is assigned before the request is built because buildOtpParams
	 * reads it during construction.
	 */
	String requestToken;
	int requestId;
	protected ProgressDialog progressDialog;

	public ResendOtpListener(Activity activity, ItemChangeListener callback, String requestToken, int requestId) {
		this.activity = activity;
		this.callback = callback;
		this.requestId = requestId;
		this.requestToken = requestToken;
		// The dialog is shown before the request is queued, so it is already up when either
		// response method dismisses it.
		// Without an activity no request is queued, so callback is never called.
		if(activity != null) {
			this.progressDialog = ProgressDialog.show(this.activity, "Please Wait", null, false);
			// The application is cast to MelrodexApplication for the request, so the activity's
			// application must be that class.
			VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/cms-verification/resend-otp", buildOtpParams(), (MelrodexApplication) this.activity.getApplication()));
		}
	}

	private HashMap<String, String> buildOtpParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("otp_request_token", requestToken);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Starts from Volley's message; the branches below replace it for the error types they
		// recognise.
		response = new ApiResponse();
		response.setMessage(error.getMessage());
		response.setResponseBody(error.getMessage());
		// Every failure is reported as status 400, so the receiver tells only 200 from 400.
		if(error instanceof TimeoutError || error instanceof NoConnectionError){
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");
		}
		else if(error instanceof ServerError || error instanceof AuthFailureError){
			if (error instanceof ServerError) {
				int statusCode = error.networkResponse.statusCode;
				// 400 and 401 show the server's message. Any other code gets the generic message.
				switch (statusCode) {
					case 400:
					case 401:
						try{
							JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
							response.setStatusCode(400);
							response.setMessage(obj.getString("res_str"));
						}catch (UnsupportedEncodingException ue){
							// leaves the message set above
						}catch(JSONException je){
							response.setStatusCode(400);
							try {
								response.setMessage(new String(error.networkResponse.data, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
							}
						}
						break;
					case 500:
					default:
						response.setStatusCode(400);
						response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
						break;
				}
			}
			else {
				// For an auth failure, a body that is not JSON or has no res_str falls back to
				// error_unauthorized.
				try{

					String body = new String(error.networkResponse.data, "UTF-8");
					JSONObject obj = new JSONObject(body);
					response.setStatusCode(400);
					response.setMessage(obj.getString("res_str"));
				}catch (UnsupportedEncodingException ue){
					// leaves the message set above
				}catch(JSONException je){
					response.setStatusCode(400);
					response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
				}
			}

		}
		else{
			// Error types other than timeout, no-connection, server and auth failures get the
			// generic text.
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
			callback.onItemChanged(response, requestId);
		}
	}

	@Override
	public void onResponse(Object obj) {
		// The placeholder object is replaced at once. Parsing the reply's text form works whether
		// Volley passes a String or a JSONObject. Only the "resp" field goes to the parser:
		// {"resp":"..."} parses the inner string, while a reply without resp throws JSONException.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(obj.toString());
			ResponseParser parser = new ResponseParser();
			response = parser.parseResponseWithData(jsonObject.getString("resp"));
			response.setStatusCode(200);
		} catch (JSONException e) {
			// On a JSON failure the exception's own message becomes both the message and the body,
			// not the generic resource text.
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(e.getMessage());
			response.setResponseBody(e.getMessage());
		}
		if (callback != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {

				}
			}
			callback.onItemChanged(response, requestId);
		}
	}
}
