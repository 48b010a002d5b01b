/*
 * Sends a GET for the history of the container named by twfId and passes the outcome, as an
 * ApiResponse, to an ItemChangeListener together with the caller's requestCode. Both constructors
 * store their fields and then enqueue the request on the shared Volley queue, so creating the
 * object starts the call. Volley later calls back onResponse or onErrorResponse on this same
 * object. Success yields status 200 with the parsed payload, and the failure branches set status
 * 400 with a message the UI can show.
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
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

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

public class ContainerHistoryRequest implements Response.Listener<Object>, Response.ErrorListener {

	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	String twfId;
	/**
	 * Nothing in this class assigns this dialog; when it is null the callbacks skip the dismiss
	 * and still notify the listener.
	 */
	protected ProgressDialog progressDialog;
	private ApiResponse response;

	public ContainerHistoryRequest(Activity activity, int requestCode, String twfId) {

		this.activity = activity;
		// The cast throws ClassCastException at construction if the activity does not implement
		// ItemChangeListener.
		listener = (ItemChangeListener) activity;
		this.requestCode = requestCode;
		// twfId has to be set before the enqueue below, because buildParams reads it while the
		// request is being built.
		this.twfId = twfId;

		// This object is both the success and the error listener; the headers come from the
		// application, which must be a MelrodexApplication or the cast throws.
		VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "history/v1/containerhistory/",
				buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));

	}

	/**
	 * Lets the caller name a listener other than the activity. A null listener still runs the
	 * callbacks, but no one is notified.
	 */
	public ContainerHistoryRequest(Activity activity, ItemChangeListener listener, int requestCode, String twfId) {

		this.activity = activity;
		this.listener =  listener;
		this.requestCode = requestCode;
		this.twfId = twfId;

		VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "history/v1/containerhistory/",
				buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));

	}


	
	/**
	 * The only query parameter is twf_id; HashMap accepts a null twfId as the value.
	 */
	private HashMap<String, String> buildParams(){
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("twf_id", twfId);
		
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The message and body start as Volley's own error text; each branch below replaces the
		// message and leaves the body as it is.
		response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

		// Both network-level failures share one fixed message, so the listener cannot tell a
		// timeout from a missing connection.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");

		} else if (error instanceof ServerError) {

			// Codes other than 400 and 401 get 400 with the generic message.
			int statusCode = error.networkResponse.statusCode;
			if (statusCode == 400 || statusCode == 401) {
				try {
					// {"res_str":"X"} gives 400 and X. JSON without res_str gives 400 with the raw
					// body as message. A non-JSON body gives 400 and the raw text.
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

			// For an auth failure, {"res_str":"Session expired"} gives status 400 and "Session
			// expired". JSON without res_str, or a body that is not JSON, gives 400 with the
			// unauthorized string resource.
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
			// Any other VolleyError subtype, such as a parse error, falls back to the generic
			// string resource.
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		// The dialog is dismissed before the listener runs, and any exception from dismiss is
		// swallowed so that it cannot stop the listener call.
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
			// The String cast relies on ApiGetRequest delivering the body as text. The parser
			// builds the response, and the status is then forced to 200.
			response =  parser.parseResponseWithData((String) responseData);
			response.setStatusCode(200);

		} catch (JSONException e) {
			// A JSONException replaces any partly built response with a fresh one: status 400, the
			// generic message, and the exception text as the body.
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
			response.setResponseBody(e.getMessage());

		}
		// Same order as the error path: dismiss the dialog first, then notify.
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
