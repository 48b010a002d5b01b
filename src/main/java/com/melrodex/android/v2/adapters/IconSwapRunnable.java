/*
 * Runs after an arrow rotation: it clears the view's animation, dropping the held rotated pose,
 * then sets the stored drawable, loaded through the adapter's activity resources.
 */
package com.melrodex.android.v2.adapters;

class IconSwapRunnable implements Runnable {

    final ArrowAnimationListener listener;

    IconSwapRunnable(ArrowAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.view.clearAnimation();
        this.listener.view.setImageDrawable(this.listener.adapter.activity.getResources().getDrawable(this.listener.drawableRes));
    }
}
