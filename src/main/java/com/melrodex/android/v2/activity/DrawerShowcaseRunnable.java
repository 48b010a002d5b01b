/*
 * Builds and shows one single-use showcase aimed at the radio_admin view inside the drawer's
 * action_type_priviledge menu item, with its text highlighted in two parts. It reads the activity,
 * text and colors through the DrawerShowcaseListener that posted it. Its dismissal is handled by
 * ShowcaseDismissListener, which closes the drawer and ends the tour.
 */
package com.melrodex.android.v2.activity;

import android.text.TextUtils;
import android.view.View;

import com.melrodex.android.v2.R;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

class DrawerShowcaseRunnable implements Runnable {

    final DrawerShowcaseListener listener;
    final String text;

    DrawerShowcaseRunnable(DrawerShowcaseListener listener, String text) {
        this.listener = listener;
        this.text = text;
    }

    @Override
    public void run() {

        MaterialShowcaseView.Builder drawerViewBuilder = new MaterialShowcaseView.Builder(listener.activity);
        // Requires the drawer menu to contain action_type_priviledge with an action view that
        // holds radio_admin.
        View roleActionView = listener.activity.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView();
        drawerViewBuilder.setTarget(roleActionView.findViewById(R.id.radio_admin));
        drawerViewBuilder.setDismissText(R.string.action_finish);
        drawerViewBuilder.setDismissTextColor(listener.activity.getResources().getColor(R.color.walkthrough_highlight));
        // text.substring(0, 31) below throws if text is shorter than 31 characters.
        drawerViewBuilder.setDismissOnTouch(true);
        // the text is highlighted in two parts, split after the first 31 characters
        drawerViewBuilder.setContentText(
                TextUtils.concat(
                        listener.activity.highlightTextRange(text.substring(0, 31), 21, 29, listener.firstColor, listener.secondColor),
                        listener.activity.highlightTextRange(text.substring(31), 5, 15, listener.firstColor, listener.secondColor)
                )
        );
        drawerViewBuilder.setDelay(500);
        // singleUse keys the showcase on "drawer_app_tour", so the library shows it only once for
        // that id.
        drawerViewBuilder.singleUse("drawer_app_tour");
        drawerViewBuilder.setMaskColour(listener.activity.getResources().getColor(R.color.walkthrough_bg));
        drawerViewBuilder.renderOverNavigationBar();
        // The dismiss listener gets this runnable so it can reach the activity through
        // listener.activity to close the drawer and report the tour finished.
        drawerViewBuilder.setListener(new ShowcaseDismissListener(this));
        drawerViewBuilder.show();
    }
}
