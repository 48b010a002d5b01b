/*
 * Single callback fired when a traveller search response has been processed.
 */
package com.melrodex.android.v2.activity;

public interface TravellerCallback {
    void onTravellersLoaded();
}
