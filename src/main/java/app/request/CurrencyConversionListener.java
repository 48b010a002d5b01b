/*
 * Requests one page of currency-conversion records with a GET and reports the outcome to a
 * fragment through its item-change callback. The constructor stores the paging window and the
 * admin flag, then queues the request at once. Volley calls back onResponse or onErrorResponse.
 * Each one fills the shared response field and passes it on with the stored request code. An
 * authorization failure with HTTP 403 keeps status 403, so the caller can tell a forbidden reply
 * apart from the 400 used for other failures.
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
import com.melrodex.models.Pagination;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyConversionListener implements Response.ErrorListener, Response.Listener {
    private ItemChangeListener listener;
    private ApiResponse response;
    private Activity activity;
    protected ProgressDialog progressDialog;
    private int requestCode = 0;
    private boolean isAdmin;
    private Pagination pagination;

    /**
     * The activity supplies the context, the queue and the headers, while the fragment receives
     * the result. The fragment must implement ItemChangeListener. If it is null, the cast still
     * succeeds and the null checks in the callbacks skip delivery.
     */
    public CurrencyConversionListener(Activity activity, Fragment fragment, Pagination pagination, boolean isAdmin, int requestCode) {


        this.activity = activity;
        listener = (ItemChangeListener) fragment;
        this.requestCode = requestCode;
        this.isAdmin = isAdmin;
        // pagination must be set here, because buildParams reads it in the next statement.
        this.pagination = pagination;
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this,
                SmsConstants.apiBaseUrl + "transaction/v1/currency-conversion/", buildParams(),
                ((MelrodexApplication) this.activity.getApplication()).getRequestHeaders()));

    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        // If pagination is null, the first put throws before any key is added, and the catch
        // returns an empty map, so the request goes out with no parameters.
        try {
            // offset takes the page's last index and start_index its first. For example, a window
            // from 20 to 40 sends start_index=20 and offset=40.
            map.put("offset", String.valueOf(pagination.getLastIndex()));
            map.put("start_index", String.valueOf(pagination.getStartIndex()));
            // The admin flag is sent as 1 or 0 rather than true or false.
            map.put("is_admin", isAdmin ? String.valueOf(1) : String.valueOf(0));
        } catch (NullPointerException e) {

        }
        return map;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A new ApiResponse replaces the previous one, and Volley's own error text is the starting
        // message and body for the branches below.
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            response.setStatusCode(400);
            response.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // For 400 and 401 the body's res_str becomes the message. A body that is not JSON is
            // shown raw. Both cases get status 400.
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
                // Any other server status gets 400 and the generic could-not-process string.
                response.setStatusCode(400);
                response.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    // A 403 keeps its own status whether or not the body parses, and every other
                    // status collapses to 400. For example, a 403 body {"res_str":"Not allowed"}
                    // gives 403 with that text.
                    if (error.networkResponse.statusCode == 403) {
                        response.setStatusCode(403);
                        response.setMessage(obj.getString("res_str"));
                    } else {
                        response.setStatusCode(400);
                        response.setMessage(obj.getString("res_str"));
                    }
                } catch (UnsupportedEncodingException e) {
                }

            } catch (JSONException e) {
                // A body that is not JSON keeps the same 403 or 400 split but shows the
                // unauthorized string.
                if (error.networkResponse.statusCode == 403) {
                    response.setStatusCode(403);
                } else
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
                    // Any exception thrown by dismiss is swallowed, so the listener is still
                    // notified.
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // Delivery happens only when a fragment was given, and it carries the request code so
            // the fragment can match the reply.
            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseBody) {
        String jsonResponse = (String) responseBody;
        try {
            ResponseParser parser = new ResponseParser();
            // Parsing replaces the response field, and status 200 marks success.
            response = parser.parseResponseWithData(jsonResponse);
            response.setStatusCode(200);
        } catch (JSONException e) {
            // A success body that cannot be parsed becomes a 400 whose message and body are the
            // parser's exception text.
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(e.getMessage());
            response.setResponseBody(e.getMessage());
        }

        if (listener != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            listener.onItemChanged(response, requestCode);
        }
    }
}
