/*
 * Fetches the organisation's transaction types and reports them to the calling activity. Either
 * constructor queues a GET carrying the org id and a role filter, together with the application's
 * request headers. Volley then calls onResponse or onErrorResponse, which build an ApiResponse,
 * dismiss any dialog and pass the response with the callback id to the activity, cast to
 * ItemChangeListener. The activity must also be an EverythingDotMe, whose prefs supply the org id,
 * and its application must be a MelrodexApplication.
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
import com.melrodex.framework.ui.EverythingDotMe;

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

public class TransactionTypeFetcher implements Response.Listener, Response.ErrorListener {

    private ItemChangeListener listener;
    private Activity activity;
    private int callbackId = 0;
    private ApiResponse response;
    protected ProgressDialog progressDialog;
    /**
     * Defaults to false, so the two-argument constructor always requests the employee-level types.
     */
    Boolean isAdmin = false;

    public TransactionTypeFetcher(Activity activity, int callbackId) {
        this.activity = activity;
        listener = (ItemChangeListener) activity;
        this.callbackId = callbackId;

        VolleySingleton.getInstance(this.activity)
                .addToRequestQueue(new ApiGetRequest(
                        this,
                        SmsConstants.apiBaseUrl + "transaction/v1/transactiontype/",
                        buildParams(),
            ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    /**
     * isAdmin is assigned before the request is queued, because buildParams reads it; a null
     * _isAdmin would fail when it is unboxed there.
     */
    public TransactionTypeFetcher(Activity activity, int callbackId,Boolean _isAdmin ) {
        this.activity = activity;
        listener = (ItemChangeListener) activity;
        this.callbackId = callbackId;
        isAdmin =_isAdmin ;

        VolleySingleton.getInstance(this.activity)
                .addToRequestQueue(new ApiGetRequest(
                        this,
                        SmsConstants.apiBaseUrl + "transaction/v1/transactiontype/",
                        buildParams(),
                        ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    /**
     * This method is used to build the params required for the transaction type request.
     *
     * @return
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The org id comes from the stored preferences and falls back to an empty string when the
        // preference is absent.
        params.put("orgId", ((EverythingDotMe) activity).prefs.getString("org_id",""));
        // Admin requests send is_admin=1 together with has_role=Privileged; otherwise only
        // has_role=employee is sent and is_admin is left out.
        if (isAdmin){
            params.put("is_admin","1");
            params.put("has_role","Privileged");
        }
        else {
            params.put("has_role","employee");
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Failures are reported with status 400 whatever the HTTP status was; connection problems
        // get a fixed message, and Volley's own message from the lines above remains as a
        // fallback.
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }
        else if(error instanceof ServerError ) {
            // A 400 or 401 body such as {"res_str":"Org not found"} makes that text the message; a
            // body that is not JSON is shown raw, and any other server status gets the generic
            // error string.
            if(error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401){
                try {
                    JSONObject parsedResponse = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(parsedResponse.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            }
            else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        }
        else if (error instanceof AuthFailureError){
            // Auth failures use the body's res_str when the body parses; otherwise the generic
            // unauthorized string is shown.
            try {
                JSONObject parsedResponse = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(parsedResponse.getString("res_str"));
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }

        }
        else  {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // The dialog is only touched when a listener exists, and dismiss errors are ignored so
        // that the listener is still called.
        if (this.listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex){
                    // Do nothing
                }
            }
            listener.onItemChanged(response, this.callbackId);
        }
    }

    @Override
    public void onResponse(Object object) {
        // The response arrives as a raw string and is parsed whole, unlike the JSONObject that
        // EmployeeInviter receives.
        String response = (String) object;

        ResponseParser responseParser = new ResponseParser();
        try {
            this.response = responseParser.parseResponseWithData(response);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            // On a parse failure the user sees the generic error string, while the exception text
            // is kept in the response body.
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }
        if (this.listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex){
                    // Do nothing
                }
            }
            listener.onItemChanged(this.response, this.callbackId);
        }


    }
}
