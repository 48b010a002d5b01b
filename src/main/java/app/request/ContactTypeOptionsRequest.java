/*
 * Fetches the option list of one extra field with a GET call and hands the outcome to the calling
 * activity. The constructor stores the field id, paging and request code, builds the query map and
 * enqueues the request at once, so creating the object is what starts the call. The object is also
 * its own Volley success and error listener. Either callback turns the result into an ApiResponse,
 * dismisses the progress dialog if one is set, and passes the response with the request code to
 * the activity's onItemChanged.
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

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

public class ContactTypeOptionsRequest implements Response.Listener, Response.ErrorListener {
    private ItemChangeListener listener;
    private ApiResponse response;
    protected ProgressDialog progressDialog;
    /**
     * Passed back unchanged in onItemChanged, so an activity that starts several requests can tell
     * their results apart.
     */
    private int requestCode = 0;
    private Activity activity;
    Pagination pagination;
    String extraFieldId;

    public ContactTypeOptionsRequest(Activity activity, String extraFieldId, Pagination pagination, int requestCode){
        this.activity = activity;
        // The activity must implement ItemChangeListener; otherwise this cast throws
        // ClassCastException before any request is queued.
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.pagination = pagination;
        this.extraFieldId = extraFieldId;

        // buildParams runs here, after the fields above are assigned, because it reads
        // extraFieldId and pagination.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "extrafields/v1/getcontypeoptions/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders(), this.activity));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> paramsHashMap = new HashMap<>();

        paramsHashMap.put("extra_field_id", extraFieldId);
        // Without pagination only extra_field_id is sent. Example: page 2, count 20 and query
        // "abc" add page=2, per_page=20 and query=abc. An empty query is still sent, because only
        // null is skipped.
        if (pagination != null) {
            paramsHashMap.put("page", String.valueOf(pagination.getPage()));
            paramsHashMap.put("per_page", String.valueOf(pagination.getCount()));
            if (pagination.getQuery() != null) {
                paramsHashMap.put("query", pagination.getQuery());
            }
        }
        return paramsHashMap;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Each error gets a fresh response. responseBody keeps Volley's own message even where a
        // branch below replaces the message text.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());
        this.response.setResponseBody(error.getMessage());

        // Connection failures get a fixed text in place of Volley's message, with the same 400
        // status as the other failures.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            switch (error.networkResponse.statusCode) {
                case 401:
                case 400:
                    // If the body is not JSON or has no res_str, the raw body text becomes the
                    // message.
                    try {
                        JSONObject data = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        this.response.setStatusCode(400);
                        this.response.setMessage(data.getString("res_str"));
                    } catch (JSONException e) {
                        this.response.setStatusCode(400);
                        try {
                            this.response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                        } catch (UnsupportedEncodingException ex) {
                            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                        }
                    } catch (UnsupportedEncodingException e) {

                    }
                    break;
                // 500 and other codes are reported as 400 with the generic could-not-process text.
                case 500:
                default:
                    this.response.setStatusCode(400);
                    this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;

            }
        } else if (error instanceof AuthFailureError) {
            // Auth failures also try the body's res_str, but a JSON failure falls back to the
            // unauthorized text rather than the raw body.
            try {
                JSONObject data = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                this.response.setStatusCode(400);
                this.response.setMessage(data.getString("res_str"));
            } catch (JSONException e) {
                this.response.setStatusCode(400);
                this.response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e) {

            }
        } else {
            // Any other VolleyError type gets the generic could-not-process text.
            this.response.setStatusCode(400);
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }
        // With no listener the response is only kept in the field, and the dialog is left as it
        // is.
        if (listener != null) {
            if (progressDialog != null) {
                try {
                    // Errors from dismiss are swallowed so they cannot stop the listener call
                    // below.
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseObject) {
        try {
            ResponseParser parser = new ResponseParser();
            // The cast assumes the body arrives as a String. If parseResponseWithData throws
            // JSONException, the result becomes a 400 response that carries the exception text as
            // both message and body.
            this.response = parser.parseResponseWithData(((String) responseObject));
            this.response.setStatusCode(200);
        } catch (JSONException je) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            this.response.setMessage(je.getMessage());
            this.response.setResponseBody(je.getMessage());
        }


        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            listener.onItemChanged(this.response, requestCode);
        }
    }
}
