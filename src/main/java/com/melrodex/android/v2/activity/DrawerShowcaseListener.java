/*
 * Continues the app tour into the navigation drawer. When the showcase step given in the
 * constructor is dismissed, it opens the DashBoardActivity drawer and posts a
 * DrawerShowcaseRunnable with the role text to run 300 ms later. The two colors are held here for
 * that runnable to read.
 */
package com.melrodex.android.v2.activity;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.melrodex.android.v2.R;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

class DrawerShowcaseListener implements MaterialShowcaseSequence.OnSequenceItemDismissedListener {

    final DashBoardActivity activity;
    final MaterialShowcaseView showcaseView;
    final int firstColor, secondColor;

    DrawerShowcaseListener(DashBoardActivity activity, MaterialShowcaseView showcaseView, int firstColor, int secondColor) {
        this.activity = activity;
        this.showcaseView = showcaseView;
        this.firstColor = firstColor;
        this.secondColor = secondColor;
    }

    @Override
    public void onDismiss(MaterialShowcaseView showcaseView, int i) {
        Log.v("showcaseDismiss", "pos:" + i);
        // Only the step passed in the constructor moves the tour on; dismissing any other step
        // only logs its position.
        if (showcaseView.equals(this.showcaseView)) {
            activity.drawerLayout.openDrawer(Gravity.START);
            final String text = activity.getString(R.string.user_role_showcase_view_text);
            // The Handler is bound to the calling thread's looper, so the runnable runs on that
            // same thread after the 300 ms delay.
            new Handler().postDelayed(new DrawerShowcaseRunnable(this, text), 300);
        }
    }
}
