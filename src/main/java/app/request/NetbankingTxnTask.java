/*
 * Asks the API to create a net-banking transaction URL and passes the outcome to an optional
 * ItemChangeListener with the caller's requestId. The verified flag fixed at construction drives
 * three linked choices: the request class, whether the params include verified=true, and how
 * onResponse reads the reply. The response field is built by onResponse or onErrorResponse, after
 * which the progress dialog is dismissed and, if a callback exists, the result is delivered.
 * Failures are reported with status 400 and success with 200.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests a net-banking transaction URL for the given amount and bank.
 * The request type and the response parsing depend on the `verified`
 * flag passed by the caller.
 */
public class NetbankingTxnTask implements  Response.Listener, Response.ErrorListener  {
    
    private ApiResponse response ;
    private int requestId = 0;
    private Context context;

    private ItemChangeListener callback;
    protected ProgressDialog progressDialog;

    /**
     * buildParams and onResponse both branch on this, so it must agree with the request class the
     * constructor chose.
     */
    boolean verified;
    String bankCode;
    String amount;
		/**
		 * callback is passed separately and may be null, in which case no result is delivered.
		 * context must be able to host a dialog, and its application context must be a
		 * MelrodexApplication.
		 */
		public NetbankingTxnTask(Context context,
                                 ItemChangeListener callback, int requestId, String amount, String bankCode, boolean verified){
        this.context     = context;
        this.callback    = callback;
        this.requestId   = requestId;
        this.amount      = amount;
        this.bankCode    = bankCode;
        this.verified    = verified;
        PreferenceManager.getDefaultSharedPreferences(this.context);
        
        // Non-cancelable, so the dialog stays until a callback dismisses it.
        progressDialog = ProgressDialog.show(context, "Please Wait", null,false);
           
		// verified picks the request type. True sends a MelrodexPostRequest, and false sends an
		// ApiGetRequest with the app's request headers. Both use the same URL and params, and
		// onResponse must read the matching response shape.
		VolleySingleton.getInstance(this.context).addToRequestQueue((verified ? new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "netbanking/createtxnurl/", buildParams(),
            ((MelrodexApplication)this.context.getApplicationContext())):new ApiGetRequest(this, SmsConstants.apiBaseUrl + "netbanking/createtxnurl/", buildParams(), ((MelrodexApplication)this.context.getApplicationContext()).getRequestHeaders())));
    }

    /**
     * For amount 500, bank code ABC and verified true the map holds amount, bank_code and
     * verified=true; with verified false the verified key is left out entirely rather than sent as
     * false.
     */
    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String , String>();

        params.put("amount", amount);
        params.put("bank_code", bankCode);
        if(verified){
            params.put("verified", String.valueOf(verified));
        }

        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's message seeds both message and body. Every branch below replaces the message
        // and sets status 400, except when UTF-8 decoding fails, where the earlier values remain.
        response = new ApiResponse();
        
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if ((error instanceof ServerError)) {
            int statusCode = error.networkResponse.statusCode;

            // 400 and 401 show the server's message. Other codes get the generic message.
            switch (statusCode) {
                case 400:
                case 401:
                    try {
                        // The server's res_str is shown when the body is JSON; otherwise the raw
                        // body text becomes the message.
                        String  bodyStr = new String(error.networkResponse.data, "UTF-8");
                        JSONObject body = new JSONObject(bodyStr);
                        response.setStatusCode(400);
                        response.setMessage(body.getString("res_str"));
                    } catch (UnsupportedEncodingException e1) {
                    } catch (JSONException je) {
                        response.setStatusCode(400);
                        try {
                            String  bodyStr = new String(error.networkResponse.data, "UTF-8");
                            response.setMessage(bodyStr);
                        } catch (UnsupportedEncodingException e1) {
                            response.setMessage(context.getResources().getString(R.string.error_could_not_process));
                        }
                        
                    }
                    break;
                // 500 and any other status share the generic string.
                case 500:
                default:
                    response.setStatusCode(400);
                    response.setMessage(context.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            // On auth failure, a missing or unparsable res_str yields the unauthorized string.
            try {
                String  bodyStr = new String(error.networkResponse.data, "UTF-8");
                JSONObject body = new JSONObject(bodyStr);
                response.setStatusCode(400);
                response.setMessage(body.getString("res_str"));
            } catch (UnsupportedEncodingException e1) {
            } catch (JSONException je) {
                response.setStatusCode(400);
                response.setMessage(context.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(context.getResources().getString(R.string.error_could_not_process));
        }

        // Dismissed before the callback check, so the dialog closes even when no callback was
        // given.
        if(progressDialog != null)
        try { progressDialog.dismiss(); } catch (Exception ignored) {}

        if (callback != null)  {
            callback.onItemChanged(response,requestId);
        }
    }

    @Override
    public void onResponse(Object responseObject) {
    	try {
            // A verified request is expected to yield a JSONObject whose resp field is parsed as a
            // basic response; an unverified one yields a String parsed together with its data. A
            // reply of the other type throws ClassCastException, which the catch below does not
            // handle.
            if(verified){
                JSONObject res = (JSONObject) responseObject;
                ResponseParser parser = new ResponseParser();
                response =  parser.parseBasicResponse(res.getString("resp"));
            }else {
                ResponseParser parser = new ResponseParser();
                response =  parser.parseResponseWithData((String)responseObject);
        		
            }
            // Set after either parser, so a parsed reply is always reported as 200.
            response.setStatusCode(200);
    	} catch (JSONException e) {
    		// JSON errors, including a missing resp field, become status 400 with the exception
    		// text as both message and body.
    		response = new ApiResponse();
    		response.setStatusCode(400);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
    	}
        
        if(progressDialog != null)
        try { progressDialog.dismiss(); } catch (Exception ignored) {}

        if (callback != null)  {
            callback.onItemChanged(response,requestId);

        }
    }
}
