/*
 * Deletes a report by POSTing to a path that carries the report id. The request is sent as soon as
 * the object is built from an activity or a fragment, which itself serves as the listener. A
 * non-cancelable dialog titled "Please Wait" stays up until a callback dismisses it. A success
 * reply arrives as a JSON object whose "resp" string is parsed into the ApiResponse. Network and
 * parse failures are reported with status 400 and a message chosen from the server body, a
 * localized string or a fixed text.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportDeleteCallback implements Response.Listener<Object>, Response.ErrorListener {

    private ApiResponse response;

    private Activity activity;
    private ItemChangeListener listener;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;


    public ReportDeleteCallback(Activity context, String reportId,int requestCode) {
        this.activity = context;
        // Casting the activity is the only way the listener is set, so it must implement
        // ItemChangeListener. Otherwise construction throws ClassCastException before the dialog
        // appears or the request is queued.
        this.listener = (ItemChangeListener)context;
        this.requestCode = requestCode;
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        // The id is concatenated into the path, so id "42" gives report/v1/report-delete/42/ and a
        // null id produces the segment "null".
        VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(
                ReportDeleteCallback.this,
                SmsConstants.apiBaseUrl + "report/v1/report-delete/" + reportId + "/",
                buildParams(),
                this.activity));
    }

    public ReportDeleteCallback(Fragment fragment, String reportId, int requestCode) {
        this.activity = fragment.getActivity();
        // As in the activity form, the fragment itself must implement ItemChangeListener. It must
        // also be attached, so that getActivity supplies the dialog and queue context.
        this.listener = (ItemChangeListener)fragment;
        this.requestCode = requestCode;
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        VolleySingleton.getInstance(activity).addToRequestQueue(new MelrodexPostRequest(
                ReportDeleteCallback.this,
                SmsConstants.apiBaseUrl + "report/v1/report-delete/" + reportId + "/",
                buildParams(),
                this.activity));

    }

    private HashMap<String, String> buildParams() {
        // The report is identified by the URL alone, so the POST parameters are always empty.
        HashMap<String, String> params = new HashMap<String, String>();
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // The error's own message is the starting value for both fields. The body is never
        // overwritten below, so it keeps that text for the listener.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // These two connection-level types are checked before anything else and never reach the
        // branches that read the response body.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else {
            try {
                // Server codes other than 400 and 401 get 400 with the generic message.
                if (error instanceof ServerError) {
                    // For 400 and 401 the server's res_str becomes the message. A non-JSON body,
                    // or one without res_str, becomes the message as raw text.
                    if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                        try {
                            // Example: a 400 whose UTF-8 body is {"res_str":"Report not found"}
                            // ends with status 400 and message "Report not found". A body that
                            // does not parse as JSON is used as the message verbatim.
                            JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                            response.setStatusCode(400);
                            response.setMessage(errorObject.getString("res_str"));
                        } catch (JSONException e) {
                            response.setStatusCode(400);
                            try {
                                response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                            }
                        }
                    } else {
                        // A 500 or any other status is reported as 400 with a generic localized
                        // message.
                        response.setStatusCode(400);
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                } else if (error instanceof AuthFailureError) {
                    try {
                        // For an auth failure, a body without a usable res_str falls back to the
                        // localized unauthorized message rather than the raw text.
                        JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(errorObject.getString("res_str"));
                    } catch (JSONException e) {
                        response.setStatusCode(400);
                        response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                    }

                } else {

                    response.setStatusCode(400);
                    // Every other error type ends with the generic localized message.
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                }

            } catch (UnsupportedEncodingException e) {
                // the response keeps the values set so far
            }
        }


        if(listener != null) {
            try{if(progressDialog!=null) progressDialog.dismiss();}catch (Exception e){}
            listener.onItemChanged(response, requestCode);
        }



    }

    @Override
    public void onResponse(Object responseObject) {

        // The POST request delivers a JSONObject here, unlike the GET callbacks, which receive a
        // String. The payload the parser reads is the string value of its "resp" field.
        JSONObject respObj = (JSONObject) responseObject;
        try {
            ResponseParser parser = new ResponseParser();
            response = parser.parseResponseWithData(respObj.getString("resp"));
            response.setStatusCode(200);

        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            // A missing "resp" or an unparseable value gives status 400 with the generic localized
            // message and no body.
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if(listener != null) {
            try{if(progressDialog!=null) progressDialog.dismiss();}catch (Exception e){}
            listener.onItemChanged(response, requestCode);
        }

    }



}
