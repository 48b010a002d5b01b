/*
 * Sends one GET to the wallet bank-transfer path as soon as the object is built, and reports the
 * outcome through a single ItemChangeListener call tagged with the caller's request code. The same
 * instance is both Volley listeners. onResponse turns the reply into an ApiResponse with status
 * 200. onErrorResponse maps every failure kind to status 400 with a user-facing message. The
 * progressDialog field is dismissed only if it has been set, and the constructor does not set it.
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

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

public class BankTransferCall implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ItemChangeListener callback;
    private ApiResponse responseModel;
    /**
     * Passed back unchanged to the listener so the caller can tell which of its requests finished.
     */
    private int requestCode = 0;
    protected ProgressDialog progressDialog;


    /**
     * The activity's application must be a MelrodexApplication, since its request headers are
     * attached to the GET.
     */
    public BankTransferCall(Activity context, ItemChangeListener callback, int requestCode) {
        this.activity = context;
        this.callback = callback;
        this.requestCode = requestCode;

        // Queuing here means creating the object is enough to send. buildParams returns an empty
        // map, so only the path and the application's headers identify the request.
        VolleySingleton.getInstance(context).addToRequestQueue(new ApiGetRequest(this,SmsConstants.apiBaseUrl+"wallet/v1/banktransfer/",buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // A new ApiResponse is built for each failure. Message and body start as Volley's own
        // error text, and the branches below replace the message.
        responseModel = new ApiResponse();
        responseModel.setMessage(error.getMessage());
        responseModel.setResponseBody(error.getMessage());
        // Timeouts and lost connectivity bring no server body, so a fixed connectivity message
        // replaces the Volley text.
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            responseModel.setStatusCode(400);
            responseModel.setMessage("Internet connection issue.");
        }
        else if (error instanceof ServerError) {
            // HTTP status code of the failed response
            int status = error.networkResponse.statusCode;
            // Statuses other than 400 or 401 get 400 with the generic message.
            // For 400 or 401 only res_str is copied, and a non-JSON body becomes the message.
            if(status == 400 || status == 401){
                try {
                    // The body bytes are decoded as UTF-8 before parsing. Example: a body
                    // {"res_str":"Insufficient balance"} gives status 400 with the message
                    // Insufficient balance.
                    String responseBody = new String(error.networkResponse.data, "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        responseModel.setStatusCode(400);
                        responseModel.setMessage(jsonObject.getString("res_str"));
                    } catch (JSONException e) {
                        // getString also throws JSONException when res_str is missing, so a JSON
                        // body without that key ends here too and its raw text becomes the
                        // message.
                        responseModel.setStatusCode(400);
                        try {
                            responseModel.setMessage(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    }

                } catch (UnsupportedEncodingException e) {

                }
            }
            else {
                responseModel.setStatusCode(400);
                responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        }
        else if (error instanceof AuthFailureError) {
            // Auth failures also try res_str from the body. When the body is not JSON or has no
            // res_str, the unauthorized string is used instead of the raw text.
            try {

                String responseBody = new String(error.networkResponse.data, "UTF-8");
                try {
                    JSONObject jsonObject = new JSONObject(responseBody );
                    responseModel.setStatusCode(400);
                    responseModel.setMessage( jsonObject.getString("res_str"));

                }
                catch (JSONException e) {
                    responseModel.setStatusCode(400);
                    responseModel.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                }

            } catch (UnsupportedEncodingException e) {
            }
        }
        else{
            // Any other VolleyError subtype, such as a parse error, falls back to the generic
            // could-not-process string.
            responseModel.setStatusCode(400);
            responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // Without a listener the result is dropped and the dialog is left alone. With one, the
        // dialog is closed first, and any exception from dismiss is swallowed so the listener is
        // still called.
        if (this.callback != null) {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            this.callback.onItemChanged(responseModel, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        JSONObject responseBody = new JSONObject();
        try {
            // The reply is rendered with toString and reparsed, so text that is not a JSON object
            // throws here and is reported as status 400 with the exception message in both fields.
            responseBody = new JSONObject(response.toString());
            // ResponseParser gets the whole object re-serialized, and the status is then set to
            // 200 on whatever model it returns.
            responseModel = new ResponseParser().parseResponseWithData(responseBody.toString());
            responseModel.setStatusCode(200);
        }
        catch (JSONException j) {
            responseModel = new ApiResponse();
            responseModel.setStatusCode(400);
            responseModel.setMessage(j.getMessage());
            responseModel.setResponseBody(j.getMessage());
        }

        if (this.callback != null) {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            // The same request code is used on the error path, so the listener can tell success
            // from failure only by the model's status code.
            this.callback.onItemChanged(responseModel, requestCode);
        }
    }
}
