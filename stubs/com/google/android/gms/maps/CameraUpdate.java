package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in for Google Maps' CameraUpdate (play-services-maps): a move of the camera, made by CameraUpdateFactory. */
public abstract class CameraUpdate {

    /** The camera after this move, from the camera before it, on a map of that size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
