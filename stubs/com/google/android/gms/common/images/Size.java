package com.google.android.gms.common.images;

/**
 * Stand-in for Play services' Size (play-services-base, left out of the build with
 * GoogleApiClient): the served play-services-vision's CameraSource keeps its preview size in it.
 */
public final class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
