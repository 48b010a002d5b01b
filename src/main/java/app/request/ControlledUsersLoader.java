/*
 * Sends a GET for controlled users to the access endpoint as soon as it is constructed, using
 * three fixed filter parameters and the application's request headers on the shared Volley queue.
 * The same object is both success and error listener. Either callback turns the outcome into an
 * ApiResponse, dismisses the progress dialog if one was shown, and passes the response and the
 * caller's request code to the activity through onItemChanged. The activity must implement
 * ItemChangeListener, and its Application must be MelrodexApplication.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.EmployeesActivity;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class ControlledUsersLoader implements Response.Listener, Response.ErrorListener {

    private ItemChangeListener callback;
    private Activity activity;
    /**
     * Echoed back unchanged in onItemChanged so one activity can tell apart several requests it
     * started.
     */
    private int requestCode = 0;
    private ApiResponse response;
    /**
     * Stays null unless the activity is an EmployeesActivity, which is why both callbacks check it
     * before dismissing.
     */
    private ProgressDialog progressDialog;

    public ControlledUsersLoader(Activity activity, int requestCode) {
        this.activity = activity;
        // The cast throws ClassCastException at construction if the activity does not implement
        // ItemChangeListener, so nothing is queued in that case.
        callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        if (activity instanceof EmployeesActivity){
            // The last argument makes the dialog non-cancelable, so it stays up until a callback
            // dismisses it.
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        }
        HashMap<String, String> params = buildParams();
        String url = SmsConstants.apiBaseUrl + "access/v2/controlledusers/";
        ApiGetRequest postRequest = new ApiGetRequest(this, url, params, ((MelrodexApplication)activity.getApplication()).getRequestHeaders());
        // Queuing comes last, so callback, requestCode and progressDialog are already set when
        // Volley later calls back.
        VolleySingleton.getInstance(activity).addToRequestQueue(postRequest);
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        // Values are the text "true" and "wallet", sent as string parameters.
        params.put("has_role", "true");
        params.put("is_identifier", "true");
        params.put("content_type", "wallet");

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Message and body start as the Volley message; every branch below replaces the message,
        // and each status it sets is 400, so 200 from onResponse is the only success code.
        response = new ApiResponse();
        response.setMessage(volleyError.getMessage());
        response.setResponseBody(volleyError.getMessage());

        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (volleyError instanceof ServerError) {
            switch (volleyError.networkResponse.statusCode) {
                case 401:
                case 400:
                    try {
                        // Body decoded as UTF-8 JSON; getString throws JSONException if "res_str"
                        // is absent, which drops to the fallback. For example {"res_str":"Invalid
                        // user"} gives "Invalid user", while a plain "Bad Request" body becomes
                        // the message as is.
                        JSONObject respObj = new JSONObject(new String(volleyError.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(respObj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {

                    } catch (JSONException e) {
                        response.setStatusCode(400);
                        try {

                            String errString = new String(volleyError.networkResponse.data, "UTF-8");
                            response.setMessage(errString);

                        } catch (UnsupportedEncodingException e1) {
                            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    }
                    break;
                // 500 and any other status share the generic could-not-process text.
                case 500:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
                default:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        }  else if (volleyError instanceof AuthFailureError) {
            try {
                // An auth failure shows the server's "res_str"; if the body is not JSON or lacks
                // that key, the unauthorized string is used instead.
                JSONObject respObj = new JSONObject(new String(volleyError.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(respObj.getString("res_str"));


            } catch (UnsupportedEncodingException e) {

            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (callback != null) {
            if (progressDialog != null){
                // Exceptions from dismiss are swallowed so the activity still receives the
                // response.
                try {
                    progressDialog.dismiss();
                }
                catch (Exception ex){

                }
            }
            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseObject) {

        // ApiGetRequest delivers the body as a String, so this cast assumes that request type.
        String respString = (String) responseObject;
        ResponseParser parser = new ResponseParser();
        try {
            response = parser.parseResponseWithData(respString);
            // 200 is set whatever the parsed content says; only a JSONException from parsing
            // yields 400, with the exception text as both message and body.
            response.setStatusCode(200);
        }
        catch (JSONException jex){
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(jex.getMessage());
            response.setResponseBody(jex.getMessage());
        }
        if(callback != null) {
            if (progressDialog != null){
                try {
                    progressDialog.dismiss();
                }
                catch (Exception ex){

                }
            }
            callback.onItemChanged(response, requestCode);
        }
    }
}
