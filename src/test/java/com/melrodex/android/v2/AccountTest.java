/*
 * Runs three signed-in flows against the server from SignIn.server: accepting terms a newly
 * registered user has not yet accepted, sending feedback with a rating, and opening help chat.
 * Each test checks what the screens load and what reaches the server's store. Helpers in the same
 * package sign in, open drawer items and return started activities, while Idle.until polls until a
 * condition holds. Two of the tests rebuild a screen to stand for a rotation and check that an
 * open feedback sheet or a pending file chooser survives it.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Terms acceptance, feedback and help chat from the signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void termsNotYetAcceptedAreShownAndAccepted() throws Exception {
        StandInServer server = SignIn.server();
        // the first home of a user who has just registered
        DashBoardActivity home = Screens.next(RegistrationTest.registered(), DashBoardActivity.class);
        Intent[] terms = new Intent[1];
        // The one-element array lets the lambda store the intent while the test waits for the home
        // to start the terms screen.
        Idle.until(() -> (terms[0] = DraftTest.started(home, TnCActivity.class)) != null);
        String tncUrl = terms[0].getStringExtra("tnc_url");
        // The terms URL must point at the same server, so its page can be read back through
        // Backend.served.
        assertTrue(tncUrl, tncUrl.startsWith(server.baseUrl()));
        TnCActivity tnc = Robolectric.buildActivity(TnCActivity.class, terms[0]).setup().get();
        WebView page = tnc.findViewById(R.id.webview_tnc);
        Idle.until(() -> Shadows.shadowOf(page).getLastLoadedUrl() != null);
        // The web view loads the URL passed in the intent.
        assertTrue(Shadows.shadowOf(page).getLastLoadedUrl().endsWith(tncUrl));
        assertTrue(Backend.served(tncUrl).startsWith("Terms and conditions of Northwind Field Services"));

        // back does not leave the terms unaccepted
        tnc.onBackPressed();
        // Back only shows the accept prompt as a toast, and the screen stays open.
        assertEquals(tnc.getString(R.string.message_accept_tnc), ShadowToast.getTextOfLatestToast());
        assertFalse(tnc.isFinishing());
        // Accepting finishes the screen, and afterwards the stored flag for user4 must be true.
        tnc.findViewById(R.id.button_accept).performClick();
        Idle.until(tnc::isFinishing);
        assertTrue(server.store().find("users", "user_id", "user4").getBoolean("is_tnc_accepted"));
    }

    @Test
    public void feedbackIsSentWithItsRating() throws Exception {
        StandInServer server = SignIn.server();
        DashBoardActivity signedIn = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        // A second home is built from the signed-in home's intent so that recreate can be driven
        // through its controller.
        ActivityController<DashBoardActivity> home = Robolectric.buildActivity(DashBoardActivity.class, signedIn.getIntent()).setup();
        SignIn.drawer(home.get(), R.id.nav_feedback);
        // Runs the pending transaction so the feedback sheet is added before the rebuild.
        home.get().getSupportFragmentManager().executePendingTransactions();
        // the sheet is still up when the home is made again (turned)
        home.recreate();
        home.get().getSupportFragmentManager().executePendingTransactions();
        // After recreate, the sheet is found again by its tag feedback.
        android.view.View sheet = home.get().getSupportFragmentManager().findFragmentByTag("feedback").getView();
        ((RatingBar) sheet.findViewById(R.id.feedback_rating)).setRating(3);
        ((EditText) sheet.findViewById(R.id.edit_feedback)).setText("The trip screens are slow");
        sheet.findViewById(R.id.button_submit_ratings).performClick();
        // The submit completes asynchronously, so the test waits until the store holds an entry.
        Idle.until(() -> server.store().list("feedback").length() > 0);
        JSONObject sent = server.store().list("feedback").getJSONObject(0);
        assertEquals(3, sent.getInt("rating"));
        assertEquals("The trip screens are slow", sent.getString("feedback"));
    }

    @Test
    public void helpChatOpensTheSupportPage() throws Exception {
        StandInServer server = SignIn.server();
        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        SignIn.drawer(home, R.id.nav_help);
        ChatBoatActivity chat = SignIn.opened(home, ChatBoatActivity.class);
        WebView page = chat.findViewById(R.id.commentswebview);
        // The page URL must come from the same server so that its content can be read through
        // Backend.served.
        String url = Shadows.shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl()));
        String help = Backend.served(url);
        assertTrue(help, help.contains("Ask an admin of Northwind Field Services") && help.contains("Asha Rao &lt;asha.rao@northwind.example&gt;"));
        // the page asks for the user's details through its bridge, whose calls come on the web
        // view's own thread: they are handed in on the main thread
        Object bridge = Shadows.shadowOf(page).getJavascriptInterface("JSBridge");
        // The bridge's type is known only at run time, so its method is found and called through
        // reflection.
        java.lang.reflect.Method ask = bridge.getClass().getMethod("freshChatBot", String.class);
        ask.setAccessible(true);
        // Calls the bridge from another thread, as the web view would.
        Thread js = new Thread(() -> {
            try {
                ask.invoke(bridge, "{\"value\":\"true\"}");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        js.start();
        js.join();
        // Nothing has been evaluated before the main looper runs, so the bridge must post its work
        // rather than evaluate on the calling thread.
        assertEquals(null, Shadows.shadowOf(page).getLastEvaluatedJavascript());
        // Running the queued main-thread work evaluates the call to window.initate with the user's
        // id and email.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Shadows.shadowOf(page).getLastEvaluatedJavascript().startsWith("window.initate(\"user3\", \"ravi.menon@northwind.example\""));
        // loaded (the web view tells its client), the page is handed the user's details
        Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // onPageFinished hands the same details to the page again.
        assertTrue(Shadows.shadowOf(page).getLastEvaluatedJavascript().startsWith("window.initate(\"user3\", \"ravi.menon@northwind.example\""));

        // the page's file chooser is open when the screen is made again (turned); cancelling it
        // there leaves the screen up
        Shadows.shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> { }, null);
        ChatBoatActivity again = Robolectric.buildActivity(ChatBoatActivity.class, chat.getIntent()).setup().get();
        // A cancelled result for request code 910 arrives at the rebuilt screen, which must stay
        // open.
        Shadows.shadowOf(again).callOnActivityResult(910, Activity.RESULT_CANCELED, null);
        assertFalse(again.isFinishing());
    }
}
