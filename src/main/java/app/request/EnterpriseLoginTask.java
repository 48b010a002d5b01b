/*
 * Logs into an enterprise account with a POST and, on success, rewrites the stored session
 * preferences before reporting to the listener. login queues the request and records the account,
 * whose role flag onResponse reads later. onResponse saves the old admin and has_role values,
 * clears the preference file, and stores the returned cid and token. It then parses the "resp"
 * field into the result. Errors are converted by NetworkUtil and passed on without touching the
 * preferences or showing any dialog.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.melrodex.android.v2.R;
import com.melrodex.models.EnterpriseAccount;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.PrefsUtils;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterpriseLoginTask implements Response.Listener, Response.ErrorListener
{
	private Context context;
	private ItemChangeListener listener;
	private int requestId;
	private ApiResponse response;
	EnterpriseAccount account;
	
	public EnterpriseLoginTask(ItemChangeListener listener, Context context, int requestId)
	{
		this.listener = listener;
		this.context = context;
	    this.requestId = requestId;
	}
	
	public void login(EnterpriseAccount account)
	{
		HashMap params = new HashMap<>();
		params.put("org_id", account.getId());
		params.put("user_id", account.getMelrodexId());
		// hardware_id comes from MelrodexUtils.getAndroidIdSafe. The context must be an Activity
		// for the request cast below.
		params.put("hardware_id", MelrodexUtils.getAndroidIdSafe(context));
		
		VolleySingleton.getInstance(context).addToRequestQueue(new MelrodexPostRequest(this, 
				SmsConstants.apiBaseUrl + "access/v2/enterprise_login/", params, (Activity)context));
		// onResponse dereferences account, so a response can only be handled by an instance whose
		// login has run.
		this.account = account;
	}
	

	@Override
	public void onErrorResponse(VolleyError error)
	{
		response = NetworkUtil.buildErrorResult(error, context);	
		if(listener!=null)
		{
			listener.onItemChanged(response, requestId);
		}
	}

	@Override
	public void onResponse(Object responseObject)
	{
		JSONObject json = (JSONObject) responseObject;
		try
		{
		    SharedPreferences preferences = PrefsUtils.getNamedPrefs(context, "melrodex_pref", Context.MODE_PRIVATE);
	    	// These values are read before the clear below, because clearing would erase them.
	    	boolean admin = preferences.getBoolean("admin", false);
	    	String hasRole = preferences.getString("has_role", null);   
		    
			SharedPreferences.Editor editor = preferences.edit();
	  		// Wipes every key in the file and commits at once. The values added afterwards are
	  		// saved only by the second commit, so a JSONException in between leaves the file
	  		// empty.
	  		editor.clear().commit();  		
	  		
	  		if(json.has("melrodex-cid"))
	  		{
	  			editor.putString("melrodex-cid", json.getString("melrodex-cid"));
	  		}

	  		if(json.has("melrodex-token"))
	  		{
				editor.putString("melrodex-token", json.getString("melrodex-token"));
	  		}
	  		
	  		// admin stays true only if it was already true and the account has a role. For
	  		// example, a stored admin of true with isHasRole false is saved as false.
	  		editor.putBoolean("admin", (account.isHasRole() && admin));
	  		editor.putString("has_role", hasRole);
	  		editor.commit();
	  		
	  		try
			{
				response = new ResponseParser().parseResponseWithData(json.getString("resp"));
				response.setDetail(json.toString());
				response.setStatusCode(200);
			}
			catch (JSONException e)
			{
				response = new ApiResponse();
				response.setStatusCode(400);
				response.setMessage(context.getResources().getString(R.string.error_could_not_process));
			}
		}
		catch (JSONException e)
		{
			response = new ApiResponse();
			// Status 300 marks a failure while reading the login fields. This is distinct from the
			// 400 used when "resp" cannot be parsed.
			response.setStatusCode(300);
			response.setMessage(e.getMessage());
			response.setResponseBody(e.getMessage());
		}
		
		if(listener!=null)
		{
			listener.onItemChanged(response, requestId);
		}
	}
}
