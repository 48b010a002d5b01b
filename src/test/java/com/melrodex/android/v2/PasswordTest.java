/*
 * Checks setting and changing a password against the test server: setting one right after an OTP
 * sign-in, changing it from the profile with the current password or with an OTP, filling the OTP
 * from an incoming SMS, and the strength rules. profile and changePassword walk from the dashboard
 * to those screens. tab picks one of the change screen's two fragments by whether its OTP button
 * is shown. As in the other tests, each user's JSONObject from the server's store shows what the
 * server saved.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.activity.ChangePasswordActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.RegistrationActivity;
import com.melrodex.android.v2.activity.UserInfoActivity;
import com.melrodex.android.v2.fragments.ChangePasswordFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.StandInServer;

/** A password set after an OTP sign-in, then changed from the profile with the existing one; the strength rules. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /** The profile's official info, opened from the drawer's Profile. */
    static UserInfoActivity profile(DashBoardActivity home) {
        // Opens the drawer's Profile entry first, since tv_view_profile lives in that drawer.
        SignIn.drawer(home, R.id.nav_profile);
        home.findViewById(R.id.tv_view_profile).performClick();
        return SignIn.opened(home, UserInfoActivity.class);
    }

    static ChangePasswordActivity changePassword(DashBoardActivity home) {
        UserInfoActivity profile = profile(home);
        profile.findViewById(R.id.btn_change_password).performClick();
        // SignIn.opened gives the activity started by the click on the change password button.
        return SignIn.opened(profile, ChangePasswordActivity.class);
    }

    /** The tab of the change password screen whose OTP button has that visibility. */
    static View tab(ChangePasswordActivity change, int otpButton) {
        // Fragments without a view yet are skipped; every fragment with a view must contain
        // button_otp, or findViewById returns null and the check throws.
        for (Fragment tab : change.getSupportFragmentManager().getFragments())
            if (tab.getView() != null && tab.getView().findViewById(R.id.button_otp).getVisibility() == otpButton) return tab.getView();
        // Null when no fragment matches, which the callers do not expect.
        return null;
    }

    @Test
    public void setAfterOtpSignInThenChangeFromTheProfile() throws Exception {
        StandInServer server = SignIn.server();
        JSONObject vikram = server.store().find("users", "user_id", "user-2");
        // Without a stored password, the OTP sign-in leads the app to ask for a new one.
        vikram.remove("password");
        Activity login = RegistrationTest.enterMobile("9876500002");
        Idle.until(() -> login.findViewById(R.id.ll_otp).isShown() && vikram.has("pending_otp"));
        ((EditText) login.findViewById(R.id.edit_otp)).setText(vikram.getString("pending_otp"));
        login.findViewById(R.id.email_sign_in_button).performClick();

        // Signed in without a password: the app offers to set one (at least 4 characters).
        Idle.until(() -> SignIn.dialog(R.id.edit_conform_password) != null);
        AlertDialog set = SignIn.dialog(R.id.edit_conform_password);
        ((EditText) set.findViewById(R.id.edit_password)).setText("abc");
        set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // "abc" has three characters, below the four this dialog requires, so the dialog stays
        // open with an error.
        assertNotNull(((TextInputLayout) set.findViewById(R.id.til_password)).getError());
        ((EditText) set.findViewById(R.id.edit_password)).setText("Ledger#789");
        ((EditText) set.findViewById(R.id.edit_conform_password)).setText("Ledger#789");
        set.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dashboard starting shows the password was accepted and sign-in went on.
        Idle.until(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("Ledger#789", vikram.getString("password"));

        DashBoardActivity home = SignIn.opened(login, DashBoardActivity.class);
        // The profile is opened only after the signed-in user's info is in prefs.
        Idle.until(() -> SignIn.prefs().getString("user_info", null) != null);
        ChangePasswordActivity change = changePassword(home);
        // The tab whose OTP button is GONE is the one that asks for the current password.
        View existing = tab(change, View.GONE);

        ((EditText) existing.findViewById(R.id.edit_password)).setText("not-my-password");
        ((EditText) existing.findViewById(R.id.edit_new_password)).setText("Ledger#790");
        ((EditText) existing.findViewById(R.id.edit_conform_password)).setText("Ledger#790");
        existing.findViewById(R.id.button_submit).performClick();
        Idle.until(() -> "The current password is wrong".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // A wrong current password gives the server's toast and leaves the screen open.
        assertFalse(change.isFinishing());

        ((EditText) existing.findViewById(R.id.edit_password)).setText("Ledger#789");
        existing.findViewById(R.id.button_submit).performClick();
        Idle.until(change::isFinishing);
        assertEquals("Ledger#790", vikram.getString("password"));
    }

    @Test
    public void setWithTheOtpTabTakesOnlyTheOtpSent() throws Exception {
        JSONObject user = SignIn.ownUser("user-pw1", "Meera", "Iyer");
        // A fresh user of the test's own, whose password is "Meera@2026", as the assertion below
        // shows.
        DashBoardActivity home = SignIn.as(user);
        ChangePasswordActivity change = changePassword(home);
        View otpTab = tab(change, View.VISIBLE);
        otpTab.findViewById(R.id.button_otp).performClick();
        // The OTP button makes the server record pending_bank_otp, which the test then reads.
        Idle.until(() -> user.has("pending_bank_otp"));
        String otp = user.getString("pending_bank_otp");

        // A wrong OTP is refused and the password stays.
        ((EditText) otpTab.findViewById(R.id.edit_password)).setText(otp.equals("111111") ? "222222" : "111111");
        ((EditText) otpTab.findViewById(R.id.edit_new_password)).setText("Ledger#801");
        ((EditText) otpTab.findViewById(R.id.edit_conform_password)).setText("Ledger#801");
        otpTab.findViewById(R.id.button_submit).performClick();
        Idle.until(() -> "Incorrect OTP".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
        assertEquals("Meera@2026", user.getString("password"));

        ((EditText) otpTab.findViewById(R.id.edit_password)).setText(otp);
        otpTab.findViewById(R.id.button_submit).performClick();
        Idle.until(change::isFinishing);
        assertEquals("Ledger#801", user.getString("password"));
        // A successful change also removes the pending OTP from the user.
        assertFalse(user.has("pending_bank_otp"));
    }

    @Test
    public void anOtpSmsEndingWithTheCodeFillsTheWholeCode() throws Exception {
        DashBoardActivity home = SignIn.as(SignIn.ownUser("user-pw2", "Meera", "Pillai"));
        EditText otp = tab(changePassword(home), View.VISIBLE).findViewById(R.id.edit_password);
        // A standard SMS_RECEIVED broadcast carrying one 3gpp PDU, as the phone would deliver it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{SmsExpenseTest.pdu("VM-MLRDX", "Your OTP is 482913")}).putExtra("format", "3gpp"));
        Idle.until(() -> otp.length() > 0);
        // The six digits at the end of the message fill the field whole.
        assertEquals("482913", otp.getText().toString());
    }

    @Test
    public void strongPasswordRulesOfRegistrationAndChange() {
        // Registration: 8 or more characters with an upper and a lower case letter, a digit and one
        // of its own special characters ('-' is not one).
        RegistrationActivity registration = new RegistrationActivity();
        // Passes with 9 characters; "Nin#202" fails on its 7 characters, "nina#2026" on having no
        // upper case letter.
        assertTrue(registration.isStrongPassword("Nina#2026"));
        assertFalse(registration.isStrongPassword("Nin#202"));
        assertFalse(registration.isStrongPassword("nina#2026"));
        assertFalse(registration.isStrongPassword("Nina-2026"));
        // Change: names each rule missed; any other character counts as special.
        ChangePasswordFragment change = new ChangePasswordFragment();
        // The same "Nina-2026" that registration refuses gives an empty string here, meaning no
        // rule is missed.
        assertEquals("", change.checkPasswordStrength("Nina-2026"));
        assertEquals("at least 1 special character\n", change.checkPasswordStrength("Abcdefg1"));
        // "ab#c" misses length, upper case and digit, each message ending in a newline and given
        // in that order; its lower case letter and '#' satisfy the other rules.
        assertEquals("at least 8 characters\nat least 1 upper case character\nat least 1 numerical character\n",
                change.checkPasswordStrength("ab#c"));
    }
}
