/*
 * Requests smart audit details for one transaction and its attachment tokens with a GET, and
 * reports the parsed outcome to the listener given at construction. Creating the object sends
 * nothing; each call to requestAuditInfo queues one request. The shared result field is
 * overwritten by whichever callback runs last.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.content.Context;

import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import java.util.HashMap;

import org.json.JSONException;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

public class SmartAuditFetcher implements Response.Listener
        , Response.ErrorListener {
    private Context context;
    private ApiResponse result;
    private int requestCode;
    private ItemChangeListener listener;

    public SmartAuditFetcher(ItemChangeListener listener, Context context, int requestCode) {
        this.listener = listener;
        this.context = context;
        this.requestCode = requestCode;
    }

    /**
     * This api is used for fetching Smart Audit Information
     */
    public void requestAuditInfo(String txnId, String tokens) {
        // The txn_id and attachment_tokens values are sent as given. The headers come from
        // NetworkUtil, so a plain Context is enough here.
        HashMap<String, String> map = new HashMap<>();
        map.put("txn_id", txnId);
        map.put("attachment_tokens", tokens);
        final ApiGetRequest apiGetRequest = new ApiGetRequest(this,
                SmsConstants.apiBaseUrl + "intelligence-system/v1/smart-audit-txn-info/", map, NetworkUtil.getHeaders(context));
        VolleySingleton.getInstance(context).addToRequestQueue(apiGetRequest);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // NetworkUtil builds the failure result. There is no dialog, so the listener is called
        // directly when present.
        result = NetworkUtil.buildErrorResult(error, context);
        if (listener != null) {
            listener.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        // The cast requires the request to deliver a String. The whole string is parsed, with no
        // resp field read out of it.
        String responseStr = (String) response;
        try {
            result = new ResponseParser().parseResponseWithData(responseStr);
            result.setStatusCode(200);
        } catch (JSONException e) {
            //If parsing of the incoming JSON data goes bad, we report an error result.
            result = new ApiResponse();
            result.setStatusCode(400);
            result.setMessage(context.getResources().getString(R.string.error_could_not_process));
        }
        if (listener != null) {
            listener.onItemChanged(result, requestCode);
        }
    }
}
