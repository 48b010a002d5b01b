/*
 * Looks up the values for a GSTIN on behalf of one extra field and reports them to a listener. The
 * constructor queues a GET with gstin and ef_id as parameters, together with the application's
 * request headers. Volley then calls onResponse or onErrorResponse, which build an ApiResponse
 * tagged with the field id and pass it to the listener with the callback id. The context must be
 * an Activity whose application is a MelrodexApplication, since both casts happen while the
 * request is built.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.util.HashMap;

import org.json.JSONException;

public class GstinValuesFetcher  implements Response.Listener, Response.ErrorListener {

    private Context context;
    private ItemChangeListener listener;
    private String gstin;
    private String efId;
    private int callbackId = 0;
    protected ProgressDialog progressDialog;
    private ApiResponse response;


    public GstinValuesFetcher(Context context, ItemChangeListener listener, String gstin, String efId,  int callbackId) {
        this.context = context;
        this.listener = listener;
        this.callbackId = callbackId;
        this.gstin = gstin;
        // gstin and efId must be set before the request below is built, because buildParams reads
        // them during construction.
        this.efId = efId;
        VolleySingleton.getInstance(this.context).
                addToRequestQueue(new ApiGetRequest(
                        this,
                        SmsConstants.apiBaseUrl + "extrafields/v1/get_gstin_values/",
                        buildParams(),
                        ((MelrodexApplication) ((Activity)this.context).getApplication()).getRequestHeaders()
                ));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("gstin", gstin);
        params.put("ef_id", efId);
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        response = NetworkUtil.buildErrorResult(error, context);
        // The field id is attached as the detail on both outcomes, so a listener that receives
        // results for several fields can match each one to its field.
        response.setDetail(this.efId);
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if (this.listener != null) {
            listener.onItemChanged(response, callbackId);
        }
    }

    @Override
    public void onResponse(Object response) {

        ResponseParser responseParser = new ResponseParser();
        try {
            // The response arrives here as a raw string and is parsed whole; if parsing fails, the
            // generic error string is returned with status 400.
            this.response = responseParser.parseResponseWithData((String) response);
            this.response.setStatusCode(200);
            this.response.setDetail(this.efId);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(context.getResources().getString(R.string.error_could_not_process));
            this.response.setDetail(this.efId);
        }
        if (this.listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex){
                    // Do nothing
                }
            }
            listener.onItemChanged(this.response, this.callbackId);
        }


    }
}
