/*
 * Reverse geocodes the location carried by each request into short place text and broadcasts it
 * inside the app, together with that location and the start-or-end tag from the request. Requests
 * are handled one at a time on the IntentService worker thread, so the blocking Geocoder calls
 * stay off the main thread.
 */
package com.melrodex.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.constants.SmsConstants;

import java.io.IOException;
import java.util.List;

public class ReverseGeocodingIntentService extends IntentService {
    /**
     * Used as the name of the worker thread the IntentService creates.
     */
    private static String serviceName = "ReverseGeocodingIntentService";
    /**
     * Reset to null at the start of every request, so the retry loop runs again and no result
     * carries over from an earlier request.
     */
    List<Address> addresses = null;

    public ReverseGeocodingIntentService() {
        super(serviceName);
    }

    private void broadcastResult(String startOrEndKey, Location startLocation, String status) {
        Intent localIntent =
                new Intent("com.melrodex.android.employee.location.message_location_address")
                        // Puts the address into the Intent
                        .putExtra(SmsConstants.startLocationKey, startLocation)
                        .putExtra(SmsConstants.startOrEndKey, startOrEndKey)
                        .putExtra(SmsConstants.addressKey, status);
        // Broadcasts the Intent to receivers in this app.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        addresses = null;
        // Gets the location passed to this service through an extra.
        String startOrEnd = intent.getStringExtra(SmsConstants.startOrEndKey);
        // The location extra is required, because the geocoding call below reads its coordinates
        // without a null check.
        Location startLocation = intent.getParcelableExtra(SmsConstants.startLocationKey);

        StringBuilder resultMessage = new StringBuilder();
        Geocoder geocoder = new Geocoder(this);
        int retryCount = 0;
        try {
            // Stops at the first non-null result or after five calls; an IOException ends all
            // attempts with addresses still null.
            while (addresses == null && retryCount < 5) {
                addresses = geocoder.getFromLocation(
                        startLocation.getLatitude(),
                        startLocation.getLongitude(),
                        2);
                retryCount++;
            }
        } catch (IOException ioException) {
        }


        // A null result and an empty list both lead to the fallback text.
        if (addresses == null || addresses.size() == 0) {
            // No address found
            resultMessage.append("Couldn't fetch current address");
        } else {
            Address address = addresses.get(0);
            StringBuilder completeAddress = new StringBuilder();
            // Prefixing with an empty string turns a null part into the text null, which the next
            // two lines clear; a real value spelled null in any letter case is cleared the same
            // way.
            String subLocality = "" + addresses.get(0).getSubLocality();
            String locality = "" + addresses.get(0).getLocality();
            subLocality = subLocality.equalsIgnoreCase("null") ? "" : subLocality;
            locality = locality.equalsIgnoreCase("null") ? "" : locality;
            completeAddress.append(subLocality + ", " + locality);
            String compAddress = "" + completeAddress;
            // Strips the separator left by an empty part. An empty sub-locality with locality X
            // gives ", X" and then X. When both parts are empty the text is ", ", which becomes
            // empty and selects the fallback.
            compAddress = compAddress.replaceAll("^, ", "").replaceAll(", $", "");
            if (compAddress.equals(""))
                resultMessage.append("Couldn't fetch current address");
            else
                resultMessage.append(compAddress);
            // Fetch the address lines using getAddressLine and join them
            StringBuilder addressFragments = new StringBuilder();

            for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
                addressFragments.append(address.getAddressLine(i));
            }


        }
        // Broadcast the address
        broadcastResult(startOrEnd, startLocation, resultMessage.toString());
    }
}
