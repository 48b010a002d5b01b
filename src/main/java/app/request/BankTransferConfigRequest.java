/*
 * Loads the bank transfer configuration through a GET request that is queued from the constructor
 * while a progress dialog is shown. The request has no query parameters and carries the
 * application's request headers. Volley then calls onResponse or onErrorResponse. Both build an
 * ApiResponse with status 200 on success or 400 on failure, dismiss the dialog and pass the
 * result, with requestId, to the listener the caller supplied.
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

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BankTransferConfigRequest implements Response.Listener, Response.ErrorListener {


	private Activity activity;
	private int requestId = 0;
	private ItemChangeListener listener;
	private ApiResponse result;
	protected ProgressDialog progressDialog;

	/**
	 * Unlike the variants that cast the activity, this one takes the listener separately, so the
	 * activity only supplies context, resources and the application headers.
	 */
	public BankTransferConfigRequest(Activity activity, ItemChangeListener listener, int requestId){
		this.activity = activity;
		this.listener = listener;
		this.requestId = requestId;

		// The dialog is shown before the request is queued, so it is already on screen when either
		// callback dismisses it. It is dismissed only on the path where a listener is set.
		progressDialog = ProgressDialog.show(activity,AppUtils.getFlexText("31","Fetching expense types."),"Please wait...");
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "wallet/v1/banktransferconfiguration/",buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
	}

	/**
	 * Returns an empty map, so the GET carries no parameters.
	 */
	private HashMap<String,String> buildParams()
	{
		HashMap<String,String> params = new HashMap<String, String>();

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		// Timeouts and lost connections are folded into one fixed message. The caller reads
		// failure from the 400 status and the detail from the message.
		if (error instanceof TimeoutError || error instanceof NoConnectionError)
		{
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		}
		else if (error instanceof ServerError) {
			int statusCode = error.networkResponse.statusCode;
			// For example, a 400 with the body {"res_str":"Limit reached"} yields the message
			// Limit reached. A 401 with a plain-text body yields that text, and a 503 yields the
			// generic could-not-process string.
			if (statusCode == 400 || statusCode==401)
			{
				try {
					String responseBody = new String(error.networkResponse.data, "UTF-8");
					JSONObject jsonObject = new JSONObject(responseBody);
					String res_str= jsonObject.getString("res_str");
					result.setStatusCode(400);
					result.setMessage(res_str);
				} catch (UnsupportedEncodingException e) {
				} catch (JSONException jsonerror) {
					result.setStatusCode(400);
					try {
						String responseBody = new String(error.networkResponse.data, "UTF-8");
						result.setMessage(responseBody);
					} catch (UnsupportedEncodingException e) {
						result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
			}
			else
			{
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
		}
		else if (error instanceof AuthFailureError) {
			try {
				String responseBody = new String(error.networkResponse.data, "UTF-8");
				JSONObject jsonObject = new JSONObject(responseBody);
				String res_str= jsonObject.getString("res_str");
				result.setStatusCode(400);
				result.setMessage(res_str);
			} catch (UnsupportedEncodingException e) {
			} catch (JSONException jsonerror) {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			}
		}
		else
		{
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		// Propagate
		if(listener != null)
		{
			if(progressDialog != null)
			{
				try {
					progressDialog.dismiss();
				}
				catch (Exception e){}
			}
			listener.onItemChanged(result,requestId);
		}
	}


	@Override
	public void onResponse(Object response) {
		try {
			ResponseParser parser = new ResponseParser();
			result = parser.parseResponseWithData((String) response);
			result.setStatusCode(200);
		} catch (JSONException e) {
			// A parse failure gives the generic could-not-process string as the message, while the
			// parser's exception text is kept in the response body.
			result = new ApiResponse();
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			result.setResponseBody(e.getMessage());
		}
		if(listener != null)
		{
			if(progressDialog != null)
			{
				try {
					progressDialog.dismiss();
				}
				catch (Exception e){}
			}
			listener.onItemChanged(result,requestId);
		}
	}
}
