/*
 * Tests the invited user's path through the sign-in screen: an OTP sign-in, the registration form,
 * then a sign-in with the new password. The invited user's record is read from the server's store,
 * and the test waits on it for the OTP the server issues and for the registered name. `registered`
 * leaves the home's start unread on the sign-in screen it returns, so the test can check which
 * screen was opened.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.LoginActivity;
import com.melrodex.android.v2.activity.RegistrationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import server.StandInServer;

/** An invited user signs in with the OTP, registers, and then signs in with the new password. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    static Activity enterMobile(String mobile) {
        Activity login = SignInTest.loginScreen();
        ((EditText) login.findViewById(R.id.edit_country_code)).setText("+91");
        ((EditText) login.findViewById(R.id.edit_phone)).setText(mobile);
        // The tap waits until the app has loaded its country code list.
        Idle.until(() -> !((MelrodexApplication) login.getApplication()).getCountryCodes().isEmpty());
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    /**
     * The invitation's user signs in with the OTP, registers as Nina Iyer (a weak password refused
     * first) and signs in with the new password; gives the sign-in screen once it has opened the home.
     */
    static Activity registered() throws Exception {
        StandInServer server = SignIn.server();
        // The user record that the server's answers change during sign-in and registration.
        JSONObject invited = server.store().find("users", "invite_id", "invite4");
        Activity login = enterMobile("9876500004");
        // The OTP field shows once the first tap is answered.
        Idle.until(() -> login.findViewById(R.id.ll_otp).isShown());
        // The OTP to type is read from the record's pending_otp, after the server has set it.
        Idle.until(() -> invited.has("pending_otp"));
        ((EditText) login.findViewById(R.id.edit_otp)).setText(invited.getString("pending_otp"));
        login.findViewById(R.id.email_sign_in_button).performClick();
        Idle.until(() -> Shadows.shadowOf(login).peekNextStartedActivity() != null);
        // This throws unless the sign-in opened the registration screen.
        RegistrationActivity register = SignIn.opened(login, RegistrationActivity.class);

        ((EditText) register.findViewById(R.id.edit_first_name)).setText("Nina");
        ((EditText) register.findViewById(R.id.edit_last_name)).setText("Iyer");
        ((EditText) register.findViewById(R.id.edit_password)).setText("weakpass");
        ((EditText) register.findViewById(R.id.edit_cpassword)).setText("weakpass");
        // "weakpass" has no uppercase letter, so the form refuses it.
        register.findViewById(R.id.button_register).performClick();
        // A weak password keeps the form, with the rule shown.
        assertTrue(((TextInputLayout) register.findViewById(R.id.til_password)).getError().toString().contains("uppercase"));
        // The screen stays open after the refusal.
        assertFalse(register.isFinishing());

        ((EditText) register.findViewById(R.id.edit_password)).setText("Nina#2026x");
        ((EditText) register.findViewById(R.id.edit_cpassword)).setText("Nina#2026x");
        register.findViewById(R.id.button_register).performClick();
        // The screen finishing means the registration was accepted.
        Idle.until(register::isFinishing);
        // The server has stored the name from the form.
        assertEquals("Nina", invited.getString("first_name"));

        // After registering, the app returns to a new sign-in screen.
        Activity again = SignIn.opened(register, LoginActivity.class);
        // The new screen loads the country codes again before it can be used.
        Idle.until(() -> !((MelrodexApplication) again.getApplication()).getCountryCodes().isEmpty());
        ((EditText) again.findViewById(R.id.edit_country_code)).setText("+91");
        ((EditText) again.findViewById(R.id.edit_phone)).setText("9876500004");
        again.findViewById(R.id.email_sign_in_button).performClick();
        // This time the number leads to the password section rather than the OTP one.
        Idle.until(() -> again.findViewById(R.id.ll_password).isShown());
        ((EditText) again.findViewById(R.id.edit_password)).setText("Nina#2026x");
        again.findViewById(R.id.email_sign_in_button).performClick();
        // peek leaves the start queued for the test to read.
        Idle.until(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
        return again;
    }

    @Test
    public void invitedUserRegistersAndSignsInWithThePassword() throws Exception {
        Activity again = registered();
        // Reading the queued start shows that the password sign-in opened the home.
        assertEquals(DashBoardActivity.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The sign-in stored the registered user's id as the cid.
        assertEquals("user4", SignIn.prefs().getString("melrodex-cid", null));
    }
}
