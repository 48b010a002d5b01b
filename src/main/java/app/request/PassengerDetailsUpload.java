/*
 * Uploads passenger details for a trip as a multipart POST and attaches the file arrays listed in
 * each traveller's extra field data. A progress dialog stays up until the reply arrives. The
 * constructor stores the inputs, shows the dialog and calls submitPassengerDetails. That method
 * builds the form fields, collects the attachments and queues the request through the application
 * object. Either callback then dismisses the dialog and reports an ApiResponse with the request id
 * to the activity, which must implement ItemChangeListener.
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

import com.melrodex.android.v2.R;
import com.melrodex.models.TravellerModel;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassengerDetailsUpload implements Response.Listener, Response.ErrorListener {
    private ApiResponse response;
    private Application application;
    private int requestId = 0;
    private Activity activity;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    String travellerDetails;
    String mode;
    String tripToken;
    ArrayList<TravellerModel> travellers;

    public PassengerDetailsUpload(Activity act, String usersData, String mode, ArrayList<TravellerModel> travellers, int reqId, String tripToken) {
        this.activity = act;
        this.application = act.getApplication();
        this.listener = (ItemChangeListener) act;
        this.requestId = reqId;
        // The dialog is shown before the request is queued and stays up until one of the callbacks
        // dismisses it.
        this.progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        this.travellerDetails = usersData;
        this.mode = mode;
        this.tripToken = tripToken;
        this.travellers = travellers;
        submitPassengerDetails();
    }

    /**
     * trf_id carries the trip token and traveller_details the usersData string from the
     * constructor. mode is passed along unchanged.
     */
    private HashMap<String, String> buildFormParams() {
        HashMap<String, String> formParams = new HashMap<>();
        formParams.put("trf_id", this.tripToken);
        formParams.put("traveller_details", this.travellerDetails);
        formParams.put("mode", this.mode);
        return formParams;
    }

    private void submitPassengerDetails() {
        String url = SmsConstants.apiBaseUrl + "travel-booking/v1/passenger_details/";
        HashMap<String, String> formParams = buildFormParams();
        // The request starts with no file list. File arrays are added one JSON array at a time in
        // the loop below, before the request is queued.
        MultipartRequest multipartRequest = new MultipartRequest(this, url, formParams, (ArrayList) null, "files", this.activity);
        String[] extraFields = null;
        // Each traveller is checked on its own, and a null extraFields array or a null third entry
        // skips that traveller. Example: extraFields[2] = ["passport"] with extraFields[1] =
        // {"passport":[...]} adds the passport array, while a listed key missing from the object
        // is ignored.
        for (int i = 0; i < this.travellers.size(); i++) {
            extraFields = this.travellers.get(i).getExtraFieldData();
            if (!(extraFields == null || extraFields[2] == null)) {
                try {
                    // extraFields[2] lists the keys whose arrays in extraFields[1] are attached
                    JSONArray fieldKeys = new JSONArray(extraFields[2]);
                    // A JSON error for one traveller drops that traveller's remaining keys. The
                    // outer loop still goes on to the next traveller, and the request is still
                    // sent.
                    JSONObject data = new JSONObject(extraFields[1]);
                    for (int j = 0; j < fieldKeys.length(); j++) {
                        if (data.has(fieldKeys.getString(j))) {
                            multipartRequest.addFiles(data.getJSONArray(fieldKeys.getString(j)));
                        }
                    }
                } catch (JSONException e2) {
                }
            }
        }
        VolleySingleton.getInstance(this.application).addToRequestQueue(multipartRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The timeout branch replaces only the message, with message_internet_timeout, and sets no
        // status code. The other branches set 400, apart from the paths where decoding the body
        // fails.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());
        this.response.setResponseBody(error.getMessage());
        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            this.response.setMessage(this.application.getResources().getString(R.string.message_internet_timeout));
        } else if (error instanceof ServerError) {
            int statusCode = error.networkResponse.statusCode;
            // For 400 or 401 the body is decoded as UTF-8 and res_str becomes the message. A body
            // that is not JSON, or that lacks res_str, reaches the outer catch and becomes the
            // message itself.
            if (statusCode == 400 || statusCode == 401) {
                try {
                    try {
                        new String(error.networkResponse.data, "UTF-8");
                        JSONObject resObj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        this.response.setStatusCode(400);
                        this.response.setMessage(resObj.getString("res_str"));
                    } catch (UnsupportedEncodingException e2) {
                        this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (JSONException e3) {
                    this.response.setStatusCode(400);
                    try {
                        this.response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e4) {
                        this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                this.response.setStatusCode(400);
                this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // Auth failures are not read from the body here; this branch gives error_unauthorized
            // whatever the server sent.
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_unauthorized));
        } else {
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        // The dialog shown in the constructor is closed before the listener is told. Any exception
        // thrown by dismiss is ignored, so the listener is still called.
        if (this.listener != null && this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e5) {
            }
        }
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }

    @Override
    public void onResponse(Object object) {
        // If parsing throws, a response with status 400 and error_could_not_process is passed on.
        try {
            // The raw reply string is parsed as it is. On success it is marked status 200, so the
            // listener can branch on the code.
            this.response = new ResponseParser().parseResponseWithData((String) object);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(this.activity.getResources().getString(R.string.error_could_not_process));
        }
        if (this.listener != null && this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (Exception e2) {
            }
        }
        if (this.listener != null) {
            this.listener.onItemChanged(this.response, this.requestId);
        }
    }
}
