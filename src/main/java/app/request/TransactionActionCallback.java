/*
 * Records an action on a transaction: the constructor shows a blocking progress dialog and at once
 * POSTs the transaction id, action and optional extras through MelrodexPostRequest, with this
 * object as both listeners. Whichever callback Volley calls dismisses the dialog and reports a
 * TransactionHolder to the activity, which must implement ItemChangeListener. Errors are mapped to
 * a message and status code from the error type and, for server errors, from the res_str field of
 * the reply body.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;
import com.melrodex.models.TransactionModelNew;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.TransactionHolder;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionActionCallback implements Response.Listener, Response.ErrorListener{
	private Activity activity;
	private Application application;
	private ItemChangeListener listener;
	private String action;
	private String[] extras;
	private TransactionHolder result;
	private  TransactionModelNew transaction;
	protected ProgressDialog progressDialog;


    public TransactionActionCallback(Activity activity, String txnId, String action, String[] extras) {
        this.activity = activity;
        this.application = activity.getApplication();
        // The activity must implement ItemChangeListener or construction fails with a
        // ClassCastException before any request is sent.
        this.listener = (ItemChangeListener) this.activity;
        this.extras = extras;
        // action and extras must be assigned before buildParams runs, since it reads them from the
        // fields, not from arguments.
        this.action = action;
		this.progressDialog = ProgressDialog.show(activity, null, "Please wait.", true);

        MelrodexPostRequest request = new MelrodexPostRequest(this,
                SmsConstants.apiBaseUrl + "transaction/v1/actiontaken/", buildParams(txnId), this.activity);
        VolleySingleton.getInstance(this.activity).getRequestQueue()
                .add(request);
    }

	private HashMap<String, String> buildParams(String txnId){
		HashMap<String, String> params = new HashMap<String, String>();

        // txnId must not be null here, since Log.e rejects a null message.
        Log.e("txn_id", txnId);
		params.put("txn_id", txnId);
		params.put("action",this.action);
		// extras[0] only decides whether extras are sent; its value is not. When it is non-null
		// the array needs at least four elements, since indexes 1 and 3 are read, and file_delete
		// is added only when index 3 is non-null.
		if(this.extras!=null&&this.extras[0]!=null){
			params.put("content_type_id","69");
			params.put("extra_information_dict",this.extras[1]);
			Log.e("EXTRAField",extras[1]);
			if(this.extras[3]!=null){
				params.put("file_delete",this.extras[3]);
			}
		}
		return params;
	}

    @Override
	public void onErrorResponse(VolleyError volleyError) {
        result = new TransactionHolder();
        ApiResponse response = new ApiResponse();
        response.setMessage(volleyError.getMessage());
        // Starts from Volley's message. Only the branches below replace it.
        response.setResponseBody(volleyError.getMessage());

        if (volleyError instanceof TimeoutError
                || volleyError instanceof NoConnectionError) {
            // Only the message changes here; the status code stays whatever a new ApiResponse
            // holds.
            response.setMessage(application.getResources()
                    .getString(R.string.message_internet_timeout));
        } else if ((volleyError instanceof ServerError)) {
            // Example: a 400 with body {"res_str":"Already approved"} gives status 400 and that
            // message; a non-JSON body becomes the message as raw text.
            if (volleyError.networkResponse.statusCode == 400 || volleyError.networkResponse.statusCode == 401) {
                try {
                    JSONObject data = new JSONObject(new String(
                            volleyError.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(data.getString("res_str"));
                    Log.e("ERROR", data.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                    response.setMessage(activity
                            .getResources()
                            .getString(
                                    R.string.error_could_not_process));
                } catch (JSONException e) {
                    response.setStatusCode(400);

                    String errorMessage = null;
                    try {
                        errorMessage = new String(
                                volleyError.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity
                                .getResources()
                                .getString(
                                        R.string.error_could_not_process));
                    }
                    response.setMessage(errorMessage);
                }
            } else {
                response.setStatusCode(400);
                response.setMessage(activity
                        .getResources()
                        .getString(
                                R.string.error_could_not_process));


            }
        } else if (volleyError instanceof AuthFailureError) {
            // Every auth failure, whatever its status, is reported as 400 with the generic
            // unauthorized text; the body is not read.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(
                    R.string.error_unauthorized));
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(
                    R.string.error_could_not_process));
        }
        result.setResult(response);
        result.setTransaction(this.transaction);
        if (this.listener != null) {
            // dismiss can throw once the activity's window is gone, so a failure is ignored and
            // the listener still gets the result.
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // Success and error both report request code 101, so the listener must read the
            // holder's status code to tell them apart.
            this.listener.onItemChanged(result, 101);
        }
	}

	@Override
	public void onResponse(Object response) {
		// MelrodexPostRequest always delivers a JSONObject, whose "resp" key holds the raw reply
		// text parsed here.
		JSONObject jsonResponse = (JSONObject) response;
		ResponseParser parser = new ResponseParser();
		ApiResponse resp = null;
		// If parsing fails, the listener gets a holder whose result reports status 400.
		try {
			resp = parser.parseResponseWithData(jsonResponse
					.getString("resp"));
			// Status 200 is assigned here, not taken from the HTTP reply.
			resp.setStatusCode(200);
			resp.setResponseBody(new JSONObject(response.toString()).optString("res_str"));

		} catch (JSONException e) {
			resp = new ApiResponse();
			resp.setStatusCode(400);
			resp.setMessage(activity.getResources().getString(
					R.string.error_could_not_process));
		}
		if (this.listener != null) {
			if (this.progressDialog != null) {
				try {
					this.progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			// A fresh holder is built without setting the transaction, unlike the error path,
			// which also sets it.
			result = new TransactionHolder();
			result.setResult(resp);
			this.listener.onItemChanged(result, 101);
		}
	}

}
