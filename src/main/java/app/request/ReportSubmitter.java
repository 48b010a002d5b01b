/*
 * Saves an expense report to the server as a multipart POST and reports the outcome back to the
 * calling activity. Each constructor stores its inputs, usually shows a modal progress dialog, and
 * immediately queues a request, so creating an instance is what starts the save; there is no
 * separate call. Request fields come from the report model, an optional wallet, trip data or a
 * prebuilt transactions JSON, plus an attachment descriptor array. Volley then calls onResponse or
 * onErrorResponse on this object, which builds an ApiResponse, dismisses the dialog and hands the
 * result, tagged with the caller's request code, to the activity as an ItemChangeListener.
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
import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.TransactionModelNew;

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

/**
 * Acts as both Volley listeners for the single request each constructor queues, so the fields
 * below hold the state of one save only.
 */
public class ReportSubmitter implements Response.Listener, Response.ErrorListener {
    private ItemChangeListener callback;
    private Activity activity;
    private Application application;
    private ReportDetailModel report;
    private int requestCode = 0;
    /**
     * Attachment descriptor read by index: 0 is the content type id, 1 a JSON object of extra
     * information that also maps file ids to file arrays, 2 a JSON array of file ids to upload,
     * and 3 an optional value sent as file_delete.
     */
    private String[] attachmentInfo;
    /**
     * Set only by the wallet constructor; while null, no wallet field is sent.
     */
    String wallet = null;
    /**
     * Already serialized transactions that the paste-expense path sends verbatim instead of ids
     * built from the report's models.
     */
    private String transactionsJson;
    protected ProgressDialog progressDialog;
    /**
     * Built fresh by whichever callback runs and handed to the listener.
     */
    private ApiResponse response;
    /**
     * Set only by the trip-data constructor and sent as trip_data when present.
     */
    String tripData;

    /**
     * Casting the activity to ItemChangeListener throws ClassCastException unless the activity
     * implements it. The dialog is shown before the request is queued so it covers the whole round
     * trip; a failure to show it is ignored and leaves progressDialog null, which both callbacks
     * check before dismissing.
     */
    public ReportSubmitter(Activity activity, ReportDetailModel report, int requestCode, String[] attachmentInfo) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.report = report;
        this.attachmentInfo = attachmentInfo;
        try {
            progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        } catch (Exception ignored) {
        }
        // saveReport reads the fields assigned above, so it must stay the last step.
        saveReport();
    }

    public ReportSubmitter(Activity activity, ReportDetailModel report, int requestCode, String[] attachmentInfo, boolean forTravelDesk) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.report = report;
        this.attachmentInfo = attachmentInfo;
        progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        saveReport();
    }


    public ReportSubmitter(Activity activity, ReportDetailModel report, String wallet, int requestCode, String[] attachmentInfo) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.report = report;
        this.attachmentInfo = attachmentInfo;
        this.wallet = wallet;
        // request code 87 runs without a progress dialog
        if (requestCode != 87) {
            progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        }
        saveReport();
    }

    /**
     * Same setup as the first constructor, but the report goes to the workflow save endpoint.
     */
    public ReportSubmitter(Activity activity, ReportDetailModel report, int requestCode, String[] attachmentInfo, boolean b, String binData) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.report = report;
        this.attachmentInfo = attachmentInfo;
        progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        saveReportWorkflow(binData);
    }

    /**
     * Builds the form fields for the report-save endpoints from the report model and the optional
     * fields. Transaction ids exclude dummy trip cells; trip_ids come from one of two sources,
     * chosen below.
     */
    private HashMap<String, String> buildReportParams() {
        HashMap<String, String> params = new HashMap<>();
        ArrayList<TransactionModelNew> transactionModels = report.getTransactionModels();
        JSONArray transactionIds = new JSONArray();
        // For example, models with ids 10 and 12 plus one dummy trip cell give a transactions
        // array holding only 10 and 12.
        for (int i = 0; i < transactionModels.size(); i++) {
            if (!transactionModels.get(i).isDummyTripCell())
                transactionIds.put(transactionModels.get(i).getTxn_id());
        }
        params.put("name", report.getName());
        params.put("description", report.getDesc());
        params.put("report_id", report.getReport_id());
        params.put("transactions", transactionIds.toString());
        // Explicitly attached trip ids, when any exist, are sent as they are and take precedence
        // over the report's own trip ids.
        if (report.getAttach_trip_ids() != null && !report.getAttach_trip_ids().isEmpty() && report.getAttach_trip_ids().size() > 0) {
            JSONArray tripIds = new JSONArray();
            for (int i = 0; i < report.getAttach_trip_ids().size(); i++) {
                tripIds.put(report.getAttach_trip_ids().get(i));
            }
            params.put("trip_ids", tripIds.toString());
        } else if (report.getTrip_ids() != null && !report.getTrip_ids().isEmpty()) {
            // Otherwise a trip id is kept only if some reported trip detail has the same trip_id,
            // compared as strings; e.g. trip ids 5 and 9 with details listing only trip 9 send an
            // array holding just "9". Null or empty details send an empty array.
            JSONArray tripIds = new JSONArray();
            for (int i = 0; i < report.getTrip_ids().size(); i++) {
                JSONArray reportedTrips = report.getReported_trip_details();
                if (reportedTrips != null && reportedTrips.length() > 0) {
                    for (int j = 0; j < reportedTrips.length(); j++) {
                        try {
                            if (reportedTrips.getJSONObject(j).getString("trip_id").equals(
                                    report.getTrip_ids().get(i).toString())) {
                                tripIds.put(report.getTrip_ids().get(i).toString());
                                // Stopping at the first match adds each trip id at most once, even
                                // if the details list it twice.
                                break;
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
            params.put("trip_ids", tripIds.toString());
        }
        // Clearing the attached ids after use means a later build for the same report falls back
        // to its trip ids and reported details.
        report.setAttach_trip_ids(null);

        if (wallet != null)
            params.put("wallet", wallet);
        // Attachment fields are added only when a content type id exists; index 3 is read in that
        // case, so the array then needs at least four elements.
        if (attachmentInfo != null && attachmentInfo[0] != null) {
            params.put("content_type_id", attachmentInfo[0]);
            params.put("extra_information_dict", attachmentInfo[1]);
            if (attachmentInfo[3] != null)
                params.put("file_delete", attachmentInfo[3]);
        }
        // trf_id is left out when null or empty.
        if (report.getTrf_id() != null && !report.getTrf_id().isEmpty())
            params.put("trf_id", report.getTrf_id());
        if (tripData != null)
            params.put("trip_data", tripData);
        return params;
    }


    /**
     * tripData must be stored before saveReport runs, because buildReportParams reads it.
     */
    public ReportSubmitter(Activity activity, ReportDetailModel report, int requestCode, String[] attachmentInfo, String tripData) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.report = report;
        this.attachmentInfo = attachmentInfo;
        this.tripData = tripData;
        // request code 87 runs without a progress dialog
        if (requestCode != 87) {
            progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        }
        saveReport();
    }

    /**
     * Used for pasted expenses: transactions arrive as a ready JSON string, so the report's
     * transaction models and trip ids are not consulted.
     */
    public ReportSubmitter(Activity activity, ReportDetailModel report, int requestCode, String[] attachmentInfo, String transactions, boolean fromPasteExpense) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.report = report;
        this.attachmentInfo = attachmentInfo;
        this.transactionsJson = transactions;
        try {
            progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        } catch (Exception ignored) {
        }
        saveReportWithJson(true);
    }

    /**
     * Same fields as buildReportParams except that transactions is the stored JSON string and no
     * trip_ids are sent.
     */
    private HashMap<String, String> buildReportParamsFromJson(boolean fromJson) {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", report.getName());
        params.put("description", report.getDesc());
        params.put("report_id", report.getReport_id());
        params.put("transactions", transactionsJson);
        if (wallet != null)
            params.put("wallet", wallet);
        if (attachmentInfo != null && attachmentInfo[0] != null) {
            params.put("content_type_id", attachmentInfo[0]);
            params.put("extra_information_dict", attachmentInfo[1]);
            if (attachmentInfo[3] != null)
                params.put("file_delete", attachmentInfo[3]);
        }
        if (report.getTrf_id() != null && !report.getTrf_id().isEmpty())
            params.put("trf_id", report.getTrf_id());
        if (tripData != null)
            params.put("trip_data", tripData);
        return params;
    }

    /**
     * Posts to the report-save endpoint. The request starts with an empty file list; for each id
     * in the index-2 array that is also a key of the index-1 object, that key's file array is
     * added, and ids missing from the object are skipped. A JSON parse failure stops adding files,
     * but the request is still queued with whatever was added.
     */
    private void saveReport() {
        String apiUrl = SmsConstants.apiBaseUrl + "report/v1/report-save/";
        HashMap<String, String> params = buildReportParams();
        MultipartRequest request = new MultipartRequest(this, apiUrl, params, new ArrayList<String>(), "files", activity);
        if (attachmentInfo != null && attachmentInfo[2] != null) {
            try {
                JSONArray fileIds = new JSONArray(attachmentInfo[2]);
                JSONObject files = new JSONObject(attachmentInfo[1]);
                for (int i = 0; i < fileIds.length(); i++) {
                    if (files.has(fileIds.getString(i))) {
                        request.addFiles(files.getJSONArray(fileIds.getString(i)));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        // Queued on the shared Volley queue; the result comes back through this object's listener
        // methods.
        VolleySingleton.getInstance(application).addToRequestQueue(request);
    }

    /**
     * Same upload flow as saveReport, targeting the workflow save endpoint.
     */
    private void saveReportWorkflow(String binData) {
        String apiUrl = SmsConstants.apiBaseUrl + "report/v1/report-save-workflow/";
        HashMap<String, String> params = buildReportParams();
        MultipartRequest request = new MultipartRequest(this, apiUrl, params, new ArrayList<String>(), "files", activity);
        if (attachmentInfo != null && attachmentInfo[2] != null) {
            try {
                JSONArray fileIds = new JSONArray(attachmentInfo[2]);
                JSONObject files = new JSONObject(attachmentInfo[1]);
                for (int i = 0; i < fileIds.length(); i++) {
                    if (files.has(fileIds.getString(i))) {
                        request.addFiles(files.getJSONArray(fileIds.getString(i)));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        VolleySingleton.getInstance(application).addToRequestQueue(request);
    }


    /**
     * Same upload flow as saveReport, but with the fields from buildReportParamsFromJson.
     */
    private void saveReportWithJson(boolean fromPasteExpense) {
        String apiUrl = SmsConstants.apiBaseUrl + "report/v1/report-save/";
        HashMap<String, String> params = buildReportParamsFromJson(fromPasteExpense);
        MultipartRequest request = new MultipartRequest(this, apiUrl, params, new ArrayList<String>(), "files", activity);
        if (attachmentInfo != null && attachmentInfo[2] != null) {
            try {
                JSONArray fileIds = new JSONArray(attachmentInfo[2]);
                JSONObject files = new JSONObject(attachmentInfo[1]);
                for (int i = 0; i < fileIds.length(); i++) {
                    if (files.has(fileIds.getString(i))) {
                        request.addFiles(files.getJSONArray(fileIds.getString(i)));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        VolleySingleton.getInstance(application).addToRequestQueue(request);
    }

    /**
     * Turns any Volley error into an ApiResponse with status 400; message and body start as the
     * error's own message, which the branches below replace.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and missing connectivity get a fixed connectivity message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // ServerError carries the HTTP response, so its status code and body can be read here.
            int errorStatusCode = error.networkResponse.statusCode;
            // Only 400 and 401 bodies are parsed, as JSON with res_str as the message and optional
            // res_data as the body; other codes, such as 500, get the generic could-not-process
            // string.
            if (errorStatusCode == 400 || errorStatusCode == 401) {
                try {
                    JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    // A JSON body without res_str also throws JSONException here and so ends in
                    // the raw-text branch below.
                    response.setMessage(obj.getString("res_str"));
                    if (obj.has("res_data")) {
                        response.setResponseBody(obj.getString("res_data"));
                    }
                } catch (UnsupportedEncodingException e1) {
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    // When the body is not JSON, its raw text becomes the message.
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // Authentication failures use res_str from the body, or the unauthorized string when
            // the body is not JSON or lacks res_str.
            try {
                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(obj.getString("res_str"));
            } catch (UnsupportedEncodingException e1) {
            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            // Any other error type gets the generic could-not-process message.
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // The dialog is dismissed only when a listener exists, and dismissal errors are swallowed
        // so the listener is still called.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
            // The request code lets the activity tell which submission this result belongs to.
            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object object) {
        // The body is cast to String; a parsed result is marked 200, while unparsable JSON becomes
        // a 400 with the generic message.
        ResponseParser parser = new ResponseParser();
        try {
            response = parser.parseResponseWithData((String) object);
            response.setStatusCode(200);
        } catch (JSONException e1) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
            callback.onItemChanged(response, requestCode);
        }
    }
}
