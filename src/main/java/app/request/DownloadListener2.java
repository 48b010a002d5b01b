/*
 * Sends a request to the ETL download endpoint for content of a given type and count, and shows a
 * blocking "Please Wait" dialog while the GET is in flight. Each constructor stores the request
 * fields, opens the dialog and queues the request with this object as both Volley listeners. The
 * caller is an activity or fragment that implements ItemChangeListener, and it gets one
 * ApiResponse with the stored request code. Each callback dismisses the dialog before notifying
 * the caller, so the dialog closes on success and on handled errors alike.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import api.parser.ResponseParser;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadListener2 implements Response.ErrorListener, Response.Listener {
    private ItemChangeListener listener;
    private ApiResponse response;
    private Activity activity;
    /**
     * count and query are package-visible, but this class reads them only in buildParams during
     * construction, so later changes never reach a request already sent.
     */
    int count;
    protected ProgressDialog progressDialog;
    private int requestCode = 0;
    private boolean employeeView;
    String query;
    private String contentType;

    /**
     * The activity itself must implement ItemChangeListener, or the cast throws
     * ClassCastException.
     */
    public DownloadListener2(Activity activity, String contentType, int count, int requestCode, boolean employeeView, String query) {
        this.activity = activity;
        this.listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.contentType = contentType;
        this.count = count;
        this.employeeView = employeeView;
        this.query = query;
        // The dialog cannot be cancelled (last argument false), so only the callbacks close it.
        progressDialog = ProgressDialog.show(this.activity, "Please Wait", null, false);
        VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,
                SmsConstants.apiBaseUrl + "etl/v1/download/", buildParams(),
                ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
    }

    /**
     * If the fragment is detached, nothing is stored, no dialog opens and no request is sent.
     */
    public DownloadListener2(Fragment fragment, String contentType, int count, int requestCode, boolean employeeView, String query) {
        if (fragment.getActivity() != null) {
            this.activity = fragment.getActivity();
            this.listener = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            this.contentType = contentType;
            this.count = count;
            this.employeeView = employeeView;
            this.query = query;
            progressDialog = ProgressDialog.show(this.activity, "Please Wait", null, false);
            VolleySingleton.getInstance(this.activity).addToRequestQueue(new ApiGetRequest(this,
                    SmsConstants.apiBaseUrl + "etl/v1/download/", buildParams(),
                    ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));
        }
    }


    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("content_type", contentType);
        // The count is sent as decimal text, so 25 becomes "25".
        map.put("count", "" + count);
        // true sends Privileged and false sends Employee.
        map.put("view_type", (employeeView ? "Privileged" : "Employee"));
        // A null query is left out of the map entirely rather than sent empty.
        if (query != null)
            map.put("query", query);
        // cc_users is always sent as the text of an empty JSON array.
        map.put("cc_users", "[]");
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A new ApiResponse replaces the previous one before the branches below fill it in.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        // The generic resource message replaces Volley's text up front. Branches that set no
        // message still show it.
        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        // Timeouts and lost connections get status 400 and a fixed connection message in place of
        // the generic one.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 and 401 the JSON body's res_str becomes the message. If the body cannot be
            // parsed, the raw body text is shown instead. Both cases get status 400.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                        response.setStatusCode(400);
                        response.setMessage(obj.getString("res_str"));
                    } catch (UnsupportedEncodingException e) {
                    }
                } catch (JSONException e) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                // Other server statuses such as 500 keep the generic could-not-process string.
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            // A parsable res_str is shown with status 400, and an unreadable body gives the
            // unauthorized string, also with status 400.
            try {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    response.setStatusCode(400);
                    response.setMessage(obj.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                }

            } catch (JSONException e) {
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (listener != null) {
            if (progressDialog != null) {
                try {
                    // Any exception thrown by dismiss is swallowed, so the listener still hears
                    // about the failure.
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // The request code tells the caller which request finished.
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseBody) {
        String jsonResponse = (String) responseBody;
        try {
            ResponseParser parser = new ResponseParser();
            // The parsed ApiResponse replaces the field, and status 200 marks success.
            this.response = parser.parseResponseWithData(jsonResponse);
            this.response.setStatusCode(200);
        } catch (JSONException e) {
            this.response = new ApiResponse();
            this.response.setStatusCode(400);
            // The user sees the generic string, while the body keeps the parser's exception text
            // for inspection.
            this.response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            this.response.setResponseBody(e.getMessage());
        }

        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // The field was just assigned above, so this passes the same object the parser or the
            // catch block produced.
            listener.onItemChanged(response, requestCode);
        }
    }
}
