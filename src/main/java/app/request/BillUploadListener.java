/*
 * Uploads a list of attachments for one transaction as a multipart request and turns the server's
 * reply or failure into an ApiResponse for the host activity. Construction does all the work: it
 * stores the inputs, shows a progress dialog and queues the request, so the object is active from
 * the moment it is built. Volley then calls onResponse or onErrorResponse. Each builds the
 * response, dismisses the dialog and calls onItemChanged with the requestId given at construction.
 * Both paths put billId into the response detail so the receiver can tell which bill a result
 * belongs to.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import api.parser.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class BillUploadListener implements Response.Listener, Response.ErrorListener {

	/**
	 * Rebuilt from scratch by each response method rather than reset, so it holds only the latest
	 * result.
	 */
	private ApiResponse response;
	/**
	 * Passed back unchanged to onItemChanged so the activity can tell this upload apart from other
	 * requests it started.
	 */
	private int requestId = 0;
	private Activity activity;
	private Application application;
	private ItemChangeListener callback;
	/**
	 * Handed straight to MultipartRequest under the part name "files"; how each string is read is
	 * decided there.
	 */
	ArrayList<String> attachments;
	private String txnId;
	/**
	 * Set only by the five-argument constructor; with the four-argument one it stays 0, so the
	 * detail sent back is "0".
	 */
	int billId;
	protected ProgressDialog progressDialog;

	/**
	 * The activity must implement ItemChangeListener, or the cast throws ClassCastException before
	 * any dialog or request exists. The dialog is shown before uploadAttachments so it is already
	 * up when a reply dismisses it.
	 */
	public BillUploadListener(Activity activity, ArrayList<String> attachments, int reqId, String txnId) {
		this.activity = activity;
		this.application = activity.getApplication();
		this.callback = (ItemChangeListener) activity;
		this.txnId = txnId;
		this.attachments = attachments;
		this.requestId = reqId;
		this.progressDialog = ProgressDialog.show(this.activity, "Uploading bills", this.activity.getString(R.string.text_please_wait));

		uploadAttachments();
	}

	/**
	 * Same steps as the other constructor, but it also records billId and uses a fixed English
	 * dialog message instead of the text_please_wait resource.
	 */
	public BillUploadListener(Activity activity, ArrayList<String> attachments, int reqId, String txnId, int billId) {
		this.activity = activity;
		this.application = activity.getApplication();
		this.callback = (ItemChangeListener) activity;
		this.txnId = txnId;
		this.attachments = attachments;
		this.billId = billId;
		this.requestId = reqId;
		this.progressDialog = ProgressDialog.show(this.activity, "Uploading bills", "Please wait...");

		uploadAttachments();
	}

	/**
	 * The only form field sent with the files is txn_id; a null txnId is put in as null.
	 */
	private HashMap<String, String> buildTxnParams() {
		HashMap<String, String> params = new HashMap<>();
		params.put("txn_id", txnId);
		return params;
	}

	private void uploadAttachments() {
		String url = SmsConstants.apiBaseUrl + "transaction/v1/attachments/";
		HashMap<String, String> params = buildTxnParams();
		// This object is both the success and the error listener, and the activity is passed to
		// the request as well.
		MultipartRequest request = new MultipartRequest(this, url, params, attachments, "files", this.activity);
		VolleySingleton.getInstance(this.application).addToRequestQueue(request);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Message and body start as Volley's own error text; the branches below overwrite the
		// message for the error types they recognise.
		this.response = new ApiResponse();
		this.response.setMessage(error.getMessage());
		this.response.setResponseBody(error.getMessage());
		this.response.setDetail(Integer.toString(this.billId));
		// Timeouts and lost connections carry no server body, so a fixed message is used. Every
		// failure here gets status 400, so the receiver can only tell 200 from 400, not the real
		// HTTP code.
		if(error instanceof TimeoutError || error instanceof NoConnectionError){
			this.response.setStatusCode(400);
			this.response.setMessage("Internet connection issue.");
		}
		else if(error instanceof ServerError || error instanceof AuthFailureError){
			if (error instanceof ServerError) {
				int statusCode = error.networkResponse.statusCode;
				// Codes other than 400 and 401 get the generic message.
				switch (statusCode) {
					case 400:
					case 401:
						// Example: a 401 with body {"res_str":"Bad token"} gives status 400 and
						// message "Bad token"; a plain-text body fails JSON parsing and is shown
						// as it stands.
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
				// For an auth failure, a body that is not JSON or has no res_str falls back to
				// error_unauthorized, where the ServerError path shows the raw body.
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

			// Any other VolleyError subtype gets the generic text.
			this.response.setStatusCode(400);
			this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		// callback comes from casting the non-null activity, so it is set here. An exception from
		// dismiss is swallowed so that onItemChanged is still reached.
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
		try {
			// The reply is taken as a raw JSON string and parsed whole. Success is then forced to
			// status 200 whatever the parser set.
			String jsonStr = (String) obj;
			ResponseParser parser = new ResponseParser();
			response = parser.parseResponseWithData(jsonStr);
			response.setStatusCode(200);
			response.setDetail(Integer.toString(this.billId));
		} catch (JSONException e) {
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
			response.setDetail(Integer.toString(this.billId));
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
