/*
 * Verifies a transaction by id. The constructor shows a non-cancelable progress dialog and
 * immediately sends a GET whose path ends with that id. The reply, or any Volley error, is
 * converted into an ApiResponse and passed with the request code to the listener after the dialog
 * is dismissed. Errors are classified first by type and then by HTTP status, so the listener
 * receives status 400 with the most specific message available.
 */
package app.request;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyTransactionCallback implements Response.Listener<Object>, Response.ErrorListener {

	private Context context;
	private ItemChangeListener listener;
	private ApiResponse response;
	private int requestCode = 0;
	protected ProgressDialog progressDialog;

	public VerifyTransactionCallback(Context context, ItemChangeListener listener, int requestCode, String txnId) {
		this.context = context;
		this.listener = listener;
		this.requestCode = requestCode;
		PreferenceManager.getDefaultSharedPreferences(context);
		// The dialog is non-cancelable, so it remains until a callback dismisses it.
		progressDialog = ProgressDialog.show(context, "Please Wait", null, false);
		// The id is appended with no trailing slash and the parameter map is always empty, so the
		// path carries the only input. For example, id "T100" requests netbanking/verifytxn/T100.
		VolleySingleton.getInstance(this.context).addToRequestQueue(new ApiGetRequest(
                VerifyTransactionCallback.this,
				SmsConstants.apiBaseUrl +"netbanking/verifytxn/"+txnId,
				buildParams(),
                ((MelrodexApplication)(this.context.getApplicationContext())).getRequestHeaders()));
	}

	private HashMap<String, String> buildParams() {
		HashMap<String, String> params = new HashMap<String, String>();
		

		return params;
	}

	@Override
	public void onErrorResponse(VolleyError error) {

        // Both fields start from the error's own message, and only the message is replaced by the
        // branches below.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Connection-level failures get a fixed English text, ahead of any status-code inspection.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else {
            try {
                // Server codes other than 400 and 401 get 400 with the generic message.
                if (error instanceof ServerError) {
                    // For these two codes the server's res_str is preferred. A body that is not
                    // JSON or lacks res_str is shown as raw text instead.
                    if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                        try {
                            // Example: a 400 with body {"res_str":"Transaction pending"} produces
                            // status 400 and message "Transaction pending".
                            JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                            response.setStatusCode(400);
                            response.setMessage(errorObject.getString("res_str"));
                        } catch (JSONException e) {
                            response.setStatusCode(400);
                            try {
                                response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                response.setMessage(context.getResources().getString(R.string.error_could_not_process));
                            }
                        }
                    } else {
                        // A 500 or any other status is reported as 400.
                        response.setStatusCode(400);
                        response.setMessage(context.getResources().getString(R.string.error_could_not_process));
                    }
                } else if (error instanceof AuthFailureError) {
                    try {
                        // An auth failure reads the same res_str field but falls back to the
                        // localized unauthorized text, not the raw body.
                        JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(errorObject.getString("res_str"));
                    } catch (JSONException e) {
                        response.setStatusCode(400);
                        response.setMessage(context.getResources().getString(R.string.error_unauthorized));
                    }

                } else {

                    // Any remaining error type ends with the generic localized message.
                    response.setStatusCode(400);
                    response.setMessage(context.getResources().getString(R.string.error_could_not_process));
                }

            } catch (UnsupportedEncodingException e) {
                // the response keeps the values set so far
            }
		}


		if(listener != null) {
			// The dismiss is wrapped so that a failure closing the dialog does not stop the
			// listener being notified.
			if(progressDialog!=null) try { progressDialog.dismiss(); } catch (Exception ignored) {}
			listener.onItemChanged(response, requestCode);
		}



	}

	@Override
	public void onResponse(Object jsonString) {

		try {
			ResponseParser parser = new ResponseParser();
			response = parser.parseResponseWithData((String)jsonString);
			response.setStatusCode(200);

		} catch (JSONException e) {
			response = new ApiResponse();
			response.setStatusCode(400);
			// A malformed reply becomes 400, with the JSON exception text as both message and
			// body.
			response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
		}

		if(listener != null) {
			if(progressDialog!=null) try { progressDialog.dismiss(); } catch (Exception ignored) {}
			listener.onItemChanged(response, requestCode);
		}

	}
}
