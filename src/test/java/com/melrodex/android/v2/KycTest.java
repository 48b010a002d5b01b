/*
 * Drives the app's KYC screens through Robolectric against the test server, and checks both the
 * screens and the user records the server changes. openKyc signs a user in and opens the KYC
 * screen from the profile drawer. withPicture gives a document screen a cropped picture file the
 * way the cropper returns one. Each test keeps the user's JSONObject taken from the server's
 * store, and reads later server writes (min_kyc, kyc_status, kyc_doc_type) through it. Idle.until
 * and Screens.waitFor keep the main looper running while the server answers.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrodex.android.v2.activity.AddressProofActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.IdProofActivity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.android.v2.activity.UserInfoActivity;
import com.melrodex.android.v2.activity.DocumentKYCActivity;
import com.melrodex.android.v2.activity.MinimumKYCActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** KYC from the profile: its status, the minimum KYC, the video KYC request, the documents. */
@RunWith(RobolectricTestRunner.class)
public class KycTest {

    /**
     * Signs the user in, opens the drawer's Profile and taps the KYC row; the waits inside
     * SignIn.opened and Idle.until mean the returned screen already has its heading view.
     */
    static ReusablePlaceholderActivity openKyc(JSONObject user) throws Exception {
        DashBoardActivity home = SignIn.as(user);
        SignIn.drawer(home, R.id.nav_profile);
        home.findViewById(R.id.ll_kyc).performClick();
        ReusablePlaceholderActivity kyc = SignIn.opened(home, ReusablePlaceholderActivity.class);
        // The heading view is only checked for existence here; callers then wait for or assert the
        // status text it shows.
        Idle.until(() -> kyc.findViewById(R.id.tv_complete_kyc_head) != null);
        return kyc;
    }

    /**
     * Reads a view's text as a String; the view must be a TextView, or the cast fails.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void minimumKycThenTheVideoKycRequest() throws Exception {
        StandInServer server = SignIn.server();
        // Meera holds a card of the card bank's channel and her KYC has not started: her home's alert opens the KYC, which offers the minimum KYC.
        JSONObject user = server.store().find("users", "user_id", "user-5");
        DashBoardActivity home = SignIn.as(SignIn.CHOOSER, SignIn.CHOOSER_PASSWORD);
        // Clears the started-activity queue left by sign-in, so the activity read next is the one
        // the alert's click starts.
        Shadows.shadowOf(home).clearNextStartedActivities();
        home.getWindow().getDecorView().findViewWithTag("min_kyc_alert").performClick();
        ReusablePlaceholderActivity kyc = SignIn.opened(home, ReusablePlaceholderActivity.class);
        Idle.until(() -> kyc.findViewById(R.id.tv_complete_kyc_head) != null);
        assertEquals(kyc.getString(R.string.title_kyc_verification_not_initiated), text(kyc, R.id.tv_complete_kyc_head));
        assertTrue(kyc.findViewById(R.id.rl_min_kyc).isShown());
        assertFalse(kyc.getString(R.string.text_min_kyc_done).equals(text(kyc, R.id.tv_min_kyc_head)));

        kyc.findViewById(R.id.rl_min_kyc).performClick();
        // Robolectric only records the started activity, so the test builds MinimumKYCActivity
        // itself from the recorded intent.
        Intent open = Shadows.shadowOf(kyc).getNextStartedActivityForResult().intent;
        MinimumKYCActivity minimum = org.robolectric.Robolectric.buildActivity(MinimumKYCActivity.class, open).setup().get();
        ((Spinner) minimum.findViewById(R.id.spinner_doc_type)).setSelection(1);
        // An empty PAN is refused on the screen, an invalid one by the server.
        ((EditText) minimum.findViewById(R.id.et_document_id)).setText("");
        assertFalse(minimum.findViewById(R.id.btn_submit).isEnabled());
        // performClick still reaches the click listener although the button is disabled, so the
        // screen's own empty-field check gives the fill_all_values toast.
        minimum.findViewById(R.id.btn_submit).performClick();
        assertEquals(minimum.getString(R.string.fill_all_values), ShadowToast.getTextOfLatestToast());
        ((EditText) minimum.findViewById(R.id.et_document_id)).setText("ABC123");
        minimum.findViewById(R.id.btn_submit).performClick();
        Idle.until(() -> "Invalid PAN".equals(ShadowToast.getTextOfLatestToast()));
        // After the server refuses "ABC123", the screen must stay open and the user must have no
        // min_kyc.
        assertFalse(minimum.isFinishing() || user.has("min_kyc"));
        ((EditText) minimum.findViewById(R.id.et_document_id)).setText("ABCDE1234F");
        minimum.findViewById(R.id.btn_submit).performClick();
        Idle.until(minimum::isFinishing);
        // min_kyc is held as a JSON string, so it is parsed before kyc_details is read.
        assertEquals("ABCDE1234F", new JSONObject(user.getString("min_kyc")).getString("kyc_details"));
        // Hands the KYC screen the OK result the minimum KYC screen would return, which makes it
        // show the done text.
        Shadows.shadowOf(kyc).receiveResult(open, Activity.RESULT_OK, null);
        Idle.until(() -> kyc.getString(R.string.text_min_kyc_done).equals(text(kyc, R.id.tv_min_kyc_head)));

        // The full KYC goes on by video, on the page the server names.
        Shadows.shadowOf(kyc).clearNextStartedActivities();
        kyc.findViewById(R.id.rl_complete_kyc).performClick();
        // The click goes through the server before the browser intent starts, so the test waits
        // for the intent to appear.
        Idle.until(() -> Shadows.shadowOf(kyc).peekNextStartedActivity() != null);
        Intent video = Shadows.shadowOf(kyc).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The data string is passed as the failure message, so a mismatch shows the whole URL.
        assertTrue(video.getDataString(), video.getDataString().endsWith(server.baseUrl() + "video-kyc/user-5/"));
        // in the browser: the call's page for the user, whose form sends the outcome
        String page = video.getDataString().substring(video.getDataString().indexOf("url=") + 4);
        assertTrue(Backend.served(page).contains("Meera Joshi"));
        HttpURLConnection done = (HttpURLConnection) new URL(page).openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST, like the page's form does.
        done.setDoOutput(true);
        done.getOutputStream().write("kyc_status=1".getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request, so the status is stored on the server only after this
        // line.
        assertEquals(200, done.getResponseCode());
        assertEquals("1", user.getString("kyc_status"));
        // back in the app, the KYC screen shows it waiting for review
        ReusablePlaceholderActivity again = org.robolectric.Robolectric.buildActivity(ReusablePlaceholderActivity.class, kyc.getIntent()).setup().get();
        Idle.until(() -> again.findViewById(R.id.tv_complete_kyc_head) != null
                && kyc.getString(R.string.title_kyc_verification_pending).equals(text(again, R.id.tv_complete_kyc_head)));
    }

    /** Picks the spinner's row of that label, hands the screen a picture as the cropper gives it, and gives the submit button. */
    static android.widget.Button withPicture(Activity screen, String label, Class<?> cropper) throws Exception {
        Spinner types = screen.findViewById(R.id.spinner_doc_type);
        // Selects every row whose label matches, so the last matching row wins; if none matches,
        // the wait below fails after thirty seconds.
        for (int i = 0; i < types.getCount(); i++) if (label.equals(types.getItemAtPosition(i))) types.setSelection(i);
        Idle.until(() -> label.equals(types.getSelectedItem()));
        screen.findViewById(R.id.rl_upload_pic).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult crop = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(cropper.getName(), crop.intent.getComponent().getClassName());
        // Spaces in the label become underscores: "Aadhaar card" gives "Aadhaar_card.jpg",
        // "Passport" gives "Passport.jpg".
        java.io.File picture = new java.io.File(screen.getFilesDir(), label.replace(' ', '_') + ".jpg");
        try (java.io.OutputStream out = new java.io.FileOutputStream(picture)) {
            // Writes a real 8×8 JPEG so that the screen and the server receive a picture they can
            // decode.
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns the file path in the "file" extra of an OK result, matched to the recorded
        // cropper intent.
        Shadows.shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("file", picture.getPath()));
        // The button is returned without a click, so a caller can check it before submitting.
        return screen.findViewById(R.id.btn_submit);
    }

    /**
     * Native graphics mode lets Bitmap really compress the uploaded pictures and decode them when
     * the document screen shows them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anUnverifiedUserUploadsAnIdAndAnAddressProofAndSeesThem() throws Exception {
        JSONObject user = SignIn.server().store().find("users", "user_id", "user3");
        DashBoardActivity home = SignIn.as(user);
        UserInfoActivity profile = PasswordTest.profile(home);
        profile.findViewById(R.id.rotb_kyc).performClick();
        DocumentKYCActivity documents = SignIn.opened(profile, DocumentKYCActivity.class);

        // The ID proof: a passport.
        documents.findViewById(R.id.layout_attachment_poi).performClick();
        Intent open = Shadows.shadowOf(documents).getNextStartedActivityForResult().intent;
        IdProofActivity idProof = org.robolectric.Robolectric.buildActivity(IdProofActivity.class, open).setup().get();
        withPicture(idProof, "Passport", ImageCropperActivity.class).performClick();
        Idle.until(idProof::isFinishing);
        assertEquals("Passport", user.getJSONObject("kyc_doc_type").getString("POI"));
        assertEquals("Passport.jpg", user.getJSONObject("kyc_documents").getJSONObject("poi").getString("file"));
        // With only the ID proof sent, the server records kyc_status "3"; after the address proof
        // it becomes "1".
        assertEquals("3", user.getString("kyc_status"));
        Shadows.shadowOf(documents).receiveResult(open, Activity.RESULT_OK, null);

        // The address proof: an Aadhaar card is sent only with the consent ticked.
        documents.findViewById(R.id.layout_attachment_poa).performClick();
        open = Shadows.shadowOf(documents).getNextStartedActivityForResult().intent;
        AddressProofActivity addressProof = org.robolectric.Robolectric.buildActivity(AddressProofActivity.class, open).setup().get();
        android.widget.Button submit = withPicture(addressProof, "Aadhaar card", ImageCropperActivity.class);
        // The address proof's submit stays disabled until the consent box is ticked, even with a
        // picture chosen.
        assertFalse(submit.isEnabled());
        ((android.widget.CheckBox) addressProof.findViewById(R.id.cb_consent)).setChecked(true);
        assertTrue(submit.isEnabled());
        submit.performClick();
        Idle.until(addressProof::isFinishing);
        // The spinner label "Aadhaar card" is stored on the server as "Aadhaar".
        assertEquals("Aadhaar", user.getJSONObject("kyc_doc_type").getString("POA"));
        assertEquals("1", user.getString("kyc_status"));
        Shadows.shadowOf(documents).receiveResult(open, Activity.RESULT_OK, null);
        // Waits until the user info saved in prefs includes poa_img, showing the profile was
        // fetched again after the upload.
        Idle.until(() -> SignIn.prefs().getString("user_info", "").contains("\"poa_img\""));
        // The document screen shows both pictures, as the server hands them out.
        Screens.waitFor(() -> ((android.widget.ImageView) documents.findViewById(R.id.image_attachment_poi)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.widget.ImageView) documents.findViewById(R.id.image_attachment_poa)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

        // The profile's KYC follows what the server holds: waiting for review.
        ReusablePlaceholderActivity kyc = openKyc(user);
        Idle.until(() -> kyc.getString(R.string.title_kyc_verification_pending).equals(text(kyc, R.id.tv_complete_kyc_head)));
    }

    @Test
    public void aVerifiedKycShowsItsDocuments() throws Exception {
        StandInServer server = SignIn.server();
        // A user with kyc_status "0", both picture URLs and both document types, which the KYC
        // screen shows as verified.
        JSONObject user = SignIn.ownUser("user-kyc2", "Farah", "Khan").put("kyc_status", "0")
                .put("poi_img", server.baseUrl() + "kyc-docs/poi.jpg").put("poa_img", server.baseUrl() + "kyc-docs/poa.jpg")
                .put("kyc_doc_type", new JSONObject().put("POI", "PAN").put("POA", "Passport"));
        ReusablePlaceholderActivity kyc = openKyc(user);
        assertEquals(kyc.getString(R.string.text_kyc_verified), text(kyc, R.id.tv_complete_kyc_head));
        kyc.findViewById(R.id.rl_complete_kyc).performClick();
        Intent open = Shadows.shadowOf(kyc).getNextStartedActivityForResult().intent;
        DocumentKYCActivity documents = org.robolectric.Robolectric.buildActivity(DocumentKYCActivity.class, open).setup().get();
        assertTrue(documents.findViewById(R.id.layout_attachment_poi).isShown());
        assertTrue(documents.findViewById(R.id.layout_attachment_poa).isShown());
        // Only the POI and POA rows are shown; the personal row stays hidden for this user.
        assertFalse(documents.findViewById(R.id.layout_attachment_personal).isShown());
        assertEquals("PAN", text(documents, R.id.text_doc_poi));
        assertEquals("Passport", text(documents, R.id.text_doc_poa));
    }
}
