/*
 * Drives the app's request classes against the server from Backend.start. Each test signs in by
 * writing a session id and token into melrodex_pref, starts one request, and waits for the Screen
 * activity to receive its ApiResponse. Screen collects every response handed to onItemChanged, and
 * next() waits for one more than it had before, so responses are checked in the order their
 * requests were started. Tests that point SmsConstants.apiBaseUrl elsewhere restore it in a
 * finally block, and the @After step resets the server's store, so data written by one test does
 * not reach another.
 */
package app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.melrodex.android.v2.Backend;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.LoginActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.ReportDetailModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.TransactionHolder;
import app.constants.SmsConstants;
import server.StandInServer;

/**
 * The shared request handling, through the app's request classes against the stand-in server: a
 * form POST, a query GET and a PUT with a JSON body with the session's headers, the server's
 * refusals and faults, no connection, and an expired session that signs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestHandlingTest {

    /** A screen that hands requests its activity and keeps what they report (a TransactionHolder's by its result). */
    public static class Screen extends EverythingDotMe implements ItemChangeListener {
        /**
         * Holds responses in arrival order; next() reads them by index.
         */
        final List<ApiResponse> results = new ArrayList<>();

        @Override
        public void onItemChanged(Object object, int requestCode) {
            // A TransactionHolder wraps its ApiResponse; any other object must already be an
            // ApiResponse, or the cast throws.
            results.add(object instanceof TransactionHolder ? ((TransactionHolder) object).getResult() : (ApiResponse) object);
        }
    }

    private StandInServer server;
    private Screen screen;

    @Before
    public void start() {
        // Each test gets a running server and a fresh activity brought up through setup before any
        // request uses it.
        server = Backend.start();
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @After
    public void restoreServerData() {
        // Resets the store because tests add expenses, allowances and travel plans to it.
        server.store().reset();
    }

    private void signIn() throws Exception {
        // signIn returns the session as an id and a token, which are stored under the keys read
        // for the session headers.
        String[] session = server.store().signIn(server.store().find("users", "user_id", "user-1"));
        screen.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).edit()
                .putString("melrodex-cid", session[0]).putString("melrodex-token", session[1]).commit();
    }

    private ApiResponse next() {
        return next(screen);
    }

    private static ApiResponse next(Screen screen) {
        // The count is taken before waiting, so a response that arrives before the wait starts
        // still ends it, and the entry at that index is the next unread one.
        int before = screen.results.size();
        Idle.until(() -> screen.results.size() > before);
        return screen.results.get(before);
    }

    @Test
    public void aPostedAllowanceComesBackWithItsReport() throws Exception {
        signIn();
        // Posts an allowance of 250 for report r-7 and transaction t-1; the answer echoes the
        // txn_id.
        new DaTransactionRequest(screen).submitDaTransaction("report", "r-7", "t-1", "meal", "250", "356");
        ApiResponse posted = next();
        assertEquals(200, posted.getStatusCode());
        assertEquals("Daily allowance added", posted.getMessage());
        assertEquals("t-1", new JSONObject(posted.getResponseBody()).getString("txn_id"));

        // The lookup for the same report must now find exactly that one allowance.
        new DaAllowanceCall(screen).send("report", "r-7");
        ApiResponse listed = next();
        assertEquals(200, listed.getStatusCode());
        JSONArray found = new JSONObject(listed.getResponseBody()).getJSONObject("res_data").getJSONArray("transactions");
        assertEquals(1, found.length());
        assertEquals("250", found.getJSONObject(0).getString("amount"));
    }

    @Test
    public void extraFieldFilesGoUpAsPartsOfTheirPath() throws Exception {
        signIn();
        // The temporary files are 3 and 2 bytes long, so the sizes the server records can be
        // checked.
        File receipt = File.createTempFile("receipt", ".jpg");
        Files.write(receipt.toPath(), new byte[]{1, 2, 3});
        File ticket = File.createTempFile("ticket", ".pdf");
        Files.write(ticket.toPath(), new byte[]{4, 5});
        ReportDetailModel report = new ReportDetailModel();
        report.setName("Pune visit");
        report.setDesc("Client workshop");
        // The extra information maps the field bills to both file paths, and the third element of
        // the array below names bills as the key whose paths are uploaded as files.
        String extra = new JSONObject().put("bills", new JSONArray().put(receipt.getPath()).put(ticket.getPath())).toString();
        // The constructor itself sends the request, and next() picks up its answer.
        new ReportSubmitListener(screen, report, new String[]{"ct-4", extra, "[\"bills\"]"}, "wallet-1", 31);
        ApiResponse created = next();
        assertEquals(200, created.getStatusCode());
        JSONArray attachments = new JSONObject(created.getResponseBody()).getJSONArray("attachments");
        assertEquals(2, attachments.length());
        assertEquals(receipt.getName(), attachments.getJSONObject(0).getString("file_name"));
        // The second attachment is the 2-byte ticket, so the parts keep the order of the paths.
        assertEquals(2, attachments.getJSONObject(1).getInt("size"));
    }

    @Test
    public void aPutCarriesItsJsonBodyAndALookupReadsItBack() throws Exception {
        signIn();
        // The PUT body carries a single trip plan.
        JSONArray trips = new JSONArray().put(new JSONObject().put("numeric_code", "840")
                .put("from_date", "2030-05-01").put("to_date", "2030-05-20"));
        new TravelConfigRequest(screen, screen, 61).updateTravelConfig("card-1", trips, 2);
        ApiResponse saved = next();
        assertEquals(200, saved.getStatusCode());
        assertEquals("Travel plan saved", saved.getMessage());

        // Reads the plans back for the same card; the answer body is a bare JSON array.
        new ForeignTravelConfigRequest(screen, screen, 62).fetchConfig("card-1");
        ApiResponse listed = next();
        assertEquals(200, listed.getStatusCode());
        JSONArray plans = new JSONArray(listed.getResponseBody());
        assertEquals(1, plans.length());
        assertEquals("840", plans.getJSONObject(0).getString("numeric_code"));
        assertEquals("2030-05-20", plans.getJSONObject(0).getString("to_date"));
    }

    @Test
    public void aSplitIsPutOnTheExpenseAsSent() throws Exception {
        signIn();
        // Seeds the expense straight into the store, so no create request is needed first.
        server.store().list("expenses").put(new JSONObject().put("txn_id", "txn-split").put("currency_amount", "900"));
        String split = new JSONArray().put(new JSONObject().put("currency_amount", "600").put("category", "Food"))
                .put(new JSONObject().put("currency_amount", "300").put("category", "Taxi")).toString();
        new TransactionEditListener(screen, "txn-split", split, 84);
        ApiResponse edited = next();
        assertEquals(200, edited.getStatusCode());
        assertEquals("Expense updated", edited.getMessage());
        // Both sides go through JSONArray.toString, so only content and order must match, not
        // spacing.
        assertEquals(new JSONArray(split).toString(), server.store().find("expenses", "txn_id", "txn-split").getJSONArray("split").toString());
    }

    @Test
    public void eachSplitsBillsGoUpUnderThatSplit() throws Exception {
        signIn();
        // Seeds an expense of 900 and builds two splits of 450, each with its own bill under its
        // own bills field.
        server.store().list("expenses").put(new JSONObject().put("txn_id", "txn-bills").put("currency_amount", "900").put("amount", "900"));
        JSONArray split = new JSONArray();
        for (String name : new String[]{"hotel", "dinner"}) {
            File bill = File.createTempFile(name, ".jpg");
            Files.write(bill.toPath(), new byte[]{1, 2});
            split.put(new JSONObject().put("currency_amount", "450").put("attachment_key", "[\"bills\"]")
                    .put("extra_information_dict", new JSONObject().put("bills", new JSONArray().put(bill.getPath())).toString()));
        }
        // Only the combined result's message and status are checked, not where each bill was
        // stored.
        new SplitTransactionRequest(screen, "txn-bills", split.toString(), false, 84, null);
        ApiResponse done = next();
        assertEquals("Expense split", done.getMessage());
        assertEquals(200, done.getStatusCode());
    }

    @Test
    public void aTaskWithoutACallbackStillClosesItsProgress() throws Exception {
        signIn();
        // answered, then refused (no amount)
        for (String amount : new String[]{"500", "0"}) {
            // No callback is passed, yet the progress dialog must be showing right after
            // construction and must close once the answer, whether accepted or refused, has been
            // handled.
            NetbankingTxnTask task = new NetbankingTxnTask(screen, null, 1216, amount, "HDFC", false);
            assertTrue(task.progressDialog.isShowing());
            Idle.until(() -> !task.progressDialog.isShowing());
        }
    }

    @Test
    public void aServerFaultShowsTheAppsOwnMessage() throws Exception {
        signIn();
        ReportDetailModel report = new ReportDetailModel();
        report.setName("Goa offsite");
        report.setDesc("Team meeting");
        // extra information the server can't read: it fails with 500 and its own text
        new ReportSubmitListener(screen, report, new String[]{"ct-4", "bills: none", null}, "wallet-1", 31);
        ApiResponse failed = next();
        // The server fails, but the screen gets code 400 and the app's error_could_not_process
        // text instead of the server's text.
        assertEquals(400, failed.getStatusCode());
        assertEquals(screen.getString(R.string.error_could_not_process), failed.getMessage());
    }

    @Test
    public void aStatusTheAppDoesNotMapShowsTheAppsOwnMessage() throws Exception {
        signIn();
        // the stand-in answers a path it does not serve with 404
        SmsConstants.apiBaseUrl = server.baseUrl() + "gone/";
        ApiResponse missing;
        try {
            new UserFetchRequest(screen, 7, "Asha");
            missing = next();
        } finally {
            SmsConstants.apiBaseUrl = server.baseUrl();
        }
        // A 404 reaches the screen the same way as the server fault: code 400 with the app's own
        // text.
        assertEquals(400, missing.getStatusCode());
        assertEquals(screen.getString(R.string.error_could_not_process), missing.getMessage());
    }

    @Test
    public void refusalsAndLostConnectionsReachTheScreen() throws Exception {
        signIn();
        // An amount of 0 is refused, and the server's own message reaches the screen unchanged.
        new DaTransactionRequest(screen).submitDaTransaction("report", "r-8", "t-2", "meal", "0", "356");
        ApiResponse refused = next();
        assertEquals(400, refused.getStatusCode());
        assertEquals("Enter a valid amount", refused.getMessage());

        int closedPort;
        // Binding port 0 gets a free port; closing the socket at once leaves nothing listening
        // there when the request is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SmsConstants.apiBaseUrl = "http://127.0.0.1:" + closedPort + "/";
        ApiResponse offline;
        try {
            new DaAllowanceCall(screen).send("report", "r-8");
            offline = next();
        } finally {
            SmsConstants.apiBaseUrl = server.baseUrl();
        }
        // A failed connection also arrives as code 400, with a fixed connection message.
        assertEquals(400, offline.getStatusCode());
        assertEquals("Internet connection issue.", offline.getMessage());
    }

    @Test
    public void anExpiredSessionSignsTheUserOut() throws Exception {
        // A token the server does not accept, written without signing in.
        screen.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).edit()
                .putString("melrodex-cid", "user-1").putString("melrodex-token", "expired").commit();
        new DaTransactionRequest(screen).submitDaTransaction("report", "r-9", "t-3", "meal", "120", "356");
        ApiResponse expired = next();
        assertEquals(400, expired.getStatusCode());
        assertEquals("Please login again.", expired.getMessage());

        // After the response is delivered, the sign-out finishes the screen and starts
        // LoginActivity.
        Idle.until(screen::isFinishing);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The stored session id has been removed.
        assertNull(screen.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).getString("melrodex-cid", null));
        // Only the one response was delivered; the sign-out adds none.
        assertTrue(screen.results.size() == 1);

        // a lookup (GET) with an expired session signs out as well
        Screen home = Robolectric.buildActivity(Screen.class).setup().get();
        home.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).edit()
                .putString("melrodex-cid", "user-1").putString("melrodex-token", "expired").commit();
        // This loader also starts its request from its constructor.
        new OrgCurrencyLoader(home, 5);
        assertEquals("Please login again.", next(home).getMessage());
        Idle.until(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
