/*
 * Sends a PUT with a JSON body to one card's limit-block-config path, and reports the parsed
 * result to an ItemChangeListener under the caller's request code. The dialog is created once in
 * the constructor and shown by each fetchConfig, and either reply closes it before the listener is
 * called. After release, an error reply returns at once, and a success reply is parsed but not
 * delivered because the listener is null.
 */
package app.request;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.melrodex.android.v2.R;
import com.melrodex.utils.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;

public class LimitBlockConfigCall implements Response.Listener, Response.ErrorListener {

    private ItemChangeListener callback;
    private int requestCode;
    private Context context;
    private ProgressDialog progressDialog;
    private ApiResponse responseModel;

    public LimitBlockConfigCall(ItemChangeListener callback, Context context, int requestCode) {
        this.callback = callback;
        this.context = context;
        this.requestCode = requestCode;
        // The dialog is built once here so every fetchConfig reuses the same instance.
        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setMessage(context.getString(R.string.message_please_wait));
    }

    /**
     * Closes the dialog and clears the listener, so a response arriving later is not delivered.
     * fetchConfig must not be called after this.
     */
    public void release() {
        this.progressDialog.dismiss();
        this.callback = null;
        this.context = null;
    }

    public void fetchConfig(String cardId,  JSONObject body) {
        progressDialog.show();
        String url = String.format("%scard/v1/limit-block-config/%s/",SmsConstants.apiBaseUrl, cardId );
        // context is cast to Activity for the request, so it must be one. Example: card id 42
        // gives the base URL followed by card/v1/limit-block-config/42/.
        VolleySingleton.getInstance(context).addToRequestQueue(new MelrodexPutRequest(this,url,(Activity)context,body));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // release sets context to null, so an error arriving afterwards is dropped before any
        // resource lookup or dialog call.
        if (context == null) {
            return;
        }
        // The VolleyError is turned into an ApiResponse by NetworkUtil.buildErrorResult.
        responseModel = NetworkUtil.buildErrorResult(error, context);
        try { progressDialog.dismiss(); } catch (Exception ignored) {}
        if (this.callback != null) {
            this.callback.onItemChanged(responseModel, requestCode);
        }
    }

    @Override
    public void onResponse(Object response) {
        responseModel = new ApiResponse();
        try {
            JSONObject jsonObject = new JSONObject(response.toString());
            // The reply must be a JSON object whose resp field is a string. That string, not the
            // outer object, is what ResponseParser reads. A missing resp or non-JSON reply gives
            // status 400 with the exception text.
            responseModel = new ResponseParser().parseResponseWithData(jsonObject.getString("resp"));
            responseModel.setStatusCode(200);
        }
        catch (JSONException j) {
            responseModel = new ApiResponse();
            responseModel.setStatusCode(400);
            responseModel.setMessage(j.getMessage());
            responseModel.setResponseBody(j.getMessage());
        }

        try { progressDialog.dismiss(); } catch (Exception ignored) {}

        // callback is null after release, so the result is then discarded.
        if (this.callback != null) {
            this.callback.onItemChanged(responseModel, requestCode);
        }
    }
}
