/*
 * Submits a money request as a multipart upload built from the amount, reason, wallet, optional
 * trip data and bill image URLs, and reports the outcome to the activity through
 * ItemChangeListener. The constructor stores every input, shows a progress dialog and immediately
 * calls sendRequest. sendRequest takes the form fields from buildParams, collects one URL per bill
 * and attaches extra files named in extraInfo. The same object then receives the Volley reply:
 * onResponse parses it with status 200, and onErrorResponse maps failures to status 400. Both
 * dismiss the dialog before calling the listener with the caller's request code.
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
import com.melrodex.models.BillModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;

public class MoneyRequestCall implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ItemChangeListener callback;
    private ApiResponse responseModel;
    private int requestCode = 0;
    String reason;
    /**
     * sendRequest iterates this list, so it must be non-null. An empty list sends no bill URLs.
     */
    ArrayList <BillModel> billModels;
    JSONObject trip = null;
    private String walletId;
    String amount ;
    protected ProgressDialog progressDialog;
    String[] extraInfo;
    /**
     * Sent as the text true or false under skip_warning_policy.
     */
    boolean skipWarningPolicy;




    /**
     * The activity must implement ItemChangeListener or the cast throws. A non-null extraInfo
     * needs at least three entries: the content type id, AuthFailureError JSON object string, and a JSON array
     * string of keys into that object.
     */
    public MoneyRequestCall(Activity activity, String amount, String reason, JSONObject trip_data, ArrayList <BillModel> billModels, int requestCode, String walletId, String [] extraInfo, boolean skipWarningPolicy) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.amount = amount;
        this.reason = reason;
        this.trip = trip_data;
        this.billModels = billModels;
        this.walletId = walletId;
        this.extraInfo = extraInfo;
        this.skipWarningPolicy = skipWarningPolicy;
        // Shown before sending so it is already up when a reply arrives to dismiss it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        sendRequest();
    }




    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("amount", amount);
        params.put("reason",reason);
        // Trip data is sent as serialized JSON text, and the key is left out entirely when trip is
        // null.
        if (trip != null)
            params.put("trip",trip.toString());
        params.put("wallet_id", walletId);
        // Only the first entry is checked for null. extraInfo[1] is sent as extra_information_dict
        // unchanged, and it is the same JSON object text that sendRequest reads file lists from.
        if(extraInfo != null && extraInfo[0] != null){
            params.put("content_type_id",extraInfo[0]);
            params.put("extra_information_dict",extraInfo[1]);
        }
        params.put("skip_warning_policy", skipWarningPolicy ? "true" : "false");
        // has_role is sent as false on every request built here.
        params.put("has_role", "false");
        return params;
    }

    private void sendRequest(){
        String url = SmsConstants.apiBaseUrl+"card/v1/moneyreq/";
        HashMap<String, String > params = buildParams();
        ArrayList<String> imgUrls = new ArrayList<>();
        // Each bill contributes its URL in list order. The list goes to MultipartRequest along
        // with the field name attach_file.
        for (int i=0;i<billModels.size();){
            imgUrls.add(billModels.get(i).getUrl());
            i++;
        }
        MultipartRequest multipartRequest = new MultipartRequest(this,url, params,imgUrls,"attach_file",activity);
        // extraInfo[2] is a JSON array of key names, and for each name present in the extraInfo[1]
        // object, the JSON array stored under it is handed to addFiles. Example: names
        // ["receipts","ids"] with object {"receipts":[...]} add only the receipts list, since has
        // returns false for ids.
        if(extraInfo != null && extraInfo[2] != null) {
            JSONArray extraFiles;
            try {
                extraFiles = new JSONArray(extraInfo[2]);
                JSONObject extraInfoDict = new JSONObject(extraInfo[1]);
                for (int i=0;i<extraFiles.length();){
                    if(extraInfoDict.has(extraFiles.getString(i))){
                        JSONArray list = extraInfoDict.getJSONArray(extraFiles.getString(i));
                        multipartRequest.addFiles(list);
                    }
                    i++;
                }
            } catch (JSONException e) {

            }
        }

        // Queued through the application context, and only after all extra files have been
        // attached.
        VolleySingleton.getInstance(activity.getApplication()).addToRequestQueue(multipartRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Each failure starts from Volley's message in both fields before the branches below
        // refine it.
        responseModel = new ApiResponse();
        responseModel.setMessage(error.getMessage());
        responseModel.setResponseBody(error.getMessage());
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
                        JSONObject jsonObject = new JSONObject(responseBody);
                        responseModel.setStatusCode(400);
                        responseModel.setMessage(jsonObject.getString("res_str"));
                        // res_data is also copied into the body here. getString throws when it is
                        // absent, so a body with res_str but no res_data falls to the non-JSON
                        // branch and ends with the raw body text as the message.
                        responseModel.setResponseBody(jsonObject.getString("res_data"));
                    } catch (JSONException e) {
                        responseModel.setStatusCode(400);
                        try {
                            // A body that is not JSON becomes the message as raw text.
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

                // For auth failures only res_str is read. A body that is not JSON, or has no
                // res_str, gives the unauthorized string.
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
            // Unmatched error kinds get the generic could-not-process string.
            responseModel.setStatusCode(400);
            responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // The dialog is closed first, and a failing dismiss is ignored so the listener is still
        // reached.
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
        try {
            // The reply is cast to String and parsed directly. A JSON failure gives status 400
            // with the generic string as message and the exception text kept as the body.
            responseModel = new ResponseParser().parseResponseWithData((String) response);
            responseModel.setStatusCode(200);
        }
        catch (JSONException j) {
            responseModel = new ApiResponse();
            responseModel.setStatusCode(400);
            responseModel.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            responseModel.setResponseBody(j.getMessage());
        }

        if (this.callback != null) {
            if(progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            // The request code is the same on both paths, so the status code separates success
            // from failure.
            this.callback.onItemChanged(responseModel, requestCode);
        }
    }
}
