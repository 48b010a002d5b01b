/*
 * Listens to a header icon's rotation. When it ends, it posts an IconResetRunnable on a Handler
 * for the current thread's looper, 500 ms later, which clears the rotation and sets the stored end
 * drawable.
 */
package com.melrodex.android.v2.adapters;

import android.os.Handler;
import android.view.animation.Animation;
import android.widget.ImageView;

class ExpandIconListener implements Animation.AnimationListener {
    final FilterAdapter adapter;

    final ImageView icon;

    final int endIconRes;

    ExpandIconListener(FilterAdapter adapter, ImageView icon, int endIconRes) {
        this.adapter = adapter;
        this.icon = icon;
        this.endIconRes = endIconRes;
    }
    @Override
    public void onAnimationStart(Animation animation) {

    }
    @Override
    public void onAnimationEnd(Animation animation) {
        new Handler().postDelayed(new IconResetRunnable(this), 500);
    }
    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
