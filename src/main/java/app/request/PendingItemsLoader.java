/*
 * Fetches the current user's pending items with a parameterless GET and reports the parsed
 * ApiResponse to the Fragment that created it, which must implement ItemChangeListener. The
 * constructor queues the request only while the fragment is attached to an activity. The loader is
 * its own Volley listener, and both callbacks end by passing the result and the caller's
 * requestCode to onItemChanged.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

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

public class PendingItemsLoader  implements Response.Listener<Object>, Response.ErrorListener {
	
	private int requestCode = 0;
	private Activity activity;
	private ItemChangeListener listener;
	private ApiResponse result;
	
	protected ProgressDialog progressDialog;
	
	
	 /**
	  * A detached fragment gets no request and no callback, because listener and activity stay
	  * null.
	  */
	 public PendingItemsLoader(Fragment fragment, int requestCode) {
			
			if(fragment.getActivity() != null) {
				this.activity = fragment.getActivity();
				this.listener = (ItemChangeListener) fragment;
				this.requestCode = requestCode;
				PreferenceManager.getDefaultSharedPreferences(activity);
					
				VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v1/pendingitems/", buildEmptyParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
			}	
		}
		 
	/**
	 * The endpoint takes no parameters, so an empty map is sent.
	 */
	private HashMap<String,String> buildEmptyParams() {
		HashMap<String,String> params = new HashMap<String,String>();
		return params;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {		
		result = new ApiResponse();
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		
		// Timeouts and lost connections get a fixed English text in place of the Volley message.
		if (error instanceof TimeoutError || error instanceof NoConnectionError) {
			result.setStatusCode(400);
			result.setMessage("Internet connection issue.");
		} else if (error instanceof ServerError) {
			// For 400 and 401 the message comes from "res_str" or the raw body. Any other code
			// becomes 400 with the generic message.
			switch (error.networkResponse.statusCode) {
			case 400:
			case 401:
				try {
					JSONObject jObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
					result.setStatusCode(400);
					result.setMessage(jObj.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
					
				} catch (JSONException e) {
					result.setStatusCode(400);
					try {
						result.setMessage(new String(error.networkResponse.data, "UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
					}
				}
				break;
			case 500:
			default:
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
				break;
			}
		} else if (error instanceof AuthFailureError) {
			try {
				JSONObject jObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
				result.setStatusCode(400);
				result.setMessage(jObj.getString("res_str"));
			} catch (UnsupportedEncodingException e) {
				
			} catch (JSONException e) {
				result.setStatusCode(400);
				result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
			}
		} else {
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process)); 
		}
				
		if (listener != null) {
			// This class's constructor never sets progressDialog, so the dismiss runs only if
			// something else assigns it.
			if(progressDialog != null) {
				try {
					progressDialog.dismiss();
				}catch(Exception e) {
					
				}
			}
			// The listener also gets the requestCode the fragment passed in, so it can tell this
			// result apart from the results of other requests.
			listener.onItemChanged(result, requestCode);
		}
	}

	@Override
	public void onResponse(Object response) {		
		
		// The response must arrive as a String. A JSONException from the parser becomes status
		// 400, with the exception text as both message and body.
		try {
			result = new ResponseParser().parseResponseWithData((String)response);
			result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			//Could not process, show error
			result.setStatusCode(400);
			result.setMessage(e.getMessage());
			result.setResponseBody(e.getMessage());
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
