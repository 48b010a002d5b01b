/*
 * Looks up one transaction type by id with a GET request and passes the parsed result to the
 * calling activity. The constructor sends the request at once, with the id as a parameter and
 * headers from the application object. Volley then calls back onResponse or onErrorResponse on
 * this object, which sets status 200 on success or 400 on failure and forwards the result to
 * onItemChanged with the stored requestCode. The constructor creates no dialog of its own, so the
 * dismissal steps act only if progressDialog has been set some other way.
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

public class TransactionTypeRequest implements Response.Listener, Response.ErrorListener{

	private Activity activity;
	private ApiResponse response;
	private ItemChangeListener callback;
	protected ProgressDialog progressDialog;
	private int requestCode = 0;
	private String typeId;

	public TransactionTypeRequest(Activity activity, int requestCode, String typeId) {
		this.activity = activity;
		// The activity must implement ItemChangeListener, and its application must be a
		// MelrodexApplication, or the casts throw.
		this.callback = (ItemChangeListener) activity;
		this.requestCode = requestCode;
		// typeId must be stored before buildParams is called on the next line, because buildParams
		// reads it.
		this.typeId = typeId;
		// The URL path is fixed, and the type id travels only as the "id" parameter.
		ApiGetRequest request = new ApiGetRequest(this, SmsConstants.apiBaseUrl + 
				"transaction/v1/transactiontype/id/", buildParams(), ((MelrodexApplication)activity.getApplication())
				.getRequestHeaders());
		VolleySingleton.getInstance(activity).addToRequestQueue(request);
		return;
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", typeId);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError e) {
		response = new ApiResponse();
		response.setMessage(e.getMessage());
		// The body keeps the error's own message in every branch, because none of the branches
		// below overwrites it.
		response.setResponseBody(e.getMessage());
		// Errors of type TimeoutError or NoConnectionError get a fixed connection message with status 400.
		if(e instanceof TimeoutError || e instanceof NoConnectionError){
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");	
		}
		else if (e instanceof ServerError) {
			// For e.networkResponse.statusCode of 400 or 401, "res_str" is preferred, with the raw UTF-8 body as
			// fallback; 500 and other codes map to the could-not-process string.
			if (e.networkResponse.statusCode == 400
					|| e.networkResponse.statusCode == 401) {
				try {
					JSONObject json = new JSONObject(new String(
							e.networkResponse.data, "UTF-8"));
					response.setStatusCode(400);
					// getString throws when "res_str" is missing, so a body like {"detail":"x"} is
					// passed on as raw text.
					response.setMessage(json
							.getString("res_str"));
				} catch (JSONException e1) {
					response.setStatusCode(400);
					try {
						response.setMessage(new String(
								e.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e2) {
						response.setMessage(activity.getResources().getString(
								R.string.error_could_not_process));
					}
				} catch (UnsupportedEncodingException e1) {
				}
			} else {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(
						R.string.error_could_not_process));
			}
		} else if (e instanceof AuthFailureError) {
			// For AuthFailureError, a JSON body supplies "res_str"; otherwise the unauthorized string is
			// used.
			try {
				JSONObject json = new JSONObject(new String(
						e.networkResponse.data, "UTF-8"));
				response.setStatusCode(400);
				response.setMessage(json.getString("res_str"));
			} catch (JSONException e1) {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(
						R.string.error_unauthorized));
			} catch (UnsupportedEncodingException e1) {
			}
		} else {
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(
					R.string.error_could_not_process));
		}
		if (callback != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception de) {
				}
			}
			callback.onItemChanged(response, requestCode);
		}
	}

	@Override
	public void onResponse(Object result) {
		try {
			ResponseParser parser = new ResponseParser();
			// The cast assumes the GET request delivers the body as a String.
			response = parser.parseResponseWithData((String) result);
			response.setStatusCode(200);
		} catch (JSONException e) {
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			// On a parse failure, the body holds the parser's error text, while the message holds
			// the generic string.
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
