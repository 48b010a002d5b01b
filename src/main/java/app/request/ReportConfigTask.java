/*
 * Loads the configuration of one report with a GET to report-config, sending the report id as the
 * report_id parameter. The calling activity must implement ItemChangeListener, and it receives the
 * outcome. The constructor shows a progress dialog and queues the request at once. Volley then
 * calls onResponse or onErrorResponse. Each stores an ApiResponse in the result field, dismisses
 * the dialog and passes the result and callbackId to the listener.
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
import com.melrodex.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfigTask implements Response.Listener, Response.ErrorListener {
	private ApiResponse result;
	private ItemChangeListener listener;
	private int callbackId = 0;
	private Activity activity;
	protected ProgressDialog progressDialog;
	private String reportId;

	public ReportConfigTask(Activity parentActivity, String id, int callbackId) {
		activity = parentActivity;
		// The activity must implement ItemChangeListener or this cast throws ClassCastException.
		listener = (ItemChangeListener) activity;
		this.callbackId = callbackId;
		// The id must be stored before buildParams runs below, because buildParams reads this
		// field.
		reportId = id;

		// The title comes from AppUtils.getFlexText, given a key and a fallback string, and
		// whichever callback runs dismisses the dialog.
		progressDialog = ProgressDialog.show(
				activity,
				AppUtils.getFlexText("31", "Fetching expense types."),
				"Please wait...");

		// The request headers come from the application, so the activity's application must be a
		// MelrodexApplication.
		VolleySingleton.getInstance(activity).addToRequestQueue(
				new ApiGetRequest(this, SmsConstants.apiBaseUrl
						+ "report/v1/report-config/", buildParams(),
						((MelrodexApplication) activity.getApplication())
								.getRequestHeaders()));
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The only parameter is the report id, sent under the key report_id.
		params.put("report_id", reportId);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		// The Volley message is the default message and body until a branch below overwrites the
		// message.
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError
				|| error instanceof NoConnectionError) {
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			final int status = error.networkResponse.statusCode;
			// 400 and 401 show the server's message. Other statuses get the generic message.
			if (status == 400 || status == 401) {
				JSONObject json;
				try {
					String responseBody = new String(error.networkResponse.data,
							"UTF-8");
					// If the body is not JSON or has no res_str, the JSONException catch below
					// uses the raw body as the message.
					json = new JSONObject(responseBody);
					result.setStatusCode(400);
					result.setMessage(json.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
					// keep the error's own message
				} catch (JSONException e) {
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
			// Auth failures show res_str when the body has it, and otherwise the unauthorized
			// string.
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
			// Error types not matched above get the generic could-not-process message.
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		// The callbacks report only when a listener is set, and the dialog is then dismissed
		// first.
		if (listener != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception ignored) {
				}
			}
			listener.onItemChanged(result, callbackId);
		}
	}

	@Override
	public void onResponse(Object response) {
		try {
			ResponseParser parser = new ResponseParser();
			// The response is cast to String and parsed whole, with no wrapper field to unwrap.
			result = parser.parseResponseWithData((String) response);
			result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			result.setStatusCode(400);
			// A parse failure shows the generic message to the user and keeps the exception text
			// only in the response body.
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			result.setResponseBody(e.getMessage());
		}
		if (listener != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception ignored) {
				}
			}
			listener.onItemChanged(result, callbackId);
		}
	}

}
