/*
 * Fetches the bank code list with one GET request and hands the outcome to an ItemChangeListener
 * as an ApiResponse. The constructor does all the work. It shows a progress dialog, builds the URL
 * from SmsConstants.apiBaseUrl, and queues an ApiGetRequest on the shared Volley queue, with this
 * object as both the success and the error listener. Volley then calls onResponse or
 * onErrorResponse. Each fills responseModel, dismisses the dialog, and reports to the listener
 * with the caller's requestCode, so one listener can tell several loaders apart.
 */
package app.request;

import android.app.ProgressDialog;
import android.content.Context;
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
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCodesLoader implements Response.Listener, Response.ErrorListener {
	private ApiResponse responseModel;
	private Context context;
	/**
	 * Echoed back unchanged in every listener callback; nothing else in this class reads it.
	 */
	private int requestCode = 0;
	private ItemChangeListener listener;
	/**
	 * Shown in the constructor and dismissed in whichever callback runs.
	 */
	protected ProgressDialog progressDialog;

	public BankCodesLoader(Context context, ItemChangeListener listener,
			int requestCode) {
		this.context = context;
		this.listener = listener;
		this.requestCode = requestCode;
		PreferenceManager.getDefaultSharedPreferences(context);
		// A title is given but no message, and false is passed as the indeterminate flag.
		progressDialog = ProgressDialog.show(context, "Please Wait", null,
				false);
		MelrodexApplication app = (MelrodexApplication) context
				.getApplicationContext();
		String baseUrl = SmsConstants.apiBaseUrl + "netbanking/bankcodes/";
		// Request headers come from the application object; the parameter map from createParams is
		// empty, so the endpoint gets no extra parameters.
		VolleySingleton.getInstance(this.context).addToRequestQueue(
				new ApiGetRequest(this, baseUrl, createParams(), app
						.getRequestHeaders()));

	}

	private HashMap<String, String> createParams() {
		HashMap<String, String> params = new HashMap<>();

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError response) {
		// A fresh model is made for each error. Its message and body start as the Volley error
		// text, and the branches below overwrite the message.
		responseModel = new ApiResponse();
		responseModel.setMessage(response.getMessage());
		responseModel.setResponseBody(response.getMessage());
		if (response instanceof TimeoutError) {
			// Every failure branch reports status 400, whatever the real HTTP status was, so
			// listeners can only tell success from failure by comparing against 200.
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (response instanceof NoConnectionError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (response instanceof ServerError) {
			// Only 400 and 401 carry a readable "res_str". Other statuses get the generic text.
			if (response.networkResponse.statusCode == 400
					|| response.networkResponse.statusCode == 401) {
				try {
					// Example: a 401 whose body is {"res_str":"Session expired"} ends with status
					// 400 and message Session expired. A body that is not JSON, or lacks res_str,
					// falls into the catch, and its raw text becomes the message.
					JSONObject jsonObj = new JSONObject(new String(response.networkResponse.data, "UTF-8"));
					responseModel.setStatusCode(400);
					responseModel.setMessage(jsonObj.getString("res_str"));
				} catch (JSONException e) {
					responseModel.setStatusCode(400);
					try {
						responseModel.setMessage(new String(response.networkResponse.data,"UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						responseModel.setMessage(context.getResources().getString(R.string.error_could_not_process));
					}
				} catch (UnsupportedEncodingException e) {
				}
			} else {
				// Example: a 500 server error skips body parsing and ends as status 400 with the
				// could-not-process string.
				responseModel.setStatusCode(400);
				responseModel.setMessage(context.getResources().getString(R.string.error_could_not_process));
			}
		} else if (response instanceof AuthFailureError) {
			try {
				// AuthFailureError reads the body the same way, but a JSON failure yields the
				// unauthorized string instead of the raw text.
				JSONObject jsonObj = new JSONObject(new String(response.networkResponse.data, "UTF-8"));
				responseModel.setStatusCode(400);
				responseModel.setMessage(jsonObj.getString("res_str"));
			} catch (JSONException e) {
				responseModel.setStatusCode(400);
				responseModel.setMessage(context.getResources().getString(R.string.error_unauthorized));
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			responseModel.setStatusCode(400);
			responseModel.setMessage(context.getResources().getString(R.string.error_could_not_process));
		}

		// Dismissal and delivery both depend on a listener having been passed; with a null
		// listener the result is dropped.
		if (listener != null) {
			// Here dismiss is wrapped in try, so a throw from it does not skip the listener call.
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}
			listener.onItemChanged(responseModel, requestCode);
		}
	}

	@Override
	public void onResponse(Object response) {
		try {
			ResponseParser respParser = new ResponseParser();
			// The request must deliver its body as a String for this cast to hold.
			responseModel = respParser.parseResponse((String) response);
			responseModel.setStatusCode(200);
		} catch (JSONException e) {
			// On malformed JSON the parser exception's text becomes both the message and the body.
			responseModel = new ApiResponse();
			responseModel.setStatusCode(400);
			responseModel.setMessage(e.getMessage());
			responseModel.setResponseBody(e.getMessage());
		}
		if (listener != null) {
			if (progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (IllegalArgumentException e) {
				}
			}
			listener.onItemChanged(responseModel, requestCode);
		}
	}
}
