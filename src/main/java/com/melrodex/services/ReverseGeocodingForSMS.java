/*
 * Resolves a location to a city name on a background thread and sends the result as an in-app
 * local broadcast. onCreate builds the location API client. onStartCommand stores the start intent
 * and then either connects the client, so that onConnected starts the lookup, or looks up at once
 * when the client is already connected. lookupAddress takes the location from the intent extra, or
 * else the last known fused location when a location permission is held. It then stops the
 * service, reverse geocodes the location and broadcasts it with the sub-admin area or locality.
 * Nothing is broadcast when no location or no address is found.
 */
package com.melrodex.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import app.constants.SmsConstants;

import java.io.IOException;
import java.util.List;

public class ReverseGeocodingForSMS extends Service
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    List<Address> addresses = null;
    /**
     * Holds only the latest start intent, so a lookup triggered by onConnected reads whichever
     * intent was stored last.
     */
    Intent requestIntent;
    GoogleApiClient apiClient;

    private void lookupAddress() {
        // Copied into a final local so the worker thread keeps this request even if a later start
        // replaces requestIntent.
        final Intent intent = requestIntent;
        new Thread(new Runnable() {
            public void run() {
                Location startLocation = intent.getParcelableExtra(SmsConstants.startLocationKey);
                // The check stops the service only when both fine and coarse are denied, so either
                // one is enough to read the last known location.
                if (startLocation == null) {
                    if (ContextCompat.checkSelfPermission(ReverseGeocodingForSMS.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(ReverseGeocodingForSMS.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        stopSelf();
                        return;
                    }
                    // This can still be null, for example when no location has been cached yet;
                    // that case returns below without broadcasting.
                    startLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }
                // The client is not needed after this read, so the service stops, and
                // onDestroy disconnects it, only now.
                stopSelf();
                if (startLocation == null) {
                    return;
                }
                Geocoder geocoder = new Geocoder(ReverseGeocodingForSMS.this);
                int retryCount = 0;
                List<Address> addresses = null;

                try {
                    // Retries only while the result is null, for at most five calls. An empty list
                    // ends the loop at once, and an IOException from any call abandons the
                    // remaining attempts with addresses still null.
                    while (addresses == null && retryCount < 5) {
                        addresses = geocoder.getFromLocation(
                                startLocation.getLatitude(),
                                startLocation.getLongitude(),
                                2);
                        retryCount++;
                    }
                } catch (IOException ioException) {
                }

                // If the reverse geocode returned an address
                if (addresses != null && addresses.size() > 0) {

                    Address address = addresses.get(0);

                    // Broadcast the address
                    Log.d("ReverseGeoCodeIS", "SendingBC," + addresses.get(0).
                            getSubAdminArea() + "," + addresses.get(0).getLocality());
                    // Falls back to the locality when the sub-admin area is null or empty; the
                    // locality may itself be null and is then broadcast as is.
                    String cityName = "";
                    if (addresses.get(0).
                            getSubAdminArea() != null && !(addresses.get(0).
                            getSubAdminArea().isEmpty()))
                        cityName = addresses.get(0).
                                getSubAdminArea();
                    else
                        cityName = addresses.get(0).
                                getLocality();

                    broadcastAddress(startLocation, cityName);

                } else {
                    Log.d("ReverseGeoCodeIS", "No loc found");

                }
            }
        }).start();
    }

    /**
     * The status argument carries the city name, sent under the address key together with the
     * original location; only receivers registered with LocalBroadcastManager for this action
     * string get it.
     */
    private void broadcastAddress(Location startLocation, String status) {

        Intent localIntent =
                new Intent("com.melrodex.android.employee.location.message_location_address_sms")
                        // Puts the address into the Intent
                        .putExtra(SmsConstants.startLocationKey, startLocation)
                        .putExtra(SmsConstants.addressKey, status);
        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        lookupAddress();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * A failed connection never reaches lookupAddress, so no broadcast is sent and stopSelf is not
     * called for that request.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Get the Intent that started this method
        requestIntent = intent;

        // A client connected by an earlier start is reused; otherwise the lookup waits for
        // onConnected.
        if (!apiClient.isConnected()) {
            apiClient.connect();
        } else {
            lookupAddress();
        }
        // If the process is killed the service is not restarted, so a pending request is dropped.
        return Service.START_NOT_STICKY;
    }
}
