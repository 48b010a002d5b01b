/*
 * Deletes a travel request: the constructor shows a blocking progress dialog and at once POSTs
 * tr_id through MelrodexPostRequest, with this object handling both success and failure. Each
 * outcome is kept in the response field, the dialog is dismissed, and the activity, which must
 * implement ItemChangeListener, receives that ApiResponse along with the caller's requestCode.
 * Failures carry status 400 with a message from the reply's res_str, the raw reply text or a
 * string resource.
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
import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDeleteCallback implements Response.Listener, Response.ErrorListener{

	private Activity activity;
	private ItemChangeListener listener;
	private ApiResponse response;
	/**
	 * Passed back unchanged on both paths so the activity can tell which of its operations
	 * finished.
	 */
	private int requestCode = 0;
	protected ProgressDialog progressDialog;
	String travelRequestId;


	public TransactionDeleteCallback(Activity activity, int requestCode, String travelRequestId){
		this.activity = activity;
        this.listener = (ItemChangeListener) this.activity;
		this.requestCode = requestCode;
		this.travelRequestId = travelRequestId;
       	// Shown before the request is queued, so it is on screen before any callback can try to
       	// dismiss it.
       	this.progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
		MelrodexPostRequest request = new MelrodexPostRequest(this,
				SmsConstants.apiBaseUrl + "trf/v1/deletetravelreq/", buildParams(),
				this.activity);
		VolleySingleton.getInstance(this.activity).addToRequestQueue(request);
	}

	private HashMap<String, String> buildParams(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tr_id", travelRequestId);
        return params;
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		this.response = new ApiResponse();

        this.response.setMessage(volleyError.getMessage());
		this.response.setResponseBody(volleyError.getMessage());

		// Connection problems get a fixed English message, not a string resource.
		if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
			this.response.setStatusCode(400);
			this.response.setMessage("Internet connection issue.");
		} else if (volleyError instanceof ServerError){
			// Example: a 401 with body {"res_str":"Session expired"} gives status 400 and that
			// message; a non-JSON body becomes the raw text.
			if(volleyError.networkResponse.statusCode==400||volleyError.networkResponse.statusCode==401)
			{
				try {
					final JSONObject data = new JSONObject(
							new String(volleyError.networkResponse.data, "UTF-8"));
					this.response.setStatusCode(400);
					this.response.setMessage(data.getString("res_str"));

				} catch (UnsupportedEncodingException e) {
				} catch (JSONException e) {
					this.response.setStatusCode(400);
					String errorMessage;
					try {
						errorMessage = new String(
								volleyError.networkResponse.data, "UTF-8");
						this.response.setMessage(errorMessage);
					} catch (UnsupportedEncodingException e1) {
						this.response.setMessage(activity
								.getResources()
								.getString(
										R.string.error_could_not_process));
					}
				}
			}
			else
			{
				this.response.setStatusCode(400);
				this.response.setMessage(activity
						.getResources()
						.getString(
								R.string.error_could_not_process));

			}
		} else if (volleyError instanceof AuthFailureError) {
			try {
				// Unlike the action callback, the reply body is read for auth failures too, and
				// every such failure is reported as 400.
				final JSONObject data = new JSONObject(
						new String(volleyError.networkResponse.data, "UTF-8"));
				this.response.setStatusCode(400);
				this.response.setMessage(data.getString("res_str"));
				} catch (UnsupportedEncodingException e) {
			} catch (JSONException je) {
				this.response.setStatusCode(400);
				this.response.setMessage(activity.getResources().getString(
						R.string.error_unauthorized));
			}
		} else {
			this.response.setStatusCode(400);
			this.response.setMessage(activity.getResources().getString(
					R.string.error_could_not_process));
		}
		if (this.listener != null) {
            if (this.progressDialog != null) {
                // dismiss can throw once the activity's window is gone, so a failure is ignored
                // and the listener is still told.
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
			this.listener.onItemChanged(this.response, requestCode);
		}
	}

	@Override
	public void onResponse(Object response) {
		// MelrodexPostRequest delivers a JSONObject whose "resp" key holds the raw reply text.
		JSONObject jsonResponse = (JSONObject) response;
		ResponseParser parser = new ResponseParser();
		try {
			this.response = parser.parseResponseWithData(jsonResponse
					.getString("resp"));
			// 200 is set here, not read from the HTTP status.
			this.response.setStatusCode(200);

		} catch (JSONException e) {
			// A missing "resp" key ends here as a 400 with the generic message.
			this.response = new ApiResponse();
			this.response.setStatusCode(400);
			this.response.setMessage(activity
					.getResources()
					.getString(R.string.error_could_not_process));
		}
		if (this.listener != null) {
			if (this.progressDialog != null) {
				try {
					this.progressDialog.dismiss();
				} catch (Exception e) {

				}
			}
			this.listener.onItemChanged(this.response, requestCode);
		}
	}

}
