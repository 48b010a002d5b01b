/*
 * Posts a single-field change to the user's profile and passes the outcome to the activity as an
 * ApiResponse with the caller's requestCode. Each constructor stores its inputs, builds the
 * parameters and queues the POST right away. The form always carries the field name, its value
 * under a key equal to that name, the password and, when it can be read, user_id. An OTP and a
 * mobile extension are added only when given. On success, the reply is unwrapped from its "resp"
 * member before parsing.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class EditUserNetwork implements Response.Listener, Response.ErrorListener {

	/**
	 * Nothing shown assigns this field, so the callbacks dismiss it only if some other code sets
	 * it.
	 */
	protected ProgressDialog progressDialog;
	private Activity activity;

	private int requestCode = 0;
	private ItemChangeListener listener;
	private String fieldName;
	private String fieldValue;
	private String password;
	private String otp;
	private ApiResponse result;
	private String mobileExtension;

	/**
	 * The activity must implement ItemChangeListener, or the cast throws before anything is
	 * queued. This form sends no OTP and no mobile extension.
	 */
	public EditUserNetwork(Activity activity, String fieldName, String fieldValue, String password, int requestCode) {

		this.activity = activity;
		this.listener = (ItemChangeListener) this.activity;
		this.requestCode = requestCode;

		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.password = password;
		VolleySingleton.getInstance(activity).addToRequestQueue(
				new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v2/edituser/", buildParams(), this.activity));
	}

	/**
	 * Same as the shorter constructor, plus an optional OTP and mobile extension, both of which
	 * are stored before buildParams reads them.
	 */
	public EditUserNetwork(Activity activity, String fieldName, String fieldValue, String password, String otp, int requestCode, String mobileExtension) {

		this.activity = activity;
		this.listener = (ItemChangeListener) this.activity;
		this.requestCode = requestCode;

		this.fieldName = fieldName;
		this.fieldValue = fieldValue;
		this.password = password;
		this.otp = otp;
		this.mobileExtension = mobileExtension;
		VolleySingleton.getInstance(activity).addToRequestQueue(
				new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v2/edituser/", buildParams(), this.activity));
	}

	private HashMap<String, String> buildParams() {

		// Because the value key is the field name itself, a field that shares a name with a later
		// key is overwritten by that later put. For example, field "password" ends up holding the
		// password argument rather than fieldValue.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("field", fieldName);
		params.put(fieldName, fieldValue);

		// user_id is read as "melrodex_id" from the stored user_info JSON. If that JSON is
		// malformed, user_id is left out.
		try {
			JSONObject userJson = null;
			// The stored user info is read only when the activity is an EverythingDotMe, through
			// its shared preferences.
			if (this.activity instanceof EverythingDotMe) {
				userJson = new JSONObject(((EverythingDotMe) this.activity).prefs.getString("user_info", ""));
			}
			params.put("user_id", CommonUtils.jsonStringOrNull(userJson, "melrodex_id"));
		} catch (JSONException ignored) {

		}
		// The OTP is sent only when it is non-empty. mobile_extension is sent whenever it is
		// non-null, even if empty.
		if (this.otp != null && !this.otp.isEmpty()) {
			params.put("otp", this.otp);
		}
		params.put("password", password);
		if (this.mobileExtension != null) {
			params.put("mobile_extension", this.mobileExtension);
		}
		return params;

	}

	/**
	 * Every mapped failure is reported as 400, including server 500 and timeouts. For 400 and 401
	 * with a non-JSON body, the raw body becomes the message.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		this.result = new ApiResponse();
		this.result.setMessage(error.getMessage());
		this.result.setResponseBody(error.getMessage());
		if (error instanceof TimeoutError) {
			this.result.setStatusCode(400);
			this.result.setMessage("Internet connection issue.");
		} else if (error instanceof NoConnectionError) {
			this.result.setStatusCode(400);
			this.result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			if (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 400) {
				try {
					JSONObject errorJson = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					this.result.setStatusCode(400);
					this.result.setMessage(errorJson.getString("res_str"));
				} catch (UnsupportedEncodingException ignored) {
				} catch (JSONException e) {
					this.result.setStatusCode(400);
					try {
						this.result.setMessage(new String(error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException encodingError) {
						this.result.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
					}
				}

			} else {
				this.result.setStatusCode(400);
				this.result.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			try {
				JSONObject errorJson = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
				this.result.setStatusCode(400);
				this.result.setMessage(errorJson.getString("res_str"));
			} catch (UnsupportedEncodingException ignored) {
			} catch (JSONException e) {
				this.result.setStatusCode(400);
				this.result.setMessage(this.activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			this.result.setStatusCode(400);
			this.result.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
		}
		if (listener != null) {
			if (this.progressDialog != null)
				try {
					this.progressDialog.dismiss();
				} catch (Exception e) {

				}
			this.listener.onItemChanged(this.result, this.requestCode);
		}
	}

	/**
	 * The reply must be a JSON object whose "resp" member is a string, and that string is what
	 * gets parsed. A missing "resp" or malformed JSON becomes status 400, with the exception
	 * message as both message and body.
	 */
	@Override
	public void onResponse(Object response) {
		try {
			JSONObject parent = new JSONObject(response.toString());
			ResponseParser parser = new ResponseParser();
			this.result = parser.parseResponseWithData(parent.getString("resp"));
			this.result.setStatusCode(200);
		} catch (JSONException e) {
			this.result = new ApiResponse();
			this.result.setStatusCode(400);
			this.result.setMessage(e.getMessage());
			this.result.setResponseBody(e.getMessage());
		}
		if (listener != null) {
			if (this.progressDialog != null)
				try {
					this.progressDialog.dismiss();
				} catch (Exception e) {

				}
			this.listener.onItemChanged(this.result, this.requestCode);
		}
	}
}
