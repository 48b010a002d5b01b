/*
 * Submits a report as a multipart request, with optional extra information and attached files, and
 * reports the server's answer to the activity that started it. The constructor shows a wait dialog
 * and calls submitReport. submitReport builds form fields from the report detail and extraInfo,
 * adds the files named in the extra information, and queues the request. Volley then calls
 * onResponse or onErrorResponse. Each one fills the response field, dismisses the dialog and
 * notifies the activity with the stored request code.
 */
package app.request;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;
import com.melrodex.models.ReportDetailModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportSubmitListener implements Response.ErrorListener, Response.Listener {
    private ItemChangeListener listener;
    private ApiResponse response;
    private Application application;
    private int requestCode = 0;
    private String wallet;
    private ReportDetailModel reportDetail;
    /**
     * extraInfo is read by position: index 0 is a content type id, index 1 is the text of a JSON
     * object of extra fields, and index 2 is the text of a JSON array naming which of those fields
     * hold files.
     */
    private String[] extraInfo;
    private Activity activity;
    protected ProgressDialog progressDialog;

    /**
     * The activity must implement ItemChangeListener. Every field is set before submitReport runs,
     * because buildParams reads them.
     */
    public ReportSubmitListener(Activity activity, ReportDetailModel reportDetail, String[] extraInfo, String wallet, int requestCode) {
        this.activity = activity;
        application = activity.getApplication();
        listener = (ItemChangeListener) activity;
        this.extraInfo = extraInfo;
        this.requestCode = requestCode;
        this.wallet = wallet;
        this.reportDetail = reportDetail;

        // The dialog has no title and an indeterminate spinner, and only the callbacks close it.
        progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        submitReport();
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", reportDetail.getName());
        map.put("description", reportDetail.getDesc());
        // request_from is always sent as mob.
        map.put("request_from", "mob");
        map.put("wallet", wallet);
        map.put("local_report_id", reportDetail.getLocal_report_id());
        // Index 0 decides whether index 0 and index 1 are both sent, so once index 0 is set the
        // array needs at least two entries.
        if (extraInfo != null && extraInfo[0] != null) {
            map.put("content_type_id", extraInfo[0]);
            map.put("extra_information_dict", extraInfo[1]);
        }
        return map;
    }

    private void submitReport() {
        String url = SmsConstants.apiBaseUrl + "report/v1/report/";
        HashMap<String, String> queryParams = buildParams();
        ArrayList<String> filePaths = new ArrayList<String>();
        // filePaths stays empty, so files reach this request only through addFiles below.
        MultipartRequest multipartRequest = new MultipartRequest(this, url, queryParams, filePaths, "files", activity);
        // Files are looked up only when index 2 is non-null, which needs an extraInfo array of at
        // least three entries.
        if (extraInfo != null && extraInfo[2] != null) {
            // A JSONException from either text, or from a named value that is not an array, ends
            // the loop early. Files added before that point stay attached, and the request is
            // still queued below.
            try {
                // attach the files referenced by the listed extra information fields
                JSONArray fileFields = new JSONArray(extraInfo[2]);
                JSONObject context = new JSONObject(extraInfo[1]);
                // Each name in the array is a key into the extra-information object. For example,
                // names ["photos"] with {"photos":[...]} add that array's entries, while a name
                // that is missing from the object is skipped.
                for (int i = 0; i < fileFields.length(); i++) {
                    if (context.has(fileFields.getString(i))) {
                        multipartRequest.addFiles(context.getJSONArray(fileFields.getString(i)));
                    }
                }
            } catch (JSONException e) {
            }
        }
        // The request goes on the queue obtained with the application context.
        VolleySingleton.getInstance(application).addToRequestQueue(multipartRequest);
    }

    @Override
    public void onResponse(Object response) {

        try {
            ResponseParser parser = new ResponseParser();
            // The cast expects the multipart request to deliver its body as a String. The parsed
            // result replaces the field and gets status 200.
            this.response = parser.parseResponseWithData((String) response);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            // A reply that cannot be parsed becomes a 400 with the generic string, and no body is
            // set.
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A new ApiResponse is created, and Volley's own text is the starting message and body for
        // every branch below.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Timeouts and lost connections get status 400 and a fixed connection message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 and 401 the JSON body's res_str becomes the message, or the raw body text if
            // it is not JSON. Both cases get status 400.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(obj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                    }
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else if (error.networkResponse.statusCode == 500) {
                // A server 500 shows the generic could-not-process string.
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            } else {
                // Any other server status keeps Volley's error text from the top as the message,
                // with status 400.
                response.setStatusCode(400);
            }
        } else if (error instanceof AuthFailureError) {
            // A parsable res_str is shown with status 400, and an unreadable body shows the
            // unauthorized string.
            try {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(obj.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                }

            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            if (progressDialog != null) {
                // Any exception thrown by dismiss is swallowed, so the activity is still notified.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // The activity gets the error result with the same request code it passed in.
            listener.onItemChanged(response, requestCode);
        }
    }
}
