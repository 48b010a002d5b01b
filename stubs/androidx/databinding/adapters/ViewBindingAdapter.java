package androidx.databinding.adapters;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Stand-in for the data binding adapters' ViewBindingAdapter (androidx.databinding:databinding-
 * adapters, which no registry here serves): sets a bound background drawable.
 */
public class ViewBindingAdapter {

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
