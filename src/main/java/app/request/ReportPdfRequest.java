/*
 * Asks the report PDF endpoint to produce a PDF for one report and passes the parsed reply to the
 * calling activity. The constructor shows a progress dialog and queues a POST through
 * MelrodexPostRequest, which receives the activity rather than explicit headers. The success
 * callback parses the nested "resp" string. The error callback maps each Volley error type to an
 * ApiResponse with status 400. Both callbacks dismiss the dialog and call onItemChanged with the
 * caller's requestId.
 */
package app.request;

import static app.constants.SmsConstants.apiBaseUrl;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import android.app.Activity;
import android.app.ProgressDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.R;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportPdfRequest implements Response.Listener, Response.ErrorListener {

    private ItemChangeListener listener;
    private ApiResponse response;
    private Activity activity;
    private int requestId = 0;
    String reportId;
    /**
     * When false, the has_role key is left out entirely rather than sent as "false".
     */
    boolean hasRole;
    protected ProgressDialog progressDialog;

    public ReportPdfRequest(Activity activity, int requestId, String reportId, boolean hasRole) {
        this.activity = activity;
        // The activity must implement ItemChangeListener, or this cast throws before the dialog
        // appears.
        this.listener = (ItemChangeListener) activity;
        this.requestId = requestId;
        this.reportId = reportId;
        this.hasRole = hasRole;
        // Shown before the request is queued, so either callback can close it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, apiBaseUrl+"report/v1/report-pdf/",
                buildReportParams(), this.activity));
    }


    /**
     * For reportId "42" with hasRole true this yields {url_link=/report/42, report_id=42,
     * has_role=true}. A null reportId gives url_link "/report/null", because string concatenation
     * turns null into that text.
     */
    private HashMap<String, String> buildReportParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("url_link", "/report/"+reportId);
        params.put("report_id",  reportId);
        if(hasRole) {
            params.put("has_role", "true");
        }
        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // The message and body both start as Volley's error text, and each branch below replaces
        // the message.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Network failures are reported as 400 with a fixed connection message.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(HTTP_BAD_REQUEST);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            int status = error.networkResponse.statusCode;
            // A 401 from the server is reported as 400 as well, with res_str from the JSON body as
            // the message.
            if(status==HTTP_BAD_REQUEST||status==HTTP_UNAUTHORIZED){
                try {
                    String respString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject respObj = new JSONObject(respString);
                    response.setStatusCode(HTTP_BAD_REQUEST);
                    response.setMessage(respObj.getString("res_str"));
                } catch (UnsupportedEncodingException e1) {
                } catch (JSONException e3) {
                    // A body that does not parse as JSON with res_str becomes the message as raw
                    // text.
                    response.setStatusCode(HTTP_BAD_REQUEST);
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e4) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                response.setStatusCode(HTTP_BAD_REQUEST);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // An auth failure uses res_str when the body parses, otherwise the unauthorized string
            // resource.
            try {
                String respString = new String(error.networkResponse.data, "UTF-8");
                JSONObject respObj = new JSONObject(respString);
                response.setStatusCode(HTTP_BAD_REQUEST);
                response.setMessage(respObj.getString("res_str"));
            } catch (JSONException e) {
                response.setStatusCode(HTTP_BAD_REQUEST);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            response.setStatusCode(HTTP_BAD_REQUEST);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            // Exceptions from dismiss are swallowed so the listener still receives the result.
            if (progressDialog != null)
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            listener.onItemChanged(response, requestId);
        }

    }

    @Override
    public void onResponse(Object responseObject) {
        // MelrodexPostRequest delivers a JSONObject here. The string under "resp" is parsed, and a
        // missing key gives a 400 with the generic message.
        JSONObject respObj = (JSONObject) responseObject;
        try {
            // Whatever parseResponseWithData builds is stamped 200, regardless of its inner
            // content.
            response = new ResponseParser().parseResponseWithData(respObj.getString("resp"));
            response.setStatusCode(HTTP_OK);
        } catch (JSONException e) {
            // A fresh object replaces any partial parser result, with the generic string resource
            // as message.
            response = new ApiResponse();
            response.setStatusCode(HTTP_BAD_REQUEST);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            if (progressDialog != null)
                try { progressDialog.dismiss(); } catch (Exception ignored) {}
            listener.onItemChanged(response, requestId);
        }
    }
}
