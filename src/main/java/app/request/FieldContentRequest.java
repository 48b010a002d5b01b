/*
 * The query combines org_id, read from the activity's stored preferences, with the caller's
 * fieldId and contentType. The two constructors differ only in the listener, a fragment or the
 * activity itself. Both do nothing when activity is null: no field is set and nothing is enqueued,
 * so no callback ever fires. Success and JSON-parse failures both carry fieldId in the response
 * detail, so one listener serving several fields can match each result to its field.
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
import com.melrodex.framework.ui.EverythingDotMe;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

/**
 * Fetches content for one field with a GET and reports the result to an ItemChangeListener under
 * requestCode. Every failure reaches the listener as status 400.
 */
public class FieldContentRequest implements Response.Listener<Object>, Response.ErrorListener {

	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	private String fieldId;
	private String contentType;
	/**
	 * Nothing in this class assigns the dialog; while it is null, the callbacks only notify.
	 */
	protected ProgressDialog progressDialog;
	private ApiResponse response;
	/**
	 * The endpoint is appended directly to SmsConstants.apiBaseUrl with no separator added, so any
	 * slash must already be in one of the two strings.
	 */
	private String endpoint;

	public FieldContentRequest(Activity activity, Fragment fragment,  String endpoint,
							   String fieldId, String contentType, int requestCode) {

		// A null activity leaves the object inert, with every field at its default and no request
		// enqueued.
		if(activity != null) {

			this.activity = activity;
			// The fragment, not the activity, becomes the listener. The cast throws if the
			// fragment does not implement ItemChangeListener, and a null fragment gives a null
			// listener, so results are dropped.
			listener = (ItemChangeListener) fragment;
			this.fieldId = fieldId;
			this.requestCode = requestCode;
			this.endpoint = endpoint;
			// Every field must be set before the enqueue, because buildParams reads activity,
			// fieldId and contentType.
			this.contentType = contentType;

			VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + this.endpoint,
					buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
		}

	}

	public FieldContentRequest(Activity activity, String endpoint,
							   String fieldId, String contentType, int requestCode) {

		if(activity != null) {

			this.activity = activity;
			// Here the activity itself must implement ItemChangeListener, or the cast throws.
			listener = (ItemChangeListener) activity;
			this.fieldId = fieldId;
			this.requestCode = requestCode;
			this.endpoint = endpoint;
			this.contentType = contentType;

			VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + this.endpoint,
					buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
		}

	}
	
	private HashMap<String, String> buildParams(){
		HashMap<String, String> params = new HashMap<String, String>();
		try {

			// The activity must be an EverythingDotMe; a ClassCastException is not caught here. A
			// missing org_id preference sends "". If prefs is null, the exception comes before any
			// put, so an empty map is returned and the request goes out with no parameters.
			params.put("org_id", ((EverythingDotMe)activity).prefs.getString("org_id", ""));
			params.put("field_id", fieldId);
			params.put("content_type", contentType);

		} catch(NullPointerException e) {

		}
		return params;
	}


	@Override
	public void onErrorResponse(VolleyError error) {
		// The message and body start as Volley's error text; each branch below replaces the
		// message.
		response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

		// Network-level failures share one fixed message.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");

		} else if (error instanceof ServerError) {

			// Server codes other than 400 and 401 get 400 with the generic message.
			int statusCode = error.networkResponse.statusCode;
			if (statusCode == 400 || statusCode == 401) {
				try {
					// A body of {"res_str":"X"} gives status 400 and message X. JSON without
					// res_str gives status 400 and the raw body as message. A non-JSON body
					// becomes the message, with status 400.
					JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data,"UTF-8"));
					response.setStatusCode(400);
					response.setMessage(jsonObject.getString("res_str"));
				} catch (JSONException e) {
					response.setStatusCode(400);
					try {
						response.setMessage(new String(error.networkResponse.data,"UTF-8"));
					}catch (UnsupportedEncodingException er){
						response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				} catch (UnsupportedEncodingException e1) {
				}

			} else {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			}

		} else if (error instanceof AuthFailureError) {

			// For an auth failure, a JSON body with res_str supplies the message. A missing
			// res_str or a body that is not JSON gives the unauthorized string resource, still
			// with status 400.
			try {
				JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data,"UTF-8"));
				response.setStatusCode(400);
				response.setMessage(jsonObject.getString("res_str"));
			} catch (JSONException e1) {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			} catch (UnsupportedEncodingException e) {

			}

		} else {
			// Other VolleyError types, such as parse errors, fall back to the generic string
			// resource.
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		// The dialog is dismissed before notifying, and exceptions from dismiss are swallowed so
		// the listener still runs.
		if (listener != null) {
			if (progressDialog != null)
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			listener.onItemChanged(response,requestCode);
		}

	}

	@Override
	public void onResponse(Object responseData) {
		try {
			ResponseParser parser = new ResponseParser();
			response =  parser.parseResponseWithData((String) responseData);
			response.setStatusCode(200);
			// Tagging the result with fieldId lets a listener that started several field requests
			// under the same requestCode tell them apart.
			response.setDetail(fieldId);

		} catch (JSONException e) {
			response = new ApiResponse();
			response.setStatusCode(400);
			// On a parse failure, the JSONException's own text becomes both the message and the
			// body; the generic string resource is not used here.
			response.setMessage(e.getMessage());
			response.setResponseBody(e.getMessage());
			response.setDetail(fieldId);

		}
		if(listener != null) {

			if(progressDialog != null)
			try {
				progressDialog.dismiss();
			} catch (Exception e){

			}
			listener.onItemChanged(response,requestCode);
		}
	}
}
