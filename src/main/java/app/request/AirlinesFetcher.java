/*
 * Fetches the airlines data with a GET request as soon as an instance is built and reports the
 * outcome to the owning activity as an ApiResponse. The constructor queues the request with the
 * application's request headers. Volley later calls onResponse or onErrorResponse, which fill the
 * shared response field and pass it on with the caller's request code. Success is marked 200 and
 * every handled failure 400, so a caller tells results apart by status code and requestCode.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class AirlinesFetcher implements Response.Listener, Response.ErrorListener {
	
	private Activity activity;
	private ApiResponse response;
	private ItemChangeListener callback;
	protected ProgressDialog progressDialog;
	
	private int requestCode = 0;

	public AirlinesFetcher(Activity act, int requestCode) {
		this.activity = act;
		// The activity must implement ItemChangeListener, or this cast throws ClassCastException
		// before any request is queued.
		this.callback = (ItemChangeListener) act;
		this.requestCode = requestCode;
		// The request is queued inside the constructor, so creating the object starts it, and
		// results arrive later through the listener.
		VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "travel/v1/airlines_data/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders(), activity));
	}

	/**
	 * Returns an empty map, so this request adds no parameters of its own.
	 */
	private HashMap<String, String> buildParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		return map;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// Volley's text is stored as both message and body first, and the branches below replace
		// only the message, so the body keeps that text.
		response = new ApiResponse();
		response.setMessage(error.getMessage());
		response.setResponseBody(error.getMessage());
		// For TimeoutError and NoConnectionError, a fixed connection message is reported with 400.
		if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			// A 400 or 401 body is decoded as UTF-8 and its "res_str" is shown. A body that is not
			// JSON, or lacks "res_str", is shown as raw text, and any other server code gives the
			// generic could-not-process string.
			if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
				try {
					JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					response.setStatusCode(400);
					response.setMessage(jsonObject.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
				} catch (JSONException e) {
					response.setStatusCode(400);
					try {
						response.setMessage(new String(error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
			} else {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			// For AuthFailureError, a JSON body's "res_str" is shown. A non-JSON body gives the
			// unauthorized string.
			try {
				JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
				response.setStatusCode(400);
				response.setMessage(jsonObject.getString("res_str"));
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException e) {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		// Without a listener the result is dropped. Any progress dialog is dismissed first, and an
		// exception from dismiss is swallowed so the listener is still called.
		if (callback != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			callback.onItemChanged(response, requestCode);
		}
	}

	@Override
	public void onResponse(Object result) {
		try {
			// The result must be a String, and status 200 is set only after ResponseParser has
			// built the ApiResponse.
			response = new ResponseParser().parseResponseWithData((String) result);
			response.setStatusCode(200);
		} catch (JSONException e) {
			// On a parse failure the exception text becomes both message and body, with status
			// 400.
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(e.getMessage());
			response.setResponseBody(e.getMessage());
		}
		if (callback != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			callback.onItemChanged(response, requestCode);
		}
	}

}
