/*
 * Holds an arrow ImageView, the drawable to show next and the owning adapter. When the rotation
 * ends, it posts an IconSwapRunnable with a 500 ms delay, and that runnable reads these fields to
 * swap the icon.
 */
package com.melrodex.android.v2.adapters;

import android.os.Handler;
import android.view.animation.Animation;
import android.widget.ImageView;

class ArrowAnimationListener implements Animation.AnimationListener {

    final ImageView view;
    final int drawableRes;
    final FilterAdapter2 adapter;

    ArrowAnimationListener(FilterAdapter2 adapter, ImageView imageView, int drawableRes) {
        this.adapter = adapter;
        this.view = imageView;
        this.drawableRes = drawableRes;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // A Handler built with no arguments binds to the calling thread's looper, so the swap runs
        // on the thread that delivered the animation end.
        Handler h = new Handler();
        h.postDelayed(new IconSwapRunnable(this), 500);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
