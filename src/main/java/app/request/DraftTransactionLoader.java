/*
 * Sends a transaction's fields and attachment files for one draft id as a multipart request. An
 * indeterminate progress dialog shows from construction until a reply arrives. buildParams
 * flattens the TransactionModelNew into string fields, and fetchDraftDetail adds the attachment
 * paths plus any files named inside the extras. The Volley callbacks turn the reply into an
 * ApiResponse, dismiss the dialog and notify the activity's ItemChangeListener with the request
 * code. Everything starts in the constructor, so the activity must implement ItemChangeListener
 * and be able to show a dialog.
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
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MultipartRequest;
import app.network.VolleySingleton;

public class DraftTransactionLoader implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private int requestCode = 0;
    private ItemChangeListener listener;
    private ApiResponse result;
    String draftId;
    TransactionModelNew transaction;
    /**
     * When non-null, this array needs at least three entries. Entry 0 picks the key under which
     * entry 1 is sent. Entry 1 is a JSON object. Entry 2 is a JSON array of keys into that object
     * whose arrays are attached as files.
     */
    String[] extras;
    ArrayList<String> attachments;
    protected ProgressDialog progressDialog;


    public DraftTransactionLoader(Activity activity, String draftId, TransactionModelNew transaction, ArrayList<String> attachments, String[] extraData, String filePerPart, int requestCode) {

        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.draftId = draftId;
        this.transaction = transaction;
        this.extras = extraData;
        this.attachments = attachments;
        // The dialog is shown before the request is queued. It is dismissed only in the two
        // callbacks, and only when a listener exists.
        progressDialog = ProgressDialog.show(activity, null, "Please wait.", true);
        // The request goes out only after every field above is set, because buildParams reads
        // transaction and extras.
        fetchDraftDetail();
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        // The timestamp is held as a millisecond string and is sent after conversion by
        // CommonUtils.millisStringToUtc.
        params.put("txn_date", CommonUtils.millisStringToUtc(transaction.getTimestamp()));

        if (transaction.getTxn_id() != null)
            params.put("txn_id", transaction.getTxn_id());

        if (transaction.getExpenseType() != null) {
            params.put("txn_type", transaction.getExpenseType().getId());
        }

        params.put("payee_merchant", transaction.getPayee_merchant());
        params.put("description", transaction.getDescription());
        // The same currency amount is sent under both currency_amount and amount.
        params.put("currency_amount", transaction.getCurrency_amount());
        params.put("amount", transaction.getCurrency_amount());


        if (transaction.getCurrencyModel() != null) {
            params.put("currency", transaction.getCurrencyModel().getCode());
        }

        if (transaction.getWalletModel() != null) {
            params.put("wallet", transaction.getWalletModel().getWallet_id());
        }

        // The city is stored as JSON text. Its id is taken from "id", or from "city_id" when "id"
        // gives nothing; for example, {"city_id":"12"} sends city "12". Text that is not JSON
        // leaves city out.
        if (transaction.getCity() != null) {
            try {
                JSONObject city = new JSONObject(transaction.getCity());
                String cityId = CommonUtils.jsonStringOrNull(city, "id");
                if (cityId == null)
                    cityId = CommonUtils.jsonStringOrNull(city, "city_id");
                params.put("city", cityId);

            } catch (JSONException e) {
            }
        }

        // The category is also JSON text. Bad JSON or a missing id leaves category out, because
        // getString throws and the catch does nothing.
        try {
            if (transaction.getCategory() != null) {
                JSONObject category = new JSONObject(transaction.getCategory());
                params.put("category", category.getString("id"));
            }
        } catch (JSONException e) {
        }

        // Example: {"x", "{...}", null} sends entry 1 as extra_fields, while {null, "{...}", null}
        // sends it as extra_information_dict.
        if (extras != null && extras[0] != null) {
            params.put("extra_fields", extras[1]);
        } else if (extras != null) {
            params.put("extra_information_dict", extras[1]);
        }

        return params;
    }


    private void fetchDraftDetail() {
        // The draft id is appended straight onto the path.
        String url = SmsConstants.apiBaseUrl + "drafts/v1/draft-txn-detail/" + draftId;
        HashMap<String, String> params = buildParams();
        MultipartRequest multipartRequest = null;
        if (activity != null) {
            // The attachment paths are sent under the part name "files".
            multipartRequest = new MultipartRequest(this, url, params, attachments, "files", activity);
        }

        // Example: if entry 2 is ["receipt"] and entry 1 is {"receipt":[...]}, that array is
        // passed to addFiles. Keys missing from the object are skipped. Bad JSON ends the loop,
        // and files already added stay.
        if (extras != null && extras[2] != null) {
            JSONArray array = null;
            try {
                array = new JSONArray(extras[2]);
                JSONObject object = new JSONObject(extras[1]);
                for (int i = 0; i < array.length(); i++) {
                    if (object.has(array.getString(i))) {
                        multipartRequest.addFiles(object.getJSONArray(array.getString(i)));
                    }
                }
            } catch (JSONException e) {
            }


        }

        // The request is queued through the application context rather than the activity.
        VolleySingleton.getInstance(activity.getApplication()).addToRequestQueue(multipartRequest);
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Message and body start as Volley's error text. Each branch below overrides the message.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());

        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // A 400 or 401 reply shows its body's res_str, or the raw UTF-8 body when that cannot
            // be read. Other server codes get the generic string.
            if ((error.networkResponse.statusCode == 400) || (error.networkResponse.statusCode == 401)) {
                try {
                    String responsnse = new String(error.networkResponse.data, "UTF-8");

                    responsnse = new String(error.networkResponse.data, "UTF-8");
                    JSONObject res = new JSONObject(responsnse);

                    result.setStatusCode(400);
                    result.setMessage(res.getString("res_str"));

                } catch (JSONException ignored) {
                    result.setStatusCode(400);

                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }

                } catch (UnsupportedEncodingException e) {
                }
            } else {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }

        } else if (error instanceof AuthFailureError) {
            try {
                String responsnse = new String(error.networkResponse.data, "UTF-8");
                JSONObject res = new JSONObject(responsnse);

                result.setStatusCode(400);
                result.setMessage(res.getString("res_str"));
            } catch (JSONException e) {

                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        // Dismissal depends on the listener being set. Any error from dismiss is ignored so the
        // result is still delivered.
        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            listener.onItemChanged(result, requestCode);
        }

    }

    @Override
    public void onResponse(Object obj) {

        try {
            // The reply is normalised through JSONObject before parsing. A failure gives 400, with
            // the exception text as both message and body.
            JSONObject response = new JSONObject(obj.toString());
            result = (new ResponseParser()).parseResponseWithData(response.toString());
            result.setStatusCode(200);
        } catch (JSONException e) {
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(e.getMessage());
            result.setResponseBody(e.getMessage());
        }

        if (listener != null) {
            if (progressDialog != null)
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            listener.onItemChanged(result, requestCode);
        }
    }
}
