package com.melrodex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device details that every UPI request carries: "dev_ip", "geo_code" ("lat,lng") and
 * "dev_location" (its address). Screens fill them (init, or the QR scanner); the UPI requests
 * copy extraParams into their parameters. params and extraParams are the same object.
 */
public class AppParams {

    public static JSONObject params = new JSONObject();
    public static JSONObject extraParams = params;

    /** Fills dev_ip, and geo_code from the last known location when location may be read. */
    public void init(Activity activity) {
        try {
            params.put("dev_ip", AppUtils.getIpAddress());
        } catch (JSONException ignored) {
        }
        if (activity == null || activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        LocationServices.getFusedLocationProviderClient(activity).getLastLocation()
                .addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location == null) return;
                        try {
                            params.put("geo_code", location.getLatitude() + "," + location.getLongitude());
                        } catch (JSONException ignored) {
                        }
                    }
                });
    }

    /** Connects a client of the location services that reports to the given callbacks. */
    public static GoogleApiClient connectGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks callbacks,
                                                         GoogleApiClient.OnConnectionFailedListener failedListener) {
        GoogleApiClient client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(failedListener)
                .addApi(LocationServices.API)
                .build();
        client.connect();
        return client;
    }
}
