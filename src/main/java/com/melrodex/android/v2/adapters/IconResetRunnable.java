/*
 * Clears the rotation that fill-after kept on the listener's icon, then sets the end drawable,
 * loaded through the adapter's context.
 */
package com.melrodex.android.v2.adapters;

class IconResetRunnable implements Runnable {
    final ExpandIconListener listener;
    IconResetRunnable(ExpandIconListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        this.listener.icon.clearAnimation();
        this.listener.icon.setImageDrawable(this.listener.adapter.context.getResources().getDrawable(this.listener.endIconRes));
    }
}
