/*
 * Image helpers built on Picasso and Palette. One turns a drawable resource into a bitmap; the
 * loaders pick a local file, a remote path or a resource as the source, and show a fixed PDF icon
 * for paths ending in pdf.
 */
package com.melrodex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import androidx.palette.graphics.Palette;

import com.melrodex.android.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ImageUtils {

    public static Palette createPalette(@NonNull Bitmap bitmap){
        // generate runs synchronously, so the calling thread waits while the bitmap is analysed.
        return Palette.from(bitmap).generate();
    }

    public static Bitmap drawableToBitmap(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Before Lollipop the drawable is wrapped and mutated, so drawing it does not change the
        // shared state of other drawables from the same resource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }

        // The bitmap takes the drawable's intrinsic size; a drawable with no intrinsic size
        // reports -1, and createBitmap then throws.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static void loadResourceImage(Context context, int resId, ImageView imageView) {
        Picasso.get().load(resId).into(imageView);
    }

    public static void loadImage(Context context, String path, ImageView image){
        // A null or empty path does nothing and leaves the image the view already shows.
        if(path != null && !path.isEmpty()) {
            if (!path.endsWith("pdf")) {
                RequestCreator requestCreator;
                File file = new File(path);
                // A file that exists on disk is loaded with a placeholder; anything else goes to
                // Picasso as a URI string, with no placeholder.
                if(file.exists()){
                    requestCreator = Picasso.get().load(file).placeholder(R.drawable.ic_placeholder);
                } else {
                    requestCreator = Picasso.get().load(path);
                }
                requestCreator.into(image);
            } else {
                image.setImageResource(R.drawable.ic_pdf_200);
            }
        }
    }

    public static void loadResizedImage(Context context, String path, ImageView ivImage, int width, int height, int defaultImageRes){
        RequestCreator requestCreator;
        // Unlike loadImage, a null path loads the default resource centered, while an empty path
        // sets the default directly without a Picasso request.
        if(path != null) {
            if (!path.endsWith("pdf")) {
                File file = new File(path);
                if(file.exists()){
                    requestCreator = Picasso.get().load(file);
                }else if(path.isEmpty()) {
                    ivImage.setImageResource(defaultImageRes);
                    return;
                } else {
                    requestCreator = Picasso.get().load(path);
                }
                requestCreator
                        .resize(width, height)
                        .centerCrop()
                        .placeholder(R.drawable.ic_placeholder);

            } else {
                // The PDF icon is loaded without resizing or a placeholder.
                requestCreator = Picasso.get().load(R.drawable.ic_pdf_200);
            }
        } else { // Load default image
            // Only this branch changes the view's scale type.
            ivImage.setScaleType(ImageView.ScaleType.CENTER);
            requestCreator = Picasso.get().load(defaultImageRes);
        }

        requestCreator.into(ivImage);
    }
}
