/*
 * Tests that drive the report screens under Robolectric against the shared test server, signed in
 * as the employee or as the admin approver, and check both what the screens show and the JSON
 * records the server stores. Each test builds its fixtures with the inherited helpers (expense,
 * saveReport, openReport, submit, approverView, comment, pick, row), waits on asynchronous replies
 * with Idle.until, and reads results back through stored(). A screen started for a result is built
 * here from the intent its launcher recorded, because Robolectric only records a started activity
 * and does not run it. Its result is then handed back with receiveResult. The inherited @After
 * hook resets the server's data after each test.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Backend;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.models.TransactionModelNew;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The report jobs, each from a signed-in employee (Ravi) or approver (Asha) against the stand-in
 * server: a report made of chosen expenses and grown by another; its submission after the
 * organisation's confirmation, and an empty one refused; the approver's actions with the comment
 * the workflow asks for, its track; an expense taken out by the one the report waits on; a saved
 * report deleted from its row's menu; the requestor's recall; the summary and the PDF.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest extends ReportFlows {

    /**
     * The empty name is tried first, so the form's own validation is seen before any request. The
     * report starts with the taxi alone and grows through the picker to 300 + 120.5 = 420.50.
     */
    @Test
    public void employeeCreatesReportFromChosenExpensesThenAddsAnother() throws Exception {
        signInEmployee();
        String taxi = expense(300, "City Cabs"), lunch = expense(120.5, "Blue Tokai Cafe");

        // create("") leaves the name field empty, so the click below must put the required-name
        // error on the TextInputLayout and keep the form open.
        CreateReportActivity form = create("", taxi);
        form.findViewById(R.id.button_next).performClick();
        assertEquals(form.getString(R.string.error_report_name_required),
                String.valueOf(((TextInputLayout) form.findViewById(R.id.til_report_name)).getError()));
        ((EditText) form.findViewById(R.id.edit_name)).setText("Pune site visit");
        form.findViewById(R.id.button_next).performClick();
        // Saving waits on the server's reply and the form finishes only after it, so the result
        // code and the report id are read after this wait.
        Idle.until(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String reportId = shadowOf(form).getResultIntent().getStringExtra("report");
        // The stored report keeps expense ids as a JSON array, so with one expense it serialises
        // as a one-element array holding the taxi's id.
        assertEquals("[\"" + taxi + "\"]", stored("reports", "report_id", reportId).getJSONArray("transactions").toString());

        // the report takes the second expense from the expense picker
        ReportActivity screen = openReport(reportId);
        screen.findViewById(R.id.button_add_expense).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // The picker was started for a result by the report screen and is built from that recorded
        // intent. Its selection is set on the row models directly rather than by tapping rows.
        SelectExpensesActivity picker = Robolectric.buildActivity(SelectExpensesActivity.class, pick.intent).setup().get();
        Idle.until(() -> picker.transactions != null && !picker.transactions.isEmpty());
        // Only the lunch row ends up selected and every other row is cleared, so the done action
        // returns a single id.
        for (TransactionModelNew row : picker.transactions) row.setSelected(lunch.equals(row.getTxn_id()));
        shadowOf(picker).clickMenuItem(R.id.action_done);
        // Delivering the picker's result to the report screen is what sends its add-expense
        // request.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // the screen shows the amount of the server's saved report
        Idle.until(() -> ((TextView) screen.findViewById(R.id.text_report_amount)).getText().toString().endsWith("420.50"));
        // Two models, the taxi and the lunch: 300 + 120.5 gives the 420.50 awaited above.
        assertEquals(2, screen.reportDetail.getTransactionModels().size());
        // The server stores the amount as a two-decimal string, and the added expense now carries
        // the report's id.
        assertEquals("420.50", stored("reports", "report_id", reportId).getString("amount"));
        assertEquals(reportId, stored("expenses", "id", lunch).getString("report_id"));
    }

    /**
     * Two reports are tried. One holding an expense turns Pending with approver "user-1". One with
     * no expenses is refused with a toast after the confirmation, stays open and stays Saved.
     */
    @Test
    public void employeeSubmitsAfterConfirmationAndAnEmptyReportIsRefused() throws Exception {
        signInEmployee();
        String hotel = expense(2500, "Harbour Inn");
        ReportActivity screen = openReport(saveReport("Hotel stay", hotel));
        submit(screen);
        Idle.until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject report = stored("reports", "name", "Hotel stay");
        assertEquals("Pending", report.getString("status"));
        assertEquals("user-1", report.getString("approver_id"));

        // saveReport with no ids passes an empty JSON array as the form's ids extra.
        ReportActivity empty = openReport(saveReport("Nothing yet"));
        submit(empty);
        // submit() still waits for the confirmation dialog and accepts it. The refusal comes
        // afterwards, as this toast.
        Idle.until(() -> "Add an expense to the report before submitting it".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(empty.isFinishing());
        assertEquals("Saved", stored("reports", "name", "Nothing yet").getString("status"));
    }


    /**
     * The approver reaches the report through the pending tab, approves the first row and rejects
     * the second. Submitting without a comment is refused. With a comment the report ends Approved
     * for the flight's 5200.00 alone, and the meal is marked rejected.
     */
    @Test
    public void approverApprovesWithCommentAndFollowsTheTrack() throws Exception {
        signInEmployee();
        String flight = expense(5200, "Northwind Air"), meal = expense(640, "Harbour Grill");
        submit(openReport(saveReport("Client visit", flight, meal)));
        Idle.until(() -> "Pending".equals(stored("reports", "name", "Client visit").optString("status")));

        SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        // The "admin" extra opens the approver's report lists; the first page of the pager is read
        // as the pending list.
        ReportsNewActivity lists = Robolectric.buildActivity(ReportsNewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReportsNewActivity.class).putExtra("admin", true)).setup().get();
        androidx.viewpager.widget.ViewPager tabs = lists.findViewById(R.id.viewpager);
        RecyclerView pending = ((androidx.fragment.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView().findViewById(R.id.recycler_expenses);
        Idle.until(() -> pending.getAdapter() != null && pending.getAdapter().getItemCount() > 0);
        // Each row is laid out through row() before it is read, because a RecyclerView only binds
        // the rows it lays out. The row whose name contains "(Client visit)" is tapped.
        for (int i = 0; i < pending.getAdapter().getItemCount(); i++) {
            View row = row(pending, i);
            if (((android.widget.TextView) row.findViewById(R.id.text_name)).getText().toString().contains("(Client visit)")) row.performClick();
        }
        // The tap starts the workflow screen for a result; its component is checked before the
        // screen is built from that intent.
        Intent opened = shadowOf(lists).getNextStartedActivityForResult().intent;
        assertEquals(ReportWorkFlowActivity.class.getName(), opened.getComponent().getClassName());
        ReportWorkFlowActivity screen = Robolectric.buildActivity(ReportWorkFlowActivity.class, opened).setup().get();
        View submit = screen.findViewById(R.id.button_submit);
        // The submit button is shown only once the workflow and its actions have loaded, so this
        // wait keeps the clicks below from landing on an unready screen.
        Idle.until(() -> submit.getVisibility() == View.VISIBLE);

        // pick() chooses the action in the row's spinner and waits until the row's model holds it.
        pick(screen, 0, "Approve");
        pick(screen, 1, "Reject");
        submit.performClick();
        // The toast is read without a wait, so with one row rejected and no comment yet, the
        // refusal is shown at once on the click.
        assertEquals("This report needs a comment to continue in the workflow.", String.valueOf(ShadowToast.getTextOfLatestToast()));

        // comment() goes through AddCommentActivity and waits until the report is marked
        // commented; only then does the second submit go through.
        comment(screen, "The dinner is not reimbursable");
        submit.performClick();
        Idle.until(screen::isFinishing);

        JSONObject report = stored("reports", "name", "Client visit");
        assertEquals("Approved", report.getString("status"));
        // Only the approved flight counts: 5200 of the 5200 + 640 = 5840 requested.
        assertEquals("5200.00", report.getString("approved_amount"));
        assertEquals("rejected", stored("expenses", "id", meal).getString("approval_status"));

        // the requestor follows the track of the finished workflow
        Intent track = new Intent(RuntimeEnvironment.getApplication(), ReportWorkFlowActivity.class)
                .putExtra("id", report.getString("report_id")).putExtra("employee", true);
        // The requestor's view opens by report id with the "employee" flag, where the approver's
        // opens by twf_id with "edit".
        ReportWorkFlowActivity mine = Robolectric.buildActivity(ReportWorkFlowActivity.class, track).setup().get();
        Idle.until(() -> mine.reportDetail != null);
        shadowOf(mine).clickMenuItem(R.id.action_track);
        // The track menu item starts the track screen with its data as a parcelable list under
        // "Track". The states of the first workflow's cycles are read from it.
        Intent trackScreen = shadowOf(mine).getNextStartedActivity();
        java.util.ArrayList<com.melrodex.models.TrackWorkFlowModel> cycles = trackScreen.getParcelableArrayListExtra("Track");
        java.util.List<String> states = new java.util.ArrayList<>();
        for (com.melrodex.models.TrackStateModel state : cycles.get(0).getCycles()) states.add(state.getState());
        // A single approval step gives three states in order: the request, the action taken, and
        // completion.
        assertEquals(java.util.Arrays.asList("requestor", "action taken", "Completed"), states);
    }

    /**
     * Two comments are added through the app, then read back the way the comments page's script
     * fetches them, with the page's load and its script call played by hand.
     */
    @Test
    public void commentsAddedFromTheAppAreListedOnTheCommentsPage() throws Exception {
        signInEmployee();
        String taxi = expense(300, "City Cabs"), lunch = expense(120.5, "Blue Tokai Cafe");
        ReportWorkFlowActivity screen = submittedToTheApprover("Chennai client visit", taxi, lunch);
        comment(screen, "Which client was it?");
        comment(screen, "Attach the cab bill");
        // an expense's comment icon opens the comments page
        row(screen, 0).findViewById(R.id.iv_comment_exp).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CommentsActivity.class.getName(), opened.getComponent().getClassName());
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, opened).setup().get();
        android.webkit.WebView page = comments.findViewById(R.id.commentswebview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page is loaded from the test server, and the served page defines window.initWebView,
        // the function the app calls once the page has loaded.
        assertTrue(url, url.startsWith(server.baseUrl()));
        assertTrue(Backend.served(url).contains("window.initWebView = function (json)"));
        // loaded (the web view tells its client), the page is handed the workflow and the session,
        // and its script asks the server for that workflow's comments with them
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        String call = shadowOf(page).getLastEvaluatedJavascript();
        // The argument is the text between the call's first '(' and last ')'. It is a JSON string
        // literal, so JSONTokener yields the inner text, which is then parsed as the object
        // holding pageData and hData.
        JSONObject data = new JSONObject((String) new org.json.JSONTokener(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'))).nextValue());
        // The comments path is resolved against the page's URL. The request sends the MELRODEX-CID
        // and MELRODEX-TOKEN headers with hData's id and t_id, as the page's script would.
        JSONArray listed = new JSONObject(Backend.served(new java.net.URL(new java.net.URL(url), "workflow/v1/comment/?id="
                + data.getJSONObject("pageData").getString("twf_id")).toString(), "MELRODEX-CID", data.getJSONObject("hData").getString("id"),
                "MELRODEX-TOKEN", data.getJSONObject("hData").getString("t_id"))).getJSONArray("res_data");
        // The list comes newest first, so the second comment is at index 0, written by the
        // signed-in approver.
        assertEquals(2, listed.length());
        assertEquals("Asha Rao", listed.getJSONObject(0).getJSONObject("created_by").getString("name"));
        assertEquals("Attach the cab bill", listed.getJSONObject(0).getString("comment"));
        assertEquals("Which client was it?", listed.getJSONObject(1).getString("comment"));
    }

    /**
     * The admin is both the requestor and the only approver, so she may change her own pending
     * report. Deleting the 300 lunch leaves 2500.00, the report stays Pending with edited_by
     * "user-1", and the lunch goes back to Unsubmitted.
     */
    @Test
    public void anAdminWhoseOwnReportWaitsOnThemTakesAnExpenseOutOfIt() throws Exception {
        SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        awaitWallets();
        // her meals wallet is the one the report form picks
        String dinner = expense("user-1", "wallet-2", 2500, "Harbour Grill"), lunch = expense("user-1", "wallet-2", 300, "Blue Tokai Cafe");
        String reportId = saveReport("Board meeting", dinner, lunch);
        submit(openReport(reportId));
        Idle.until(() -> "Pending".equals(stored("reports", "report_id", reportId).optString("status")));

        // the organisation's only approver: the report waits on Asha, its requestor, who may change it
        ReportWorkFlowActivity screen = approverView(stored("reports", "report_id", reportId).getString("twf_id"));
        // This first call lays out and binds row 1 so its spinner exists before the frame below
        // passes.
        row(screen, 1);
        // a frame passes before the tap, as on a device: the rows' action spinners report their first selection
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        row(screen, 1).findViewById(R.id.image_delete).performClick();
        // Deleting a row asks for confirmation first; its positive button sends the removal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the stand-in writes the report's expenses, then its amount: both are awaited
        Idle.until(() -> stored("reports", "report_id", reportId).optJSONArray("transactions").length() == 1
                && "2500.00".equals(stored("reports", "report_id", reportId).optString("amount")));
        JSONObject report = stored("reports", "report_id", reportId);
        assertEquals("2500.00", report.getString("amount"));
        assertEquals("Pending", report.getString("status"));
        assertEquals("user-1", report.getString("edited_by"));
        assertEquals("Unsubmitted", stored("expenses", "id", lunch).getString("status"));
        // The screen reloads the report and ends with the single remaining row.
        Idle.until(() -> screen.reportDetail.getTransactionModels().size() == 1);
    }

    /**
     * The report's "Attach trips" lists the trips of the employee's approved travel requests; Attach
     * with none ticked is refused, the two ticked are saved on the report and held by it, and the
     * list no longer offers them.
     */
    @Test
    public void employeeAttachesTwoTripsToTheReport() throws Exception {
        // Two travel requests with status Approved are created before the employee signs in. Each
        // has one trip, and those trip ids become the report's trip_ids in this order.
        String audit = TravelFlows.trf("Pune plant audit", "Approved"), visit = TravelFlows.trf("Chennai client visit", "Approved");
        signInEmployee();
        String reportId = saveReport("Site trip", expense(800, "Northwind Rail"));
        ReportActivity screen = openReport(reportId);
        AttachTripsActivity attach = attachTrips(screen);
        RecyclerView trips = attach.findViewById(R.id.recycler_payments);
        // Only the two trips of the approved requests are listed.
        Idle.until(() -> trips.getAdapter().getItemCount() == 2);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) names.add(((TextView) row(trips, i).findViewById(R.id.text_trfs_name)).getText().toString());
        assertEquals(java.util.Arrays.asList("Pune plant audit", "Chennai client visit"), names);
        // the trips' statuses, asked for beside the list, are kept apart from it
        Idle.until(() -> attach.statuses.size() == 4);

        // With nothing ticked, Attach shows a toast and the screen stays open.
        attach.findViewById(R.id.button_attach).performClick();
        assertEquals("No trip selected.", ShadowToast.getTextOfLatestToast());
        assertFalse(attach.isFinishing());
        row(trips, 0).findViewById(R.id.checkbox_show_selected).performClick();
        row(trips, 1).findViewById(R.id.checkbox_show_selected).performClick();
        attach.findViewById(R.id.button_attach).performClick();
        assertTrue(attach.isFinishing());
        // Handing the attach screen's result to the report screen is what saves the trips on the
        // report.
        shadowOf(screen).receiveResult(attach.getIntent(), shadowOf(attach).getResultCode(), shadowOf(attach).getResultIntent());

        Idle.until(() -> stored("reports", "report_id", reportId).has("trip_ids"));
        java.util.List<String> ids = new java.util.ArrayList<>();
        // Each request's first travel_requests entry gives its tr_id, in the order audit then
        // visit, which must match trip_ids exactly.
        for (String trf : new String[]{audit, visit}) ids.add(stored("trfs", "trf_id", trf).getJSONArray("travel_requests").getJSONObject(0).getString("tr_id"));
        assertEquals(new JSONArray(ids).toString(), stored("reports", "report_id", reportId).getJSONArray("trip_ids").toString());
        for (String trf : new String[]{audit, visit})
            assertEquals(reportId, stored("trfs", "trf_id", trf).getJSONArray("travel_requests").getJSONObject(0).getString("report_id"));
        // Both trips are now held by the report, so a second opening lists none and shows the
        // no-data layout.
        AttachTripsActivity again = attachTrips(screen);
        Idle.until(() -> again.findViewById(R.id.NoData_Layout).isShown());
    }

    /** The report menu's "Attach trips", as it opens. */
    private static AttachTripsActivity attachTrips(ReportActivity screen) {
        // The menu item starts the attach screen for a result; the screen is built from that
        // recorded intent. It is used twice, to attach and to check the list again.
        shadowOf(screen).clickMenuItem(R.id.action_attach_trips);
        return Robolectric.buildActivity(AttachTripsActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The requestor's view of their submitted report (as the report list opens it). */
    ReportWorkFlowActivity requestorView(String reportId) {
        // Opens by report id with the "employee" flag and returns only once the report's details
        // have arrived.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportWorkFlowActivity.class)
                .putExtra("id", reportId).putExtra("employee", true);
        ReportWorkFlowActivity screen = Robolectric.buildActivity(ReportWorkFlowActivity.class, intent).setup().get();
        Idle.until(() -> screen.reportDetail != null);
        return screen;
    }

    /** Submits the saved report and opens the requestor's view of it once it waits for approval. */
    ReportWorkFlowActivity submittedView(String reportId) throws Exception {
        // The wait on Pending makes sure the workflow exists before the requestor's view asks for
        // it.
        submit(openReport(reportId));
        Idle.until(() -> "Pending".equals(stored("reports", "report_id", reportId).optString("status")));
        return requestorView(reportId);
    }

    /** The summary that the requestor's view opens from its menu. */
    static ReportSummaryActivity summary(ReportWorkFlowActivity screen) {
        // The summary is started without a result, so it is built from the next started activity.
        shadowOf(screen).clickMenuItem(R.id.action_summary);
        return Robolectric.buildActivity(ReportSummaryActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /**
     * A saved report is removed through its row's menu: the row's menu view and the delete_report
     * item go to MoneyJobs.menu, and the confirmation is accepted.
     */
    @Test
    public void employeeDeletesASavedReportFromItsRowMenu() throws Exception {
        signInEmployee();
        String reportId = saveReport("Cancelled visit", expense(450, "City Cabs"));
        // Without the "admin" extra these are the employee's own lists, whose first page holds the
        // saved report.
        ReportsNewActivity lists = Robolectric.buildActivity(ReportsNewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReportsNewActivity.class)).setup().get();
        RecyclerView saved = ((androidx.fragment.app.FragmentPagerAdapter) ((androidx.viewpager.widget.ViewPager)
                lists.findViewById(R.id.viewpager)).getAdapter()).getItem(0).getView().findViewById(R.id.recycler_expenses);
        Idle.until(() -> saved.getAdapter() != null && saved.getAdapter().getItemCount() > 0);
        for (int i = 0; i < saved.getAdapter().getItemCount(); i++) {
            View row = row(saved, i);
            // the row's menu (Submit, Delete) opens; Delete asks first
            if (((TextView) row.findViewById(R.id.text_name)).getText().toString().contains("Cancelled visit"))
                com.melrodex.android.v2.money.MoneyJobs.menu(row.findViewById(R.id.action_edit_request), R.id.delete_report);
        }
        // shownDialog() skips progress dialogs, so the positive button clicked here is the delete
        // confirmation's.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // find returns null once the record is gone, which ends the wait.
        Idle.until(() -> stored("reports", "report_id", reportId) == null);
    }

    @Test
    public void requestorRecallsAReportThatWaitsForApproval() throws Exception {
        signInEmployee();
        String reportId = saveReport("Recalled trip", expense(900, "Northwind Rail"));
        ReportWorkFlowActivity screen = submittedView(reportId);
        // Recall sends the pending report back; the screen finishes and the report's status
        // returns to Saved.
        shadowOf(screen).clickMenuItem(R.id.action_recall);
        Idle.until(screen::isFinishing);
        assertEquals("Saved", stored("reports", "report_id", reportId).getString("status"));
        // back in the employee's hands, it can be changed and submitted again
        assertEquals("true", openReport(reportId).reportDetail.getEditable());
    }

    /**
     * The summary's total and cash total both end in 1500 + 250.25 = 1750.25. The PDF request
     * makes the server store the file in its seed under report_pdfs, keyed by the report id plus
     * ".pdf".
     */
    @Test
    public void requestorSeesTheSummaryAndGetsThePdf() throws Exception {
        signInEmployee();
        String reportId = saveReport("Summary trip", expense(1500, "Harbour Inn"), expense(250.25, "City Cabs"));
        ReportWorkFlowActivity screen = submittedView(reportId);
        ReportSummaryActivity summary = summary(screen);
        assertTrue(((android.widget.TextView) summary.findViewById(R.id.text_total)).getText().toString().endsWith(" 1750.25"));
        assertTrue(((android.widget.TextView) summary.findViewById(R.id.text_total_cash)).getText().toString().endsWith(" 1750.25"));

        shadowOf(screen).clickMenuItem(R.id.action_pdf);
        // optJSONObject returns null while report_pdfs is absent, so the wait can poll before the
        // first PDF is written instead of throwing.
        Idle.until(() -> server.store().seed().optJSONObject("report_pdfs") != null
                && server.store().seed().optJSONObject("report_pdfs").has(reportId + ".pdf"));
        // The stored content must begin with the PDF file header "%PDF".
        assertTrue(server.store().seed().getJSONObject("report_pdfs").getString(reportId + ".pdf").startsWith("%PDF"));
        // no PDF viewer here: the app offers the online viewer
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "do you want to open pdf through google drive".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void theSummaryShowsAReportOfMillionsToThePaisa() throws Exception {
        signInEmployee();
        // A single expense of 1234567.89 must appear in the summary in full, every digit shown
        // with two decimals.
        String reportId = saveReport("Plant audit", expense(1234567.89, "Northwind Air"));
        ReportWorkFlowActivity screen = submittedView(reportId);
        // the cycles come with the history reply that follows the report's own
        Idle.until(() -> !screen.controller.getReportSummary().getCycles().isEmpty());
        ReportSummaryActivity summary = summary(screen);
        assertTrue(((TextView) summary.findViewById(R.id.text_total)).getText().toString().endsWith(" 1234567.89"));
        assertTrue(((TextView) summary.findViewById(R.id.text_total_cash)).getText().toString().endsWith(" 1234567.89"));
        // the requester's state in the cycle shows the requested amount
        View requester = ((android.view.ViewGroup) row((RecyclerView) summary.findViewById(R.id.recylcer_cycle), 0).findViewById(R.id.ll_state)).getChildAt(0);
        assertTrue(((TextView) requester.findViewById(R.id.amount)).getText().toString().endsWith(" 1234567.89"));
    }
}
