/*
 * Looks up one place by id through the app's map endpoint and passes the raw JSON object text to
 * the activity, which must implement ItemChangeListener. The constructor enqueues the GET at once.
 * Errors are converted by NetworkUtil.buildErrorResult, while success only checks that the body
 * parses as a JSON object before storing it.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;

public class PlaceDetailsRequest implements Response.Listener<Object>, Response.ErrorListener {
	private Activity activity;
	private int requestCode = 0;
	private ItemChangeListener listener;
	private String placeId;
	protected ProgressDialog progressDialog;
	private ApiResponse response;
	
	public PlaceDetailsRequest(Activity activity, String place_id, String placesKey, int requestCode) {

		this.activity = activity;
		activity.getApplication();
		// The activity doubles as the listener; the cast throws if it does not implement
		// ItemChangeListener.
		listener = (ItemChangeListener) activity;
		this.requestCode = requestCode;
		// placeId must be set before the enqueue, because buildParams reads it.
		this.placeId = place_id;

		// The activity must be an EverythingDotMe whose application is a MelrodexApplication, or
		// these casts throw.
		VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "map/v1/place-details-api/",
				buildParams(), ((MelrodexApplication) ((EverythingDotMe) activity).getApplication()).getRequestHeaders()));
	}

	private HashMap<String, String> buildParams(){
		HashMap<String, String> params = new HashMap<String, String>();

		// The only query parameter is place_id, taken from the constructor's place_id argument.
		params.put("place_id", placeId);

		return params;

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// All error typing and message choice is left to NetworkUtil, so this class has no
		// per-type branches.
		response = NetworkUtil.buildErrorResult(error, activity);

		if (listener != null) {
			if (progressDialog != null)
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			listener.onItemChanged(response, requestCode);
		}

	}

	@Override
	public void onResponse(Object responseData) {
		try {

			// toString accepts whatever type Volley delivers. The body is parsed only to confirm
			// it is a JSON object, and the reserialised text is what gets stored, so its key order
			// or spacing may differ from the server's.
			JSONObject jsonObject = new JSONObject(responseData.toString());

			response =  new ApiResponse();
			response.setResponseBody(jsonObject.toString());
			response.setStatusCode(200);

		} catch (JSONException e) {
			// Text that is not valid JSON, or a top-level array such as "[1]", throws here and
			// gives status 400 with the generic string resource.
			response = new ApiResponse();
			response.setStatusCode(400);
			response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

		}
		// The dialog is dismissed before the listener is told, and exceptions from dismiss are
		// ignored.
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
