/*
 * Fetches the search fields for a content type with a GET queued from whichever of the three
 * constructors is used. The parsed result goes to an ItemChangeListener, either the activity or
 * the fragment passed in, under the caller's request code. buildParams reads instance state, so
 * each constructor assigns contentType, ctId and isUserRunningCt before calling it, and it also
 * reads an admin flag from shared preferences. Replies return to this object: success is parsed
 * with status 200, and failures become status 400 with a message. No progress dialog is involved.
 */
package app.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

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

public class SearchFieldsCall  implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ItemChangeListener callback;
    private ApiResponse responseModel;
    private int requestCode = 0;
    private String contentType;
    /**
     * Refreshed from the admin entry in shared preferences each time buildParams runs.
     */
    private boolean isAdmin;
    private String ctId;
    /**
     * Stays false unless the five-argument constructor sets it. When true, content_type takes the
     * fixed value user_running_ct and ct_id is added.
     */
    private boolean isUserRunningCt;


    public SearchFieldsCall(Activity activity, String contentType, int requestCode) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.contentType = contentType;

        // The activity must implement ItemChangeListener, or the cast above throws before anything
        // is queued.
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this,SmsConstants.apiBaseUrl+"search/v1/searchfields/",buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        // Example: contentType "expense" with isUserRunningCt false and admin true gives
        // content_type=expense and has_role=true. With isUserRunningCt true and ctId "7" it gives
        // content_type=user_running_ct and ct_id=7.
        if (!isUserRunningCt) {
            params.put("content_type", contentType);
        }
        // The melrodex_pref file is read on every build. A missing admin key counts as false, and
        // has_role is then left out rather than sent as false.
        SharedPreferences pref = activity.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        this.isAdmin = pref.getBoolean("admin",false);
        if(this.isAdmin){
            params.put("has_role","true");
        }
        if (isUserRunningCt) {
            params.put("content_type", "user_running_ct");
            params.put("ct_id", ctId);
        }
        return params;
    }

    public SearchFieldsCall(Fragment fragment, String contentType, int requestCode) {
        // The fragment must be attached, because its activity supplies the queue, the headers and
        // the preferences.
        this.activity = fragment.getActivity();
        // The fragment itself, not its activity, receives the result, so it must implement
        // ItemChangeListener.
        this.callback = (ItemChangeListener) fragment;
        this.requestCode = requestCode;
        this.contentType = contentType;

        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,SmsConstants.apiBaseUrl+"search/v1/searchfields/",buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
    }

    /**
     * contentType is sent as content_type only when isUserRunningCt is false.
     */
    public SearchFieldsCall(Fragment fragment, String contentType, String ctId, int requestCode, boolean isUserRunningCt) {
        this.activity = fragment.getActivity();
        this.callback = (ItemChangeListener) fragment;
        this.requestCode = requestCode;
        this.contentType = contentType;
        this.ctId = ctId;
        // Assigned before buildParams runs in the next statement, which is what lets the query
        // take the user_running_ct form.
        this.isUserRunningCt = isUserRunningCt;

        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,SmsConstants.apiBaseUrl+"search/v1/searchfields/",buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders()));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's error text fills message and body first, and the branches below replace the
        // message.
        responseModel = new ApiResponse();
        responseModel.setMessage(error.getMessage());
        responseModel.setResponseBody(error.getMessage());
        // Connectivity failures carry no body, so a fixed message is used.
        if(error instanceof TimeoutError || error instanceof NoConnectionError){
            responseModel.setStatusCode(400);
            responseModel.setMessage("Internet connection issue.");
        }
        else if (error instanceof ServerError) {
            // HTTP status code of the failed response
            int status = error.networkResponse.statusCode;
            // Other statuses get 400 with the generic message.
            if(status == 400 || status == 401){
                try {
                    String responseBody = new String(error.networkResponse.data, "UTF-8");
                    try {
                        // Example: a 400 body {"res_str":"Invalid type"} gives status 400 with the
                        // message Invalid type. Text that is not JSON, or lacks res_str, becomes
                        // the message as-is.
                        JSONObject jsonObject = new JSONObject(responseBody);
                        responseModel.setStatusCode(400);
                        responseModel.setMessage(jsonObject.getString("res_str"));
                    } catch (JSONException e) {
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
            try {

                // Auth failures read res_str too. Otherwise the unauthorized string is shown
                // instead of the body.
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
            // Any other error kind gets the generic could-not-process string.
            responseModel.setStatusCode(400);
            responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (this.callback != null) {
                // There is no dialog to close here, so the listener is called directly.
                this.callback.onItemChanged(responseModel, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            // A non-String reply throws ClassCastException, which the JSONException handler below
            // does not catch.
            String apiResponse = (String) response;
            responseModel = new ResponseParser().parseResponseWithData(apiResponse);
            responseModel.setStatusCode(200);
        }
        catch (JSONException j) {
            responseModel = new ApiResponse();
            responseModel.setStatusCode(400);
            // A parse failure shows the generic string and keeps the exception text as the body.
            responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            responseModel.setResponseBody(j.getMessage());
        }

        if (this.callback != null) {

            this.callback.onItemChanged(responseModel, requestCode);
        }
    }
}
