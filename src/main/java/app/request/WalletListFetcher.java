/*
 * Fetches the wallets of one user from the controlleduserwallets endpoint and hands them to an
 * activity or fragment as an ApiResponse. Either constructor stores the listener, user id and
 * request code and queues a GET with the application's headers, and only the activity form shows a
 * progress dialog. On success the body is the JSON text of the "res_data" array with status 200,
 * and every handled failure carries status 400.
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

import androidx.fragment.app.Fragment;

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

public class WalletListFetcher implements Response.Listener, Response.ErrorListener {
	
	private Activity activity;
	private ApiResponse response;
	private ItemChangeListener callback;
	protected ProgressDialog progressDialog;
	private int requestCode = 0;
	private String userId;

	public WalletListFetcher(Activity act, String userId, int requestCode) {

		this.activity = act;
		// The activity must implement ItemChangeListener, or this cast throws ClassCastException.
		this.callback = (ItemChangeListener) act;
		this.requestCode = requestCode;
		this.userId = userId;
		// The dialog has the title "Please Wait", no message and indeterminate set to false, and
		// it is dismissed in whichever callback runs.
		progressDialog = ProgressDialog.show(act,"Please Wait", null, false);
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/controlleduserwallets/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
	}

    public WalletListFetcher(Fragment fm, String userId, int requestCode) {

		// If the fragment has no activity, nothing is stored and no request is queued, so no
		// callback ever arrives.
		if (fm.getActivity() != null) {
			this.activity = fm.getActivity();
			// The fragment itself, not its activity, must implement ItemChangeListener, and no
			// progress dialog is shown on this path.
			this.callback = (ItemChangeListener) fm;
			this.requestCode = requestCode;
			this.userId = userId;
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/controlleduserwallets/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
		}
	}

    private HashMap<String, String> buildParams() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Both constructors assign userId before buildParams runs, and a null id is sent as a null
		// value.
		map.put("user_id", userId);
		return map;
    }
	
	/**
	 * Every handled failure is reported as 400. For AuthFailureError, a JSON body's "res_str" is used, and
	 * a non-JSON body gives the unauthorized string.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		// Volley's text is stored as message and body, and the branches change only the message.
		response = new ApiResponse();
		response.setMessage(error.getMessage());
		response.setResponseBody(error.getMessage());
		if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			// For a server 400 or 401, the "res_str" of the UTF-8 body is shown. It falls back to
			// the raw body text when the body is not JSON or lacks that key, and other server
			// codes show the generic string.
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
			// The String body is parsed here instead of through ResponseParser, and only the
			// "res_data" array is kept, as body text, with no message set. For
			// {"res_data":[{"id":1}]} the body becomes [{"id":1}].
			JSONObject jsonObject = new JSONObject((String) result);
			response = new ApiResponse();
			response.setResponseBody(jsonObject.getJSONArray("res_data").toString());
			response.setStatusCode(200);
		} catch (JSONException e) {
			// A body that is not JSON or lacks a "res_data" array gives status 400, the generic
			// string as message and the exception text as body.
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			response.setResponseBody(e.getMessage());
		}
		if (callback != null) {
			// Within this class only the activity constructor sets the dialog. It is dismissed
			// before the listener call, and an exception from dismiss is ignored.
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
