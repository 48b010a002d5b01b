package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' location SettingsApi (play-services-location): the settings suit the
 * requests when, for each, one of the platform providers it uses is enabled; otherwise the status
 * asks for a resolution, which opens the platform's location settings.
 */
public final class SettingsApi {

    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest settingsRequest) {
        Context context = client.getContext();
        LocationManager manager = FusedLocationProviderApi.locationManager(context);
        for (LocationRequest request : settingsRequest.requests) {
            boolean enabled = false;
            for (String provider : request.providers()) enabled |= manager.isProviderEnabled(provider);
            if (!enabled) {
                PendingIntent settings = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return new PendingResult<>(new LocationSettingsResult(
                        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)));
            }
        }
        return new PendingResult<>(new LocationSettingsResult(Status.RESULT_SUCCESS));
    }
}
