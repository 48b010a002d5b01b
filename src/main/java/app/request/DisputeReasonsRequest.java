/*
 * Fetches the list of dispute reasons with a GET that has no parameters. Constructing the object
 * sends nothing; fetchDisputeReasons must be called to queue the request. Volley then delivers the
 * outcome to onResponse or onErrorResponse, which forward an ApiResponse and requestId to the
 * listener.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;

public class DisputeReasonsRequest implements Response.Listener, Response.ErrorListener {

	private Activity activity;
	private int requestId = 0;
	private ItemChangeListener listener;
	private ApiResponse result;
	protected ProgressDialog progressDialog;

	public DisputeReasonsRequest(Activity activity, ItemChangeListener listener, int requestId){
		this.activity = activity;
		this.listener = listener;
		this.requestId = requestId;
	}

	/**
	 * Each call queues a fresh request, and every callback that arrives overwrites the shared
	 * result field before it notifies the listener.
	 */
	public void fetchDisputeReasons(){
		VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "transaction/v1/dispute-reasons/",buildParams(), ((MelrodexApplication)activity.getApplication()).getRequestHeaders()));
	}

	private HashMap<String,String> buildParams()
	{
		HashMap<String,String> params = new HashMap<String, String>();

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// The error-to-result mapping is delegated to NetworkUtil instead of being written out
		// inline as in the sibling request classes.
		result = NetworkUtil.buildErrorResult(error,activity);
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
			listener.onItemChanged(result, requestId);
		}
	}


	@Override
	public void onResponse(Object response) {
		try {
			ResponseParser parser = new ResponseParser();
			// Uses parseResponse rather than parseResponseWithData. A parse failure becomes a 400
			// with the generic message, and the exception text goes into the body.
			result = parser.parseResponse((String) response);
			result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			result.setStatusCode(400);
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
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
