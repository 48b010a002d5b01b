/*
 * Queries the daily-allowance/v1/da-created-txn path for one container and resource id, showing a
 * blocking progress dialog while the GET is in flight. The constructor only stores the activity,
 * its application and the listener. Each send call builds the query and queues a new request, and
 * this same instance receives every reply. Both outcomes reach the activity's onItemChanged with
 * the fixed code 109. Success carries the raw response string with status 200. Failures carry
 * status 400 and a message.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

public class DaAllowanceCall implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private Application application;
    private ItemChangeListener callback;
    private ApiResponse responseModel;
    protected ProgressDialog progressDialog;
    /**
     * The activity must implement ItemChangeListener, and its application must be a
     * MelrodexApplication, whose headers are read at send time.
     */
    public DaAllowanceCall(Activity activity) {
        this.activity = activity;
        // Kept so send can take the request headers from the application without going back
        // through the activity.
        this.application = activity.getApplication();
        this.callback = (ItemChangeListener) activity;
    }


    private HashMap<String, String> buildParams(String container, String resourceId) {
        HashMap<String, String> params = new HashMap<>();
        // The two arguments become the query keys container and resource_id. A null argument is
        // stored as a null value, which HashMap allows.
        params.put("container", container);
        params.put("resource_id", resourceId);
        return params;
    }

    public void send(String container, String resourceId){
        // The dialog cannot be cancelled by the user, so it stays up until a response dismisses
        // it. Each send dismisses any held dialog before replacing it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false, false);
        // The URL path is fixed, and only the query varies between sends. Each call creates a new
        // ApiGetRequest whose replies come back to this object.
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this,SmsConstants.apiBaseUrl+"daily-allowance/v1/da-created-txn/",buildParams(container, resourceId),((MelrodexApplication)this.application).getRequestHeaders()));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Starts from Volley's error text for both message and body, and the branches below
        // replace the message.
        responseModel = new ApiResponse();
        responseModel.setMessage(error.getMessage());
        responseModel.setResponseBody(error.getMessage());
        // Connectivity failures have no server body to read, so a fixed message is used.
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            responseModel.setStatusCode(400);
            responseModel.setMessage("Internet connection issue.");
        }
        else if (error instanceof ServerError) {
            // HTTP status code of the failed response
            int status = error.networkResponse.statusCode;
            // Status is set to 400 before branching. The non-JSON path below does not set it
            // again, so it still reports 400.
            responseModel.setStatusCode(400);
            if(status == 400 || status == 401){
                try {
                    String responseBody = new String(error.networkResponse.data, "UTF-8");
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        responseModel.setStatusCode(400);
                        // Example: a 401 body {"res_str":"Session expired"} gives status 400 with
                        // the message Session expired.
                        responseModel.setMessage(jsonObject.getString("res_str"));
                    } catch (JSONException e) {
                        try {
                            // Bodies that are not JSON, or that lack res_str, are shown as raw
                            // text in the message.
                            responseModel.setMessage(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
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
            try {

                // Auth failures read res_str the same way. A body that is not JSON or has no
                // res_str gives the unauthorized string rather than the raw text.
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
            // Every other VolleyError subtype gets the generic could-not-process string.
            responseModel.setStatusCode(400);
            responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // The dialog is closed before the listener runs, and a failing dismiss is ignored so the
        // result is still delivered.
        if (this.callback != null) {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            // 109 is passed for every outcome, so the listener tells success from failure by the
            // status code alone.
            this.callback.onItemChanged(responseModel, 109);
        }
    }

    @Override
    public void onResponse(Object response) {

        // The reply is cast straight to String and not parsed, so a non-String response object
        // throws ClassCastException here. The listener gets the raw text as the body, with no
        // message set.
        String apiResponse = (String) response;
        responseModel = new ApiResponse();
        responseModel.setResponseBody(apiResponse);
        responseModel.setStatusCode(200);

        if (this.callback != null) {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            // Same fixed code as the error path.
            this.callback.onItemChanged(responseModel, 109);
        }
    }
}
