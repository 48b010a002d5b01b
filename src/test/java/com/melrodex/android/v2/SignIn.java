package com.melrodex.android.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.melrodex.android.v2.activity.DashBoardActivity;
import com.squareup.picasso.PicassoProvider;
import com.melrodex.android.v2.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.StandInServer;

/**
 * Test helper: signs a seeded user in through the sign-in screen as a person would (the email
 * tab, Next, the password, Sign in: AuthModeRequest and LoginRequest against the stand-in server),
 * then opens the home screen the sign-in opens and waits until it has loaded this user's info.
 * Other tests start signed in with {@code SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD)}.
 */
public final class SignIn {

    /** Seeded users (stubs/server/seed.json); the chooser holds a card, has not done her KYC and picks her reports' approver. */
    public static final String ADMIN = "asha.rao@northwind.example", ADMIN_PASSWORD = "Travel@123",
            EMPLOYEE = "ravi.menon@northwind.example", EMPLOYEE_PASSWORD = "Field!789",
            CHOOSER = "meera.joshi@northwind.example", CHOOSER_PASSWORD = "Claims#321";

    private SignIn() {
    }

    /** Points the app at the stand-in server (started once): {@link Backend#start()}. */
    public static StandInServer server() {
        return Backend.start();
    }

    /**
     * A user of the organisation for one test alone (signed in by password, no role), added to the
     * stand-in server once, so that a test's changes touch no other test's user.
     */
    public static JSONObject ownUser(String id, String firstName, String lastName) throws JSONException {
        StandInServer server = server();
        JSONObject user = server.store().find("users", "user_id", id);
        if (user != null) return user;
        user = new JSONObject().put("user_id", id).put("melrodex_id", id).put("org_id", "org-1")
                .put("org_name", "Northwind Field Services").put("title", "Ms").put("first_name", firstName).put("middle_name", "")
                .put("last_name", lastName).put("gender", "F").put("dob", "1990-08-15")
                .put("email_id", (firstName + "." + lastName + "@northwind.example").toLowerCase())
                .put("mobile_extension", "+91").put("mobile_number", "98765" + Math.abs(id.hashCode() % 100000))
                .put("password", firstName + "@2026").put("auth_mode", "password").put("has_role", false)
                .put("is_tnc_accepted", true).put("is_email_verified", false).put("kyc_status", "0").put("default_curr", "356")
                .put("date_registered", "2025-05-02").put("profile_pic_url", "").put("flexi", new JSONArray());
        server.store().list("users").put(user);
        return user;
    }

    /** Signs in a user made by {@link #ownUser}. */
    public static DashBoardActivity as(JSONObject user) throws JSONException {
        return as(user.getString("email_id"), user.getString("password"));
    }

    /** Builds and resumes the activity that {@code from} started last, as the system would open it. */
    public static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to be opened, was " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the drawer item of the home. */
    public static void drawer(DashBoardActivity home, int itemId) {
        home.navigationView.getMenu().performIdentifierAction(itemId, 0);
    }

    /** The dialog shown now that holds the view {@code id}, a request's progress dialog aside; null while there is none. */
    public static AlertDialog dialog(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                && dialog.findViewById(id) != null ? dialog : null;
    }

    /** The item of the screen's toolbar menu (toolbar_melrodex), once the app has built the menu the user sees. */
    public static android.view.MenuItem menuItem(Activity screen, int item) {
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar_melrodex)).getMenu();
        Idle.until(() -> menu.findItem(item) != null);
        return menu.findItem(item);
    }

    /** Taps the item of the screen's toolbar menu, which must be shown. */
    public static void tapMenu(Activity screen, int item) {
        org.junit.Assert.assertTrue(menuItem(screen, item).isVisible());
        ((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar_melrodex)).getMenu().performIdentifierAction(item, 0);
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
    }

    /** Types the email and taps Next on a sign-in screen; the password section shows when the server answers. */
    public static void enterEmail(Activity login, String email) {
        login.findViewById(R.id.button_email).performClick();
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** Signs the user in and returns the home screen, resumed, with the user's info loaded. */
    public static DashBoardActivity as(String email, String password) {
        server();
        // The manifest's Picasso provider, which Robolectric does not create by itself.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.melrodex.android.v2.com.squareup.picasso");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The splash shows for a second before the form.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        enterEmail(login, email);
        Idle.until(() -> login.findViewById(R.id.ll_password).isShown());
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        // The screens a test opened before (their starts stay listed) are not the home this sign-in opens.
        Shadows.shadowOf(login).clearNextStartedActivities();
        ((Button) login.findViewById(R.id.email_sign_in_button)).performClick();
        Idle.until(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent home = Shadows.shadowOf(login).getNextStartedActivity();
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class, home).setup().get();
        // This user's info, not that of a user signed in before in the same test.
        Idle.until(() -> String.valueOf(prefs().getString("user_info", null)).toLowerCase().contains(email.toLowerCase()));
        return dashboard;
    }
}
