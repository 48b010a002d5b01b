/*
 * Loads the detail of one draft transaction, identified by the txnid passed in, and reports it to
 * the calling Activity, which must implement ItemChangeListener. The constructor shows a progress
 * dialog and queues a MelrodexPostRequest with this object as the Volley listener. onResponse
 * unwraps the "resp" field and parses it, while onErrorResponse turns each kind of VolleyError
 * into a status-400 ApiResponse. Both callbacks dismiss the dialog and then pass the model and the
 * request code to the listener.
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
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftDetailLoader  implements Response.Listener, Response.ErrorListener {
	private ApiResponse responseModel;
	Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	protected ProgressDialog progressDialog;

	public DraftDetailLoader(Activity activity, String txnid, int requestNumber) {
		this.activity = activity;
		// The cast throws ClassCastException at construction if the Activity does not implement
		// ItemChangeListener.
		this.listener = (ItemChangeListener) activity;
		this.requestCode = requestNumber;
		// The true argument makes the dialog indeterminate.
		progressDialog = ProgressDialog.show(activity, "Please wait...",
				"processing you request", true);
		MelrodexApplication app = (MelrodexApplication) activity.getApplication();
		// txnid becomes the last path segment; for example, a txnid of 42 gives apiBaseUrl plus
		// drafts/v1/draft-txn-detail/42.
		String baseUrl = SmsConstants.apiBaseUrl + "drafts/v1/draft-txn-detail/"
				+ txnid;
		// The queue is obtained through the Application, and the request posts the empty map from
		// createParams along with the Activity.
		VolleySingleton.getInstance(app).addToRequestQueue(
				new MelrodexPostRequest(this, baseUrl, createParams(), activity));

	}

	private HashMap<String, String> createParams() {
		HashMap<String, String> params = new HashMap<>();

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError resp) {
		responseModel = new ApiResponse();
		responseModel.setMessage(resp.getMessage());
		responseModel.setResponseBody(resp.getMessage());
		// Timeouts and lost connections share one message.
		if (resp instanceof TimeoutError || resp instanceof NoConnectionError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (resp instanceof ServerError) {
			// A server error other than 400 or 401 gets the generic message.
			if (resp.networkResponse.statusCode == 400
					|| resp.networkResponse.statusCode == 401) {
				// Example: a 400 body of {"res_str":"Draft not found"} becomes message Draft not
				// found with status 400. A non-JSON body is used verbatim through the catch below.
				try {
					JSONObject jsonObj = new JSONObject(new String(resp.networkResponse.data, "UTF-8"));
					responseModel.setStatusCode(400);
					responseModel.setMessage(jsonObj.getString("res_str"));
				} catch (JSONException e) {
					responseModel.setStatusCode(400);
					try {
						responseModel.setMessage(new String(resp.networkResponse.data,"UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				} catch (UnsupportedEncodingException e) {
				}
			} else {
				responseModel.setStatusCode(400);
				responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (resp instanceof AuthFailureError) {
			try {
				// For an AuthFailureError, a missing or unparseable res_str falls back to the
				// unauthorized string.
				JSONObject jsonObj = new JSONObject(new String(resp.networkResponse.data, "UTF-8"));
				responseModel.setStatusCode(400);
				responseModel.setMessage(jsonObj.getString("res_str"));
			} catch (JSONException e) {
				responseModel.setStatusCode(400);
				responseModel.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			responseModel.setStatusCode(400);
			responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		if (listener != null) {
			if (progressDialog != null) {
				try {
					// Any exception from dismiss is swallowed, so the listener call that follows
					// still runs.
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
			// The payload is parsed as a JSON object first, and only its resp string goes to the
			// parser; a body without resp fails with JSONException.
			JSONObject resp = new JSONObject(response.toString());
			ResponseParser respParser = new ResponseParser();
			responseModel = respParser.parseResponseWithData(resp
					.getString("resp"));
			responseModel.setStatusCode(200);
		} catch (JSONException e) {
			responseModel = new ApiResponse();
			responseModel.setStatusCode(400);
			// The listener gets the generic string as the message, while the exception text is
			// kept in the body.
			responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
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
