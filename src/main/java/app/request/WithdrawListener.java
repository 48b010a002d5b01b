/*
 * Posts a wallet withdrawal with amount, wallet, user, password and an optional comment, and
 * reports the result through ItemChangeListener. It can be built from an activity, which gets the
 * result, or from a fragment, which gets the result while its activity hosts the dialog and the
 * request. Each constructor stores the inputs, shows a progress dialog and sends the request.
 * Volley then calls onResponse or onErrorResponse; both build an ApiResponse, dismiss the dialog
 * and call onItemChanged with requestId. Every failure carries status 400.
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

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import api.parser.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawListener implements Response.Listener, Response.ErrorListener {

	private ApiResponse response;
	private int requestId = 0;
	private Activity activity;
	private ItemChangeListener callback;
	/**
	 * Copied into the POST body by buildWithdrawParams, so they must be set before
	 * sendWithdrawRequest runs.
	 */
	String comment, userId, walletId, amount, password;
	protected ProgressDialog progressDialog;

	public WithdrawListener(Activity activity, String amt, String comment, String userId,String walletId, String password, int requestId) {
		this.activity = activity;
		// The activity must implement ItemChangeListener or this cast throws before the dialog or
		// request.
		this.callback = (ItemChangeListener) activity;
		this.requestId = requestId;
		this.amount = amt;
		this.comment =  comment;
		this.userId = userId;
		this.walletId = walletId;
		this.password = password;
		progressDialog = ProgressDialog.show(this.activity, "Please Wait", null, false);
		sendWithdrawRequest();
	}

	/**
	 * If the fragment has no activity, nothing is stored and no dialog or request is made, so the
	 * fragment never hears back.
	 */
	public WithdrawListener(Fragment fragment, String amt, String comment, String userId,String walletId, String password, int requestId) {
		if(fragment.getActivity()!= null) {
			this.activity = fragment.getActivity();
			// The fragment, not its activity, must implement ItemChangeListener.
			this.callback = (ItemChangeListener) fragment;
			this.requestId = requestId;
			this.amount = amt;
			this.comment = comment;
			this.userId = userId;
			this.walletId = walletId;
			this.password = password;
			progressDialog = ProgressDialog.show(this.activity, "Please Wait", null, false);
			sendWithdrawRequest();
		}
	}

	private HashMap<String, String> buildWithdrawParams() {
		HashMap<String, String> params = new HashMap<>();
		// A null comment is sent as an empty string; the other fields are put in as given, null
		// included.
		String comments = this.comment == null ? "" : this.comment;
		params.put("comment", comments);
		params.put("wallet_id", walletId);
		params.put("amount", amount);
		params.put("user_id",userId);
		params.put("password",password);
		return params;
	}

	private void sendWithdrawRequest() {
		final String baseUrl = SmsConstants.apiBaseUrl + "wallet/v1/withdrawwallet/";
		// The activity itself is handed to MelrodexPostRequest.
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, baseUrl,
				buildWithdrawParams(), this.activity));


	}

	@Override
	public void onErrorResponse(VolleyError error) {
		this.response = new ApiResponse();
		// The default message is the generic error text, not error.getMessage().
		this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		// The body keeps Volley's message, so it can differ from the text shown to the user.
		this.response.setResponseBody(error.getMessage());
		// Example: a timeout replaces the generic default with "Internet connection issue." and
		// status 400.
		if(error instanceof TimeoutError || error instanceof NoConnectionError){
			this.response.setStatusCode(400);
			this.response.setMessage("Internet connection issue.");
		}
		else if(error instanceof ServerError || error instanceof AuthFailureError){
			if (error instanceof ServerError) {
				int statusCode = error.networkResponse.statusCode;
				// 400 and 401 show the server's res_str, or the raw body if it is not JSON. 500
				// and every other code show the generic text.
				switch (statusCode) {
					case 400:
					case 401:
						try{
							JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
							this.response.setStatusCode(400);
							this.response.setMessage(obj.getString("res_str"));
						}catch (UnsupportedEncodingException ue){
							// leaves the message set above
						}catch(JSONException je){
							this.response.setStatusCode(400);
							try {
								this.response.setMessage(new String(error.networkResponse.data, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
							}
						}
						break;
					case 500:
					default:
						this.response.setStatusCode(400);
						this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
						break;
				}
			}
			else {
				// An auth failure without parseable res_str falls back to error_unauthorized.
				try{
					JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					this.response.setStatusCode(400);
					this.response.setMessage(obj.getString("res_str"));
				}catch (UnsupportedEncodingException ue){
					// leaves the message set above
				}catch(JSONException je){
					this.response.setStatusCode(400);
					this.response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
				}
			}

		}
		else{

			// Other VolleyError subtypes keep the generic text with status 400.
			this.response.setStatusCode(400);
			this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}



		// callback is set whenever a request was sent, because a detached fragment sends none. A
		// failed dismiss is ignored so delivery still happens.
		if(callback != null) {
			if(progressDialog != null){
				try {
					progressDialog.dismiss();
				} catch (Exception e){

				}
			}
			callback.onItemChanged(this.response, requestId);
		}
	}

	@Override
	public void onResponse(Object obj) {
		// The reply is cast to JSONObject outside the try. Inside it, catching Exception turns a
		// missing "resp" key or any parser failure into a 400 with the generic message.
		JSONObject json = (JSONObject) obj;
		try {
			ResponseParser parser = new ResponseParser();
			response = parser.parseResponseWithData(json.getString("resp"));
			response.setStatusCode(200);
		} catch (Exception e) {
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
		}

		if(callback != null) {
			if(progressDialog != null){
				try {
					progressDialog.dismiss();
				} catch (Exception e){

				}
			}
			callback.onItemChanged(response, requestId);
		}
	}
}
