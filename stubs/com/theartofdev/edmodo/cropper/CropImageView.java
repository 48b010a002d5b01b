package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the image cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper,
 * which no registry here serves): shows the image; its crop window is the whole image, as no one
 * drags it here, and getCroppedImage gives a copy of what lies inside the window.
 */
public class CropImageView extends ImageView {

    private Bitmap image;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        image = bitmap;
        super.setImageBitmap(bitmap);
    }

    /** The image inside the crop window, or null when no image is set. */
    public Bitmap getCroppedImage() {
        if (image == null) return null;
        return Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight());
    }
}
