/*
 * Checks the profile screens against the test server: what the profile shows, asking for an email
 * verification link, editing the name with and without the organisation's own user field, and
 * changing the email, the mobile number with an OTP, and the picture. All tests work on one user
 * built by meera() and reach the profile through the dashboard drawer with openProfile. The user's
 * record on the server holds the results, and an After method puts the name and extra fields back
 * to the seeded values for the next test.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.EmailVerifyAlertActivity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.android.v2.activity.UpdateEmailActivity;
import com.melrodex.android.v2.activity.UpdateMobileActivity;
import com.melrodex.android.v2.activity.UserInfoActivity;
import com.melrodex.android.v2.activity.UserInfoEditActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;

/** The profile from the drawer: shown, the email verified, the email, mobile (OTP) and picture changed. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Every check calls this again and reads the user's fields from the object it returns.
     */
    static JSONObject meera() throws Exception {
        return SignIn.ownUser("user-profile", "Meera", "Das");
    }

    /**
     * Signs the user in and opens Profile then View profile from the drawer.
     */
    static UserInfoActivity openProfile() throws Exception {
        DashBoardActivity home = SignIn.as(meera());
        SignIn.drawer(home, R.id.nav_profile);
        home.findViewById(R.id.tv_view_profile).performClick();
        return SignIn.opened(home, UserInfoActivity.class);
    }

    /** Meera's profile as the seed made it (the edit test changes her name and extra fields). */
    @After
    public void restoreMeera() throws Exception {
        // The edit tests change last_name and add extra_fields; this puts the last name back and
        // drops those fields.
        meera().put("last_name", "Das").remove("extra_fields");
    }

    @Test
    public void theProfileIsEditedWithTheOrganisationsField() throws Exception {
        UserInfoActivity profile = openProfile();
        profile.findViewById(R.id.btn_update_profile).performClick();
        UserInfoEditActivity edit = SignIn.opened(profile, UserInfoEditActivity.class);
        // The organisation's user field ("Employee code") shows, then is enabled a second later.
        Screens.waitFor(() -> edit.findViewById(201) != null && edit.findViewById(201).isEnabled());
        ((EditText) edit.findViewById(R.id.edit_last_name)).setText("Das Rao");
        ((TextInputLayout) edit.findViewById(201)).getEditText().setText("NW-0042");
        edit.findViewById(R.id.btn_submit).performClick();
        Idle.until(edit::isFinishing);
        assertEquals("Das Rao", meera().getString("last_name"));
        // The stored extra_fields are passed as the failure message, so a mismatch shows what was
        // saved.
        assertTrue(meera().getString("extra_fields"), meera().getString("extra_fields").contains("NW-0042"));
    }

    @Test
    public void theProfileIsEditedWhereTheOrganisationHasNoFieldsOfItsOwn() throws Exception {
        // An organisation that defines no user fields of its own: the form has no extra fields.
        org.json.JSONArray fields = SignIn.server().store().list("user_fields");
        // Takes the first user field off the server's list, so the organisation has no field of
        // its own during this test.
        Object employeeCode = fields.remove(0);
        try {
            UserInfoActivity profile = openProfile();
            profile.findViewById(R.id.btn_update_profile).performClick();
            UserInfoEditActivity edit = SignIn.opened(profile, UserInfoEditActivity.class);
            ((EditText) edit.findViewById(R.id.edit_last_name)).setText("Das Rao");
            edit.findViewById(R.id.btn_submit).performClick();
            // Waits either for the screen to close or for the fill-all toast, so a refusal fails
            // quickly at the assertion below instead of timing out.
            Idle.until(() -> edit.isFinishing() || "Please fill all fields".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(edit.isFinishing());
            assertEquals("Das Rao", meera().getString("last_name"));
        } finally {
            fields.put(0, employeeCode);
        }
    }

    @Test
    public void theProfileShowsTheUserAndAsksToVerifyTheEmail() throws Exception {
        StandInServer server = SignIn.server();
        JSONObject meera = meera();
        UserInfoActivity profile = openProfile();
        assertEquals("Ms. Meera Das", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());
        // The profile shows the mobile number with the "+91" prefix before the stored digits.
        assertEquals("+91" + meera.getString("mobile_number"),
                ((TextView) profile.findViewById(R.id.rotb_phone).findViewById(R.id.tv_content)).getText().toString());

        // The email is not verified: its warning asks whether to send the link.
        profile.findViewById(R.id.rotb_email).findViewById(R.id.tv_error).performClick();
        Intent ask = Shadows.shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(EmailVerifyAlertActivity.class.getName(), ask.getComponent().getClassName());
        // An OK result stands for the user agreeing to send the link, after which the server
        // stores a verification link.
        Shadows.shadowOf(profile).receiveResult(ask, Activity.RESULT_OK, null);
        Idle.until(() -> server.store().find("verification_links", "user_id", "user-profile") != null);
        // The link goes to the user's stored email address.
        assertEquals(meera.getString("email_id"), server.store().find("verification_links", "user_id", "user-profile").getString("email_id"));
    }

    @Test
    public void emailMobileWithOtpAndPictureAreChanged() throws Exception {
        StandInServer server = SignIn.server();
        JSONObject meera = meera();
        UserInfoActivity profile = openProfile();
        profile.findViewById(R.id.btn_update_profile).performClick();
        UserInfoEditActivity edit = SignIn.opened(profile, UserInfoEditActivity.class);

        edit.findViewById(R.id.edit_email).performClick();
        UpdateEmailActivity email = SignIn.opened(edit, UpdateEmailActivity.class);
        ((TextInputLayout) email.findViewById(R.id.til_email)).getEditText().setText("meera.das@");
        ((TextInputLayout) email.findViewById(R.id.til_password)).getEditText().setText("Meera@2026");
        email.findViewById(R.id.btn_submit).performClick();
        // The error is checked right after the click: "meera.das@" is refused on the screen before
        // any request.
        assertEquals("Please enter valid email address", ((TextInputLayout) email.findViewById(R.id.til_email)).getError().toString());
        ((TextInputLayout) email.findViewById(R.id.til_email)).getEditText().setText("meera.d@northwind.example");
        email.findViewById(R.id.btn_submit).performClick();
        Idle.until(email::isFinishing);
        assertEquals("meera.d@northwind.example", meera.getString("email_id"));

        edit.findViewById(R.id.edit_mobile).performClick();
        UpdateMobileActivity mobile = SignIn.opened(edit, UpdateMobileActivity.class);
        ((EditText) mobile.findViewById(R.id.edit_country_code)).setText("+91");
        ((TextInputLayout) mobile.findViewById(R.id.til_mobile)).getEditText().setText("9876500055");
        mobile.findViewById(R.id.btn_submit).performClick();
        Idle.until(() -> mobile.findViewById(R.id.ll_otp).isShown() && meera.has("pending_otp"));
        ((TextInputLayout) mobile.findViewById(R.id.til_password)).getEditText().setText("Meera@2026");
        ((TextInputLayout) mobile.findViewById(R.id.til_otp)).getEditText().setText("000000".equals(meera.getString("pending_otp")) ? "111111" : "000000");
        mobile.findViewById(R.id.btn_submit).performClick();
        Idle.until(() -> "Incorrect OTP".equals(ShadowToast.getTextOfLatestToast()));
        // With a wrong OTP the mobile number screen stays open.
        assertFalse(mobile.isFinishing());
        ((TextInputLayout) mobile.findViewById(R.id.til_otp)).getEditText().setText(meera.getString("pending_otp"));
        mobile.findViewById(R.id.btn_submit).performClick();
        Idle.until(mobile::isFinishing);
        assertEquals("9876500055", meera.getString("mobile_number"));

        // The picture comes back from the cropper as a file, and is uploaded.
        edit.findViewById(R.id.iv_photo_upload).performClick();
        Intent crop = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ImageCropperActivity.class.getName(), crop.getComponent().getClassName());
        File picture = new File(edit.getCacheDir(), "meera.jpg");
        // A four-byte file is enough here, since the test checks only that the upload reaches the
        // server.
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        Shadows.shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("file", picture.getPath()));
        // The upload is asynchronous, so the test waits until the server sets profile_pic_url.
        Idle.until(() -> !meera.optString("profile_pic_url").isEmpty());
        // The stored URL ends with the uploaded file's name.
        assertTrue(meera.getString("profile_pic_url").endsWith("meera.jpg"));
    }
}
