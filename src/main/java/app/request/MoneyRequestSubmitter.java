/*
 * Posts a money request to the organisation endpoint as soon as it is constructed: amount, NEFT or
 * CHEQUE type, reference id and transfer date. It shows a non-cancelable progress dialog for the
 * duration. The same object handles both outcomes: success parses the "resp" field of the returned
 * JSON object, and errors are mapped to a message. Either way the dialog is dismissed and the
 * ApiResponse goes to the activity, cast to ItemChangeListener, along with the caller's request
 * code. Every failure it maps gets status 400, and success gets 200.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class MoneyRequestSubmitter implements Response.Listener, Response.ErrorListener {

    /**
     * These form values must be assigned before buildParams runs, because it reads them rather
     * than taking arguments.
     */
    String amount;
    String refId;
    String transferDate;
    boolean isNeft;
    private Activity activity;
    private ItemChangeListener callback;
    private int requestCode = 0;
    private ApiResponse response;
    /**
     * Created unconditionally in the constructor, so it is shown for every submission.
     */
    protected ProgressDialog progressDialog;

    public MoneyRequestSubmitter(Activity activity, String amount, boolean isNeft, String transferDate, String refId, int requestCode) {
        this.activity = activity;
        callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.amount = amount;
        this.transferDate = transferDate;
        this.isNeft = isNeft;
        this.refId = refId;
        // The dialog appears before the request is queued, and the last argument false makes it
        // non-cancelable.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        HashMap<String, String> params = buildParams();
        String url = SmsConstants.apiBaseUrl + "organisation/v1/moneyrequest/";
        // This request type takes the activity itself rather than a headers map.
        MelrodexPostRequest postRequest = new MelrodexPostRequest(this, url, params, activity);
        VolleySingleton.getInstance(activity).addToRequestQueue(postRequest);
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("amount", amount);
        // true gives "NEFT"; false gives "CHEQUE".
        params.put("request_type", isNeft ? "NEFT" : "CHEQUE");
        params.put("ref_id", refId);
        params.put("transfer_date", transferDate);
        return params;
    }

    @Override
    public void onResponse(Object jsonObj) {
        // The success payload arrives as a JSONObject; the text to parse sits in its "resp" field.
        JSONObject jsonObject = (JSONObject) jsonObj;

        try {
            ResponseParser parser = new ResponseParser();
            // A missing "resp" and a parse failure both throw JSONException, which leads to the
            // generic could-not-process text rather than the exception message.
            response = parser.parseResponseWithData(jsonObject.getString("resp"));
            response.setStatusCode(200);
        } catch (JSONException jex) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // If callback is null, the dialog is left showing and nothing is notified.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {

                }
            }
            callback.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        response = new ApiResponse();
        // Seeds the message and body from Volley; the branches below overwrite the message and set
        // the 400 status.
        response.setMessage(volleyError.getMessage());
        response.setResponseBody(volleyError.getMessage());

        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (volleyError instanceof ServerError) {
            // 400 and 401 show the server's "res_str", falling back to the raw body text when the
            // body is not JSON. 500 and other statuses get the generic error text.
            switch (volleyError.networkResponse.statusCode) {
                case 401:
                case 400:
                    try {
                        // Example: a 400 with body {"res_str":"Amount exceeds limit"} shows
                        // "Amount exceeds limit", and an HTML error page shows its raw text.
                        JSONObject respObj = new JSONObject(new String(volleyError.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(respObj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {

                    } catch (JSONException e) {
                        response.setStatusCode(400);
                        try {

                            String errString = new String(volleyError.networkResponse.data, "UTF-8");
                            response.setMessage(errString);

                        } catch (UnsupportedEncodingException e1) {
                            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    }
                    break;
                // 500 falls through into default, so both give the generic text.
                case 500:
                default:
                    response.setStatusCode(400);
                    response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (volleyError instanceof AuthFailureError) {
            try {
                // Auth failures show "res_str" when the body is JSON with that key, and otherwise
                // show the unauthorized string.
                JSONObject respObj = new JSONObject(new String(volleyError.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(respObj.getString("res_str"));
            } catch (UnsupportedEncodingException e) {

            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (callback != null) {
            if (progressDialog != null){
                try {
                    // Exceptions from dismiss are ignored so onItemChanged still runs.
                    progressDialog.dismiss();
                }
                catch (Exception ex){

                }
            }
            callback.onItemChanged(response, requestCode);
        }
    }
}
