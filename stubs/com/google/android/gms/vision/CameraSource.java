package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for Play services vision's CameraSource (play-services-vision): shows the back
 * camera's preview on a surface and hands each preview frame (NV21) to the detector.
 */
public class CameraSource {

    private final Detector<?> detector;
    private final int width, height;
    private final boolean autoFocus;
    private Camera camera;

    private CameraSource(Builder builder) {
        detector = builder.detector;
        width = builder.width;
        height = builder.height;
        autoFocus = builder.autoFocus;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) return this;
        camera = Camera.open();
        if (camera == null) throw new IOException("no camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (width > 0 && height > 0) parameters.setPreviewSize(width, height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        camera.setParameters(parameters);
        camera.setPreviewDisplay(holder);
        // Each frame is detected at once on the callback's thread, while the library hands the
        // latest frame to its own thread and skips frames while busy.
        camera.setPreviewCallback((data, from) -> {
            Camera.Size size = from.getParameters().getPreviewSize();
            detector.receiveFrame(new Frame.Builder().setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21).build());
        });
        camera.startPreview();
        return this;
    }

    public void stop() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        // The camera stays open, so a later start returns at once; the library's stop closes the
        // camera.
        camera.stopPreview();
    }

    public void release() {
        stop();
        if (camera != null) camera.release();
        camera = null;
    }

    public static class Builder {

        private final Detector<?> detector;
        private int width, height;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            autoFocus = enabled;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
