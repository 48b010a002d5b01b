/*
 * Sends an edit of an existing transaction as a multipart request with form fields and files, and
 * reports a TransactionHolder to the Activity, which must implement ItemChangeListener. The
 * constructor stores the inputs, shows a progress dialog and calls enqueueRequest. That method
 * builds the URL from the transaction id, gets the fields from buildParams, attaches the given
 * files under the part name "files", adds any file lists named in extras, and queues the request
 * on the Application-scoped Volley queue. Both callbacks wrap an ApiResponse in a
 * TransactionHolder; on failure the holder also carries the transaction.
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
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.TransactionHolder;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class EditTransactionRequest implements Response.Listener, Response.ErrorListener {
    protected ProgressDialog progressDialog;
    private TransactionHolder transactionResult;
    private int requestCode = 0;
    private boolean isAdmin = false;
    private Activity activity;
    private Application application;
    private ItemChangeListener callback;
    private TransactionModelNew transaction;
    /**
     * Read by position: 0 content type id, 1 a JSON object of extra information, 2 a JSON array of
     * keys in that object whose values are file arrays, 3 file_delete. A non-null array with a
     * non-null first entry must have at least four entries.
     */
    private String[] extras;
    private ArrayList<String> files;

    public EditTransactionRequest(Activity activity, TransactionModelNew transaction, ArrayList<String> files, String[] extras, int requestCode) {
        this.activity = activity;
        // Kept for the request queue and for the timeout message resource.
        this.application = activity.getApplication();
        this.callback = (ItemChangeListener) activity;
        this.transaction = transaction;
        this.files = files;
        this.extras = extras;
        this.requestCode = requestCode;
        // The last argument makes the dialog indeterminate; the callbacks dismiss it.
        progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);
        enqueueRequest();
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // The category is JSON text and only its "id" is sent; if parsing fails or "id" is
            // missing, category is left out.
            if (transaction.getCategory() != null)
                params.put("category", new JSONObject(transaction.getCategory()).getString("id"));
        } catch (JSONException e) {
        }

        try {
            // For the city, "id" is used when present, otherwise "city_id", e.g. {"city_id":"7"}
            // gives city=7. Bad JSON leaves city out.
            if (transaction.getCity() != null) {
                JSONObject jObj = new JSONObject(transaction.getCity());
                String cityValue = null;
                String cityId = AppUtils.jsonStringOrNull(jObj, "id");
                if (cityId != null)
                    cityValue = cityId;
                else
                    cityValue = AppUtils.jsonStringOrNull(jObj, "city_id");
                params.put("city", cityValue);
            }
        } catch (JSONException e) {
        }

        params.put("description", transaction.getDescription());

        // content_type_id and extra_information_dict are only sent when extras exists and its
        // first entry is set.
        if (this.extras != null && this.extras[0] != null) {
            params.put("content_type_id", this.extras[0]);
            params.put("extra_information_dict", this.extras[1]);

            // file_delete is optional within extras.
            if (extras[3] != null) {
                params.put("file_delete", this.extras[3]);
            }
        }

        return params;
    }

    private void enqueueRequest() {
        // The transaction id is placed in the path with a trailing slash, e.g. id 42 gives
        // ".../transaction/v1/adminedittxn/42/".
        String distLogicUrl = SmsConstants.apiBaseUrl + "transaction/v1/adminedittxn/" + transaction.getTxn_id() + "/";
        String editUrl = distLogicUrl;
        if (isAdmin) {
            editUrl = SmsConstants.apiBaseUrl + "transaction/v1/adminedittxn/" + transaction.getTxn_id() + "/";
        }

        HashMap<String, String> params = buildParams();

        // The plain files list is attached under the part name "files".
        MultipartRequest multiPartRequest = new MultipartRequest(this, editUrl, params, files, "files",activity);

        // Each key in extras[2] that is present in the extras[1] object adds that key's file
        // array, e.g. ["receipt"] with {"receipt":[...]} adds that array. Keys not in the object
        // are skipped. A JSON error stops the loop, but arrays already added stay and the request
        // is still queued.
        if (this.extras != null && this.extras[2] != null) {
            try {
                JSONArray fileTypes = new JSONArray(extras[2]);
                JSONObject jObject = new JSONObject(this.extras[1]);
                for (int i = 0; i < fileTypes.length(); i++) {
                    if (jObject.has(fileTypes.getString(i)))
                        multiPartRequest.addFiles(jObject.getJSONArray(fileTypes.getString(i)));
                }
            } catch (JSONException e) {
            }
        }
        VolleySingleton.getInstance(this.application).addToRequestQueue(multiPartRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A new holder is built for each callback, so the result never carries data from an
        // earlier one.
        transactionResult = new TransactionHolder();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setMessage(error.getMessage());
        apiResponse.setResponseBody(error.getMessage());

        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
            // Timeouts and lost connections use the message_internet_timeout resource instead of a
            // fixed text.
            apiResponse.setMessage(application.getResources().getString(R.string.message_internet_timeout));
        } else if (error instanceof ServerError) {
            switch (error.networkResponse.statusCode) {
                case 400:
                case 401:
                    String body = null;
                    JSONObject jObject = null;
                    try {
                        String resp = new String(error.networkResponse.data, "UTF-8");
                        try {
                            jObject = new JSONObject(resp);
                            apiResponse.setStatusCode(400);
                            apiResponse.setMessage(jObject.getString("res_str"));
                        } catch (JSONException e) {
                            apiResponse.setStatusCode(400);
                            try {
                                // A body that is not JSON is read again as raw text, and that text
                                // becomes the message.
                                body = new String(error.networkResponse.data, "UTF-8");
                            } catch (UnsupportedEncodingException e2) {
                                apiResponse.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                            }
                            apiResponse.setMessage(body);
                        }
                    } catch (UnsupportedEncodingException e) {
                        // Unlike the sibling requests, a failed UTF-8 decode here sets the generic
                        // message instead of keeping the Volley text.
                        apiResponse.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                    break;
                case 500:
                default:
                    apiResponse.setStatusCode(400);
                    apiResponse.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            // Auth failures here never read the body and always show the unauthorized string.
            apiResponse.setStatusCode(400);
            apiResponse.setMessage(activity.getResources().getString(R.string.error_unauthorized));
        } else {
            apiResponse.setStatusCode(400);
            apiResponse.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        transactionResult.setResult(apiResponse);
        // Attaching the edited transaction lets the listener know which edit failed.
        transactionResult.setTransaction(transaction);

        if (this.callback != null) {
            if (this.progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // The listener gets the TransactionHolder, not a bare ApiResponse, so it must unwrap
            // the result.
            this.callback.onItemChanged(transactionResult, requestCode);
        }

    }

    @Override
    public void onResponse(Object responseObject) {
        try {
            // The response must arrive as a String. On JSONException the listener gets an error
            // result with the edited transaction attached.
            String resp = (String) responseObject;
            ApiResponse apiResponse = new ResponseParser().parseResponseWithData(resp);
            apiResponse.setStatusCode(200);
            // On success the holder carries only the parsed result, without the transaction.
            transactionResult = new TransactionHolder();
            transactionResult.setResult(apiResponse);
        } catch (JSONException e) {
            transactionResult = new TransactionHolder();
            ApiResponse errorResponse = new ApiResponse();
            errorResponse.setStatusCode(400);
            errorResponse.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            transactionResult.setResult(errorResponse);
            // A parse failure is reported like a server error: status 400, the generic message,
            // and the transaction attached.
            transactionResult.setTransaction(transaction);
        }

        if (this.callback != null) {
            if (this.progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            this.callback.onItemChanged(transactionResult, requestCode);
        }
    }
}
