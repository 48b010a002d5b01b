package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Ends an expand/collapse arrow's rotation on the expense screen: the view is put back unrotated
 * showing the drawable for its new state.
 */
class ImageAnimationListener implements Animation.AnimationListener {

    private final Activity activity;
    private final ImageView imageView;
    private final int imageId;

    ImageAnimationListener(Activity activity, ImageView imageView, int imageId) {
        this.activity = activity;
        this.imageView = imageView;
        this.imageId = imageId;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.runOnUiThread(() -> {
            imageView.clearAnimation();
            imageView.setImageResource(imageId);
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
