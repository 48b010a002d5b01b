package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Marker (play-services-maps; the map can't run here): a marker that the
 * map keeps in its list until removed. Nothing is drawn.
 */
public final class Marker {

    private final List<Marker> map;
    private final MarkerOptions options;
    private boolean visible = true, infoWindowShown;
    private Object tag;

    /** Made by GoogleMap.addMarker, which passes its list of markers. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public void remove() {
        map.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
