/*
 * Sends a city or country typeahead query as soon as an instance is constructed and reports the
 * outcome to the creating Activity, which must implement ItemChangeListener. The constructor
 * chosen decides the endpoint and whether tec_id is sent. The query and tecId fields are set
 * before buildParams runs because it reads them. onResponse parses the body into an ApiResponse,
 * and onErrorResponse turns a failure into one with a readable message. Both pass the result and
 * the caller's requestCode to onItemChanged, so one Activity can tell several loaders apart.
 */
package app.request;

import android.app.Activity;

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

public class CityTypeaheadLoader implements Response.Listener<Object>, Response.ErrorListener {
	
	/**
	 * Passed back unchanged with every result so the listener can match the result to the request
	 * that produced it.
	 */
	private int requestCode = 0;
	private String query;
	private Activity activity;
	private ItemChangeListener listener;
	
	private ApiResponse result;
	/**
	 * This stays null only with the constructor that takes addCountryFlag, and that is how tec_id
	 * is left out of the query parameters.
	 */
	String tecId = null;
	
	/**
	 * Always queries the citytypeahead endpoint. The int tecId is turned into text, so a value of
	 * 0 is still sent as "0".
	 */
	public CityTypeaheadLoader(Activity activity, String query, int requestCode, int tecId) {
		this.activity = activity;
		this.listener = (ItemChangeListener) activity;
		this.query = query;
		this.requestCode = requestCode;
		this.tecId = String.valueOf(tecId);
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/citytypeahead/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
	}

	/**
	 * changeURl true selects happaycitytypeahead and false selects countrytypeahead. tec_id is
	 * sent in both cases.
	 */
	public CityTypeaheadLoader(Activity activity, String query, int requestCode, boolean changeURl, int tecId) {
		this.activity = activity;
		this.listener = (ItemChangeListener) activity;
		this.query = query;
		this.requestCode = requestCode;
		this.tecId = String.valueOf(tecId);
		if(changeURl) {
			VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/happaycitytypeahead/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
		} else {
			VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/countrytypeahead/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));	
		}
	}

	/**
	 * The flag works the opposite way from the other constructor: addCountryFlag false goes to
	 * happaycitytypeahead and true goes to citytypeahead. No tec_id is sent.
	 */
	public CityTypeaheadLoader(Activity activity, String query, boolean addCountryFlag,  int requestCode) {
		this.activity = activity;
		this.listener = (ItemChangeListener) activity;
		this.query = query;
		this.requestCode = requestCode;
		if(!addCountryFlag) {
			VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/happaycitytypeahead/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
		} else {
			VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/citytypeahead/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
		}
	}
	
	private HashMap<String,String> buildParams() {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("query", this.query);
		if(this.tecId != null)
			params.put("tec_id", this.tecId);
		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		result = new ApiResponse();
		result.setMessage(error.getMessage());
		result.setResponseBody(error.getMessage());
		// Timeouts and lost connections get a fixed text in place of the Volley message set just
		// above.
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
			listener.onItemChanged(result, requestCode);
		}
	}

	@Override
	public void onResponse(Object response) {
		JSONObject jObj = null;
		try {
			// If the body is not JSON, jObj stays null. The jObj.toString() below then throws, and
			// the general catch reports status 400 with the generic message.
			jObj = new JSONObject(response.toString());
		} catch (JSONException e1) {
		}
		try {
			result = new ResponseParser().parseBasicResponse(jObj.toString());
			result.setStatusCode(200);
		} catch (JSONException e) {
			result = new ApiResponse();
			//Could not process, show error
			result.setStatusCode(300);
			result.setMessage(e.getMessage());
			result.setResponseBody(e.getMessage());
		} catch (Exception e) {
			result = new ApiResponse();
			result.setStatusCode(400);
			//Could not process, show error
			result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
		}
		if (listener != null) {
			listener.onItemChanged(result, requestCode);
		}
	}
	
}
