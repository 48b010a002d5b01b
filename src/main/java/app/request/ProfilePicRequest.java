/*
 * Uploads or removes the user's profile picture through one endpoint, and the constructor chosen
 * decides how the request is sent. One sends a multipart POST carrying the image file; the other
 * sends a form POST carrying a remove flag. Both constructors show a progress dialog that cannot
 * be cancelled and queue the request immediately. Volley's callbacks build an ApiResponse, 200 on
 * success and 400 on failure, dismiss the dialog and notify the activity, which must implement
 * ItemChangeListener, with the caller's requestCode.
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
import app.network.MelrodexPostRequest;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePicRequest implements  Response.Listener, Response.ErrorListener {


	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	private ApiResponse result;

	protected ProgressDialog progressDialog;
	/**
	 * The image at profilePicPath is sent as the file part named profile_pic, alongside an empty
	 * parameter map.
	 */
	public ProfilePicRequest(Activity activity, int requestCode, String profilePicPath)
	{
		this.activity = activity;
		this.listener = (ItemChangeListener)activity;
		this.requestCode = requestCode;

		// The final false makes the dialog non-cancelable, so the user cannot close it; it goes
		// away only when a callback dismisses it.
		progressDialog = ProgressDialog.show(activity,"Please Wait",null,false);
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new MultipartRequest(this, SmsConstants.apiBaseUrl + "access/v1/upload-user-profile-pic/",buildParams(),"profile_pic",profilePicPath,this.activity));
	}

	/**
	 * Posts remove_profile_pic as the text form of the flag, so passing true sends
	 * remove_profile_pic=true, to the same URL that the upload uses.
	 */
	public ProfilePicRequest(Activity activity, int requestCode, boolean removeProfilePic)
	{
		this.activity = activity;
		this.listener = (ItemChangeListener)activity;
		this.requestCode = requestCode;

		progressDialog = ProgressDialog.show(activity,"Please Wait",null,false);
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/upload-user-profile-pic/",buildRemoveParams(removeProfilePic),this.activity));
	}

	/**
	 * Empty because the multipart request carries the file itself, so no extra form fields are
	 * sent.
	 */
	private HashMap<String,String> buildParams()
	{
		HashMap<String,String> params = new HashMap<String, String>();

		return params;
	}

	private HashMap<String,String> buildRemoveParams(boolean removeProfilePic)
	{
		HashMap<String,String> params = new HashMap<String, String>();
		params.put("remove_profile_pic", String.valueOf(removeProfilePic));
		return params;
	}


	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		// Timeouts and lost connections get a fixed message. Server 400 and 401 bodies supply
		// res_str, or their raw text when they are not JSON. Auth failures fall back to the
		// unauthorized string, and anything else gets the generic string.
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
			listener.onItemChanged(result,requestCode);
		}
	}


	@Override
	public void onResponse(Object response) {
		try {
			// for request code 156 the response arrives as a JSONObject
			if(this.requestCode == 156) {
				ResponseParser parser = new ResponseParser();
				result = parser.parseResponseWithData(((JSONObject)response).optString("resp"));
			}
			else
			{
				// Other request codes pass the response's string form to the parser.
				ResponseParser parser = new ResponseParser();
				result = parser.parseResponseWithData(response.toString());
			}
			// 200 is set only after parsing succeeds. A JSONException skips it, and the catch
			// builds a 400 result with the generic message and no body.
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
			// The dialog is dismissed before the activity is notified, so the activity's handler
			// runs with the dialog already closed.
			listener.onItemChanged(result,requestCode);
		}
	}


}
