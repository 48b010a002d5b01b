/*
 * Turns a "lat,lng" string into a place address by querying the reverse-geocoding endpoint. The
 * result goes back through AddressCallback together with the original query and a caller-chosen
 * tag. The constructor validates the input, optionally shows a progress dialog and queues a GET
 * with itself as listener. Failures never reach the callback and surface only as toasts. On
 * success the callback fires only when the reply carries res_data.place_address.
 */
package app.request;

import static app.constants.SmsConstants.apiBaseUrl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;

import app.core.common.logging.AppLogger;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocoder  implements Response.Listener, Response.ErrorListener {

    private Activity activity;
    /**
     * Kept so it can be passed back as the query argument of onAddressResolved.
     */
    private String address;

    /**
     * Stays null when showProgress is false, which is why both callbacks check it before
     * dismissing.
     */
    protected ProgressDialog progressDialog;
    /**
     * Returned untouched to the callback, so a caller running several lookups can match each
     * result to its request.
     */
    int tag;
    AddressCallback callback;

    /**
     * The activity must be an EverythingDotMe whose application is a MelrodexApplication, or the
     * casts below throw. A null or empty address only shows a toast: no dialog appears, no request
     * is queued, and the callback is never called.
     */
    public ReverseGeocoder(Activity activity, boolean showProgress, String address, int tag, AddressCallback callback) {
        this.activity = activity;
        activity.getApplication();
        this.callback = callback;
        this.address = address;
        this.tag = tag;
        // The check runs before the dialog is created, so a rejected address never leaves a dialog
        // open.
        if(address==null || address.isEmpty()){
            AppUtils.showToast(activity, "Unable to fetch the location. Please retry.");
            return;
        }
        if(showProgress) {
            progressDialog = ProgressDialog.show(activity, "Fetching Address", "Please Wait", true, false);
        }
        // address holds "lat,lng"
        VolleySingleton.getInstance(activity).addToRequestQueue(new ApiGetRequest(this, apiBaseUrl+"map/v1/reverse-geocoding-api/",
                buildLatLngParams(address.split(",")[0], address.split(",")[1]),
                ((MelrodexApplication) ((EverythingDotMe) activity).getApplication()).getRequestHeaders()));
    }
    /**
     * Receives the text before and after the first comma. For "12.97,77.59", lat is "12.97" and
     * lng is "77.59", and any third part is ignored. An address with no comma makes split(",")[1]
     * throw ArrayIndexOutOfBoundsException in the constructor.
     */
    private HashMap<String, String> buildLatLngParams(String lat, String lng) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lat", lat);
        params.put("lng", lng);
        return params;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Every error path ends in a toast only. The callback is not called, so a caller waiting
        // on it receives nothing.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            AppUtils.showToast(activity, "Internet connection issue.");
        } else if (error instanceof ServerError) {
            int status = error.networkResponse.statusCode;
            // Only 400 and 401 bodies are shown to the user. Other server statuses get the generic
            // text.
            if(status==400||status==401) {
                try {
                    String respString = new String(error.networkResponse.data, "UTF-8");
                    JSONObject respObj = new JSONObject(respString);
                    AppUtils.showToast(activity, respObj.getString("res_str"));
                } catch (UnsupportedEncodingException e1) {

                } catch (JSONException j) {
                    // A body that is not JSON, or that lacks res_str, is toasted verbatim.
                    try {
                        String respString = new String(error.networkResponse.data, "UTF-8");
                        AppUtils.showToast(activity, respString);
                    } catch (UnsupportedEncodingException e1) {
                        AppUtils.showToast(activity, activity.getResources().getString(R.string.error_could_not_process));
                    }
                }
            } else {
                AppUtils.showToast(activity, activity.getResources().getString(R.string.error_could_not_process));
            }
        } else if (error instanceof AuthFailureError) {
            try {
                String respString = new String(error.networkResponse.data, "UTF-8");
                JSONObject respObj = new JSONObject(respString);
                AppUtils.showToast(activity, respObj.getString("res_str"));
            } catch (JSONException | UnsupportedEncodingException e2) {
                AppUtils.showToast(activity, activity.getResources().getString(R.string.error_unauthorized));
            }
        } else {
            AppUtils.showToast(activity, activity.getResources().getString(R.string.error_could_not_process));
        }
        // The dialog is dismissed here whether or not a callback was supplied.
        if(progressDialog!=null)
            try { progressDialog.dismiss(); } catch (Exception e) {}
    }

    @Override
    public void onResponse(Object str) {
        try {
            // Dismissed first, and only while still showing, so the dialog closes even if parsing
            // below fails.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ignored) {}
        try {
            JSONObject responseJson = new JSONObject(str.toString());
            // res_data wins over res_str. A res_str toast appears only when res_data is absent,
            // and res_data without place_address ends silently.
            if (responseJson.has("res_data")) {
                JSONObject resData = responseJson.getJSONObject("res_data");
                if(resData.has("place_address")) {
                    callback.onAddressResolved(resData.optString("place_address"), address, tag);
                }
            } else if (responseJson.has("res_str")) {
                AppUtils.showToast(activity, responseJson.optString("res_str"));
            }
        } catch (Exception e) {
            AppLogger.getInstance(activity).log("ReverseGeo: onPostExecute " + Log.getStackTraceString(e),
                    AppLogger.LogLevel.ERROR, activity);
        }

    }

    /**
     * Called only from onResponse, with the resolved place address, the "lat,lng" string that was
     * queried and the caller's tag.
     */
    public interface AddressCallback{
        void onAddressResolved(String address, String query, int tag);
    }


}
