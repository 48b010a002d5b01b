/*
 * Uploads one image file as a multipart request to the OCR endpoint and reports the outcome to the
 * hosting activity through ItemChangeListener.onItemChanged with the caller's requestId. The
 * constructor shows a progress dialog and calls sendOcrRequest at once, which wraps the single
 * path in a list and queues the request on the application-scoped Volley queue. Before delivery
 * both callbacks attach the file path as the response detail, except when onResponse cannot parse
 * JSON. The listener can therefore match most results to the file they belong to.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import com.melrodex.android.v2.R;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OcrUploadTask implements  Response.Listener, Response.ErrorListener  {

	private ApiResponse response ;
	private int requestId = 0;
	private Activity activity;
	/**
	 * Taken from the activity in the constructor and used as the context for the shared request
	 * queue.
	 */
	private Application application;
	private ItemChangeListener callback;
	protected ProgressDialog progressDialog;
	private String filePath,pendingText,pendingLabel;

	/**
	 * activity must implement ItemChangeListener, or the cast throws before anything is sent. ph
	 * becomes the dialog title.
	 */
	public OcrUploadTask(Activity activity,String file_path,int requestId,String ph){

		this.activity =  activity;
		application = activity.getApplication();
		this.callback = (ItemChangeListener)activity;
		this.requestId = requestId;
		this.filePath  = file_path;
		this.pendingText = pendingText;
		this.pendingLabel = pendingLabel;
		// Indeterminate and not cancelable by the user, so only the callbacks close it.
		progressDialog = ProgressDialog.show(this.activity , ph, "" , true);
		progressDialog.show();
		sendOcrRequest();

	}



	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Sends the fixed source value SmartScan; the file itself travels as a separate part, not
		// in this map.
		params.put("source", "SmartScan");
		return params;
	}
	private void sendOcrRequest() {
		String createReqUrl = SmsConstants.apiBaseUrl + "ocr/v1/make-ocr-lite-req/";

		ArrayList<String> photoPaths = new ArrayList<String>();
		photoPaths.add(filePath);
		HashMap<String, String> params = buildParams();
		MultipartRequest mPartReq = null;
		// The file goes in the files part; the activity is used as context when present, otherwise
		// the application.
		if (activity != null) {
			mPartReq = new MultipartRequest(this, createReqUrl, params, photoPaths, "files",
					activity);
		} else {
			mPartReq = new MultipartRequest(this, createReqUrl, params, photoPaths, "files",
					application);
		}
		VolleySingleton.getInstance(application).addToRequestQueue(mPartReq);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		response = new ApiResponse();

		response.setMessage(error.getMessage());
		response.setResponseBody(error.getMessage());

		if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
			response.setStatusCode(400);
			response.setMessage("Internet connection issue.");
		} else if ((error instanceof ServerError)) {
			int statusCode = error.networkResponse.statusCode;

			switch (statusCode) {
				case 400:
				case 401:
					try {
						String  bodyStr = new String(error.networkResponse.data, "UTF-8");
						JSONObject body = new JSONObject(bodyStr);
						response.setStatusCode(400);
						response.setMessage(body.getString("res_str"));
						// OCR errors may also carry res_data, which then replaces Volley's message
						// as the response body.
						if (body.has("res_data")) {
							response.setResponseBody(body.getString("res_data"));
						}

					} catch (UnsupportedEncodingException e1) {
					} catch (JSONException je) {
						response.setStatusCode(400);
						try {
							String  bodyStr = new String(error.networkResponse.data, "UTF-8");
							response.setMessage(bodyStr);
						} catch (UnsupportedEncodingException e1) {
							response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
						}

					}
					break;
				case 500:
				default:
					response.setStatusCode(400);
					response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					break;
			}
		} else if (error instanceof AuthFailureError) {
			try {
				String  bodyStr = new String(error.networkResponse.data, "UTF-8");
				JSONObject body = new JSONObject(bodyStr);
				response.setStatusCode(400);
				response.setMessage(body.getString("res_str"));
			} catch (UnsupportedEncodingException e1) {
			} catch (JSONException je) {
				response.setStatusCode(400);
				response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}

		if (callback != null)  {
			if(progressDialog != null) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			// Tags the failure with the file path so the listener knows which upload it concerns.
			response.setDetail(filePath);
			callback.onItemChanged(response,requestId);
		}
	}

	@Override
	public void onResponse(Object responseObject) {
		try {
			// The body is read as a JSON object first, so text that is not a JSON object throws
			// here and yields status 400 with the generic string and no detail.
			JSONObject jsonObject  = new JSONObject(responseObject.toString());
			ResponseParser parser = new ResponseParser();
			response =  parser.parseResponseWithData(jsonObject.toString());
			response.setStatusCode(200);
			response.setDetail(filePath);
		} catch (JSONException e) {
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		try {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch(Exception e) {}

		if (callback != null)  {
			if(progressDialog != null)
				try {progressDialog.dismiss();}catch(Exception e){}
			callback.onItemChanged(response,requestId);
		}
	}
}
