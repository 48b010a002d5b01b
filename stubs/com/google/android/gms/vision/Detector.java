package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Stand-in for Play services vision's Detector (play-services-vision, whose detectors need the
 * Play services app): finds items in a frame; a camera's frames go through the processor.
 */
public abstract class Detector<T> {

    private Processor<T> processor;

    /** The items found in the frame, by id. */
    public abstract SparseArray<T> detect(Frame frame);

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    /** Releases the detector and its processor; the stand-in holds nothing else. */
    public void release() {
        if (processor != null) processor.release();
    }

    /** A frame of the camera source: what is found in it goes to the processor. */
    public void receiveFrame(Frame frame) {
        if (processor != null) processor.receiveDetections(new Detections<>(detect(frame)));
    }

    /** Takes the detections of each camera frame. */
    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    /** What was found in one frame. */
    public static class Detections<T> {

        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
