/*
 * Fetches one page of a wallet's passbook between two dates with a GET and hands the parsed result
 * to the calling activity. The constructor stores the filter values, builds the query map from
 * them and the pagination window, and queues the request with headers taken from the application
 * object. Unlike the POST request classes, it shows no progress dialog and parses the whole
 * response string rather than a resp field. Results reach onItemChanged with the caller's
 * requestCode; success carries status 200 and the failure branches set 400.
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

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.Pagination;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class PassbookFetcher implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ApiResponse result;
    private int requestCode = 0;
    private ItemChangeListener listener;
    /**
     * This class never assigns the dialog, so while it stays null the callbacks skip the dismiss
     * and go straight to the listener.
     */
    protected ProgressDialog progressDialog;
    /**
     * Must not be null: buildParams reads its start and last index for the offset and limit
     * values.
     */
    private Pagination pagination;
    private String userId;
    private String walletId;
    private String fromDate;
    private String toDate;


    /**
     * The activity must implement ItemChangeListener, or the cast throws ClassCastException. The
     * dates and ids are sent as given, without any check here.
     */
    public PassbookFetcher(Activity context, int requestCode, String userId, String walletId, Pagination pagination, String fromDate, String toDate) {
        this.activity = context;
        this.listener = (ItemChangeListener) context;
        this.requestCode = requestCode;
        this.userId = userId;
        this.walletId = walletId;
        this.pagination = pagination;
        this.fromDate = fromDate;
        this.toDate = toDate;

        // Headers come from the application object, so the activity's application must be a
        // MelrodexApplication.
        MelrodexApplication application = (MelrodexApplication) activity.getApplication();
        // buildParams runs while the request is built, so every field must already be assigned.
        final ApiGetRequest apiGetRequest = new ApiGetRequest(this,
                SmsConstants.apiBaseUrl + "transaction/v1/passbook/", buildParams(),
                application.getRequestHeaders());
        VolleySingleton.getInstance(activity).addToRequestQueue(apiGetRequest);
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<>();
        map.put("from_date", fromDate);
        map.put("to_date", toDate);
        map.put("user_id", userId);
        map.put("wallet_id", walletId);
        // The offset and limit come straight from the pagination indexes. For example, a start
        // index of 20 and a last index of 40 send offset=20 and limit=40. is_org is always sent as
        // 0.
        map.put("offset", String.valueOf(pagination.getStartIndex()));
        map.put("limit", String.valueOf(pagination.getLastIndex()));
        map.put("is_org", "0");
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley's message is kept as the body, while the branches below pick the message the user
        // sees.
        result = new ApiResponse();
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // 400 and 401 show the server's message. Any other value gets the generic message.
            switch (error.networkResponse.statusCode) {
                case 400:
                case 401:
                    try {
                        // A JSON body shows its res_str value; a body that is not JSON or lacks
                        // res_str is shown raw.
                        String serverResponse = new String(error.networkResponse.data, "UTF-8");
                        try {
                            JSONObject jsonObject = new JSONObject(serverResponse);
                            result.setStatusCode(400);
                            result.setMessage(jsonObject.getString("res_str"));
                        } catch (JSONException e) {
                            result.setStatusCode(400);
                            result.setMessage(serverResponse);
                        }
                    } catch (UnsupportedEncodingException uee) {
                    }
                    break;
                // A 500 and any other code not listed get the generic string resource.
                case 500:
                default:
                    result.setStatusCode(400);
                    result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;
            }
        } else if (error instanceof AuthFailureError) {
            try {
                // If an auth-failure body cannot be read as JSON with res_str, the unauthorized
                // string resource is shown instead.
                String serverResponse = new String(error.networkResponse.data, "UTF-8");
                try {
                    JSONObject jsonObject = new JSONObject(serverResponse);
                    result.setStatusCode(400);
                    result.setMessage(jsonObject.getString("res_str"));
                } catch (JSONException e) {
                    result.setStatusCode(400);
                    result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
                }
            } catch (UnsupportedEncodingException uee) {
            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // Because no dialog was created, the listener check is what decides whether any callback
        // happens.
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
    public void onResponse(Object response) {
        // The cast requires the GET request to deliver a String. The whole string goes to the
        // parser, not a resp field inside it.
        String responseStr = (String) response;
        try {
            result = new ResponseParser().parseResponseWithData(responseStr);
            result.setStatusCode(200);

        } catch (JSONException e) {
            // A parse failure keeps the JSON error text as the body but shows the generic string
            // resource as the message.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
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
