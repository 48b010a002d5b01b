package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.MelrodexApplication;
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

public class MinKycSubmitter implements e.a.a.p.b, e.a.a.p.a {
    Activity activity;
    ItemChangeListener listener;
    int callbackId;
    String kycDetail, kycType, userId;
    ApiResponse response;
    ProgressDialog progressDialog;


    public MinKycSubmitter(Activity activity, String _kycType, String _kycDetail, String _userId, int _callbackId, boolean showLoader){
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.callbackId = _callbackId;
        this.kycDetail = _kycDetail;
        this.kycType = _kycType;
        this.userId = _userId;

        if(showLoader){
            this.progressDialog = ProgressDialog.show(activity,
                    "Saving minimum KYC details",
                    "Please wait...");
        }
        if(this.activity != null) {
            VolleySingleton.getInstance(this.activity)
                    .addToRequestQueue(new MelrodexPostRequest(
                            this,
                            SmsConstants.apiBaseUrl + "access/v1/min_kyc/",
                            buildParams(), ((MelrodexApplication) this.activity.getApplication())));
        }
    }

    private HashMap<String, String> buildParams(){
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("user_id", this.userId);
        params.put("kyc_type", this.kycType.toLowerCase().replace(" ", "_"));
        params.put("kyc_detail", this.kycDetail);
        return params;
    }

    @Override
    public void onErrorResponse(e.a.a.u error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if(error instanceof e.a.a.t || error instanceof e.a.a.l_2){
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        }
        else if(error instanceof e.a.a.s ) {
            if(error.g.a ==400 || error.g.a ==401){
                try{
                    JSONObject parsedResponse = new JSONObject(new String(
                            error.g.b, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(parsedResponse.getString("res_str"));
                }
                catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                    try{
                        response.setMessage(new String(error.g.b, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            }
            else if(error.g.a ==500){
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        }
        else if (error instanceof e.a.a.a){
            try {
                String res_str = new String(error.g.b, "UTF-8");
                JSONObject parsedResponse = new JSONObject(res_str);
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
        if(this.listener != null){
            if(progressDialog != null){
                try {
                    progressDialog.dismiss();
                } catch (Exception ex){
                    // Do nothing
                }
            }
            this.listener.onItemChanged(this.response, this.callbackId);
        }
    }

    @Override
    public void onResponse(Object response) {
        JSONObject parsedResponse = new JSONObject();
        try {
            parsedResponse = new JSONObject(response.toString());
            ResponseParser responseParser = new ResponseParser();
            this.response = responseParser.parseResponseWithData(parsedResponse.getString("resp"));
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        }

        if(this.listener != null){
            if(progressDialog != null){
                try {
                    progressDialog.dismiss();
                } catch (Exception ex){
                    // Do nothing
                }
            }
            this.listener.onItemChanged(this.response, this.callbackId);
        }
    }
}
