package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.melrodex.android.v2.activity.ChatBoatActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.TnCActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.constants.SmsConstants;
import server.StandInServer;

/** Terms acceptance, feedback and help chat from the signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void termsNotYetAcceptedAreShownAndAccepted() throws Exception {
        StandInServer server = SignIn.server();
        JSONObject asha = server.store().find("users", "user_id", "user-1");
        asha.put("is_tnc_accepted", false).put("tnc_url", server.baseUrl() + "tnc.pdf");
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        Intent terms = Shadows.shadowOf(home).getNextStartedActivity();
        while (terms != null && !TnCActivity.class.getName().equals(terms.getComponent().getClassName()))
            terms = Shadows.shadowOf(home).getNextStartedActivity();
        TnCActivity tnc = Robolectric.buildActivity(TnCActivity.class, terms).setup().get();
        tnc.findViewById(R.id.button_accept).performClick();
        Idle.until(tnc::isFinishing);
        assertTrue(asha.getBoolean("is_tnc_accepted"));
    }

    @Test
    public void feedbackIsSentWithItsRating() throws Exception {
        StandInServer server = SignIn.server();
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        SignIn.drawer(home, R.id.nav_feedback);
        home.getSupportFragmentManager().executePendingTransactions();
        android.view.View sheet = home.getSupportFragmentManager().findFragmentByTag("feedback").getView();
        ((RatingBar) sheet.findViewById(R.id.feedback_rating)).setRating(3);
        ((EditText) sheet.findViewById(R.id.edit_feedback)).setText("The trip screens are slow");
        sheet.findViewById(R.id.button_submit_ratings).performClick();
        Idle.until(() -> server.store().list("feedback").length() > 0);
        JSONObject sent = server.store().list("feedback").getJSONObject(0);
        assertEquals(3, sent.getInt("rating"));
        assertEquals("The trip screens are slow", sent.getString("feedback"));
    }

    @Test
    public void helpChatOpensTheSupportPage() {
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        SignIn.drawer(home, R.id.nav_help);
        ChatBoatActivity page = SignIn.opened(home, ChatBoatActivity.class);
        assertEquals(SmsConstants.freshbotUrl, Shadows.shadowOf((WebView) page.findViewById(R.id.commentswebview)).getLastLoadedUrl());
    }
}
