package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for Play services vision's Frame (play-services-vision): a picture, or a camera
 * preview's NV21 bytes, for a Detector.
 */
public class Frame {

    private Bitmap bitmap;
    private ByteBuffer imageData;
    private int width, height;

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The NV21 bytes of a camera preview frame, or null for a picture. */
    public ByteBuffer getImageData() {
        return imageData;
    }

    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : width;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : height;
    }

    public static class Builder {

        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        /** A camera preview's bytes; the format is NV21, the only one that CameraSource gives. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
