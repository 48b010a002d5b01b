/*
 * Registers a user account. The constructor copies the form values into fields, shows a progress
 * dialog, and posts them as a parameter map to the registration endpoint through a
 * MelrodexPostRequest. The calling Activity must implement ItemChangeListener and receives one
 * ApiResponse with the request code. Success carries only status 200, because the response body is
 * not read. Errors are mapped by VolleyError type to status 400, with a message taken from the
 * server's res_str field, the raw body, or a string resource.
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

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterLoader implements Response.Listener, Response.ErrorListener {
	private ApiResponse responseModel;
	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	protected ProgressDialog progressDialog;

	/**
	 * Form values captured by the constructor; createRegistrationParams reads them, so they must
	 * be assigned before it runs.
	 */
	String title, firstName, middleName, lastName, gender, inviteId,
			password, dateOfBirth, orgId;

	public RegisterLoader(Activity activity, int requestNumber, String title,
						  String firstName, String middleName, String lastName, String inviteId,
						  String password, String gender, String dob, String orgId) {
		this.activity = activity;
		this.listener = (ItemChangeListener) activity;

		// The cast above throws ClassCastException if the Activity does not implement
		// ItemChangeListener.
		this.requestCode = requestNumber;

		this.title = title;
		this.firstName = firstName;
		this.middleName = middleName;
		this.lastName = lastName;
		this.inviteId = inviteId;
		this.password = password;
		this.gender = gender;
		this.dateOfBirth = dob;
		this.orgId = orgId;

		// The dialog is shown before the request is queued and is dismissed in whichever callback
		// fires.
		progressDialog = ProgressDialog.show(this.activity, "Please Wait",
				null, false);

		String baseUrl = SmsConstants.apiBaseUrl + "access/v2/register/";
		// The parameter map is built at this point, so it reflects the values assigned just above.
		VolleySingleton.getInstance(this.activity).addToRequestQueue(
				new MelrodexPostRequest(this, baseUrl, createRegistrationParams(),
						this.activity));

	}

	private HashMap<String, String> createRegistrationParams() {
		// Each field maps to one server key; for example, dateOfBirth goes out as dob and password
		// as user_password. A null argument is stored as a null value, since HashMap allows it.
		HashMap<String, String> params = new HashMap<>();
		params.put("title", title);
		params.put("first_name", firstName);
		params.put("middle_name", middleName);
		params.put("last_name", lastName);
		params.put("gender", gender);
		params.put("invite_id", inviteId);
		params.put("user_password", password);
		params.put("dob", dateOfBirth);
		params.put("org_id", orgId);

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		responseModel = new ApiResponse();
		responseModel.setMessage(error.getMessage());
		responseModel.setResponseBody(error.getMessage());
		// Status is 400 on every failure path, and the message and body start as Volley's error
		// text.
		if (error instanceof TimeoutError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (error instanceof NoConnectionError) {
			responseModel.setStatusCode(400);
			responseModel.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			// Only 400 and 401 bodies are parsed; other server statuses get the generic string.
			if (error.networkResponse.statusCode == 400
					|| error.networkResponse.statusCode == 401) {
				try {
					// Example: body {"res_str":"Invite expired"} gives message Invite expired.
					// Text that is not JSON becomes the message unchanged.
					JSONObject jsonObj = new JSONObject(new String(
							error.networkResponse.data, "UTF-8"));
					responseModel.setStatusCode(400);
					responseModel.setMessage(jsonObj.getString("res_str"));
				} catch (JSONException e) {
					responseModel.setStatusCode(400);
					try {
						responseModel.setMessage(new String(
								error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						responseModel
								.setMessage(activity.getResources().getString(
										R.string.error_could_not_process));
					}
				} catch (UnsupportedEncodingException e) {
				}

			} else {
				responseModel.setStatusCode(400);
				responseModel
						.setMessage(activity.getResources().getString(
								R.string.error_could_not_process));
			}
		} else if (error instanceof AuthFailureError) {
			try {
				// Auth failures read res_str too, falling back to the unauthorized string when the
				// body is not usable JSON.
				JSONObject jsonObj = new JSONObject(new String(
						error.networkResponse.data, "UTF-8"));
				responseModel.setStatusCode(400);
				responseModel.setMessage(jsonObj.getString("res_str"));
			} catch (JSONException e) {
				responseModel.setStatusCode(400);
				responseModel.setMessage(activity.getResources().getString(
						R.string.error_unauthorized));
			} catch (UnsupportedEncodingException e) {
			}
		} else {
			responseModel.setStatusCode(400);
			responseModel.setMessage(activity.getResources().getString(
					R.string.error_could_not_process));
		}
		if (listener != null) {
			if (progressDialog != null) {
				// Any exception from dismiss is swallowed, so the listener still receives the
				// error.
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

		// The server's reply is ignored: any successful response yields an otherwise empty model
		// with status 200.
		responseModel = new ApiResponse();
		responseModel.setStatusCode(200);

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
