/*
 * Checks and requests the fine location runtime permission.
 */
package com.melrodex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class LocationPermissions {

    /**
     * Public and non-final; requestPermissions uses it, while requestLocationPermission uses 5, so
     * result handlers must expect either code.
     */
    public static int permissionRequestCode = 31;

    public static boolean hasLocationPermission(Context context) {
        boolean finePermission = ContextCompat
            .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED;
        return finePermission;
    }

    /**
     * Any exception from the request is swallowed, so a failed request leaves no trace.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        try {
            ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
        } catch (Exception ignored) {
        }
    }

    public static void requestLocationPermission(Context context, Activity activity){
        int permRequestCode = 5;
        String[] perms = new String[1];
        // Only fine location is requested, and only when not yet granted; otherwise perms[0] stays
        // null and no request is made.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            perms[0] = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        if (perms[0] != null) {
            ActivityCompat.requestPermissions(activity, perms, permRequestCode);
        }
    }

}
