/*
 * Fetches one transaction by its id with a GET. Either constructor shows a progress dialog and
 * enqueues at once; they differ only in whether the activity or a fragment listens. Errors are
 * converted by NetworkUtil.buildErrorResult, and success parses the string body into an
 * ApiResponse with status 200. In both callbacks the dialog is dismissed just before the listener
 * is notified.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class TransactionByIdRequest implements Response.Listener<Object>, Response.ErrorListener {

	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	private String transactionId;
	protected ProgressDialog progressDialog;
	private ApiResponse response;

	public TransactionByIdRequest(Activity activity, int requestCode, String transactionId) {

		this.activity = activity;
		// The cast throws if the activity does not implement ItemChangeListener.
		listener = (ItemChangeListener) activity;
		this.requestCode = requestCode;
		this.transactionId = transactionId;

		// The dialog is shown before the enqueue so it is already up when a callback arrives. Each
		// callback dismisses it only inside its non-null-listener block.
		progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

		VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/transaction/id/",
				buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));

	}

	public TransactionByIdRequest(Fragment fragment, int requestCode, String transactionId) {

		// The fragment must be attached: a null activity here would make the dialog and the
		// application lookup fail.
		this.activity = fragment.getActivity();
		listener = (ItemChangeListener) fragment;
		this.requestCode = requestCode;
		this.transactionId = transactionId;

		progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

		VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/transaction/id/",
				buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));

	}

	private HashMap<String, String> buildParams(){
		HashMap<String, String> params = new HashMap<String, String>();

		// The only query parameter is id, the transaction id given to the constructor.
		params.put("id", transactionId);

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {

		// NetworkUtil picks the status and message, so this class does no per-type error handling.
		response = NetworkUtil.buildErrorResult(error, activity);

		if (listener != null) {
			if (progressDialog != null)
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			listener.onItemChanged(response, requestCode);
		}

	}

	@Override
	public void onResponse(Object responseData) {
		try {
			ResponseParser parser = new ResponseParser();
			// The cast expects ApiGetRequest to deliver the body as a String; after a successful
			// parse the status is forced to 200.
			response =  parser.parseResponseWithData((String) responseData);
			response.setStatusCode(200);

		} catch (JSONException e) {
			// A parse failure gives status 400 with the generic string resource and the exception
			// text as the body.
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			response.setResponseBody(e.getMessage());

		}
		if(listener != null) {

			if(progressDialog != null)
			try {
				progressDialog.dismiss();
			} catch (Exception e){

			}
			listener.onItemChanged(response,requestCode);
		}
	}
}
