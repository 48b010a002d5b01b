/*
 * Either pages through the user's delegations with a GET or posts one delegation id, and reports
 * the outcome to the fragment's ItemChangeListener along with the caller's request code. The
 * delegationType field drives buildParams: 0 and 1 send "delegated" or "delegator", while the id
 * constructor sets 3 so that no type is sent. Volley calls onResponse or onErrorResponse. Each
 * fills the shared result field, dismisses progressDialog when one exists, and notifies the
 * listener. If the fragment has no activity, nothing is sent and no callback ever arrives.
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

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.Pagination;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.MelrodexPostRequest;
import app.network.VolleySingleton;

public class DelegationLoader implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    private int requestCode = 0;
    private ItemChangeListener listener;
    String delegationId;
    private ApiResponse result;
    /**
     * 0 means delegated and 1 means delegator. Any other value, such as the 3 set by the id
     * constructor, adds no delegation_type parameter.
     */
    int delegationType;
    Pagination pagination;
    /**
     * This class never assigns the dialog, so the dismiss steps below act only once something else
     * sets it.
     */
    protected ProgressDialog progressDialog;

    public DelegationLoader(Fragment fragment, int requestCode, Pagination pagination, int Type) {

        // getActivity is null while the fragment is detached. The loader then stays empty, no
        // request is queued and the listener is never called.
        if (fragment.getActivity() != null) {
            this.activity = fragment.getActivity();
            // The fragment, not its activity, must implement ItemChangeListener.
            this.listener = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            this.delegationType = Type;
            // Type and pagination must be stored before the next line, because buildParams reads
            // them while the request is being built.
            this.pagination = pagination;
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "access/v2/delegate/", buildParams(), ((MelrodexApplication) activity.getApplication()).getRequestHeaders()));
        }
    }

    public DelegationLoader(Fragment fragment, int requestCode, String delegationId) {

        if (fragment.getActivity() != null) {
            this.activity = fragment.getActivity();
            this.listener = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            // Type 3 keeps delegation_type out of the parameters and pagination stays null, so the
            // POST carries only delegation_id.
            this.delegationType = 3;
            this.delegationId = delegationId;
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new MelrodexPostRequest(this, SmsConstants.apiBaseUrl + "access/v1/delegate/", buildParams(), activity));
        }
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();

        if (delegationType == 0) {
            params.put("delegation_type", "delegated");
        } else if (delegationType == 1) {
            params.put("delegation_type", "delegator");
        }

        if (delegationId != null)
            params.put("delegation_id", delegationId);

        // Example: start 0, last 20 and query "ann" give list_from "0", list_to "20" and
        // search_query "ann". A null query sends no search_query.
        if (pagination != null) {
            params.put("list_from", String.valueOf(pagination.getStartIndex()));
            params.put("list_to", String.valueOf(pagination.getLastIndex()));

            if (pagination.getQueryText() != null) {
                params.put("search_query", pagination.getQueryText());
            }
        }

        return params;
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
            // A 400 or 401 server reply shows the res_str field of its UTF-8 JSON body, or the raw
            // body when that field cannot be read. Other codes get the generic could-not-process
            // text.
            if ((error.networkResponse.statusCode == 400) || (error.networkResponse.statusCode == 401)) {
                try {
                    String responsnse = new String(error.networkResponse.data, "UTF-8");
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

        // The dialog is dismissed only when a listener exists. Any exception from dismiss is
        // swallowed so that the listener still receives the result.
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
            // The list GET hands over the body; the delegation POST wraps it under "resp".
            String responseString = obj instanceof JSONObject ? ((JSONObject) obj).getString("resp") : (String) obj;
            result = (new ResponseParser()).parseResponseWithData(responseString);
            result.setStatusCode(200);
        } catch (JSONException e) {
            // A bad body, or a POST reply without "resp", reports 400 with the generic text and
            // keeps the exception message as the body.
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
