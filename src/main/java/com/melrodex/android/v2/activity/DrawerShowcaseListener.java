package com.melrodex.android.v2.activity;

import android.os.Handler;
import android.util.Log;
import android.view.Gravity;

import com.melrodex.android.v2.R;

import o.a.a.a.f_2;
import o.a.a.a.g_2;

/**
 * Acts only for the showcase it was built with. It then queues the drawer showcase with the role
 * text.
 */
class DrawerShowcaseListener implements f_2.a {

    final DashBoardActivity activity;
    final g_2 showcaseView;
    final int firstColor, secondColor;

    DrawerShowcaseListener(DashBoardActivity activity, g_2 showcaseView, int firstColor, int secondColor) {
        this.activity = activity;
        this.showcaseView = showcaseView;
        this.firstColor = firstColor;
        this.secondColor = secondColor;
    }

    @Override
    public void a(g_2 showcaseView, int i) {
        Log.v("showcaseDismiss", "pos:" + i);
        if (showcaseView.equals(this.showcaseView)) {
            activity.drawerLayout.W(Gravity.START);
            final String text = activity.getString(R.string.user_role_showcase_view_text);
            // The new Handler binds to the calling thread's looper. The next showcase runs 300 ms
            // later, after this callback has returned.
            new Handler().postDelayed(new DrawerShowcaseRunnable(this, text), 300);
        }
    }
}
