package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' PolylineOptions (play-services-maps): the look of a line. */
public final class PolylineOptions {

    /**
     * Defaults to transparent 0 here; the library defaults to opaque black.
     */
    int color;
    float width = 10, zIndex;
    boolean geodesic;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
