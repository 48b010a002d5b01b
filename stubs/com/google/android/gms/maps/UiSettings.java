package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings (play-services-maps): the gesture setting of a map. */
public final class UiSettings {

    boolean allGesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
