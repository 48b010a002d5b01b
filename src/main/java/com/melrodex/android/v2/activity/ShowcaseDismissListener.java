package com.melrodex.android.v2.activity;

import android.view.Gravity;

import o.a.a.a.e_2;
import o.a.a.a.g_2;

/**
 * When the drawer showcase is dismissed, calls d(Gravity.START) on the drawer and reports the tour
 * finished. The other callback does nothing.
 */
class ShowcaseDismissListener implements e_2 {

    final DrawerShowcaseRunnable runnable;

    ShowcaseDismissListener(DrawerShowcaseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void Z0(g_2 showcaseView) {
        runnable.listener.activity.drawerLayout.d(Gravity.START);
        runnable.listener.activity.onDrawerTourFinished();
    }

    @Override
    public void i(g_2 showcaseView) {
        //not required
    }
}
