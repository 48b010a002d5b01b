package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.zxing.common.BitMatrix;

/**
 * Paints an encoded barcode into the field's bitmap, one pixel a module (black set, white unset),
 * off the main thread, then shows the bitmap in the field's image view on the main thread.
 */
class BarcodeRenderer implements Runnable {

    private final Fragment fragment;
    private final int width;
    private final Bitmap bitmap;
    private final BitMatrix matrix;
    private final ImageView imageView;

    BarcodeRenderer(Fragment fragment, int width, Bitmap bitmap, BitMatrix matrix, ImageView imageView) {
        this.fragment = fragment;
        this.width = width;
        this.bitmap = bitmap;
        this.matrix = matrix;
        this.imageView = imageView;
    }

    @Override
    public void run() {
        int w = Math.min(width, matrix.getWidth());
        int h = Math.min(bitmap.getHeight(), matrix.getHeight());
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> imageView.setImageBitmap(bitmap));
        }
    }
}
