/*
 * Changes a wallet's status by posting the wallet id, password and comment, then reports the
 * outcome to the Activity or Fragment that created it, which must implement ItemChangeListener.
 * The constructor does all the work: it stores the inputs, shows a progress dialog and queues the
 * POST, so the dialog stays on screen until a callback dismisses it. Both callbacks build an
 * ApiResponse, close the dialog, and pass the result with the caller's requestCode to
 * onItemChanged.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletStatusUpdater implements Response.Listener<Object>, Response.ErrorListener {
	
	private int requestCode = 0;
	private Activity activity;
	private ItemChangeListener listener;
	
	private ApiResponse result;
	
	protected ProgressDialog progressDialog;
	/**
	 * These must be assigned before buildParams runs, which is why each constructor sets them
	 * before it builds the request.
	 */
	String wallet_id,password,comment;
		
	 
	public WalletStatusUpdater(Activity activity, String wallet_id, String password, String comment, int requestCode) {
		this.activity = activity;
		this.listener = (ItemChangeListener) activity;
		this.requestCode = requestCode;
		this.wallet_id = wallet_id;
		this.password = password;
		this.comment = comment;
		
		this.progressDialog = ProgressDialog.show(this.activity, "Please Wait", null, false);
		
		String url = SmsConstants.apiBaseUrl + "wallet/v1/changewalletstatus/";
		HashMap<String, String> post_params = buildParams();
		MelrodexPostRequest request = new MelrodexPostRequest(this, url, post_params, this.activity);
		VolleySingleton.getInstance(this.activity).addToRequestQueue(request);
	
	}
	/**
	 * Does nothing for a fragment that is not attached: no dialog is shown, no request is sent,
	 * and the listener stays null.
	 */
	public WalletStatusUpdater(Fragment fragment, String wallet_id, String password, String comment, int requestCode) {
		
		if(fragment.getActivity() != null) {
			this.activity = fragment.getActivity();
			this.listener = (ItemChangeListener) fragment;
			this.requestCode = requestCode;
			this.wallet_id = wallet_id;
			this.password = password;
			this.comment = comment;
			
			this.progressDialog = ProgressDialog.show(this.activity, "Please Wait", null, false);
			
			String url = SmsConstants.apiBaseUrl + "wallet/v1/changewalletstatus/";
			HashMap<String, String> post_params = buildParams();
			MelrodexPostRequest request = new MelrodexPostRequest(this, url, post_params, this.activity);
			VolleySingleton.getInstance(this.activity).addToRequestQueue(request);
		}
	
	}
	
	 
	private HashMap<String,String> buildParams() {
		HashMap<String,String> params = new HashMap<String,String>();
		 
		params.put("wallet_id", this.wallet_id);
		params.put("password", this.password);	
		params.put("comment", this.comment);
		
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
			switch (error.networkResponse.statusCode) {
			case 400:
			case 401:
				// For 400 and 401 the message comes from "res_str", or from the raw body when it
				// is not JSON. Other server codes get 400 with the generic message.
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
			// Errors from dismiss are swallowed so that the listener is still called.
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
		 
		
		// The POST request delivers a JSONObject here, so the reply is cast directly. Its resp
		// field is a JSON string that the parser reads in a second step.
		JSONObject jObj = (JSONObject) response;
		try {
			result = new ResponseParser().parseResponseWithData(jObj.getString("resp"));
			result.setStatusCode(200);
		} catch (JSONException e) {
			// A missing resp field and a body the parser rejects both end up here, as status 400
			// with the generic message.
			result = new ApiResponse();
			//Could not process, show error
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
