package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/** Sign-in by password, by OTP (with a resend), by the company's single sign-on; a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    static Activity loginScreen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return login;
    }

    @Test
    public void passwordSignInOpensTheHomeSignedIn() {
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        assertEquals("user-1", SignIn.prefs().getString("melrodex-cid", null));
        assertNotNull(SignIn.prefs().getString("melrodex-token", null));
        assertEquals("true", SignIn.prefs().getString("has_role", null));
        assertTrue(home.findViewById(R.id.fl_home).isShown());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        SignIn.server();
        Activity login = loginScreen();
        SignIn.enterEmail(login, SignIn.ADMIN);
        Idle.until(() -> login.findViewById(R.id.ll_password).isShown());
        ((EditText) login.findViewById(R.id.edit_password)).setText("not-the-password");
        login.findViewById(R.id.email_sign_in_button).performClick();
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertNull(SignIn.prefs().getString("melrodex-cid", null));
    }

    @Test
    public void otpSignInWithAResendTakesTheNewOtp() throws Exception {
        StandInServer server = SignIn.server();
        Activity login = loginScreen();
        ((EditText) login.findViewById(R.id.edit_country_code)).setText("+91");
        ((EditText) login.findViewById(R.id.edit_phone)).setText("9876500002");
        Idle.until(() -> !((MelrodexApplication) login.getApplication()).getCountryCodes().isEmpty());
        login.findViewById(R.id.email_sign_in_button).performClick();
        Idle.until(() -> login.findViewById(R.id.ll_otp).isShown());
        JSONObject user = server.store().find("users", "mobile_number", "9876500002");
        Idle.until(() -> user.has("pending_otp"));
        String first = user.getString("pending_otp");
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        login.findViewById(R.id.tv_otp).performClick();
        Idle.until(() -> !user.optString("pending_otp").equals(first));
        ((EditText) login.findViewById(R.id.edit_otp)).setText(user.getString("pending_otp"));
        login.findViewById(R.id.email_sign_in_button).performClick();
        Idle.until(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(DashBoardActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("user-2", SignIn.prefs().getString("melrodex-cid", null));
    }

    @Test
    public void companySignInOpensTheCompanysPageAndItsLinkSignsIn() throws Exception {
        StandInServer server = SignIn.server();
        Activity login = loginScreen();
        ((EditText) login.findViewById(R.id.edit_company)).setText("Northwind");
        login.findViewById(R.id.email_sign_in_button).performClick();
        Idle.until(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent page = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith(server.baseUrl() + "access/v2/sso/login/"));
        // The company's page answers with the app's link, which carries the session.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String link = connection.getHeaderField("Location");
        Activity back = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Idle.until(() -> Shadows.shadowOf(back).peekNextStartedActivity() != null);
        assertEquals(DashBoardActivity.class.getName(), Shadows.shadowOf(back).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(SignIn.prefs().getString("melrodex-token", null));
    }
}
