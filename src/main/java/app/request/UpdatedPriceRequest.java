/*
 * Asks the server for an updated price tied to a preference id. It sends a GET with that id as the
 * only parameter as soon as the object is constructed. Volley then calls onResponse or
 * onErrorResponse, which turn the outcome into an ApiResponse marked 200 or 400. The result goes,
 * with requestId, to the constructing activity through ItemChangeListener.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatedPriceRequest implements Response.Listener, Response.ErrorListener {


	private Activity activity;
	private int requestId = 0;
	private ItemChangeListener listener;
	private ApiResponse result;
	String preferenceId;


	protected ProgressDialog progressDialog;
	public UpdatedPriceRequest(Activity activity, int requestId, String preferenceId)
	{
		this.activity = activity;
		// The activity must implement ItemChangeListener; otherwise this cast throws
		// ClassCastException.
		this.listener = (ItemChangeListener)activity;
		this.requestId = requestId;
		// Assigned before the request is queued because buildParams reads it when the request is
		// built.
		this.preferenceId = preferenceId;

		VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "travel/v1/updated_price/",buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
	}

	private HashMap<String,String> buildParams()
	{
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("preference_id",preferenceId);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError || error instanceof NoConnectionError)
		{
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		}
		else if (error instanceof ServerError) {
			int statusCode = error.networkResponse.statusCode;
			// Unlike the sibling classes, server errors split three ways. A 400 or 401 reads
			// res_str or the raw body, a 500 gets the generic string, and any other status only
			// sets 400.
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
			else if (statusCode==500)
			{
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}
			else
			{
				// No message is set here, so it keeps Volley's error message from the top of the
				// method. A 404, for example, reaches the listener as status 400 with that text.
				result.setStatusCode(400);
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
			// The success body goes through parseResponse rather than parseResponseWithData. On a
			// JSONException the result is 400 with the generic message and no body.
			result = parser.parseResponse((String) response);
			result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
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
}
