/*
 * Fetches one transaction within a draft from the API and reports the outcome to the hosting
 * activity through ItemChangeListener.onItemChanged, tagged with the caller's requestId so one
 * listener can tell several tasks apart. The constructor shows a blocking progress dialog and
 * queues a GET request, with this object as both success and error listener. Whichever callback
 * Volley invokes builds an ApiResponse, dismisses the dialog and then calls the listener. Failures
 * are reported with status code 400 and a message for the user, and success carries 200.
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

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftTxnDetailTask implements Response.Listener, Response.ErrorListener {

	/**
	 * Rebuilt in each callback; holds the result last handed to the listener.
	 */
	private ApiResponse response;
	private int requestId = 0;
	private Activity activity;

	private ItemChangeListener callback;
	protected ProgressDialog progressDialog;

	/**
	 * Kept as fields because buildParams reads them, so they must be assigned before the request
	 * is built in the constructor.
	 */
	String draftId, txnId;

	/*
	 * Builds and triggers the request to fetch details of the transaction
	 * */
	public DraftTxnDetailTask(Activity activity, String draftId, String txnId, int requestId) {

		// The activity must implement ItemChangeListener, and its application must be a
		// MelrodexApplication.
		this.activity = activity;
		this.callback = (ItemChangeListener) activity;
		this.requestId = requestId;

		this.draftId = draftId;
		this.txnId = txnId;

		// The four-argument show makes an indeterminate dialog the user cannot cancel, so it stays
		// up until one of the callbacks dismisses it.
		progressDialog =  ProgressDialog.show(activity, "Please wait...", "Processing request", true);

		// Both ids go into the URL path and again into the params map; for draftId d1 and txnId t9
		// the path ends in drafts/v1/draft-txn-detail/d1/txn_id/t9. The request is queued at once,
		// so callbacks can arrive any time after the constructor returns.
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "drafts/v1/draft-txn-detail/" + draftId + "/txn_id/" + txnId, buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders(), this.activity));
	}


	/**
	 * Returns a fresh map on each call with keys draft_id and txn_id; a null id is stored as a
	 * null value.
	 */
	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("draft_id", draftId);
		params.put("txn_id", txnId);

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Volley's own message seeds both message and body; each branch below then replaces the
		// message and sets status 400.
		response = new ApiResponse();

		response.setMessage(error.getMessage());
		response.setResponseBody(error.getMessage());

		// Timeouts and missing connectivity get a fixed text rather than anything from the server.
		if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");
		} else if ((error instanceof ServerError)) {
			int statusCode = error.networkResponse.statusCode;

			// 400 and 401 show the server's message. Other codes get the generic message.
			switch (statusCode) {
				case 400:
				case 401:
					try {
						// Decodes the error body as UTF-8 JSON and shows its res_str field; a body
						// that is not JSON, or lacks res_str, goes to the JSONException branch,
						// which shows the raw body text instead.
						String bodyStr = new String(error.networkResponse.data, "UTF-8");
						JSONObject body = new JSONObject(bodyStr);
						response.setStatusCode(400);
						response.setMessage(body.getString("res_str"));
					} catch (UnsupportedEncodingException e1) {
					} catch (JSONException je) {
						response.setStatusCode(400);
						try {
							String  bodyStr = new String(error.networkResponse.data, "UTF-8");
							response.setMessage(bodyStr);
						} catch (UnsupportedEncodingException e1) {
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
		} else if (error instanceof AuthFailureError) {
			// Same res_str lookup as for server errors, but an unreadable body falls back to the
			// unauthorized string rather than the raw text.
			try {
				String bodyStr = new String(error.networkResponse.data, "UTF-8");
				JSONObject body = new JSONObject(bodyStr);
				response.setStatusCode(400);
				response.setMessage(body.getString("res_str"));
			} catch (UnsupportedEncodingException e1) {
			} catch (JSONException je) {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		// The dialog is dismissed before the listener runs, and any exception from dismiss is
		// swallowed so the result is still delivered.
		if (callback != null) {
			if (progressDialog != null) {
                try {progressDialog.dismiss();}catch(Exception e){}
            }
			callback.onItemChanged(response, requestId);
		}
	}

	@Override
	public void onResponse(Object responseObject) {
		try {
			ResponseParser parser = new ResponseParser();
			// Expects the body as a String. Only JSONException is caught, so a parse failure is
			// reported as status 400 with the exception text as both message and body.
			response = parser.parseResponseWithData((String) responseObject);
			response.setStatusCode(200);
		} catch (JSONException e) {
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(e.getMessage());
			response.setResponseBody(e.getMessage());
		}

		if (callback != null) {
			if (progressDialog != null) {
                try {progressDialog.dismiss();}catch(Exception e){}
            }
			callback.onItemChanged(response, requestId);
		}
	}


}
