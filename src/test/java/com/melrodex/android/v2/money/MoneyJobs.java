package com.melrodex.android.v2.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.DashBoardActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the money jobs' tests share: the signed-in home, the screens it opens, laying out, dialogs, toasts. */
final class MoneyJobs {

    private MoneyJobs() {
    }

    /** Signs the seeded admin in through the sign-in screen and gives the home it opens (employee mode). */
    static DashBoardActivity home() {
        // the app's manifest declares Picasso's provider; Robolectric creates providers on demand only
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.melrodex.android.v2.com.squareup.picasso");
        return SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
    }

    /** The home switched to the admin role, as the drawer's role choice does. */
    static DashBoardActivity adminHome() {
        DashBoardActivity home = home();
        home.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        return home;
    }

    /** Taps a drawer item of the home. */
    static void drawer(DashBoardActivity home, int item) {
        home.navigationView.getMenu().performIdentifierAction(item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The screen that {@code from} started last, created and resumed from the intent it was given. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** The intent with which {@code from} started the screen of this type (once it has). */
    static Intent started(Activity from, Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        Idle.until(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null)
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        assertEquals(type.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    /** Measures and lays out a view at a phone's size, so lists bind their rows. */
    static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The dialog showing now, once one is. */
    static AlertDialog shownDialog() {
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the toast that the action shows. */
    static String toastOf(Runnable action) {
        ShadowToast.reset();
        action.run();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
