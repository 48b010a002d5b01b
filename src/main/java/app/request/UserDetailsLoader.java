/*
 * Fetches user details from the user-additional-details endpoint with one GET request and reports
 * the parsed ApiResponse, tagged with the caller's request code, to an ItemChangeListener. The two
 * constructors differ only in who listens. In one it is the Activity itself; in the other it is a
 * Fragment, while the Activity still supplies the application, the queue and the string resources.
 * onResponse runs the body through ResponseParser.parseResponseWithData and marks it 200, and
 * onErrorResponse maps each VolleyError kind to status 400 with a message. No progress dialog is
 * created, so both callbacks skip dismissal.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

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
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsLoader implements Response.Listener, Response.ErrorListener {
	private ApiResponse responseModel;
	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	protected ProgressDialog progressDialog;

	public UserDetailsLoader(Activity activity, int requestNumber) {
		this.activity = activity;
		// Throws ClassCastException right away if the Activity does not implement
		// ItemChangeListener.
		this.listener = (ItemChangeListener) activity;
		this.requestCode = requestNumber;

		MelrodexApplication app = (MelrodexApplication) this.activity.getApplication();
		String baseUrl = SmsConstants.apiBaseUrl + "access/v1/user-additional-details/";
		VolleySingleton.getInstance(activity).addToRequestQueue(
				new ApiGetRequest(this, baseUrl, createParams(), app
						.getRequestHeaders()));

	}

	/**
	 * Here the Fragment must implement ItemChangeListener. activity must be non-null, since it is
	 * used for getApplication below and for resources in the callbacks.
	 */
	public UserDetailsLoader(Fragment fragment, Activity activity, int requestNumber) {
		this.listener = (ItemChangeListener) fragment;

		this.requestCode = requestNumber;
		this.activity = activity;
		MelrodexApplication app = (MelrodexApplication) this.activity.getApplication();
		String baseUrl = SmsConstants.apiBaseUrl + "access/v1/user-additional-details/";
		// Queues the same request as the other constructor; only the listener differs.
		VolleySingleton.getInstance(activity).addToRequestQueue(
				new ApiGetRequest(this, baseUrl, createParams(), app
						.getRequestHeaders()));

	}

	private HashMap<String, String> createParams() {
		HashMap<String, String> params = new HashMap<>();

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		responseModel = new ApiResponse();
		responseModel.setMessage(error.getMessage());
		responseModel.setResponseBody(error.getMessage());
		// Status is 400 on every path; the message and body start as Volley's error text before
		// the branches refine the message.
		if (error instanceof TimeoutError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (error instanceof NoConnectionError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			if (error.networkResponse.statusCode == 400
					|| error.networkResponse.statusCode == 401) {
				try {
					// Example: a 400 body {"res_str":"Profile incomplete"} gives that text as the
					// message. A non-JSON body becomes the message verbatim through the inner
					// catch.
					JSONObject jsonObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					responseModel.setStatusCode(400);
					responseModel.setMessage(jsonObj.getString("res_str"));
				} catch (JSONException e) {
					responseModel.setStatusCode(400);
					try {
						responseModel.setMessage(new String(error.networkResponse.data,"UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				} catch (UnsupportedEncodingException e) {
				}

			} else {
				responseModel.setStatusCode(400);
				responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			try {
				// Auth failures fall back to the unauthorized string when res_str cannot be read.
				JSONObject jsonObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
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
			ResponseParser respParser = new ResponseParser();
			// The raw body is cast to String and parsed whole, unlike DraftDetailLoader, which
			// first unwraps a resp field.
			responseModel = respParser.parseResponseWithData((String) response);
			responseModel.setStatusCode(200);
		} catch (JSONException e) {
			// On a parse error only the status and the generic message are set; the exception text
			// is not kept in the body.
			responseModel = new ApiResponse();
			responseModel.setStatusCode(400);
			responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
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
