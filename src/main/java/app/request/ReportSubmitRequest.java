/*
 * Submits one report with a POST carrying its name, description, id and the ids of its
 * transactions, plus an optional entity allocation map and an optional approver id. The five
 * constructors differ in who listens, the activity or a fragment, and in which extras they take.
 * Each one stores its state and then calls submitReport, which builds the parameters from those
 * fields. The activity constructors may show a modal progress dialog; the fragment constructors
 * never do. The success path expects a JSONObject whose resp string is parsed, and a 400 or 401
 * server error can pass res_data back as the response body.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;
import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.TransactionModelNew;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class ReportSubmitRequest implements Response.Listener<Object>, Response.ErrorListener {

    private Activity activity;
    private int requestCode = 0;
    private ItemChangeListener listener;
    private ReportDetailModel reportModel;
    protected ProgressDialog progressDialog;
    private ApiResponse response;
    /**
     * The application, rather than the activity, is what the Volley singleton is looked up with in
     * submitReport.
     */
    private Application application;
    /**
     * When non-null it is sent as a JSON object string; when null the parameter is left out
     * entirely.
     */
    private HashMap<String,String> entityAllocationMap;
    /**
     * Sent only when it is non-null and non-empty; the constructors that omit it leave it null.
     */
    private String selfSelectedApproverId;

    public ReportSubmitRequest(Activity activity, ReportDetailModel reportModel, int requestCode, HashMap<String, String> entityAllocationMap) {
        this.activity = activity;
        this.application = activity.getApplication();
        listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.reportModel = reportModel;
        this.entityAllocationMap = entityAllocationMap;

        // For an activity that is finishing no dialog is shown, so progressDialog stays null and
        // the callbacks skip the dismiss.
        if (!activity.isFinishing()) {
            progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        }
        // This has to run after every field is assigned, because buildParams reads reportModel and
        // the optional extras.
        submitReport();
    }
    public ReportSubmitRequest(Activity activity, ReportDetailModel reportModel, int requestCode, HashMap<String, String> entityAllocationMap, String selfSelectedApproverId) {
        this.activity = activity;
        this.application = activity.getApplication();
        listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.reportModel = reportModel;
        this.entityAllocationMap = entityAllocationMap;
        this.selfSelectedApproverId = selfSelectedApproverId;

        if (!activity.isFinishing()) {
            progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        }
        // Same order as above: the state first, then the request.
        submitReport();
    }

    public ReportSubmitRequest(Activity activity, ReportDetailModel reportModel, int requestCode) {
        this.activity = activity;
        this.application = activity.getApplication();
        listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.reportModel = reportModel;
        if (!activity.isFinishing()) {
            progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        }
        // This variant sends no allocation map and no approver id.
        submitReport();
    }

    public ReportSubmitRequest(Fragment fragment, ReportDetailModel reportModel, int requestCode) {

        // The fragment must be attached; if getActivity() returns null, the next line throws.
        this.activity = fragment.getActivity();
        this.application = fragment.getActivity().getApplication();
        listener = (ItemChangeListener) fragment;
        this.requestCode = requestCode;
        this.reportModel = reportModel;

        // The fragment constructors show no dialog, so both callbacks go straight to the listener.
        submitReport();

    }

    public ReportSubmitRequest(Fragment fragment, ReportDetailModel reportModel, int requestCode, String selfSelectedApproverId) {

        this.activity = fragment.getActivity();
        this.application = fragment.getActivity().getApplication();
        listener = (ItemChangeListener) fragment;
        this.requestCode = requestCode;
        this.reportModel = reportModel;
        this.selfSelectedApproverId = selfSelectedApproverId;

        // Stores the approver id, then submits; no allocation map is sent.
        submitReport();

    }
  
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        // getTransactionModels must not return null. An empty list sends "[]".
        ArrayList<TransactionModelNew> trnsactions = reportModel.getTransactionModels();
        JSONArray trnasArray = new JSONArray();

        // Only the ids are collected. Transactions with ids "t1" and "t2" give the string
        // ["t1","t2"].
        for (int i=0;i<trnsactions.size();i++) {
            trnasArray.put(trnsactions.get(i).getTxn_id());
        }

        params.put("name", reportModel.getName());
        params.put("description", reportModel.getDesc());
        params.put("report_id", reportModel.getReport_id());
        params.put("transactions", trnasArray.toString());
        if(entityAllocationMap!=null){
            // A map {"e1":"50"} is sent as the string {"e1":"50"}.
            params.put("entity_allocation_map",new JSONObject(entityAllocationMap).toString());
        }
        if (selfSelectedApproverId != null && !selfSelectedApproverId.isEmpty()){
            params.put("self_selected_approver_id", selfSelectedApproverId);
        }

        return params;
    }

    private void submitReport() {
        String url = SmsConstants.apiBaseUrl + "report/v1/report-submit/";
        // The POST receives the params map and the activity, and this object handles both
        // outcomes.
        VolleySingleton.getInstance(this.application).addToRequestQueue(new MelrodexPostRequest(this, url,
                buildParams(), activity));
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // The message and body start as Volley's error text; the branches below replace the
        // message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());

        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError) {
            // Codes other than 400 and 401 get 400 with the generic message.
            int errorCode = error.networkResponse.statusCode;
            if (errorCode == 400 || errorCode == 401) {
                try {
                    // A body {"res_str":"Invalid","res_data":"{...}"} gives message "Invalid" and
                    // sets the body to the res_data string. If res_str is missing, getString
                    // throws before res_data is checked: the raw text becomes the message, and the
                    // body stays Volley's error text.
                    JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data,"UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));

                    if (jsonObject.has("res_data")) {
                        response.setResponseBody(jsonObject.getString("res_data"));
                    }
                } catch (JSONException e) {
                    response.setStatusCode(400);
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
            // For an auth failure, JSON with res_str supplies the message. Anything else gives the
            // unauthorized string resource with status 400.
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
            // Any other error type gets the generic string resource.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // The dialog is dismissed only when one was shown, then the listener is told.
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
        // MelrodexPostRequest is expected to deliver a JSONObject whose "resp" string holds the
        // payload. A missing "resp" takes the 400 path.
        JSONObject jsonObject = (JSONObject) responseData;
        try {
            ResponseParser parser = new ResponseParser();
            // Only the resp string is parsed, and a successful parse sets status 200.
            response =  parser.parseResponseWithData(jsonObject.getString("resp"));
            response.setStatusCode(200);

        } catch (JSONException e) {
            // A missing resp or malformed payload yields status 400 with the generic string
            // resource and no body.
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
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
