package android.support.v4.view;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's ViewCompat, with only the members that the served
 * SwipyRefreshLayout (swipy 1.2.3, built against the support library) calls. The support library
 * itself can't be linked beside AndroidX here: its attributes clash with androidx.core's under aapt.
 * Each member does what the platform does on the API levels this app runs on.
 */
public class ViewCompat {

    public static boolean canScrollVertically(View view, int direction) {
        return view.canScrollVertically(direction);
    }

    public static float getScaleX(View view) {
        return view.getScaleX();
    }

    public static void setScaleX(View view, float value) {
        view.setScaleX(value);
    }

    public static void setScaleY(View view, float value) {
        view.setScaleY(value);
    }

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }

    public static void setLayerType(View view, int layerType, Paint paint) {
        view.setLayerType(layerType, paint);
    }

    /** ViewGroup's own setter is protected; the support library reached it the same way. */
    public static void setChildrenDrawingOrderEnabled(ViewGroup group, boolean enabled) {
        try {
            java.lang.reflect.Method method = ViewGroup.class.getDeclaredMethod("setChildrenDrawingOrderEnabled", boolean.class);
            method.setAccessible(true);
            method.invoke(group, enabled);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
