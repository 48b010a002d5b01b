/*
 * Loads the delegate role types with a GET and hands the parsed result to the supplied
 * ItemChangeListener. The constructor only stores the listener, context and request code.
 * requestDelegateRoles sends the request, and Volley's callback fills the shared response field
 * before calling onItemChanged with that code.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.utils.NetworkUtil;

import org.json.JSONException;

public class DelegateRoleTypesRequest implements Response.Listener, Response.ErrorListener {

    private Context context;
    private ItemChangeListener listener;
    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;

    public DelegateRoleTypesRequest(ItemChangeListener listener, Activity act, int requestCode) {
        this.context = act;
        this.listener = listener;
        this.requestCode = requestCode;
    }

    public void requestDelegateRoles() {
        // Null params means a plain GET. The application context must be a MelrodexApplication for
        // the header lookup to work.
        ApiGetRequest delegateRoles = new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v2/delegateroletypes/", null, ((MelrodexApplication)context.getApplicationContext()).getRequestHeaders());
        VolleySingleton.getInstance(this.context).addToRequestQueue(delegateRoles);

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Error mapping is left to the shared helper, which gets the context for its string
        // resources.
        response = NetworkUtil.buildErrorResult(error, context);
        try {
            // Unlike onResponse, this dismisses the dialog even when no listener is set.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        if (listener != null) {
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        try {
            ResponseParser responseParser = new ResponseParser();
            // Parses the whole body with parseResponse rather than parseResponseWithData, then
            // forces status 200 whatever the parser set.
            this.response = responseParser.parseResponse(response.toString());
            this.response.setStatusCode(200);

        } catch (JSONException e) {
            this.response = new ApiResponse();
            // A body that cannot be parsed is reported with status 300 and the exception text.
            this.response.setStatusCode(300);
            this.response.setMessage(e.getMessage());
            this.response.setResponseText(e.getMessage());
        }

        if (listener != null) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }
}
