/*
 * Sends a Volley POST of form parameters, with headers fetched from the application each time
 * Volley asks for them. On success the raw NetworkResponse passes through parseNetworkResponse to
 * deliverResponse, which wraps the reply text and some response headers into a JSONObject for the
 * listener. Failures pass through parseNetworkError, which on a 401 logs the user out when the
 * request came from an EverythingDotMe activity. Both paths record a requestResponse analytics
 * event and an HttpLogger entry tied to one random requestId.
 */
package app.network;

import app.tracking.events.Analytics;
import android.app.Activity;
import android.app.Application;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.HttpLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelrodexPostRequest extends Request<NetworkResponse> {
	private final Response.Listener<Object> listener;
	private HashMap<String, String> params;
	private JSONObject jsonBody;
	private MelrodexApplication app;
	/**
	 * Generated once per instance so the request log, response log and error log entries for this
	 * call can be matched to each other.
	 */
	private String requestId = UUID.randomUUID().toString();
	Activity activity;

	@Override
	public Map<String, String> getHeaders() {
		return app.getRequestHeaders();
	}

	public MelrodexPostRequest(Response.Listener listener, String url,
			HashMap<String, String> params, Activity activity) {
		// The listener is cast to Response.ErrorListener, so the object passed must implement both
		// listener interfaces or construction fails with a ClassCastException.
		super(Method.POST, url, (Response.ErrorListener) listener);
		this.listener = listener;
		this.params = params;
		this.activity = activity;
		this.app = (MelrodexApplication) activity.getApplication();
		// A 60000 ms timeout with zero retries, so a slow request fails once after a minute
		// instead of being sent again.
		setRetryPolicy(new DefaultRetryPolicy(60000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		HttpLogger.logMapRequest(getUrl(), params, requestId);
	}

	public MelrodexPostRequest(Response.Listener listener, String url,
			HashMap<String, String> params, Activity activity,int timeout) {
		super(Method.POST, url, (Response.ErrorListener) listener);
		this.listener = listener;
		this.params = params;
		this.activity = activity;
		this.app = (MelrodexApplication) activity.getApplication();
		setRetryPolicy(new DefaultRetryPolicy(timeout, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		HttpLogger.logMapRequest(getUrl(), params, requestId);
	}

	public MelrodexPostRequest(Response.Listener listener, String url,
			HashMap<String, String> params, Application application) {
		// This form leaves activity null, so parseNetworkError never triggers the logout for
		// requests built from an Application.
		super(Method.POST, url, (Response.ErrorListener) listener);
		this.listener = listener;
		this.params = params;
		this.app = (MelrodexApplication) application;
		setRetryPolicy(new DefaultRetryPolicy(60000, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		HttpLogger.logMapRequest(getUrl(), params, requestId);
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley's default getBody form-encodes whatever this returns; a null params map falls
		// back to the base class.
		if (params != null)
			return params;
		else
			return super.getParams();
	}

	@Override
	protected void deliverResponse(NetworkResponse response) {
		int statusCode = response.statusCode; // getting HTTP CODE for the
												// response
		JSONObject resp = new JSONObject();
		try {
			String respStr = new String(response.data);
			// Only 200 and 201 also copy the MELRODEX-CID and MELRODEX-TOKEN response headers into the
			// result.
			if (statusCode != 200 && statusCode != 201) {
				resp.put("resp", respStr);
			} else {
				resp.put("resp", respStr);
				// Example: a 201 carrying MELRODEX-CID: abc yields {"resp": body, "melrodex-cid":
				// "abc"}; a missing header just leaves its key out.
				if (response.headers.containsKey("MELRODEX-CID")) {
					resp.put("melrodex-cid", response.headers.get("MELRODEX-CID"));
				}
				if (response.headers.containsKey("MELRODEX-TOKEN")) {
					resp.put("melrodex-token", response.headers.get("MELRODEX-TOKEN"));
				}
			}
			logRequest(respStr);
			HttpLogger.logResponseJson(respStr, getUrl(), requestId);
		} catch (JSONException e) {
		}
		// Reached even if a put failed, so the listener always gets a JSONObject, possibly with
		// fewer keys.
		listener.onResponse(resp);

	}

	/**
	 * Logs the request, its parameter names, header names and result length as a "requestResponse"
	 * event.
	 * 
	 * @param result
	 */
	public void logRequest(String result) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("type", "POST");
			params.put("url", getUrl());
			Map<String, String> requestParams = getParams();
			if (requestParams != null) {
				params.put("params", new JSONArray(requestParams.keySet()).toString());
			}
			if (getHeaders() != null) {
				JSONArray headerNames = new JSONArray(getHeaders().keySet());
				params.put("header", headerNames.toString());
			}
			if (result != null) {
				// Only the length of the result is recorded, not its text; for an error this is
				// the length of Volley's message.
				params.put("response", String.valueOf(result.length()));
			}
			Analytics.track("requestResponse", params);
		} catch (Exception e) {

		}
		;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		if (jsonBody != null)
			return jsonBody.toString().getBytes();
		else
			return super.getBody();
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(
			NetworkResponse response) {
		try {
			return Response.success(response,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		try {
			if (volleyError instanceof AuthFailureError) {
				if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401
						&& activity != null && activity instanceof EverythingDotMe) {
					// parseNetworkError runs on Volley's network thread, so the UI change and
					// logout are posted to the activity's UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((EverythingDotMe) activity).setSearchText("Please login again.");
							((EverythingDotMe) activity).logout();
						}
					});
				}
			}
			// Runs for every error type, after the optional logout; exceptions here are swallowed
			// so the original error is always returned.
			logRequest(volleyError.getLocalizedMessage());
			HttpLogger.logResponse(volleyError.getLocalizedMessage(), getUrl(), requestId);
		} catch (Exception e) {
		}
		return volleyError;
	}
}
