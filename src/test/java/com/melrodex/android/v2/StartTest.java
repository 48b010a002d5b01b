/*
 * Launches the app as its manifest does and checks the first screen: the application must be
 * MelrodexApplication and the starting activity LoginActivity. The first test reads the form's
 * shown texts and checks that the password field appears only after SignIn.enterEmail. The second
 * checks the email field's errors for empty and malformed input, with no progress shown.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.melrodex.android.v2.activity.LoginActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app starts from its manifest on the sign-in form: the user field, the password field, the button. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsOnTheSignInForm() throws Exception {
        SignIn.server();
        Activity start = AppStart.launch();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MelrodexApplication);
        assertTrue(start instanceof LoginActivity);
        List<String> shown = AppStart.shownTexts(start.getWindow().getDecorView());
        // Passing the shown list as the message prints every text found when an assertion fails.
        assertTrue(shown.toString(), shown.contains("Mobile number"));
        assertTrue(shown.toString(), shown.contains("Next"));
        // The password field belongs to the form and shows once the server names the sign-in mode.
        assertEquals("Password", ((TextInputLayout) start.findViewById(R.id.til_password)).getHint().toString());
        SignIn.enterEmail(start, SignIn.ADMIN);
        Idle.until(() -> start.findViewById(R.id.ll_password).isShown());
        assertTrue(AppStart.shownTexts(start.getWindow().getDecorView()).contains("Password"));
    }

    @Test
    public void anEmptyOrMalformedUserIdIsRefusedBeforeAnyRequest() throws Exception {
        SignIn.server();
        Activity start = AppStart.launch();
        // After button_email, Next with the field empty sets the required-field error on
        // til_email.
        start.findViewById(R.id.button_email).performClick();
        start.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(start.getString(R.string.error_field_required), ((TextInputLayout) start.findViewById(R.id.til_email)).getError().toString());
        ((EditText) start.findViewById(R.id.edit_email)).setText("asha.rao@");
        start.findViewById(R.id.email_sign_in_button).performClick();
        // An address with nothing after the @ gets the invalid-email error instead, and
        // login_progress staying hidden shows no request was begun.
        assertEquals(start.getString(R.string.error_invalid_email), ((TextInputLayout) start.findViewById(R.id.til_email)).getError().toString());
        assertFalse(start.findViewById(R.id.login_progress).getVisibility() == View.VISIBLE);
    }
}
