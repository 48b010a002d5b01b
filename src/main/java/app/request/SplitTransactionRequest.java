/*
 * Splits one transaction into parts by sending a multipart request that carries the split JSON,
 * the transaction id, an optional entity allocation map and any files attached to individual
 * splits. The constructor shows a wait dialog and sends at once. Admins and non-admins use
 * different endpoints. Volley then calls onResponse or onErrorResponse, and each wraps an
 * ApiResponse in a TransactionHolder, closes the dialog and passes the holder to
 * ItemChangeListener.onItemChanged with the requestCode.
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
import com.melrodex.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.TransactionHolder;
import app.constants.SmsConstants;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class SplitTransactionRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener callback;
    private Application application;
    private TransactionHolder result;
    protected ProgressDialog progressDialog;
    private int requestCode = 0;
    private String splitJson;
    private String txnId;
    private HashMap<String, String> entityAllocationMap;

    /**
     * Every field must be assigned before sendSplitRequest runs, because buildParams and the
     * attachment loop read splitJson, txnId and entityAllocationMap.
     */
    public SplitTransactionRequest(Activity activity, String txnId,
                                   String splitJson, boolean isAdmin, int requestCode, HashMap<String, String> entityAllocationMap) {

        this.activity = activity;
        this.application = activity.getApplication();
        // The activity must implement ItemChangeListener, or construction throws
        // ClassCastException.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.splitJson = splitJson;
        this.txnId = txnId;
        this.entityAllocationMap = entityAllocationMap;
        this.progressDialog = ProgressDialog.show(this.activity, null,
                "Please wait.", true);

        sendSplitRequest(isAdmin);
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("split", splitJson);
        params.put("txn_id", txnId);
        if (entityAllocationMap != null)
            params.put("entity_allocation_map", new JSONObject(entityAllocationMap).toString());
        return params;
    }

    private void sendSplitRequest(boolean isAdmin) {
        String url = "";
        // The non-admin endpoint has a fixed path and sends txn_id only as a parameter. The admin
        // endpoint also puts txnId in the path, for example ".../adminsplittxn/T9/".
        if (!isAdmin)
            url = SmsConstants.apiBaseUrl
                    + "transaction/v1/splittransaction/";
        else
            url = SmsConstants.apiBaseUrl
                    + "transaction/v1/adminsplittxn/" + txnId + "/";

        // Files are added to this request after it is built, so the loop below must finish before
        // the request is enqueued.
        MultipartRequest request = new MultipartRequest(this, url,
                buildParams(), new ArrayList<String>(), null, application);

        JSONArray splits = null;
        try {
            // When splitJson is not a JSON array, splits stays null and the request goes out
            // without any split files.
            splits = new JSONArray(splitJson);
        } catch (JSONException e) {
        }
        // Attach the files referenced by each split's attachment keys
        if (splits != null) {
            for (int j = 0; j < splits.length(); j++) {
                JSONObject splitJson;
                try {
                    splitJson = splits.getJSONObject(j);
                    // "attachment_key" holds JSON array text naming keys, and
                    // "extra_information_dict" holds JSON object text mapping those keys to arrays
                    // of files. For example, keys ["receipt"] with a dict containing "receipt"
                    // attach that array for this split.
                    String keys = CommonUtils.jsonStringOrNull(splitJson,
                            "attachment_key");
                    if (keys != null) {
                        // getString throws when "extra_information_dict" is missing, which sends
                        // control to the outer catch.
                        String rawJson = splitJson
                                .getString("extra_information_dict");
                        if (rawJson != null) {
                            try {
                                JSONArray parsedKeys = new JSONArray(keys);
                                JSONObject parsedJson = new JSONObject(rawJson);
                                for (int l = 0; l < parsedKeys.length(); l++) {
                                    // Keys that are listed but absent from the dict are skipped
                                    // without error.
                                    if (parsedJson.has(parsedKeys.getString(l))) {
                                        // The prefix comes from the split's position j, e.g.
                                        // every file of the second split gives "split_1_".
                                        request.addFileParams("split_" + j
                                                        + "_",
                                                parsedJson.getJSONArray(parsedKeys
                                                        .getString(l)));
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Failing to read a split, or a missing dict, stops the loop, so later splits
                    // get no files.
                    break;
                }

            }
        }

        // Queuing uses the application context, so it does not depend on the activity.
        VolleySingleton.getInstance(application).addToRequestQueue(request);

    }

    @Override
    public void onErrorResponse(VolleyError e) {
        // Both callbacks build a fresh holder, so no earlier result carries over into this one.
        result = new TransactionHolder();
        ApiResponse apiResponse = new ApiResponse();
        apiResponse.setMessage(e.getMessage());
        apiResponse.setResponseBody(e.getMessage());

        if (e instanceof TimeoutError || e instanceof NoConnectionError) {
            apiResponse.setMessage(application.getResources().getString(
                    R.string.message_internet_timeout));
        } else if (e instanceof ServerError) {
            // For e.networkResponse.statusCode of 400 or 401, "res_str" becomes the message, and "res_data", when
            // present, replaces the body.
            if (e.networkResponse.statusCode == 400 || e.networkResponse.statusCode == 401) {
                try {
                    JSONObject json = new JSONObject(new String(
                            e.networkResponse.data, "UTF-8"));
                    apiResponse.setStatusCode(400);
                    apiResponse.setMessage(json.getString("res_str"));
                    // "res_data" is optional. When it is absent, the body keeps the error's own
                    // message.
                    if (json.has("res_data"))
                        apiResponse.setResponseBody(json
                                .getString("res_data"));

                } catch (JSONException je) {
                    apiResponse.setStatusCode(400);
                    String body = null;
                    try {
                        body = new String(
                                e.networkResponse.data, "UTF-8");
                    } catch (UnsupportedEncodingException ee) {
                        apiResponse.setMessage(activity.getResources().getString(R.string.error_could_not_process));

                    }
                    apiResponse.setMessage(body);
                } catch (UnsupportedEncodingException ee) {
                    apiResponse.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                }
            } else {
                apiResponse.setStatusCode(400);
                apiResponse
                        .setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (e instanceof AuthFailureError) {
            // AuthFailureError always maps to the unauthorized string; its body is not read here.
            apiResponse.setStatusCode(400);
            apiResponse
                    .setMessage(activity.getResources().getString(R.string.error_unauthorized));
        } else {
            apiResponse.setStatusCode(400);
            apiResponse
                    .setMessage(activity.getResources().getString(R.string.error_could_not_process));

        }

        // The ApiResponse is always delivered wrapped in a TransactionHolder rather than on its
        // own.
        result.setResult(apiResponse);

        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();

                } catch (Exception de) {
                }
            }
            callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object obj) {
        try {
            // The raw response string goes to parseBasicResponse. The cast assumes the multipart
            // request delivers a String.
            ApiResponse apiResponse = new ResponseParser()
                    .parseBasicResponse((String) obj);
            apiResponse.setStatusCode(200);
            result = new TransactionHolder();
            result.setResult(apiResponse);
        } catch (JSONException e) {
            ApiResponse apiResponse = new ApiResponse();
            result = new TransactionHolder();
            apiResponse.setStatusCode(400);
            // Any parse failure gives status 400 with the generic could-not-process text.
            apiResponse
                    .setMessage(activity.getResources().getString(R.string.error_could_not_process));
            result.setResult(apiResponse);
        }
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();

                } catch (Exception de) {
                }
            }
            // The callback receives the holder, not the ApiResponse directly.
            callback.onItemChanged(result, requestCode);
        }
    }

}
