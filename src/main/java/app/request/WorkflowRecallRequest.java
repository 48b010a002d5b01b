/*
 * Recalls one workflow by sending a PUT to a URL that embeds the workflow id. The body is either
 * an empty JSON object or one built from a string map. Both constructors show a progress dialog
 * and enqueue immediately, and the activity must implement ItemChangeListener. The success path
 * expects a JSONObject whose resp string is parsed. Errors map to status 400 with a message chosen
 * by error type, and for 400 or 401 server errors res_data is copied into the body.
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class WorkflowRecallRequest implements Response.Listener<Object>, Response.ErrorListener {

    private Activity activity;
    private int requestCode = 0;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;

    private ApiResponse response;

    /**
     * wfId is concatenated into the path unchanged: "42" gives apiBaseUrl +
     * "workflow/v1/recall/42/".
     */
    public WorkflowRecallRequest(Activity activity, int requestCode, String wfId) {
        this.activity = activity;

        listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;

        // The dialog goes up before the enqueue, so it is showing before either callback can fire.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        // An empty JSONObject is sent, so the PUT still carries a JSON body.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPutRequest(this,
                SmsConstants.apiBaseUrl + "workflow/v1/recall/" + wfId + "/",activity, new JSONObject()));
    }
    public WorkflowRecallRequest(Activity activity, int requestCode, String wfId, HashMap<String, String> params) {
        this.activity = activity;

        listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;

        JSONObject jsonObject = null;
        // A null map sends {}. A map {"reason":"x"} is sent as {"reason":"x"}.
        if(params!=null){
            jsonObject = new JSONObject(params);
        }else{
            jsonObject = new JSONObject();
        }

        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPutRequest(this,
                SmsConstants.apiBaseUrl + "workflow/v1/recall/" + wfId + "/",activity, jsonObject));
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // The message and body start as Volley's error text; each branch replaces the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Timeouts and missing connections share one fixed message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError) {

            // Codes other than 400 and 401 get 400 with the generic message.
            int errorCode = error.networkResponse.statusCode;
            if (errorCode == 400 || errorCode == 401) {

                try {
                    // {"res_str":"Not allowed","res_data":"..."} gives message "Not allowed" with
                    // res_data as the body. If res_str is missing, the JSONException path below
                    // puts the raw text in the message and leaves the body unchanged.
                    JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data,"UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));

                    if (jsonObject.has("res_data")) {
                        response.setResponseBody(jsonObject.getString("res_data"));
                    }

                } catch (JSONException e) {
                    response.setStatusCode(400);
                    // A non-JSON body becomes the message as is.
                    try {
                        response.setMessage(new String(error.networkResponse.data,"UTF-8"));
                    }catch (UnsupportedEncodingException er){
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException e) {
                }
            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }

        } else if (error instanceof AuthFailureError) {

            // For an auth failure, JSON with res_str supplies the message. Otherwise the
            // unauthorized string resource is used, with status 400.
            try {
                JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data,"UTF-8"));
                response.setStatusCode(400);
                response.setMessage(jsonObject.getString("res_str"));
            } catch (JSONException e1) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {

            }

        } else {
            // Any other error type falls back to the generic string resource.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // The dialog is dismissed first, ignoring exceptions, and then the listener gets the
        // result with requestCode.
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
        // MelrodexPutRequest is expected to deliver a JSONObject whose "resp" string holds the payload.
        // A missing "resp" takes the 400 path.
        JSONObject jsonObject = (JSONObject) responseData;

        try {
            ResponseParser parser = new ResponseParser();
            // Only the resp string is parsed. A successful parse is marked 200.
            response =  parser.parseResponseWithData(jsonObject.getString("resp"));
            response.setStatusCode(200);

        } catch (JSONException e) {
            // A missing resp key or unparsable payload gives 400 with the generic string resource.
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // The same dismiss-then-notify order as the error path.
        if(listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            listener.onItemChanged(response,requestCode);
        }
    }



}
