/*
 * Fetches the authentication mode for a user by sending a GET request as soon as the object is
 * constructed. The request carries the user id, an optional mobile extension and the application's
 * request headers. Volley then calls back into onResponse or onErrorResponse. Each builds an
 * ApiResponse with status 200 on success or 400 on failure and hands it to the calling activity's
 * onItemChanged, together with the request code the caller passed in, so one activity can tell
 * several requests apart.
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
import android.preference.PreferenceManager;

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

public class AuthModeRequest implements  Response.Listener, Response.ErrorListener {


	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	private ApiResponse result;
	String userId;
	String mobileExtension;

	protected ProgressDialog progressDialog;
	public AuthModeRequest(Activity activity, int requestCode, String login_id, String alternate_mobile_ext)
	{
		this.activity = activity;
		// The activity doubles as the result listener, so it must implement ItemChangeListener or
		// this cast throws ClassCastException.
		this.listener = (ItemChangeListener)activity;
		this.requestCode = requestCode;
		// userId and mobileExtension are assigned before the request is queued below because
		// buildParams reads them while it builds the query.
		this.userId = login_id;
		PreferenceManager.getDefaultSharedPreferences(activity);
		this.mobileExtension = alternate_mobile_ext;


		VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/fetchauthmode/",buildParams(), ((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
	}

	private HashMap<String,String> buildParams()
	{
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("user",userId);
		// The extension is optional: when it is null the key is left out, so the map holds either
		// one or two entries.
		if(mobileExtension != null)
			params.put("mobile_extension",mobileExtension);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The message and body start as Volley's own error message; most branches below overwrite
		// the message, and the original text survives only where a branch leaves it untouched.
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
			// Only 400 and 401 bodies are read. A JSON body such as {"res_str":"Invalid user"}
			// gives the message Invalid user, while a body that is not JSON is passed through as
			// the message verbatim. Any other server status gets the generic could-not-process
			// string.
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
			// Any exception from dismissing the dialog is swallowed so the listener is still
			// notified.
			if(progressDialog != null)
			{
				try {
					progressDialog.dismiss();
				}
				catch (Exception e){}
			}
			listener.onItemChanged(result,requestCode);
		}
	}


	@Override
	public void onResponse(Object response) {
		try {
			ResponseParser parser = new ResponseParser();
			// The body is expected as a String. A JSONException from parsing becomes a 400 result
			// that carries the exception message in both the message and the body.
			result = parser.parseResponseWithData((String) response);
			result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			result.setStatusCode(400);
			result.setMessage(e.getMessage());
			result.setResponseBody(e.getMessage());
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
			listener.onItemChanged(result,requestCode);
		}
	}
}
