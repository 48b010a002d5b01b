/*
 * Runs a paged global search with a GET call and delivers the parsed result to the calling
 * activity through onItemChanged. The constructor records the search inputs, turns them into query
 * parameters in buildParams and enqueues the request straight away. Volley then calls back into
 * this object. onResponse parses a String body with parseResponseWithData, and onErrorResponse
 * folds each failure kind into a status 400 response with a message. Both dismiss the progress
 * dialog, if set, before notifying the listener.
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

public class GlobalSearchRequest implements Response.Listener, Response.ErrorListener {
    private ItemChangeListener listener;
    private ApiResponse response;
    protected ProgressDialog progressDialog;
    private int requestCode = 0;
    private Activity activity;
    Pagination pagination;
    /**
     * Only the value 1 is forwarded to the server; any other value, such as 0, leaves the
     * serializable parameter out.
     */
    int serializable = 0;
    String extraField;
    String destCountryId;

    public GlobalSearchRequest(Activity activity, String extraField, int serializable, String destCountryId, Pagination pagination, int requestCode){
        this.activity = activity;
        // The activity must implement ItemChangeListener, or this cast throws ClassCastException
        // before the request is queued.
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.pagination = pagination;
        this.serializable = serializable;
        this.extraField = extraField;
        this.destCountryId = destCountryId;

        // buildParams must run after the assignments above, since it reads every one of these
        // fields.
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "entity/v1/global-search/", buildParams(), ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders(), this.activity));
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> paramsHashMap = new HashMap<>();

        // con_ef is always put in the map, even when extraField is null.
        paramsHashMap.put("con_ef", this.extraField);
        // dest_ct_id is added only for a non-null id.
        if (this.destCountryId != null) {
            paramsHashMap.put("dest_ct_id", this.destCountryId);
        }
        if (this.serializable == 1)  {
            paramsHashMap.put("serializable",String.valueOf(this.serializable));
        }
        // Example: page 1, count 25 and query "foo" add page=1, per_page=25 and alias=foo. A null
        // or empty query adds no alias, while page and per_page are sent whenever pagination
        // exists.
        if (pagination != null) {
            paramsHashMap.put("page", String.valueOf(pagination.getPage()));
            paramsHashMap.put("per_page", String.valueOf(pagination.getCount()));
            if (pagination.getQuery() != null && !pagination.getQuery().isEmpty()) {
                paramsHashMap.put("alias", pagination.getQuery());
            }
        }
        return paramsHashMap;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Each error gets a fresh response. responseBody keeps Volley's message even where a
        // branch below replaces the message.
        this.response = new ApiResponse();
        this.response.setMessage(error.getMessage());
        this.response.setResponseBody(error.getMessage());

        // Timeouts and missing connections get a fixed connection text with status 400.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            this.response.setStatusCode(400);
            this.response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 and 401 the body is read as UTF-8 JSON, and its res_str becomes the message.
            // If that fails, the raw body text is used. 500 and other codes become 400 with
            // generic text.
            switch (error.networkResponse.statusCode) {
                case 401:
                case 400:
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
                case 500:
                default:
                    this.response.setStatusCode(400);
                    this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    break;

            }
        } else if (error instanceof AuthFailureError) {
            // Auth failures try res_str from the body first. A JSON failure falls back to the
            // unauthorized string, not the raw body.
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
        // Without a listener the response stays only in the field, and the dialog is not touched.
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

    @Override
    public void onResponse(Object responseObject) {
        try {
            ResponseParser parser = new ResponseParser();
            // The cast assumes a String body. A JSONException from parsing yields a 400 response
            // with the exception text as both message and body.
            this.response = parser.parseResponseWithData(((String)responseObject));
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
