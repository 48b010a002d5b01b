package com.melrodex.android.v2.activity;

import android.view.Gravity;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * When the drawer showcase is dismissed, closes the drawer (closeDrawer(Gravity.START)) and reports
 * the tour finished. The other callback does nothing.
 */
class ShowcaseDismissListener implements IShowcaseListener {

    final DrawerShowcaseRunnable runnable;

    ShowcaseDismissListener(DrawerShowcaseRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
        runnable.listener.activity.drawerLayout.closeDrawer(Gravity.START);
        runnable.listener.activity.onDrawerTourFinished();
    }

    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
        //not required
    }
}
