/*
 * Submits user feedback as a POST queued from the constructor. The parameters come from a
 * FeedbackModel plus fixed product and OS labels, the platform SDK level, the app version and a
 * JSON description of the device. The response is expected to be a JSON object whose resp field
 * holds the payload handed to ResponseParser. Results are set like those of the other request
 * classes, 200 on success and 400 on failure, and go to the listener with requestId, but only when
 * a listener has been set.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Build;
import android.util.Log;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.FeedbackModel;
import com.melrodex.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackRequest implements Response.Listener, Response.ErrorListener {

	/**
	 * Holds the Application rather than an Activity, so the error-string resources in
	 * onErrorResponse are looked up through it.
	 */
	private MelrodexApplication app;
	private FeedbackModel feedback;
	private int requestId = 0;
	private ItemChangeListener listener;
	private ApiResponse result;
	protected ProgressDialog progressDialog;
	public FeedbackRequest(Application app, FeedbackModel feedback, int requestId)
	{
		// The application must be a MelrodexApplication, otherwise this cast throws
		// ClassCastException.
		this.app = (MelrodexApplication)app;
		this.requestId = requestId;
		// feedback is assigned before the request line below because buildParams dereferences it;
		// a null model would throw NullPointerException there.
		this.feedback = feedback;

		VolleySingleton.getInstance(this.app).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/user-feedback/", buildParams(), this.app));
	}

	private HashMap<String,String> buildParams()
	{
		HashMap<String,String> params = new HashMap<String,String>();
		// The rating is converted with String.valueOf, so it travels as text like every other
		// value in the map.
		params.put("rating", String.valueOf(this.feedback.getRating()));
		params.put("feedback", this.feedback.getFeedback());
		params.put("module", this.feedback.getModule());
		params.put("product", "Expense");
		params.put("os", "Android");
		// The platform SDK level is sent as its integer value written as text.
		params.put("device_version", String.valueOf(Build.VERSION.SDK_INT));
		params.put("app_version", AppUtils.getAppVersion(app));
		// The device info JSONObject is flattened to its string form because the parameter map
		// only holds strings.
		JSONObject metaData = AppUtils.getDeviceModelInfo();
		params.put("meta_data", metaData.toString());
		for(Map.Entry<String, String> param: params.entrySet())
			Log.e(param.getKey(), param.getValue());
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Errors are mapped as in the sibling classes: timeouts and lost connections get a fixed
		// message, 400 and 401 bodies supply res_str or their raw text, and auth failures fall
		// back to the unauthorized string.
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
						result.setMessage(app.getResources().getString(R.string.error_could_not_process));
					}
				}
			}
			else
			{
				result.setStatusCode(400);
				result.setMessage(app.getResources().getString(R.string.error_could_not_process));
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
				result.setMessage(app.getResources().getString(R.string.error_unauthorized));
			}
		}
		else
		{
			result.setStatusCode(400);
			result.setMessage(app.getResources().getString(R.string.error_could_not_process));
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
			// The raw response is turned into text and parsed as JSON first. getString throws
			// JSONException when resp is missing, which lands in the catch as a 400 carrying the
			// exception message.
			JSONObject jsonObject = new JSONObject(response.toString());
			Log.e("onResponse", response.toString());
			ResponseParser parser = new ResponseParser();
			result = parser.parseResponseWithData(jsonObject.getString("resp"));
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
			listener.onItemChanged(result,requestId);
		}
	}
}
