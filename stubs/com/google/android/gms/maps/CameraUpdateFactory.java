package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Maps' CameraUpdateFactory (play-services-maps). */
public final class CameraUpdateFactory {

    /**
     * The zoom is clamped to fixed limits of 2 to 21 in this stub, unlike Google Maps, which
     * clamps to the map's own minimum and maximum zoom levels, and these can vary with the map
     * type and the place shown.
     */
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(target, current.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(target, clamp(zoom));
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(current.target, clamp(zoom));
            }
        };
    }

    /** The camera that shows the whole box inside the map less the padding, on the Mercator projection. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Map size can't be 0: the map view has not been laid out");
                }
                double north = mercatorY(bounds.northeast.latitude), south = mercatorY(bounds.southwest.latitude);
                double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                double latFraction = (north - south) / (2 * Math.PI);
                double zoomX = Math.log(Math.max(1, width - 2 * padding) / 256.0 / Math.max(lngFraction, 1e-9)) / Math.log(2);
                double zoomY = Math.log(Math.max(1, height - 2 * padding) / 256.0 / Math.max(latFraction, 1e-9)) / Math.log(2);
                double centerLat = Math.toDegrees(2 * Math.atan(Math.exp((north + south) / 2)) - Math.PI / 2);
                LatLng center = new LatLng(centerLat, (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
                return new CameraPosition(center, clamp((float) Math.min(zoomX, zoomY)));
            }
        };
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
