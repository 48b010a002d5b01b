package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play services' LocationRequest (play-services-location): the rate, displacement and
 * priority of an update request; the priority picks the platform providers that serve it.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval;
    private long fastestInterval;
    private float smallestDisplacement;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The shortest time between updates: the fastest interval, never longer than the interval (0: as often as fixes come). */
    long minTime() {
        return Math.min(interval, fastestInterval);
    }

    float minDistance() {
        return smallestDisplacement;
    }

    /** High accuracy uses GPS and the network; any other priority the network alone. */
    List<String> providers() {
        return priority == PRIORITY_HIGH_ACCURACY
                ? Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                : Collections.singletonList(LocationManager.NETWORK_PROVIDER);
    }
}
