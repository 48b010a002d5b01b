/*
 * Sends a POST asking the server to delete one record identified by trfId and reports the result
 * to the host activity, which must implement ItemChangeListener. The constructor shows an
 * indeterminate progress dialog and queues the request at once. Volley then calls onResponse or
 * onErrorResponse; each builds an ApiResponse, dismisses the dialog and calls onItemChanged with
 * requestId. Every kind of failure is reduced to status 400 with a message meant for display.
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

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import api.parser.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class TrfDeleteListener implements Response.Listener, Response.ErrorListener {

	private ApiResponse response;
	private int requestId = 0;
	private Activity activity;
	private ItemChangeListener callback;
	/**
	 * Sent as trf_id. It is set before the request is built because buildDeleteParams reads it.
	 */
	String trfId;
	protected ProgressDialog progressDialog;

	public TrfDeleteListener(Activity activity, int requestId, String trfId) {
		this.activity = activity;
		// Throws ClassCastException if the activity does not implement ItemChangeListener, before
		// any dialog is shown.
		this.callback = (ItemChangeListener) activity;
		this.requestId = requestId;
		this.trfId = trfId;
		// The dialog has no title and is shown before the request is queued, so even a fast reply
		// finds it to dismiss.
		progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);

		// The activity itself is the last argument to MelrodexPostRequest.
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this,
				SmsConstants.apiBaseUrl + "trf/v1/deletetrf/", buildDeleteParams(), this.activity));
	}

	private HashMap<String, String> buildDeleteParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("trf_id", trfId);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Volley's message is the default; the branches below replace it for the error types they
		// recognise.
		response = new ApiResponse();
		response.setMessage(error.getMessage());
		response.setResponseBody(error.getMessage());
		if(error instanceof TimeoutError || error instanceof NoConnectionError){
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");
		}
		else if(error instanceof ServerError || error instanceof AuthFailureError){
			if (error instanceof ServerError) {
				int statusCode = error.networkResponse.statusCode;
				// 400 and 401 show the server's message. Other codes get the generic message.
				switch (statusCode) {
					case 400:
					case 401:
						try{
							// Example: a 400 with body {"res_str":"Not found"} gives message "Not
							// found"; a body that is not JSON is shown as raw text.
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
				// An auth failure without parseable res_str falls back to error_unauthorized
				// instead of the raw body.
				try{
					JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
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

			// Other VolleyError subtypes get the generic text.
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}



		// callback comes from the cast activity, so it is set here. A failed dismiss is ignored so
		// that the result is still delivered.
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

	@Override
	public void onResponse(Object obj) {
		// The reply must be a JSONObject; the cast is outside the try. Only its "resp" string is
		// parsed, and a missing key becomes a 400 with the generic message.
		JSONObject jsonObject = (JSONObject) obj;
		try {
			ResponseParser parser = new ResponseParser();
			response = parser.parseResponseWithData(jsonObject.getString("resp"));
			response.setStatusCode(200);
		} catch (JSONException e) {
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
