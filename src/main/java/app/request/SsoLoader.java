/*
 * Asks the SSO endpoint for a redirect URL for a given origin and hands it to the calling
 * Activity, which must implement ItemChangeListener. The constructor takes the application's
 * request headers, adds origin and referer set to ssoOrigin, and queues an ApiGetRequest. The
 * request's parameter map, built by createHeaders, carries a fixed source value and the domain.
 * onResponse puts redirect_url from the JSON reply into the response body with status 200;
 * onErrorResponse maps each VolleyError kind to status 400 and a message. No progress dialog is
 * shown, so the dismiss steps in both callbacks find it null and are skipped.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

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
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoLoader implements Response.Listener, Response.ErrorListener {
	private ApiResponse responseModel;
	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	protected ProgressDialog progressDialog;

	/**
	 * Used both for the origin and referer headers and for the domain parameter.
	 */
	String ssoOrigin;

	public SsoLoader(Activity activity, int requestNumber, String ssoOrigin) {
		this.activity = activity;
		// The cast throws ClassCastException if the Activity does not implement
		// ItemChangeListener.
		this.listener = (ItemChangeListener) activity;
		this.requestCode = requestNumber;
		this.ssoOrigin = ssoOrigin;
		PreferenceManager.getDefaultSharedPreferences(activity);
		MelrodexApplication app = (MelrodexApplication) this.activity
				.getApplication();
		String baseUrl = SmsConstants.apiBaseUrl + "access/v2/sso/";
		// The two headers added below hold the same value as the domain entry that createHeaders
		// builds.
		Map<String, String> headerMap = app.getRequestHeaders();
		headerMap.put("origin", ssoOrigin);
		headerMap.put("referer", ssoOrigin);
		VolleySingleton.getInstance(this.activity).addToRequestQueue(
				new ApiGetRequest(this, baseUrl, createHeaders(), headerMap));
	}

	private HashMap<String, String> createHeaders() {
		// Despite its name, this map is passed in the parameter slot of ApiGetRequest, the one the
		// other loaders fill from createParams; the header map is the last argument.
		HashMap<String, String> headers = new HashMap<>();
		headers.put("source", "expense-android");
		headers.put("domain", ssoOrigin);
		return headers;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		responseModel = new ApiResponse();
		responseModel.setMessage(error.getMessage());
		responseModel.setResponseBody(error.getMessage());
		// Each failure path sets status 400; the message and body start as Volley's error text.
		if (error instanceof TimeoutError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (error instanceof NoConnectionError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			// Only 400 and 401 bodies are parsed for "res_str". Other statuses get the generic text.
			if (error.networkResponse.statusCode == 400
					|| error.networkResponse.statusCode == 401) {
				try {
					// Example: a 401 body {"res_str":"Unknown domain"} ends as status 400 with
					// message Unknown domain. A non-JSON body is used as the message as is.
					JSONObject jsonObj = new JSONObject(new String(
							error.networkResponse.data, "UTF-8"));
					responseModel.setStatusCode(400);
					responseModel.setMessage(jsonObj.getString("res_str"));
				} catch (JSONException e) {
					responseModel.setStatusCode(400);
					try {
						responseModel.setMessage(new String(
								error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						responseModel
								.setMessage(activity.getResources().getString(
										R.string.error_could_not_process));
					}
				} catch (UnsupportedEncodingException e) {
				}

			} else {
				responseModel.setStatusCode(400);
				responseModel
						.setMessage(activity.getResources().getString(
								R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			try {
				// Auth failures with no parseable res_str get the unauthorized string.
				JSONObject jsonObj = new JSONObject(new String(
						error.networkResponse.data, "UTF-8"));
				responseModel.setStatusCode(400);
				responseModel.setMessage(jsonObj.getString("res_str"));
			} catch (JSONException e) {
				responseModel.setStatusCode(400);
				responseModel.setMessage(activity.getResources().getString(
						R.string.error_unauthorized));
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			responseModel.setStatusCode(400);
			responseModel.setMessage(activity.getResources().getString(
					R.string.error_could_not_process));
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

	@Override
	public void onResponse(Object response) {
		try {
			// A new model is made before parsing, so the success path never reuses one left by an
			// earlier callback.
			responseModel = new ApiResponse();
			JSONObject result = new JSONObject((String) response);
			// getString throws JSONException when redirect_url is absent. Control then goes to the
			// catch, which sets the generic message and keeps the exception text as the body.
			String string = result.getString("redirect_url");
			if (string != null) {
				// The redirect URL travels in the response body field, not in the message.
				responseModel.setResponseBody(string);
				responseModel.setStatusCode(200);
			} else {
				responseModel.setStatusCode(400);
				responseModel.setMessage(activity.getResources().getString(
						R.string.error_could_not_process));
			}
		} catch (JSONException e) {
			responseModel = new ApiResponse();
			responseModel.setStatusCode(400);
			responseModel.setMessage(activity.getResources().getString(
					R.string.error_could_not_process));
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
