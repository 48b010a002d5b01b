/*
 * Submits a wallet load for a user, with amount, comment, wallet id, password and optional
 * attachments, as a multipart request, and reports back through ItemChangeListener. Both
 * constructors store the inputs, show a blocking dialog and call loadWallet. loadWallet builds the
 * form fields with buildParams and attaches files listed in attachmentInfo before queuing. The
 * callbacks map the outcome to an ApiResponse with status 200 or 400, close the dialog and call
 * onItemChanged with the caller's requestCode.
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

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MultipartRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

/**
 *  Load Wallet
 */

public class WalletLoader implements Response.Listener, Response.ErrorListener {
    private ApiResponse response;
    private Activity activity;
    private int requestCode=0;
    private ItemChangeListener listener;
    protected ProgressDialog progressDialog;
    /**
     * All of these are copied into the form fields as they are. Only comment is replaced when
     * null.
     */
    String amount,comment,walletId,userId,password;
    /**
     * Read by position. Index 0 is the content type id, index 1 is a JSON object mapping keys to
     * file path arrays, and index 2 is a JSON array of the keys whose files are uploaded.
     */
    String[] attachmentInfo;

    /**
     * Executes the request.
     * @param activity The Activity that loads the wallet.
     * @param amount Amount
     * @param comment Comment
     * @param walletId Wallet Id
     * @param userId User Id
     * @param password Password
     * @param requestCode Code for identification by the caller.
     */
    public WalletLoader(Activity activity, String amount, String comment, String userId, String
            walletId, String password, int requestCode, String[] attachmentInfo){
        // Every field is set before loadWallet, because buildParams reads them while the request
        // is being built.
        this.activity =activity;
        listener=(ItemChangeListener)activity;
        this.requestCode=requestCode;
        this.amount = amount;
        this.comment = comment;
        this.userId = userId;
        this.walletId = walletId;
        this.password = password;
        this.attachmentInfo = attachmentInfo;
        // The dialog is not cancelable and is closed only by a callback.
        progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        loadWallet();
    }

    /**
     * Executes the request.
     * @param fragment The fragment that loads the wallet.
     * @param amount Amount
     * @param comment Comment
     * @param walletId Wallet Id
     * @param userId User Id
     * @param password Password
     * @param requestCode Code for identification by the caller.
     */
    public WalletLoader(Fragment fragment, String amount, String comment, String userId, String
            walletId, String password, int requestCode, String[] attachmentInfo){
        // If the fragment is not attached to an activity, nothing is stored and no request is
        // sent, so the fragment never receives a callback.
        if(fragment.getActivity() != null){
            this.activity = fragment.getActivity();
            // Results go to the fragment, which must implement ItemChangeListener. The activity is
            // used only for the dialog, resources and the request queue.
            listener = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            this.amount = amount;
            this.comment = comment;
            this.userId = userId;
            this.walletId = walletId;
            this.password = password;
            this.attachmentInfo = attachmentInfo;
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
            loadWallet();
        }

    }

    private HashMap<String,String> buildParams(){

        HashMap<String,String> params =new HashMap<>();
        // A null comment is sent as an empty string, unlike the other fields.
        String commentString = "";
        if(comment!=null)
            commentString = comment;
        params.put("comment", commentString);
        params.put("wallet_id", walletId);
        params.put("amount", amount);
        params.put("user_id", userId);
        params.put("password", password);
        // The attachment fields are added only when index 0 is present. Index 1 is then sent as
        // extra_information_dict without its own null check.
        if(attachmentInfo != null && attachmentInfo[0] != null){
            params.put("content_type_id", attachmentInfo[0]);
            params.put("extra_information_dict", attachmentInfo[1]);
            // Sent as an empty JSON object, alongside every attachment.
            params.put("file_delete", "{}");
        }
        // Sent on every request, whether or not there are attachments.
        params.put("has_role", "true");
        return params;
    }

    /**
     * The request carries no files at first. Files from attachmentInfo are added afterwards, and
     * only then is it queued.
     */
    private void loadWallet(){
        String url=SmsConstants.apiBaseUrl+"wallet/v1/loadwallet/";
        MultipartRequest multipartRequest = null;
        if (activity != null) {
            multipartRequest = new MultipartRequest(this, url, buildParams(), new ArrayList<String>(),
                    "files", activity);
        }
        // Index 2 must exist and be non-null before any files are attached. With two entries or
        // fewer, only the form fields are sent.
        if(attachmentInfo != null && attachmentInfo.length > 2 && attachmentInfo[2] != null){
            try {
                JSONArray jsonArray = new JSONArray(attachmentInfo[2]);
                JSONObject pathObject = new JSONObject(attachmentInfo[1]);
                for (int i = 0; i < jsonArray.length();i++) {
                    // For example, keys ["bill","id"] with paths {"bill":["/x.jpg"]} add only the
                    // bill array. Keys missing from the path object are skipped.
                    if (pathObject.has(jsonArray.getString(i))) {
                        multipartRequest.addFiles(pathObject.getJSONArray(jsonArray.getString(i)));
                    }
                }
            }catch (JSONException e){}
        }
        VolleySingleton.getInstance(activity.getApplication()).addToRequestQueue(multipartRequest);
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        response=new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // Same error mapping as the other loaders here. For example, a ServerError of 502 becomes
        // 400 with error_could_not_process.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");

        } else if (error instanceof ServerError) {

            int statusCode = error.networkResponse.statusCode;
            if (statusCode == 400 || statusCode == 401) {

                try {
                    JSONObject jsonObject = new JSONObject(new String(
                            error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(jsonObject.getString("res_str"));
                } catch (JSONException je) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(
                                error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        response.setMessage(activity.getResources().getString(R.string
                                .error_could_not_process));
                    }
                } catch (UnsupportedEncodingException ee) {
                    // the error's own message stays
                }

            } else {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string
                        .error_could_not_process));

            }

        } else if (error instanceof AuthFailureError) {
            // An auth failure shows the server's res_str when the body has it. Otherwise it shows
            // the localized unauthorized text, with status 400 in both cases.
            try {
                JSONObject jsonObject = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(jsonObject.getString("res_str"));
            } catch (JSONException jsonException) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string
                        .error_unauthorized));
            } catch (UnsupportedEncodingException ex) {
                // the error's own message stays
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string
                    .error_could_not_process));
        }
        if (null != listener) {
            if (progressDialog != null) {
                try{ progressDialog.dismiss();}catch(Exception e){}
            }
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseBody) {
        // The multipart response is expected as a String. Another type fails on this cast before
        // parsing starts.
        String readableResponse = (String) responseBody;
        try {
            response=new ResponseParser().parseResponseWithData(readableResponse);
            response.setStatusCode(200);
        } catch (JSONException exception) {
            response=new ApiResponse();
            response.setStatusCode(400);
            // A body that cannot be parsed gets status 400 and the generic message, so the
            // listener treats it like a server failure.
            response.setMessage(activity.getResources()
                    .getString(R.string.error_could_not_process));
        }

        if (null!=listener){
            if (progressDialog != null) {
                try{ progressDialog.dismiss();}catch(Exception e){}
            }
            listener.onItemChanged(response,requestCode);
        }
    }
}
