/*
 * Sends a Volley PUT with a five-minute timeout and no retries, using a supplied headers map when
 * there is one and the application's headers otherwise. The body is a JSON object for the body
 * constructor, else the form encoding of params. deliverResponse wraps the reply text as "resp" in
 * a JSONObject for the listener whatever the status, and errors are only logged and passed on.
 * Each outcome records a requestResponse analytics event and an HttpLogger entry tied to one
 * random requestId.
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
import com.melrodex.utils.HttpLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelrodexPutRequest extends Request<NetworkResponse> {
	private final Response.Listener<Object> listener;
	private MelrodexApplication app;
	private JSONObject jsonBody;
	private HashMap<String, String> params;
	private HashMap<String, String> headers;
	private JSONArray jsonArrayBody;
	private String requestId = UUID.randomUUID().toString();

	@Override
	public Map<String, String> getHeaders() {
		// A headers map given to the constructor replaces the application's headers entirely; the
		// two are not merged.
		return headers == null ? app.getRequestHeaders() : headers;
	}

	public MelrodexPutRequest(Response.Listener listener, String url, HashMap<String, String> params,
							Activity activity) {
		super(Method.PUT, url, (Response.ErrorListener) listener);
		this.listener = listener;
		this.params = params;
		this.app = (MelrodexApplication) activity.getApplication();
		// 300000 ms is a five-minute timeout; the zero means a failed request is not sent again.
		setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		HttpLogger.logMapRequest(getUrl(), params, requestId);
	}

	public MelrodexPutRequest(Response.Listener listener, String url, HashMap<String, String> params,
							Application application) {
		super(Method.PUT, url, (Response.ErrorListener) listener);
		this.listener = listener;
		this.params = params;
		this.app = (MelrodexApplication) application;
		setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		HttpLogger.logMapRequest(getUrl(), params, requestId);
	}

	public MelrodexPutRequest(Response.Listener listener, String url, HashMap<String, String> params,
							Application application,HashMap<String,String> headers) {
		super(Method.PUT, url, (Response.ErrorListener) listener);
		this.listener = listener;
		this.params = params;
		this.app = (MelrodexApplication) application;
		this.headers = headers;
		setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		HttpLogger.logMapRequest(getUrl(), params, requestId);
	}

	public MelrodexPutRequest(Response.Listener listener, String url, Activity activity, JSONObject body) {
		super(Method.PUT, url, (Response.ErrorListener) listener);
		this.listener = listener;
		this.app = (MelrodexApplication) activity.getApplication();
		setRetryPolicy(new DefaultRetryPolicy(300000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// This constructor leaves params null, so getParams falls back to the base class and
		// logRequest reports no parameter names.
		this.jsonBody = body;
		HttpLogger.logJsonRequest(getUrl(), body, requestId);
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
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
			// Unlike the POST request, no response headers are copied and every status is handled
			// alike.
			resp.put("resp", respStr);
			logRequest(respStr);
			HttpLogger.logResponseJson(respStr, getUrl(), requestId);
		} catch (JSONException e) {
		}
		// Reached even if building the JSON failed, so the listener always receives a JSONObject.
		listener.onResponse(resp);

	}

	/**
	 * Logs the request, its parameter names, header names and result length as a "requestResponse"
	 * event.
	 * @param result
	 */
	public void logRequest(String result){
		try{
			Map<String, String> params = new HashMap<String, String>();
			params.put("type","PUT");
			params.put("url",getUrl());
			// These are the constructor's form keys, and only their names go to analytics, never
			// their values.
			Map<String, String> requestParams = getParams();
			if(requestParams != null){
				params.put("params",new JSONArray(requestParams.keySet()).toString());
			}
			if(getHeaders()!=null){
				JSONArray headerNames = new JSONArray(getHeaders().keySet());
				params.put("header",headerNames.toString());
			}
			if(result != null){
				params.put("response", String.valueOf(result.length()));
			}
			Analytics.track("requestResponse",params);
		}catch (Exception e){

		};
	}


	@Override
	public byte[] getBody() throws AuthFailureError {
		String body;
		// Order of precedence: JSON object, then JSON array, then the form-encoded params from
		// getParams.
		if (jsonBody != null)
			body = jsonBody.toString();
		else if (jsonArrayBody != null)
			body = jsonArrayBody.toString();
		else
			return super.getBody();
		return body.getBytes();
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(
			NetworkResponse response) {
		try {
			// The raw response is passed through as the result; only the cache entry is derived
			// from its headers.
			return Response.success(response,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		// No 401 handling or logout here, unlike the POST request; the error is only logged and
		// returned as given.
		logRequest(volleyError.getLocalizedMessage());
		HttpLogger.logResponse(volleyError.getLocalizedMessage(), getUrl(), requestId);
		return volleyError;
	}
}
