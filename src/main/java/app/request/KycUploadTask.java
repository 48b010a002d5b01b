/*
 * Sends a multipart file upload to the KYC endpoint and hands the result to the hosting activity
 * through ItemChangeListener.onItemChanged with the caller's requestId. The constructor stores the
 * document type, shows a progress dialog and queues the request immediately, with this object as
 * both success and error listener. Either callback fills the response field, dismisses the dialog
 * and notifies the listener. Failures are reported with status 400 and a message for the user, and
 * success with 200.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.R;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a proof-of-address document for KYC. The file is sent in the
 * `poa` part together with its document type.
 */
public class KycUploadTask implements  Response.Listener, Response.ErrorListener  {
    
    private ApiResponse response ;
    private int requestId = 0;
    private Activity activity;

    private ItemChangeListener callback;
    protected ProgressDialog progressDialog;
    /**
     * Read by buildParams, so it must be assigned before the request is built in the constructor.
     */
    String docType;
		/**
		 * activity must implement ItemChangeListener, or the cast throws ClassCastException before
		 * any request is sent. filePath names the file placed in the poa part, and document_type
		 * becomes the poa_doc_type form field.
		 */
		public KycUploadTask(Activity activity, int requestId, String filePath, String document_type){

        this.activity =  activity;
        this.callback = (ItemChangeListener)activity;
        this.requestId = requestId;
        this.docType=document_type;


        // Non-cancelable dialog with no message; only the callbacks close it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null,false);
        // The request carries the single file under the part name poa, plus the form fields from
        // buildParams.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MultipartRequest(this, SmsConstants.apiBaseUrl + "access/v1/uploadkyc/", buildParams(), "poa", filePath,this.activity));
    }



    /**
     * Single-entry map; a null docType is stored as a null value.
     */
    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String , String>();
        params.put("poa_doc_type",docType);
        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's message is the default for both message and body; the branches below replace
        // the message and set status 400.
        response = new ApiResponse();
        
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if ((error instanceof ServerError)) {
            // ServerError carries the HTTP response, and its status code selects where the message
            // comes from.
            int statusCode = error.networkResponse.statusCode;

            // 400 and 401 show the server's message. Other codes get the generic message.
            switch (statusCode) {
                case 400:
                case 401:
                    try {
                        // For a 400 body such as {"res_str":"Invalid file"} the user sees Invalid
                        // file; a body that is not JSON is shown verbatim through the
                        // JSONException branch.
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
                            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }

                    }
                    break;
                // 500 and every code not listed share the generic could-not-process string.
                case 500:
                default:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            // Auth failures try res_str first and fall back to the unauthorized string, not the
            // raw body.
            try {
                String  bodyStr = new String(error.networkResponse.data, "UTF-8");
                JSONObject body = new JSONObject(bodyStr);
                response.setStatusCode(400);
                response.setMessage(body.getString("res_str"));
            } catch (UnsupportedEncodingException e1) {
            } catch (JSONException je) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // The dialog is dismissed before the listener is told, and any dismiss exception is
        // ignored so delivery still happens.
        if (callback != null)  {
            if(progressDialog != null)
            try {progressDialog.dismiss();}catch(Exception e){}

            callback.onItemChanged(response,requestId);
        }
    }

    @Override
    public void onResponse(Object responseObject) {
    	try {
            ResponseParser parser = new ResponseParser();
            // A JSONException here reports the generic could-not-process string rather than the
            // exception text.
            response =  parser.parseResponseWithData((String)responseObject);
    		response.setStatusCode(200);
    	} catch (JSONException e) {
    		response = new ApiResponse();
    		response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
    	}
        
        if (callback != null)  {
            if(progressDialog != null)
                try {progressDialog.dismiss();}catch(Exception e){}
            callback.onItemChanged(response,requestId);
        }
    }
}
