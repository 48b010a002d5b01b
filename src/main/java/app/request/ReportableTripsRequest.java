/*
 * Fetches the reportable-trips list, optionally paged and filtered by report id, and delivers it
 * to the calling activity. The constructor stores the paging and report fields, queues the GET at
 * once, and shows a progress dialog only for EmployeesActivity. Volley later invokes onResponse or
 * onErrorResponse here. Both build an ApiResponse, dismiss any dialog and call onItemChanged with
 * the request code. Status 200 marks success and 400 marks each failure the code maps.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.EmployeesActivity;
import com.melrodex.models.Pagination;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import api.parser.ResponseParser;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportableTripsRequest implements Response.ErrorListener, Response.Listener {


    private Activity activity;
    private ItemChangeListener callback;

    private ApiResponse response;
    private int requestCode = 0;

    private Pagination pagination;
    private String reportId;

    private ProgressDialog progressDialog;

    /**
     * The activity must implement ItemChangeListener. For any activity other than
     * EmployeesActivity no dialog is shown, so progressDialog stays null and the callbacks skip
     * dismissal.
     */
    public ReportableTripsRequest(Activity activity, String trId,
                                  Pagination pagination, String reportId, int requestCode) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.pagination = pagination;
        this.reportId = reportId;

        if (activity instanceof EmployeesActivity)
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        // pagination and reportId are assigned above because buildParams reads them here. The
        // activity's application must be a MelrodexApplication to supply the headers.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,
                SmsConstants.apiBaseUrl + "report/v1/get-all-reportable-trips/",
                buildParams(),
                ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));

    }

    /**
     * Paging and the report filter are each optional. With a Pagination whose start index is 20
     * and last index is 40, the map gets offset=20 and limit=40; a null pagination sends neither
     * key. report_id is added only for a non-null, non-empty id.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        if (pagination != null) {
            params.put("offset", String.valueOf(pagination.getStartIndex()));
            params.put("limit", String.valueOf(pagination.getLastIndex()));
        }

        if (reportId != null && !reportId.isEmpty())
            params.put("report_id", reportId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The message and body begin as Volley's error text. The branches overwrite the message
        // but leave the body.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());


        String responseBody = error.getMessage();
        this.response.setResponseBody(responseBody);
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError) {
            // For 400 or 401, res_str from a JSON body is shown. A non-JSON body is shown raw.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    // Any JSONException, whether the body is not JSON or lacks res_str, falls to
                    // the outer catch, and the raw body becomes the message. For example, a 400
                    // body of {"res_str":"Invalid offset"} shows "Invalid offset".
                    try {
                        JSONObject res = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        this.response.setStatusCode(400);
                        this.response.setMessage(res.getString("res_str"));

                    } catch (UnsupportedEncodingException e) {

                    }
                } catch (JSONException e) {
                    this.response.setStatusCode(400);
                    try {
                        this.response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {

                        this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

                    }

                }
            } else {
                // Other server statuses, such as 500, get the generic could-not-process text.
                this.response.setStatusCode(400);
                this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

            }
        } else if (error instanceof AuthFailureError) {

            // Auth failures also try res_str first, but an unreadable body falls back to the
            // unauthorized string rather than the raw text.
            try {

                try {
                    JSONObject res = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    this.response.setStatusCode(400);
                    this.response.setMessage(res.getString("res_str"));

                } catch (UnsupportedEncodingException e) {

                }
            } catch (JSONException e) {
                this.response.setStatusCode(400);
                this.response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }


        } else {
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));

        }
        if (this.callback != null) {
            if (progressDialog != null) {
                // A failing dismiss is ignored so the callback still receives the result.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }

            }
            this.callback.onItemChanged(this.response, requestCode);
        }

    }

    @Override
    public void onResponse(Object response) {

        try {
            String res = (String) response;
            // The body Volley delivered is cast to a String and parsed. Unlike the error path, a
            // parse failure here puts the exception's own text in both message and body rather
            // than a localized string.
            this.response = new ResponseParser().parseResponseWithData(res);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(e.getMessage());
            this.response.setResponseBody(e.getMessage());
        }
        if (this.callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }

            }
            this.callback.onItemChanged(this.response, requestCode);
        }
    }
}
