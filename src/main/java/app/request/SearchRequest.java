/*
 * Runs a search GET for one content type, optionally paged and filtered, and delivers the parsed
 * reply through onItemChanged with the caller's requestCode. Five constructors cover an activity
 * or a fragment as the listener, with an optional hasRole or userId. Each copies its inputs into
 * fields and then queues the request at once, since buildParams reads those fields while the
 * request is constructed. A progress dialog appears only when the host is an EmployeesActivity,
 * and the result handlers dismiss it if present. Success is reported as 200; failures become 400,
 * with a message from the reply or from string resources.
 */
package app.request;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.EmployeesActivity;
import com.melrodex.models.Pagination;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.constants.SmsConstants;
import api.parser.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRequest implements Response.Listener, Response.ErrorListener {
    private Activity activity;
    private ItemChangeListener callback;
    private Pagination pagination;
    private String contentType;
    private int requestCode = 0;
    private ProgressDialog progressDialog;
    private ApiResponse result;
    /**
     * A boxed Boolean defaulting to false. buildParams unboxes it, so a null passed to a hasRole
     * constructor throws NullPointerException there.
     */
    private Boolean hasRole = false;
    /**
     * Set only by the userId constructor; when present, it also forces has_role to true.
     */
    private String userId;

    public SearchRequest(Activity activity, String contentType, Pagination pagination, int requestCode) {
        this.activity = activity;
        // The activity must implement ItemChangeListener, or this cast throws ClassCastException.
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.pagination = pagination;
        this.contentType = contentType;
        // Only EmployeesActivity hosts get a dialog; for other hosts the field stays null and the
        // dismiss step is skipped.
        if (activity instanceof EmployeesActivity) {
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        }

        VolleySingleton.getInstance(this.activity).addToRequestQueue(
                new ApiGetRequest(this, SmsConstants.apiBaseUrl + "search/v1/search/", buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders())
        );
    }

    public SearchRequest(Activity activity, String contentType, Pagination pagination, int requestCode, Boolean hasRole) {
        this.activity = activity;
        this.callback = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        this.pagination = pagination;
        this.contentType = contentType;
        // This must be set before the request is queued below, because buildParams reads it during
        // construction.
        this.hasRole = hasRole;
        if (activity instanceof EmployeesActivity) {
            progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
        }

        VolleySingleton.getInstance(this.activity).addToRequestQueue(
                new ApiGetRequest(this, SmsConstants.apiBaseUrl + "search/v1/search/", buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders())
        );
    }

    public SearchRequest(Fragment fragment, String contentType, Pagination pagination, int requestCode) {
        // A fragment that is not attached has no activity. In that case nothing is queued, and no
        // listener method will ever run for this object.
        if (fragment.getActivity() != null) {
            this.activity = fragment.getActivity();
            // Here the fragment, not its activity, must implement ItemChangeListener.
            this.callback = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            this.pagination = pagination;
            this.contentType = contentType;
            // A placeholder result exists before any reply arrives; whichever listener method runs
            // replaces it.
            result = new ApiResponse();
            VolleySingleton.getInstance(fragment.getActivity()).addToRequestQueue(
                    new ApiGetRequest(this, SmsConstants.apiBaseUrl + "search/v1/search/", buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders())
            );
        }
    }

    public SearchRequest(Fragment fragment, String contentType, Pagination pagination, int requestCode, Boolean hasRole) {
        if (fragment.getActivity() != null) {
            this.activity = fragment.getActivity();
            this.callback = (ItemChangeListener) fragment;
            this.requestCode = requestCode;
            this.pagination = pagination;
            this.contentType = contentType;
            this.hasRole = hasRole;
            // Of the three fragment constructors, only this one shows a dialog, and only when the
            // host activity is an EmployeesActivity.
            if (activity instanceof EmployeesActivity) {
                progressDialog = ProgressDialog.show(activity, "Please Wait", null, false);
            }

            VolleySingleton.getInstance(this.activity).addToRequestQueue(
                    new ApiGetRequest(this, SmsConstants.apiBaseUrl + "search/v1/search/", buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders())
            );
        }
    }

    public SearchRequest(Fragment fragment, String contentType,
                         Pagination pagination, int requestCode, String user_id) {
        if (fragment.getActivity() != null) {
            this.callback = (ItemChangeListener) fragment;
            this.activity = fragment.getActivity();
            this.requestCode = requestCode;
            this.pagination = pagination;
            this.contentType = contentType;
            // userId is stored before queuing because buildParams adds it together with has_role.
            this.userId = user_id;
            result = new ApiResponse();
            VolleySingleton.getInstance(fragment.getActivity()).addToRequestQueue(
                    new ApiGetRequest(this, SmsConstants.apiBaseUrl + "search/v1/search/", buildParams(),((MelrodexApplication)this.activity.getApplication()).getRequestHeaders())
            );
        }
    }

    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        // content_type is put in every case, even when contentType is null.
        params.put("content_type", contentType);
        if (pagination != null) {
            // offset and limit come straight from the pagination's start and last indexes. For
            // example, a start of 20 and a last of 10 send offset=20 and limit=10.
            params.put("offset", String.valueOf(pagination.getStartIndex()));
            params.put("limit", String.valueOf(pagination.getLastIndex()));
            // The query key is omitted entirely when the pagination has no query.
            if (pagination.getQuery() != null) {
                params.put("query", pagination.getQuery());
            }
        }
        if (hasRole)
            params.put("has_role", "true");

        // A userId sets has_role to "true" even when hasRole is false. For example, userId "42"
        // with hasRole false still sends has_role=true together with user_id=42.
        if (userId != null) {
            params.put("user_id", userId);
            params.put("has_role", "true");
        }

        return params;
    }

    @Override
    public void onResponse(Object response) {
        try {
            String successResponse = (String) response;
            // The raw String reply goes straight to the parser.
            result = new ResponseParser().parseResponseWithData(successResponse);
            result.setStatusCode(200);
        } catch (JSONException e) {
            result = new ApiResponse();
            result.setStatusCode(400);
            // A reply the parser rejects is reported as 400, with the exception text as both
            // message and body.
            result.setMessage(e.getMessage());
            result.setResponseBody(e.getMessage());
        }

        if (callback != null) {
            // The dialog exists only for EmployeesActivity hosts. Errors from dismiss are ignored
            // so the callback still runs.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            callback.onItemChanged(result, requestCode);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        result = new ApiResponse();
        // These Volley texts remain only when decoding the error body as UTF-8 fails; every other
        // branch replaces the message.
        result.setMessage(error.getMessage());
        result.setResponseBody(error.getMessage());
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            result.setStatusCode(400);
            result.setMessage("Internet connection issue.");
        } else if (error instanceof ServerError) {
            // A 400 or 401 reply supplies its res_str value, or its raw body when that body is not
            // valid JSON.
            if (error.networkResponse.statusCode == 400 || error.networkResponse.statusCode == 401) {
                try {
                    JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                    result.setStatusCode(400);
                    result.setMessage(errorObject.getString("res_str"));
                } catch (UnsupportedEncodingException e) {
                } catch (JSONException e) {
                    result.setStatusCode(400);
                    try {
                        result.setMessage(new String(error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                // A 500 or any other status becomes 400 with the generic message.
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                JSONObject errorObject = new JSONObject(new String(error.networkResponse.data, "UTF-8"));
                // An authorization failure is reported as 400 with the server's res_str, or with
                // the unauthorized string when the body is not JSON.
                result.setStatusCode(400);
                result.setMessage(errorObject.getString("res_str"));
            } catch (JSONException e) {
                result.setStatusCode(400);
                result.setMessage(activity.getResources().getString(R.string.error_unauthorized));
            } catch (UnsupportedEncodingException e1) {

            }
        } else {
            result.setStatusCode(400);
            result.setMessage(activity.getResources().getString(R.string.error_could_not_process));
        }

        if (callback != null) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            }
            callback.onItemChanged(result, requestCode);
        }
    }
}
