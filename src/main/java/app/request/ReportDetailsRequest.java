/*
 * Fetches the details of one report, identified by a trip id, with a GET request and hands the
 * parsed result to an ItemChangeListener. Each of the three constructors sends the request
 * immediately. They differ only in where the context and callback come from, and only the first
 * shows a wait dialog. Every request carries the has_role flag built from shared preferences, plus
 * headers taken from the application object. Volley then calls back onResponse or onErrorResponse
 * on this same object, which sets status 200 on success or 400 on any failure and forwards the
 * result with the stored requestCode.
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
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

public class ReportDetailsRequest implements Response.Listener, Response.ErrorListener {

    private Activity mContext;
    private ApiResponse response;
    private ItemChangeListener callback;
    protected ProgressDialog progressDialog;
    private int requestCode = 0;

    /**
     * The activity must implement ItemChangeListener and its application must be a
     * MelrodexApplication, or the casts throw ClassCastException.
     */
    public ReportDetailsRequest(Activity context, int requestCode, String tripId) {

        // mContext must be set before buildParams runs, because buildParams reads preferences
        // through it.
        this.mContext = context;
        this.callback = (ItemChangeListener) context;
        this.requestCode = requestCode;

        progressDialog = ProgressDialog.show(mContext, "Please Wait",
                null, false);

        // The trip id is concatenated into the path without encoding. For example, "T12" gives
        // ".../report-details/T12/".
        ApiGetRequest request = new ApiGetRequest(this, SmsConstants.apiBaseUrl
                + "report/v1/report-details/" + tripId + "/", buildParams(),
                ((MelrodexApplication) context.getApplication())
                        .getRequestHeaders());
        VolleySingleton.getInstance(context).addToRequestQueue(request);
        return;
    }

    /**
     * Here the callback is passed in explicitly and may be null, in which case results are
     * dropped. This constructor shows no dialog, so the dismissal steps skip it.
     */
    public ReportDetailsRequest(Activity context, ItemChangeListener callback,
                                int requestCode, String tripId) {

        this.mContext = context;
        this.callback = callback;
        this.requestCode = requestCode;


        ApiGetRequest request = new ApiGetRequest(this, SmsConstants.apiBaseUrl
                + "report/v1/report-details/" + tripId + "/", buildParams(),
                ((MelrodexApplication) context.getApplication())
                        .getRequestHeaders());
        VolleySingleton.getInstance(context).addToRequestQueue(request);
        return;
    }

    public ReportDetailsRequest(Fragment context, int requestCode,
                                String tripId) {

        // The fragment must be attached, so that getActivity returns an activity, and it must
        // itself implement ItemChangeListener.
        this.mContext = context.getActivity();
        this.callback = (ItemChangeListener) context;
        this.requestCode = requestCode;

        ApiGetRequest request = new ApiGetRequest(this, SmsConstants.apiBaseUrl
                + "report/v1/report-details/" + tripId + "/", buildParams(),
                ((MelrodexApplication) mContext.getApplication())
                        .getRequestHeaders());

        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
        return;
    }

    /**
     * has_role is sent as the text "true" or "false", read from the "admin" flag in melrodex_pref,
     * which defaults to false. If reading preferences throws, the map is returned empty and no
     * has_role is sent.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    "melrodex_pref", Context.MODE_PRIVATE);
            boolean isAdmin = preferences.getBoolean("admin", false);
            params.put("has_role", isAdmin ? "true" : "false");
        } catch (Exception e) {
        }

        return params;
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        // The message and body start as the error's own text, and only the branches below refine
        // the message.
        response = new ApiResponse();
        response.setMessage(e.getMessage());
        response.setResponseBody(e.getMessage());
        // Errors of type TimeoutError or NoConnectionError replace the error's own message with a fixed
        // connection message.
        if (e instanceof TimeoutError || e instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (e instanceof ServerError) {
            // When e.networkResponse.statusCode is 400 or 401, "res_str" from e.networkResponse.data parsed as UTF-8 JSON is preferred. If
            // e.networkResponse.data is not JSON, its raw UTF-8 text becomes the message. Other values get the
            // generic message.
            if (e.networkResponse.statusCode == 400 || e.networkResponse.statusCode == 401) {
                try {
                    JSONObject json = new JSONObject(new String(
                            e.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(json.getString("res_str"));
                } catch (JSONException je) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(e.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException ee) {
                        response.setMessage(mContext.getResources().getString(R.string.error_could_not_process));
                    }
                } catch (UnsupportedEncodingException ee) {
                }
            } else {
                response.setStatusCode(400);
                response.setMessage(mContext.getResources().getString(R.string.error_could_not_process));
            }
        } else if (e instanceof AuthFailureError) {
            // For AuthFailureError, a JSON body's "res_str" is used; a non-JSON body gives the unauthorized
            // string.
            try {
                JSONObject json = new JSONObject(new String(
                        e.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(json.getString("res_str"));
            } catch (JSONException je) {
                response.setStatusCode(400);
                // Any body that is not JSON, including an empty one, ends up with the unauthorized
                // string.
                response.setMessage(mContext.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException ee) {
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(mContext.getResources().getString(R.string.error_could_not_process));
        }

        // Dismissal happens only when a callback exists, and errors thrown by dismiss are ignored.
        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception de) {
                }
            }

            callback.onItemChanged(response, requestCode);
        }

    }

    @Override
    public void onResponse(Object result) {
        try {
            // The inner try maps parse failures to a 400 result, with the parser's error text as
            // the body.
            try {
                ResponseParser parser = new ResponseParser();
                // The cast assumes the GET request delivers a String. Otherwise a
                // ClassCastException reaches the outer catch and no callback is made.
                response = parser
                        .parseResponseWithData((String) result);

                response.setStatusCode(200);

            } catch (JSONException e) {
                response = new ApiResponse();
                response.setStatusCode(400);
                response.setMessage(mContext.getResources().getString(R.string.error_could_not_process));
                response.setResponseBody(e.getMessage());
            }

            if (callback != null) {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                // An exception thrown inside onItemChanged is also swallowed by the outer catch.
                callback.onItemChanged(response, requestCode);
            }
        } catch (Exception E) {

        }

    }

}
