/*
 * Fetches the country code list once, in the constructor, and passes the parsed result to the
 * activity as an ApiResponse with the caller's requestCode. The constructor queues the request
 * right away, so a callback may run at any point after construction returns. onResponse and
 * onErrorResponse both store their outcome in the shared result field and then notify the listener
 * the same way. Error mapping turns most failures into status 400, but keeps 403 for
 * authentication failures.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

/**
 * Fetches country codes with a GET carrying no query parameters. Request headers come from the
 * application context, which must be a MelrodexApplication. The activity must implement
 * ItemChangeListener.
 */
public class CountryCodeNetwork implements Response.Listener, Response.ErrorListener {

	/**
	 * Nothing shown assigns this field, so the callbacks dismiss it only if some other code sets
	 * it.
	 */
	protected ProgressDialog progressDialog;
	private Activity activity;

	private int requestCode = 0;
	private ApiResponse result;
	private ItemChangeListener listener;

	/**
	 * Queues the request before returning. The activity's application context must be the
	 * application class, or the header cast throws.
	 */
	public CountryCodeNetwork(Activity activity, int requestCode) {

		this.activity = activity;
		this.listener = (ItemChangeListener) this.activity;
		this.requestCode = requestCode;

		VolleySingleton.getInstance(activity).addToRequestQueue(
				new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/countrycode/", buildParams(),
                        (((MelrodexApplication) this.activity.getApplicationContext()).getRequestHeaders())));
	}

	/**
	 * Returns a new, empty map every time.
	 */
	private HashMap<String, String> buildParams() {

		HashMap<String, String> params = new HashMap<String, String>();
		return params;

	}

	/**
	 * A timeout or a missing connection gives "Internet connection issue." with status 400. For a
	 * server 400 or 401, res_str from the JSON body becomes the message, or the raw body if it is
	 * not JSON. An auth failure keeps 403 if the server sent it and maps every other code to 400,
	 * which means it reads networkResponse, and that response must be present.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		this.result = new ApiResponse();
		this.result.setMessage(error.getMessage());
		this.result.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError) {
			this.result.setStatusCode(400);
			this.result.setMessage("Internet connection issue.");
		} else if (error instanceof NoConnectionError) {
			this.result.setStatusCode(400);
			this.result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 400) {
				try {
					JSONObject errorJson = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					this.result.setStatusCode(400);
					this.result.setMessage(errorJson.getString("res_str"));
				} catch (UnsupportedEncodingException ignored) {
				} catch (JSONException e) {
					this.result.setStatusCode(400);
					try {
						this.result.setMessage(new String(error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException encodingError) {
						this.result.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
					}
				}

			} else {
				this.result.setStatusCode(400);
				this.result.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			try {
				JSONObject errorJson = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
				if (error.networkResponse.statusCode == 403) {
					this.result.setStatusCode(403);
					this.result.setMessage(errorJson.getString("res_str"));
				} else {
					this.result.setStatusCode(400);
					this.result.setMessage(errorJson.getString("res_str"));
				}

			} catch (UnsupportedEncodingException ignored) {
			} catch (JSONException e) {
				if (error.networkResponse.statusCode == 403) {
					this.result.setStatusCode(403);
				} else {
					this.result.setStatusCode(400);
				}
				this.result.setMessage(this.activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			this.result.setStatusCode(400);
			this.result.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
		}
		if (listener != null) {
			if (this.progressDialog != null)
				try {
					this.progressDialog.dismiss();
				} catch (Exception e) {

				}
			this.listener.onItemChanged(this.result, this.requestCode);
		}
	}

	/**
	 * The response must be a String. If parsing fails, both the message and the body hold the
	 * exception's message under status 400.
	 */
	@Override
	public void onResponse(Object response) {
		try {
			String dataString = (String) response;
			ResponseParser parser = new ResponseParser();
			this.result = parser.parseResponse(dataString);
			this.result.setStatusCode(200);
		} catch (JSONException e) {
			this.result = new ApiResponse();
			this.result.setStatusCode(400);
			this.result.setMessage(e.getMessage());
			this.result.setResponseBody(e.getMessage());
		}
		if (listener != null) {
			if (this.progressDialog != null)
				try {
					this.progressDialog.dismiss();
				} catch (Exception e) {

				}
			this.listener.onItemChanged(this.result, this.requestCode);
		}
	}
}
