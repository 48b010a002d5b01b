/*
 * Creates or updates a delegation by sending the fields of a DelegationModel in one Volley request
 * queued from the constructor. An indeterminate Please wait dialog stays up until a callback
 * fires. requestCode both selects the request type and is echoed back to the activity, which must
 * implement ItemChangeListener. Error mapping is handed to NetworkUtil.buildErrorResult, and
 * successes are parsed from the resp field.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.melrodex.android.v2.R;
import com.melrodex.models.DelegationModel;
import com.melrodex.utils.NetworkUtil;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPostRequest;
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DelegationRequest implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private ItemChangeListener handler;
    private ApiResponse response;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    private DelegationModel delegation;

    public DelegationRequest(Activity activity, DelegationModel delegation, int requestCode) {
        this.activity = activity;
        activity.getApplication();
        handler = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.delegation = delegation;
        progressDialog = ProgressDialog.show(this.activity, null, "Please wait.", true);

        // requestCode 5 sends MelrodexPostRequest; every other code sends MelrodexPutRequest to
        // the same URL.
        if(requestCode == 5) {
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/delegate/", buildParams(), this.activity));
        } else {
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPutRequest(this, SmsConstants.apiBaseUrl + "access/v1/delegate/", buildParams(), this.activity));
        }
    }



    /**
     * Reads the model while the constructor runs, so the model must be filled in before this
     * object is built.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("from_date", delegation.getFromDate());
        params.put("to_date", delegation.getToDate());
        params.put("delegated", delegation.getUserId());
        params.put("reason", delegation.getReason());
        params.put("role_type", delegation.getRole());
        // delegation_id is sent only when the model carries one; a null id leaves the key out.
        if(delegation.getDeligationId() != null) {
            params.put("delegation_id", delegation.getDeligationId());
        }

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // No mapping happens here; the error and the activity are passed on as they are.
        response = NetworkUtil.buildErrorResult(error,activity);



        if (handler != null) {

            // Dismissing first keeps the dialog from outliving the request, and dismiss failures
            // are ignored so the listener still gets the result.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            handler.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object resp) {
        // The payload is cast straight to JSONObject and its resp string is parsed. A missing or
        // malformed resp becomes status 400 with the localized generic message rather than the
        // exception text.
        JSONObject object = (JSONObject) resp;
        try {
            ResponseParser parser = new ResponseParser();
            response = parser.parseResponseWithData(object.getString("resp"));
            response.setStatusCode(200);
        } catch (JSONException e) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (handler != null) {

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            handler.onItemChanged(response, requestCode);
        }
    }
}
