/*
 * Fetches the detail of one draft transaction with a GET to draft-txn-detail, with the draft id
 * appended to the path, and reports the outcome to an ItemChangeListener. There are two
 * constructors, one for a Context and one for a Fragment, and either sends the request at once;
 * whichever object is passed must implement ItemChangeListener. Volley then calls onResponse,
 * which parses the whole body into an ApiResponse marked 200, or onErrorResponse, which maps the
 * failure to a user-facing message. Both end the same way: they dismiss any progress dialog and
 * pass the result and callbackId to the listener.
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
import android.content.Context;

import androidx.fragment.app.Fragment;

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

public class DraftTxnDetailTask2 implements Response.Listener, Response.ErrorListener {
	private ApiResponse result;
	private ItemChangeListener listener;
	private int callbackId = 0;
	private Activity activity;
	/**
	 * This class never assigns the dialog, so the dismiss steps only take effect if a subclass
	 * sets it.
	 */
	protected ProgressDialog progressDialog;

	public DraftTxnDetailTask2(Context context, String draft_id, int id) {
		activity = (Activity) context;
		// The context must be both an Activity and an ItemChangeListener, or one of these casts
		// throws ClassCastException.
		listener = (ItemChangeListener) context;
		callbackId = id;
		// The id becomes the last path segment; for example, id 42 gives a URL ending in
		// draft-txn-detail/42.
		String url = SmsConstants.apiBaseUrl + "drafts/v1/draft-txn-detail/"
				+ draft_id;
		VolleySingleton.getInstance(activity).addToRequestQueue(
				new ApiGetRequest(this, url, buildParams(),
						((MelrodexApplication) activity.getApplication())
								.getRequestHeaders(), activity));

	}

	public DraftTxnDetailTask2(Fragment f, String draft_id, int id) {
		// getActivity returns null for a fragment that is not attached, and the getApplication
		// call below needs a real activity, so the fragment must be attached.
		activity = f.getActivity();
		listener = (ItemChangeListener) f;
		callbackId = id;
		String url = SmsConstants.apiBaseUrl + "drafts/v1/draft-txn-detail/"
				+ draft_id;

		VolleySingleton.getInstance(activity).addToRequestQueue(
				new ApiGetRequest(this, url, buildParams(),
						((MelrodexApplication) activity.getApplication())
								.getRequestHeaders(), activity));

	}

	/**
	 * Returns an empty map because the draft id travels in the URL.
	 */
	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		// The Volley message is the default for both the message and the body; the branches below
		// only overwrite the message.
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError
				|| error instanceof NoConnectionError) {
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			final int status = error.networkResponse.statusCode;
			// 400 and 401 show the server's message. Any other status gets the generic message.
			if (status == 400 || status == 401) {
				JSONObject json;
				try {
					String responseBody = new String(error.networkResponse.data,
							"UTF-8");
					json = new JSONObject(responseBody);
					result.setStatusCode(400);
					// If res_str is missing, getString throws JSONException and the catch below
					// shows the raw body instead.
					result.setMessage(json.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
					// keep the error's own message
				} catch (JSONException e) {
					// A body that is not JSON, or that lacks res_str, becomes the message as-is.
					result.setStatusCode(400);
					try {
						String responseBody = new String(error.networkResponse.data,
								"UTF-8");
						result.setMessage(responseBody);
					} catch (UnsupportedEncodingException e1) {
						result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
			} else {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			// Auth failures read res_str the same way, but fall back to the unauthorized string
			// instead of the raw body.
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
			// Any other VolleyError subtype gets the generic could-not-process message.
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		// Both callbacks report only when a listener is set.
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

			// The cast assumes the request delivers the body as a String, and the whole body is
			// parsed with no resp field to unwrap.
			result = parser.parseResponseWithData((String) response);
			result.setStatusCode(200);
		} catch (JSONException e) {
			// An unparseable body gives a 400 result carrying the exception text as both message
			// and body.
			result = new ApiResponse();
			result.setStatusCode(400);
			result.setMessage(e.getMessage());
			result.setResponseBody(e.getMessage());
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
