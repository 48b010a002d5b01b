/*
 * Confirms a report by sending a GET as soon as the object is constructed, from either an activity
 * or a fragment. The calling activity or fragment is itself the listener and must implement
 * ItemChangeListener. A non-cancelable, indeterminate progress dialog is shown while the request
 * runs. The error path turns each Volley error type into an ApiResponse whose message comes from
 * the server body, a localized string or a fixed text. Both paths dismiss the dialog and report to
 * the listener with the request code.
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
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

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

public class ReportConfirmationCallback implements Response.Listener<Object>, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener listener;
    private ApiResponse response;
    private String reportId;
    private int requestCode;
    protected ProgressDialog progressDialog;

    public ReportConfirmationCallback(Activity context, String reportId, int requestCode) {
        this.activity = context;
        this.reportId = reportId;
        context.getApplication();
        // The cast is the only way a listener is obtained, so an activity that does not implement
        // ItemChangeListener throws ClassCastException. That happens before any dialog is shown or
        // request sent.
        this.listener = (ItemChangeListener) context;
        this.requestCode = requestCode;
        progressDialog = ProgressDialog.show(activity, null, "Please wait.", true);
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(ReportConfirmationCallback.this,
                SmsConstants.apiBaseUrl + "report/v1/confirmation/",
                buildParams(),
                ((MelrodexApplication)(activity.getApplication())).getRequestHeaders()));
    }

    public ReportConfirmationCallback(Fragment fragment, String reportId, int requestCode) {
        // The fragment must be attached, because its activity supplies the queue context and the
        // application headers. It must also implement ItemChangeListener, for the same cast reason
        // as the activity form.
        this.activity = fragment.getActivity();
        this.reportId = reportId;
        fragment.getActivity().getApplication();
        this.listener = (ItemChangeListener) fragment;
        this.requestCode = requestCode;
        progressDialog = ProgressDialog.show(fragment.getContext(),null, "Please wait.", true);
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(ReportConfirmationCallback.this,
                SmsConstants.apiBaseUrl + "report/v1/confirmation/",
                buildParams(),
                ((MelrodexApplication)(fragment.getActivity().getApplication())).getRequestHeaders()));
    }




    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // A null or empty id leaves the map empty, so the request goes out with no report_id at
        // all rather than an empty one.
        if (reportId != null && !reportId.isEmpty())
            params.put("report_id", reportId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // The error's own message seeds both fields. The branches below overwrite the message and
        // set the status, while the body keeps this original text.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        // Timeouts and lost connections are settled first, with a fixed English text rather than a
        // localized resource, and never reach the body-reading branches.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else {
            try {
                // Server codes other than 400 and 401 get 400 with the generic message.
                if (error instanceof ServerError) {
                    // For 400 and 401 the server's res_str becomes the message. If the body is not
                    // JSON or has no res_str, the raw body text becomes the message.
                    if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                        try {
                            // The body bytes are decoded as UTF-8 and must form a JSON object with
                            // a res_str string. Example: a 400 whose body is {"res_str":"Already
                            // confirmed"} ends with status 400 and message "Already confirmed".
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
                    // An auth failure whose body is not JSON or lacks res_str falls back to the
                    // localized unauthorized text, not to the raw body as in the server-error
                    // branch.
                    try {
                        JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(errorObject.getString("res_str"));
                    } catch (JSONException e) {
                        response.setStatusCode(400);
                        response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                    }

                } else {

                    // Any other VolleyError subclass gets status 400 with the generic localized
                    // message.
                    response.setStatusCode(400);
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
    public void onResponse(Object jsonString) {

        try {
            // Parsing into a JSONObject first means a reply that is not a JSON object fails here
            // with a JSONException. The parser then receives the object's re-serialized text
            // rather than the raw reply.
            JSONObject object = new JSONObject(jsonString.toString());
            ResponseParser parser = new ResponseParser();
            response = parser.parseResponseWithData(object.toString());
            response.setStatusCode(200);

        } catch (JSONException e) {
            response = new ApiResponse();
            // A malformed reply is reported as 400, with the JSON exception text as both message
            // and body.
            response.setStatusCode(400);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
        }

        if(listener != null) {
            try{if(progressDialog!=null) progressDialog.dismiss();}catch (Exception e){}
            listener.onItemChanged(response, requestCode);
        }

    }
}
