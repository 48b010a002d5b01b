/*
 * Sends auto-mileage trip distance data to the server and passes the result to an
 * ItemChangeListener. The two UI constructors, for a Fragment and for an Activity, POST only
 * device details. The Service constructor PUTs a trip id, a coordinate JSON and an optional stop
 * flag, with session headers read from shared preferences. Every constructor first reads the
 * stored cid and records analytics events, and buildParams logs the parameters it built. The
 * callbacks then map the outcome to 200, 400 or 401 and notify the listener with the caller's
 * requestCode.
 */
package app.request;

import com.google.gson.Gson;
import app.tracking.events.Analytics;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.network.MelrodexPostRequest;
import app.network.MelrodexPutRequest;
import app.network.VolleySingleton;
import api.parser.ResponseParser;

/**
 * Uploads distance for a trip
 */

public class TripDistanceUploader implements Response.Listener, Response.ErrorListener {

    private ApiResponse response;
    /**
     * Used for device info, resources and preferences. It is the Activity in the UI constructors
     * and the Service in the background one.
     */
    private Context context;
    /**
     * Assigned only by the Service constructor.
     */
    private Application application;
    private int requestCode = 0;
    protected ProgressDialog progressDialog;
    private ItemChangeListener listener;
    /**
     * tripId stays null in both UI constructors. cid is read from preferences in each constructor
     * before buildParams runs, because buildParams records it in analytics and in the trip log.
     */
    String tripId = null, cid;
    /**
     * A non-null value is what makes buildParams send trip_id and coordinate_json.
     */
    JSONObject coordinates = null;
    /**
     * When true, the request also marks the trip as stopped and sends the device's current time.
     */
    boolean stopTrip = false;

    /**
     * The listener is the fragment, not the activity. Results therefore go to the fragment, while
     * the activity supplies context.
     */
    public TripDistanceUploader(Activity activity, int requestCode, Fragment fragment) {
        this.context = activity;
        listener = (ItemChangeListener) fragment;
        this.requestCode = requestCode;
        String url = SmsConstants.apiBaseUrl + "automileage/v1/tripdistance/";
        try {
            SharedPreferences preferences = activity.getSharedPreferences("melrodex_pref",
                    Context.MODE_PRIVATE);
            // An empty string is used when no cid has been stored.
            cid = preferences.getString("melrodex-cid", "");
            HashMap<String, String> eventDetails = new HashMap<>();
            eventDetails.put("cid", cid);
            eventDetails.put("eventTime",AppUtils.formatMillis(System.currentTimeMillis(),SmsConstants.dateTimeFormat));
            // The analytics calls sit in a try block that swallows everything, so a tracking
            // failure never stops the request below from being queued.
            Analytics.track("TripNetworkPostFragConst", eventDetails);

            Bundle bundle = new Bundle();
            bundle.putString("cid", cid);
            bundle.putString("time",AppUtils.formatMillis(System.currentTimeMillis(),SmsConstants.dateTimeFormat));
            MelrodexApplication.analytics.logEvent("TripNetworkPostFragConst",
                    bundle);
        } catch (Exception e) {
        }
        // This request is a POST. Because coordinates is null and stopTrip is false here,
        // buildParams adds only the device entry.
        VolleySingleton.getInstance(application).addToRequestQueue(new MelrodexPostRequest(this, url, buildParams(), (Activity) context));
    }
    /**
     * Same flow as the fragment constructor, but the Activity is the listener, and only
     * Analytics.track is called, with no analytics bundle.
     */
    public TripDistanceUploader(Activity activity, int requestCode) {
        this.context = activity;
        listener = (ItemChangeListener) activity;
        this.requestCode = requestCode;
        String url = SmsConstants.apiBaseUrl + "automileage/v1/tripdistance/";
        try {
            SharedPreferences preferences = activity.getSharedPreferences("melrodex_pref",
                    Context.MODE_PRIVATE);
            cid = preferences.getString("melrodex-cid", "");
            HashMap<String, String> eventDetails = new HashMap<>();
            eventDetails.put("cid", cid);
            eventDetails.put("eventTime",AppUtils.formatMillis(System.currentTimeMillis(),SmsConstants.dateTimeFormat));
            Analytics.track("TripNetworkPostActivityConst", eventDetails);
        } catch (Exception e) {
        }
        VolleySingleton.getInstance(application).addToRequestQueue(new MelrodexPostRequest(this, url, buildParams(), (Activity) context));
    }


    /**
     * Background path used while a trip is tracked. The Service must implement ItemChangeListener.
     * All trip fields are stored before the request is built, because buildParams reads them.
     */
    public TripDistanceUploader(Service service, String tripId, JSONObject coordinates,
                                int requestCode, boolean stopTrip) {
        this.context = service;
        this.application = service.getApplication();
        listener = (ItemChangeListener) service;
        this.requestCode = requestCode;
        this.tripId = tripId;
        this.coordinates = coordinates;
        this.stopTrip = stopTrip;
        String url = SmsConstants.apiBaseUrl + "automileage/v1/tripdistance/";
        try {
            SharedPreferences preferences = service.getSharedPreferences("melrodex_pref",
                    Context.MODE_PRIVATE);
            cid = preferences.getString("melrodex-cid", "");
            // The trip log entry is keyed by trip id and cid joined with an underscore, for
            // example "T9_C3".
            AppUtils.appendTripLog(service, tripId+"_"+cid, "TripNetworkPutConst");
            HashMap<String, String> eventDetails = new HashMap<>();
            eventDetails.put("cid", cid);
            eventDetails.put("tripId", tripId);
            eventDetails.put("eventTime",AppUtils.formatMillis(System.currentTimeMillis(),SmsConstants.dateTimeFormat));
            Analytics.track("TripNetworkPutConst", eventDetails);


            Bundle bundle = new Bundle();
            bundle.putString("cid", cid);
            bundle.putString("tripId", tripId);
            bundle.putString("time",AppUtils.formatMillis(System.currentTimeMillis(),SmsConstants.dateTimeFormat));
            MelrodexApplication.analytics.logEvent("TripNetworkPutConst",
                    bundle);
        } catch (Exception e) {
        }
        HashMap<String, String> headers = null;
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        // The headers are attached only when a cid has been saved. The token defaults to empty
        // when only the cid exists, and the role flag is always "N".
        if(sharedPreferences.getString("melrodex-cid", null) != null){//Token saved, set token in headers
            headers = new HashMap<>();
            headers.put("MELRODEX-CID", sharedPreferences.getString("melrodex-cid", ""));
            headers.put("MELRODEX-TOKEN", sharedPreferences.getString("melrodex-token", ""));
            headers.put("MELRODEX-HASROLE", "N");
        }
        // A PUT, unlike the POST used by the UI constructors, and it passes a null header map when
        // no cid is stored.
        VolleySingleton.getInstance(application).addToRequestQueue(new MelrodexPutRequest(this, url, buildParams(), application,headers));

    }

    /**
     * The parameters depend on state set earlier. device is always tried. trip_id and
     * coordinate_json are added only with coordinates. stop_trip and gps_timestamp are added only
     * when stopping. For example, a stopping trip with coordinates produces five entries.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        JSONObject deviceDetailsObject = AppUtils.getDeviceInfo(context);
        // Device details are left out when AppUtils returns null for the context.
        if (deviceDetailsObject != null) {
            params.put("device", deviceDetailsObject.toString());
        }
        if (coordinates != null) {
            // trip_id goes with the coordinates: it is not sent without them, even when a tripId
            // is set.
            params.put("trip_id", tripId);
            params.put("coordinate_json", coordinates.toString());
        }
        if (stopTrip) {
            params.put("stop_trip", "1");
            // The current epoch milliseconds, sent as a decimal string.
            params.put("gps_timestamp", System.currentTimeMillis() + "");
        }

        try {
            HashMap<String, String> eventDetails = new HashMap<>();
            eventDetails.put("cid", cid);
            eventDetails.put("tripId", tripId);
            // The event records the full coordinate text, or the literal "null" when there are
            // none.
            eventDetails.put("mData", coordinates == null ? "null": coordinates.toString());
            eventDetails.put("stop", String.valueOf(stopTrip));
            eventDetails.put("eventTime",AppUtils.formatMillis(System.currentTimeMillis(),SmsConstants.dateTimeFormat));
            Analytics.track("TripNetworkRequestMap", eventDetails);

            Bundle bundle = new Bundle();
            bundle.putString("cid", cid);
            bundle.putString("tripId", tripId);
            // The bundle only flags whether coordinates exist (1 or 0) and does not carry them.
            bundle.putInt("mData", coordinates == null ? 0: 1);
            bundle.putInt("stop", stopTrip ? 1: 0);
            bundle.putString("time",AppUtils.formatMillis(System.currentTimeMillis(),SmsConstants.dateTimeFormat));
            MelrodexApplication.analytics.logEvent("TripNetworkRequestMap",
                    bundle);
        } catch (Exception e) {
        }
        try {
            // The full parameter map, serialized with Gson, is written to the trip log, but only
            // for trips with an id.
            if (tripId != null)
                AppUtils.appendTripLog(context, tripId+"_"+cid, "GetRequestMap:" + new Gson().toJson(params).toString());
        } catch (Exception e) {
        }
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        response = new ApiResponse();
        response.setMessage(error.getMessage());
        response.setResponseBody(error.getMessage());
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
                    // On a 400 or 401 server error, res_data, if the body has it, replaces the raw
                    // Volley message as the response body, so the listener can inspect it.
                    if (jsonObject.has("res_data"))
                        response.setResponseBody(jsonObject.getString("res_data"));
                } catch (JSONException je) {
                    response.setStatusCode(400);
                    try {
                        response.setMessage(new String(
                                error.networkResponse.data, "UTF-8"));
                    } catch (UnsupportedEncodingException ex) {
                        response.setMessage(context.getResources().getString(R.string
                                .error_could_not_process));
                    }
                } catch (UnsupportedEncodingException ee) {
                    // the error's own message stays
                }

            } else {
                response.setStatusCode(400);
                response.setMessage(context.getResources().getString(R.string
                        .error_could_not_process));

            }

        } else if (error instanceof AuthFailureError) {
            try {
                JSONObject jsonObject = new JSONObject(new String(
                        error.networkResponse.data, "UTF-8"));
                response.setStatusCode(400);
                response.setMessage(jsonObject.getString("res_str"));
            } catch (JSONException jsonException) {
                // Here an auth failure without a readable res_str reports 401 rather than 400,
                // which lets the listener tell it apart from other failures.
                response.setStatusCode(401);
                response.setMessage(context.getResources().getString(R.string
                        .error_unauthorized));
            } catch (UnsupportedEncodingException ex) {
                // the error's own message stays
            }
        } else {
            response.setStatusCode(400);
            response.setMessage(context.getResources().getString(R.string
                    .error_could_not_process));
        }
        if (null != listener) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            listener.onItemChanged(response, requestCode);
        }
    }

    @Override
    public void onResponse(Object responseBody) {
        // The body is cast to JSONObject before the try block, so any other body type throws
        // outside the JSON handling. The payload is read from "resp".
        JSONObject responseObject = (JSONObject) responseBody;
        try {
            response = new ResponseParser().parseResponseWithData(responseObject.getString(
                    "resp"));
            response.setStatusCode(200);
        } catch (JSONException exception) {
            response = new ApiResponse();
            response.setStatusCode(400);
            response.setMessage(context.getResources()
                    .getString(R.string.error_could_not_process));
        }
        if (null != listener) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            // Called on success and on parse failure alike. The listener tells them apart by
            // status 200 or 400.
            listener.onItemChanged(response, requestCode);
        }
    }
}
