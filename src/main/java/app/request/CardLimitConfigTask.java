/*
 * Wraps one GET request for a card's limit-block configuration and turns the outcome into an
 * ApiResponse for an ItemChangeListener, tagged with the caller's requestId. The constructor only
 * builds the wait dialog. fetchLimitConfig shows the dialog and queues the request. Volley later
 * calls onResponse or onErrorResponse, and each one dismisses the dialog and then notifies the
 * listener. release detaches the listener and context so that a late result is dropped.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import org.json.JSONException;

public class CardLimitConfigTask implements Response.Listener, Response.ErrorListener
{
	private ItemChangeListener listener;
	private Context context;
	private int requestId;
	private ProgressDialog progressDialog;
	private ApiResponse response;
	
	public CardLimitConfigTask(ItemChangeListener listener, Context context, int requestId)
	{
		this.listener = listener;
		this.context = context;
	    this.requestId = requestId;
	    // The dialog is built here but not shown until fetchLimitConfig runs, so constructing the
	    // task displays nothing.
	    this.progressDialog = new ProgressDialog(context);
	    this.progressDialog.setMessage(context.getString(R.string.message_please_wait));
	}
	
	public void fetchLimitConfig(String id)
	{
		progressDialog.show(); 
		// The context must be an Activity, because the headers come from its application. For id
		// "42" the URL is apiBaseUrl followed by "card/v1/limit-block-config/42/", and no
		// parameters are sent.
		VolleySingleton.getInstance(context).addToRequestQueue(new ApiGetRequest(this, String.format("%scard/v1/limit-block-config/%s/", SmsConstants.apiBaseUrl, id), 
				null, ((MelrodexApplication)((Activity)this.context).getApplication()).getRequestHeaders()));
	}
	
	/**
	 * Release closes the dialog, and a late result is no longer delivered. fetchLimitConfig must
	 * not be called again, since it reads context.
	 */
	public void release()
	{
		this.progressDialog.dismiss();
		this.listener = null;
		this.context = null;
	}
	
	@Override
	public void onErrorResponse(VolleyError error)
	{
		// A null context means release has run. NetworkUtil needs the context, so the error is
		// dropped without building a result.
		if (context == null)
		{
			return;
		}
		response = NetworkUtil.buildErrorResult(error, context);
		// The dialog is dismissed before the listener check.
		try { progressDialog.dismiss(); } catch (Exception ignored) {}
		if(listener!=null)
		{
			listener.onItemChanged(response, requestId);
		}
	}

	@Override
	public void onResponse(Object response)
	{
		this.response = new ApiResponse();
		try
		{
			// Parses the string form of whatever object the request delivered. A parse failure
			// becomes status 400, with the exception text as both message and body.
			this.response = new ResponseParser().parseResponseWithData(response.toString());
			this.response.setStatusCode(200);						
		}
		catch (JSONException e)
		{
			this.response = new ApiResponse();
			this.response.setStatusCode(400);
			this.response.setMessage(e.getMessage());
			this.response.setResponseBody(e.getMessage());
		}
		
		try { progressDialog.dismiss(); } catch (Exception ignored) {}
		if(listener!=null)
		{
			listener.onItemChanged(this.response, requestId);
		}
	}
}
