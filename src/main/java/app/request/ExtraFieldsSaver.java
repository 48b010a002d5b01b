/*
 * Saves extra-field values for one resource by posting them as a multipart request, attaches any
 * files listed in the field data, and reports the parsed reply to the creating Activity through
 * ItemChangeListener. All of this starts in the constructor: it stores the inputs, may show a
 * progress dialog, and calls sendRequest, which builds the form parameters and queues the request.
 * The response and error callbacks each build an ApiResponse, dismiss the dialog if there is one,
 * and pass the result on with the caller's requestCode.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraFieldsSaver implements Response.Listener<Object>, Response.ErrorListener {
	
	 
	private int requestCode = 0;
	private Activity activity;
	private Application application;
	private ItemChangeListener listener;
	private String logTag = "SET_EXTRA";
	private ApiResponse result;
	private String resourceId = null;
	/**
	 * A positional array. Index 0 is the content type id, 1 is a JSON object of field values, 2 is
	 * a JSON array of field keys that hold files, and 3 is the file_delete JSON. When index 0 is
	 * set, indices 1 and 3 are read too, so the array needs at least four slots.
	 */
	private String[] extras;
	
	protected ProgressDialog progressDialog;
	String resourceName;
		
	 
	public ExtraFieldsSaver(Activity activity, String resource_id, boolean has_role, String resource_name, String[] extras, int requestCode) {
		 
		this.activity = activity;
		this.application = activity.getApplication();
		this.listener = (ItemChangeListener) activity;
		this.extras = extras;
		this.requestCode = requestCode;
		this.resourceId = resource_id;
		this.resourceName = resource_name;
		
		// A resource name equal to transaction, ignoring case, runs without a progress dialog.
		// progressDialog then stays null, and the callbacks skip the dismiss step.
		if(!resource_name.equalsIgnoreCase("transaction")) {
			this.progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		}
		// This runs last so buildParams sees every field assigned above.
		sendRequest();
	}
	
	 
	private HashMap<String,String> buildParams() {
		HashMap<String,String> params = new HashMap<String,String>();
				
		if(extras != null && extras[0] != null) {
			params.put("content_type_id", (extras[0]));
			params.put("extra_information_dict", (extras[1]));
			// When index 3 is empty, the server still gets file_delete, as an empty JSON object.
			String file_delete_string = "{}";
			if(extras[3] != null) {
				file_delete_string = extras[3];
			}
			
			params.put("file_delete", (file_delete_string));
		} 
		params.put("resource_id", this.resourceId);
		

		// has_role comes from the stored admin preference, which defaults to false, and is sent as
		// the text true or false.
		SharedPreferences pref = activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
		String has_role_value = "false";
		if(pref.getBoolean("admin",false)) {
			has_role_value = "true";
		}
		params.put("has_role", has_role_value);
		params.put("resource_name", resourceName);
		return params;
	}
	private void sendRequest() {
		String url = SmsConstants.apiBaseUrl + "extrafields/v1/setextrafields/";
		HashMap<String,String> post_params = buildParams();
	    MultipartRequest request = new MultipartRequest((Response.Listener<Object>) this, url, post_params, (ArrayList) null, "files", activity);
		
	    // Each key in the index 2 array that also appears in the index 1 object adds that object's
	    // JSON array to the upload. For example, keys ["receipt"] against {"receipt":[...]} add
	    // one batch, and a key absent from the object is skipped. If either string fails to parse,
	    // the request goes out without files.
	    if(extras != null && extras[2] != null) {
	    	try {
				JSONArray files = new JSONArray(extras[2]);
				JSONObject configuration_values = new JSONObject(extras[1]);
				for(int i=0;i<files.length();i++) {
					 
					if(configuration_values.has(files.getString(i)))
						request.addFiles(configuration_values.getJSONArray(files.getString(i)));
				}
			} catch (JSONException e) {
				
			}
	    }
	    VolleySingleton.getInstance(application).addToRequestQueue(request);
	}


	@Override
	public void onErrorResponse(VolleyError error) {
		 
		result = new ApiResponse();
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			// A timeout or lost connection replaces the Volley message with the localized timeout
			// text.
			result.setMessage(application.getResources().getString(R.string.message_internet_timeout));
		} else if (error instanceof ServerError) {
			switch (error.networkResponse.statusCode) {
			case 400:
			case 401:
				try {
					new String(error.networkResponse.data, "UTF-8");
					JSONObject jObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					result.setStatusCode(400);
					result.setMessage(jObj.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
					result.setMessage(activity.getResources().getString(R.string.error_could_not_process)); 
				} catch (JSONException e) {
					result.setStatusCode(400);
					try {
						result.setMessage(new String(error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
				break;
			 
			// A 500 or any other server code is reported as 400 with the generic message.
			case 500:
			default:
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
				break;
			}
		} else if (error instanceof AuthFailureError) {
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
		} else {
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process)); 
		}

		
		
		if (listener != null) {
			// Any exception from dismiss is ignored so that the listener is still told the result.
			if(progressDialog != null) {
				try {
					progressDialog.dismiss();
				}catch(Exception e) {
					
				}
			}
			listener.onItemChanged(result, requestCode);
		}
	}

	@Override
	public void onResponse(Object response) {
		 
		// The response is cast to String. If parsing fails, a 400 result with the generic message is
		// passed on.
		try {
			
			Log.d(logTag, (String)response);
			result = new ResponseParser().parseResponseWithData((String)response);		
			result.setStatusCode(200);
			
		} catch (JSONException e) {
			result = new ApiResponse();
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		
		if (listener != null) {
			if(progressDialog != null) {
				try {
					progressDialog.dismiss();
				}catch(Exception e) {
					
				}
			}
			listener.onItemChanged(result, requestCode);
		}
	}
}
