/*
 * Drives LoginActivity under Robolectric through each sign-in path and checks where it ends: the
 * preferences written, the next activity started, or the toast shown. The tests other than the
 * password one call SignIn.server() before building the screen, then read the server's store
 * directly to pick up an OTP or to match the signed-in user. The single sign-on path runs once per
 * user through companySignIn, which plays the browser's part by hand with HttpURLConnection. taker
 * asks the package manager which activity takes a browsable link.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/** Sign-in by password, by OTP (with a resend), by the company's single sign-on for two of its users; a wrong password, an unknown company. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * setup() creates, starts, resumes and shows a new LoginActivity; idling the main looper then
     * moves its clock 1.5 seconds on and runs what was posted in that span before a test types
     * into the form.
     */
    static Activity loginScreen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return login;
    }

    /**
     * SignIn.as does the whole password flow for the admin; the role flag is stored as the string
     * "true", so it is read with getString.
     */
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
        // The password field shows only after the email step has an answer, so the wrong password
        // is typed once ll_password is visible.
        Idle.until(() -> login.findViewById(R.id.ll_password).isShown());
        ((EditText) login.findViewById(R.id.edit_password)).setText("not-the-password");
        login.findViewById(R.id.email_sign_in_button).performClick();
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity also takes the intent off the queue; null means the failed click
        // started no screen.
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
        // pending_otp on the store's user record stands in for the SMS: the test reads each OTP
        // from there and keeps the first so it can tell when the resend has replaced it.
        JSONObject user = server.store().find("users", "mobile_number", "9876500002");
        Idle.until(() -> user.has("pending_otp"));
        String first = user.getString("pending_otp");
        // The main-looper clock moves 31 seconds on before tv_otp is clicked, so the resend is
        // asked for only after that span of simulated time.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        login.findViewById(R.id.tv_otp).performClick();
        Idle.until(() -> !user.optString("pending_otp").equals(first));
        ((EditText) login.findViewById(R.id.edit_otp)).setText(user.getString("pending_otp"));
        login.findViewById(R.id.email_sign_in_button).performClick();
        // peek leaves the intent queued so the next line can take and check it; user-2 is the
        // mobile user's id in the store.
        Idle.until(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(DashBoardActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("user-2", SignIn.prefs().getString("melrodex-cid", null));
    }

    /**
     * An unknown company gets a toast and no next screen; an https link on the single sign-on
     * company's domain must resolve to LoginActivity alone.
     */
    @Test
    public void companySignInEndsOnTheHomeForItsUsersAndAnUnknownCompanyIsRefused() throws Exception {
        StandInServer server = SignIn.server();
        Activity login = loginScreen();
        ((EditText) login.findViewById(R.id.edit_company)).setText("Contoso");
        login.findViewById(R.id.email_sign_in_button).performClick();
        Idle.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This company does not use single sign-on", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        // a company's web link opens the app's sign-in too
        assertEquals(LoginActivity.class.getName(), taker(new Intent(Intent.ACTION_VIEW, Uri.parse("https://northwind.corp.example/"))));

        companySignIn(server, SignIn.ADMIN, SignIn.ADMIN_PASSWORD, "user-1");
        companySignIn(server, SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD, "user3");
    }

    /** The activity that the system gives a browser's link to. */
    static String taker(Intent link) {
        // addCategory changes the given intent itself; exactly one taker is required, so none or
        // two fail here before the name is read.
        List<ResolveInfo> takers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(link.addCategory(Intent.CATEGORY_BROWSABLE), 0);
        assertEquals(1, takers.size());
        return takers.get(0).activityInfo.name;
    }

    /**
     * Company "Northwind", Next: the company's page opens in the browser, where the user signs in
     * (played here: its form posted), and the browser hands its answer, the app's link, to the app.
     */
    private static void companySignIn(StandInServer server, String email, String password, String userId) throws Exception {
        Activity login = loginScreen();
        ((EditText) login.findViewById(R.id.edit_company)).setText("Northwind");
        login.findViewById(R.id.email_sign_in_button).performClick();
        Idle.until(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        Intent page = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith(server.baseUrl() + "access/v2/sso/login/"));
        HttpURLConnection get = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        String form = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(form.contains("Northwind Field Services"));
        // Captures the value that follows name="domain", e.g. name="domain" value="x" yields x;
        // the domain is posted back unchanged.
        Matcher domain = Pattern.compile("name=\"domain\" value=\"([^\"]*)\"").matcher(form);
        assertTrue(domain.find());
        // setDoOutput makes this a POST; redirects are turned off so the 302 and its Location, the
        // link the browser would be sent to, can be read rather than followed.
        HttpURLConnection post = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("domain=" + domain.group(1) + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getHeaderField("Location")));
        String taker = taker(link);
        assertEquals(LoginActivity.class.getName(), taker);

        // The link is delivered by starting LoginActivity with it, as the system would after
        // resolving it; that activity must then start DashBoardActivity by itself.
        Activity back = Robolectric.buildActivity(LoginActivity.class, link.setClassName(RuntimeEnvironment.getApplication(), taker)).setup().get();
        Idle.until(() -> Shadows.shadowOf(back).peekNextStartedActivity() != null);
        Intent next = Shadows.shadowOf(back).getNextStartedActivity();
        assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());
        DashBoardActivity home = Robolectric.buildActivity(DashBoardActivity.class, next).setup().get();
        // String.valueOf turns a missing user_info into "null", so the wait keeps polling rather
        // than failing on null until the stored info names the email.
        Idle.until(() -> String.valueOf(SignIn.prefs().getString("user_info", null)).contains(email));
        assertTrue(home.findViewById(R.id.fl_home).isShown());
        JSONObject user = server.store().user(SignIn.prefs().getString("melrodex-cid", null), SignIn.prefs().getString("melrodex-token", null));
        assertEquals(userId, user.getString("user_id"));
        // the admin/employee switch in the drawer for a user with a role (Asha) alone
        assertEquals(user.getBoolean("has_role"), home.navigationView.getMenu().findItem(R.id.action_type_priviledge).isVisible());
    }
}
