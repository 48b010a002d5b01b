package com.melrodex.android.v2.money;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.melrodex.android.v2.Backend;
import com.melrodex.android.v2.Idle;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** What the money jobs' tests share: the signed-in user, laying a screen out, dialogs, toasts. */
final class MoneyJobs {

    static final String ASHA = "asha.rao@northwind.example";

    private MoneyJobs() {
    }

    /** Starts the stand-in server and signs the seeded admin in. */
    static StandInServer signedIn() throws Exception {
        StandInServer server = Backend.start();
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.melrodex.android.v2.com.squareup.picasso");
        JSONObject user = server.store().find("users", "email_id", ASHA);
        String[] session = server.store().signIn(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).edit()
                .putString("melrodex-cid", session[0]).putString("melrodex-token", session[1])
                .putBoolean("admin", user.optBoolean("has_role")).putString("melrodex_id", user.getString("user_id"))
                .putString("user_id", user.getString("user_id"))
                .putString("user_info", new JSONObject(user.toString()).put("is_mobile_verified", true).toString())
                .putString("currency_list", server.store().list("currencies").toString())
                .putString("org_currency", server.store().seed().getJSONObject("organisation").toString()).commit();
        return server;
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
