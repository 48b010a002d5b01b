/*
 * Uploads one KYC document file as a multipart request to the kycadmin endpoint and reports the
 * outcome through ItemChangeListener. The constructor stores the identifiers, shows a progress
 * dialog, builds the form fields and queues the request immediately, so creating the object is
 * what starts the upload. Volley later calls onResponse or onErrorResponse. Each one turns the
 * reply into an ApiResponse, closes the dialog and passes the result with callbackId to the
 * activity, so one listener can tell this request apart from others.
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

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class KycDocumentUploader implements Response.Listener, Response.ErrorListener {

    /**
     * Set by the constructor before buildParams runs. melrodexId is sent as melrodex_id, and
     * docType is sent under a key chosen from docKind.
     */
    String melrodexId;
    String docKind;
    String docType;

    protected ProgressDialog progressDialog;
    private ApiResponse result;
    private ItemChangeListener listener;
    private int callbackId = 0;
    private Activity activity;

    public KycDocumentUploader(Activity activity, int callbackId, String filePath, String docSide, String melrodexId, String docType) {
        this.activity = activity;
        // The activity must implement ItemChangeListener. If it does not, the cast throws
        // ClassCastException before any dialog or request exists.
        listener = (ItemChangeListener) activity;
        this.callbackId = callbackId;

        this.melrodexId = melrodexId;
        this.docType = docType;
        this.docKind = docSide;

        // Shown before the request is queued so that it covers the whole upload. Either callback
        // dismisses it.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);

        // docSide goes both to the request and, as docKind, to buildParams. The fields above must
        // be assigned first because buildParams reads them.
        MultipartRequest jsObjRequest = new MultipartRequest(this, SmsConstants.apiBaseUrl + "access/v1/kycadmin/", this.buildParams(), docSide, filePath, this.activity);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(jsObjRequest);
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        // Example: docKind "front_poi" with docType "passport" gives {melrodex_id,
        // poi_doc_type=passport}.
        params.put("melrodex_id", melrodexId);
        // "poi" is checked first, so a side containing both "poi" and "poa" is sent as poi. A side
        // with neither sends only melrodex_id. docKind must not be null.
        if (docKind.contains("poi")) {
            params.put("poi_doc_type", docType);
        } else if (docKind.contains("poa")) {
            params.put("poa_doc_type", docType);
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        result = new ApiResponse();
        // The error's own message is the default.
        result.setMessage(error.getMessage());
        result.setResponseText(error.getMessage());
        // Every branch below sets status 400. The exception is a body that cannot be decoded as
        // UTF-8, where no status is set here.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // 401, 500 and any other status are all reported to the listener as 400.
            int status = error.networkResponse.statusCode;
            if (status == 400 || status == 401) {
                try {
                    try {
                        // A body such as {"res_str":"Invalid document"} makes that text the
                        // message. Valid JSON without res_str makes getString throw JSONException,
                        // which the outer catch turns into the raw body text.
                        JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        result.setStatusCode(400);
                        result.setMessage(obj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                        // body could not be decoded; keep the error's own message
                    }
                } catch (JSONException e) {
                    result.setStatusCode(400);
                    // body is not JSON: show it as it is
                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }

            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // Unlike ServerError, a body that is not JSON falls back to the unauthorized string
            // rather than the raw body.
            try {
                JSONObject obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                result.setStatusCode(400);
                result.setMessage(obj.getString("res_str"));
            } catch (JSONException e) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException ex) {
                // body could not be decoded; keep the error's own message
            }


        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }


        if (listener != null) {
            try {
                // Any exception from dismiss is ignored, so the listener is still notified.
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception ex) {
            }

            listener.onItemChanged(result, callbackId);
        }
    }

    @Override
    public void onResponse(Object response) {

        try {
            String resp = (String) response;
            // The status is forced to 200 whatever the parsed body says. Only a JSONException from
            // the parser turns the result into a 400 with the generic message.
            result = new ResponseParser().parseResponseWithData(resp);
            result.setStatusCode(200);
        } catch (JSONException ex) {
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception ex) {
            }

            listener.onItemChanged(result, callbackId);
        }
    }
}
