/*
 * Fetches the settings for one workflow state with a GET request and passes the parsed result to
 * an ItemChangeListener. One constructor takes an explicit callback and the other casts the
 * activity. Both queue the request at once with headers taken from the application, and neither
 * shows a progress dialog. Volley then calls onResponse or onErrorResponse, each of which builds
 * an ApiResponse and passes it with requestId to the callback.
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
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import api.parser.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowStateListener implements Response.Listener, Response.ErrorListener {

	private ApiResponse response;
	private int requestId = 0;
	private Activity activity;
	private ItemChangeListener callback;
	protected ProgressDialog progressDialog;

	/**
	 * state is appended to the path as given, and this URL ends directly with it. The callback may
	 * be null, and then results are built but not delivered.
	 */
	public WorkflowStateListener(Activity activity, ItemChangeListener callback, String state, int requestId) {
		this.activity = activity;
		this.callback = callback;
		this.requestId = requestId;
		// Headers come from MelrodexApplication, so the activity's application must be that class
		// or the cast throws.
		VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/state-settings/" + state, buildEmptyParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
	}

	/**
	 * Same request as the other constructor, but the URL has a trailing slash after state and the
	 * activity itself must implement ItemChangeListener.
	 */
	public WorkflowStateListener(Activity activity, String state, int requestId) {
		this.activity = activity;
		this.callback = (ItemChangeListener) activity;
		this.requestId = requestId;
		VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "workflow/v1/state-settings/" + state + "/", buildEmptyParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
	}

	/**
	 * The state travels in the path, so the GET is given an empty parameter map.
	 */
	private HashMap<String, String> buildEmptyParams() {
		HashMap<String, String> params = new HashMap<>();
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Volley's message is the default; the branches below replace it for the error types they
		// recognise.
		this.response = new ApiResponse();
		this.response.setMessage(error.getMessage());
		this.response.setResponseBody(error.getMessage());
		// Every failure is reported as status 400, so the receiver tells only 200 from 400.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			this.response.setStatusCode(400);
			this.response.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError || error instanceof AuthFailureError) {
			if (error instanceof ServerError) {
				int statusCode = error.networkResponse.statusCode;
				// Codes other than 400 and 401 get the generic message.
				switch (statusCode) {
					case 400:
					case 401:
						try {
							// Example: a 401 with body {"res_str":"Session expired"} gives message
							// "Session expired"; a body that is not JSON is shown raw.
							JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
							this.response.setStatusCode(400);
							this.response.setMessage(obj.getString("res_str"));
						} catch (UnsupportedEncodingException ue) {
							// leaves the message set above
						} catch (JSONException je) {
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
			} else {
				// An auth failure without parseable res_str falls back to error_unauthorized.
				try {
					JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					this.response.setStatusCode(400);
					this.response.setMessage(obj.getString("res_str"));
				} catch (UnsupportedEncodingException ue) {
					// leaves the message set above
				} catch (JSONException je) {
					this.response.setStatusCode(400);
					this.response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
				}
			}

		} else {

			// Other VolleyError subtypes get the generic text.
			this.response.setStatusCode(400);
			this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		// The result is delivered only when a callback was given.
		if (callback != null) {
			if (progressDialog != null) {
				try { progressDialog.dismiss(); } catch (Exception ignored) {}
			}
			callback.onItemChanged(this.response, requestId);
		}
	}

	@Override
	public void onResponse(Object obj) {
		// The outer try also covers onItemChanged, so an exception thrown by the receiver, or a
		// ClassCastException from a non-String reply, stops here rather than reaching Volley.
		try {
			try {
				// The reply is parsed whole as a raw JSON string, with no "resp" wrapper unwrapped
				// first.
				String jsonStr = (String) obj;
				ResponseParser parser = new ResponseParser();
				response = parser.parseResponseWithData(jsonStr);

				response.setStatusCode(200);
			} catch (JSONException e) {
				// A parse failure becomes a 400 with the generic message, and the parser's error
				// text is kept in the body for diagnosis.
				response = new ApiResponse();
				response.setStatusCode(400);
				response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
				response.setResponseBody(e.getMessage());
			}

			if (callback != null) {
				if (progressDialog != null) {
					try { progressDialog.dismiss(); } catch (Exception ignored) {}
				}
				callback.onItemChanged(response, requestId);
			}
		} catch (Exception e) {
			// failures while handling the response are ignored
		}
	}
}
