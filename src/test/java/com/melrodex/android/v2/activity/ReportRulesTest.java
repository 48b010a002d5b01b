/*
 * Drives the app's report, advance and home screens under Robolectric using the sign-in, expense
 * and store helpers of ReportFlows, and checks each outcome both on screen and in the server's
 * stored JSON records. Each test builds its own data, plays one or more users through the screens,
 * and waits with Idle.until for asynchronous work before asserting. The two static helpers at the
 * end find the pending-items page and a row by its heading, so the last test can poll for them
 * without knowing adapter positions.
 */
package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.fragments.NotificationsFragment;
import com.melrodex.android.v2.fragments.PendingNotificationsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the report and advance jobs rest on: the approver's approved amount (part approval) stays
 * within what was asked; a report with an expense sent back goes back to the employee, editable;
 * the approver the employee picks (where the organisation allows it) is the one it waits on;
 * taking an expense out of a saved report frees it; an advance above the policy's hard limit is
 * refused with no way past; the home's pending items (unsubmitted reports by month) open the
 * reports of the item's month.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest extends ReportFlows {

    @Test
    public void approverMayApproveLessThanAskedButNotMore() throws Exception {
        signInEmployee();
        // Row 0 on the approver screen must be the 1000 fuel expense: 1200 is refused below
        // because it exceeds 1000, and 750 is accepted because it does not.
        String fuel = expense(1000, "Harbour Fuel"), toll = expense(200, "Ring Road Toll");
        submit(openReport(saveReport("Fuel and toll", fuel, toll)));
        // Submission finishes asynchronously, so the test waits for the stored status to read
        // Pending before it reads twf_id from the same record.
        Idle.until(() -> "Pending".equals(stored("reports", "name", "Fuel and toll").optString("status")));
        String twfId = stored("reports", "name", "Fuel and toll").getString("twf_id");

        // The admin account acts as approver, and approverView opens the workflow screen for the
        // id just read.
        SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        ReportWorkFlowActivity screen = approverView(twfId);

        row(screen, 0).findViewById(R.id.text_amount).performClick();
        Idle.until(() -> shownDialog() != null);
        AlertDialog dialog = shownDialog();
        EditText amount = dialog.findViewById(R.id.edittext_approval);
        amount.setText("1200");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The over-asked value only sets an error on the amount box, and the next assertion
        // requires the dialog to stay open.
        assertEquals(screen.getString(R.string.amount_cant_be_more_than_requested), String.valueOf(amount.getError()));
        assertTrue(dialog.isShowing());
        amount.setText("750");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 750 is within the 1000 asked, so the same button now closes the dialog.
        assertFalse(dialog.isShowing());

        pick(screen, 0, "Approve");
        // collectActions yields null while any expense still lacks an action, so with only row 0
        // picked nothing is collected.
        assertNull("every pending expense needs an action", screen.collectActions());
        pick(screen, 1, "Approve");
        JSONArray actions = screen.collectActions();
        // Only the part-approved row carries currency_approved_amount, and the fully approved toll
        // row has no such key.
        assertEquals("750", actions.getJSONObject(0).getString("currency_approved_amount"));
        assertFalse(actions.getJSONObject(1).has("currency_approved_amount"));
    }

    @Test
    public void reportWithAnExpenseSentBackReturnsToTheEmployeeWithItsExpenses() throws Exception {
        signInEmployee();
        String hotel = expense(3000, "Harbour Inn"), cab = expense(350, "City Cabs");
        ReportWorkFlowActivity screen = submittedToTheApprover("Hotel and cab", hotel, cab);
        String reportId = screen.reportDetail.getReport_id();
        pick(screen, 0, "Approve");
        // One expense approved and one sent back with a comment is the mixed case under test.
        pick(screen, 1, "Send Back");
        comment(screen, "Attach the cab receipt");
        screen.findViewById(R.id.button_submit).performClick();
        // The stored records are read only after the screen finishes, which marks the submission
        // as handled.
        Idle.until(screen::isFinishing);

        // A single sent-back expense sends the whole report back, even though the other expense
        // was approved.
        assertEquals("Sent back", stored("reports", "report_id", reportId).getString("status"));
        JSONObject sentBack = stored("expenses", "id", cab);
        assertEquals(reportId, sentBack.getString("report_id"));
        // The sent-back expense stays linked to its report but carries no approval_status.
        assertFalse(sentBack.has("approval_status"));
        signInEmployee();
        // getEditable is compared as the string "true", not as a boolean.
        assertEquals("true", openReport(reportId).reportDetail.getEditable());
    }

    @Test
    public void employeeWhoPicksTheApproverSubmitsToTheOneFound() throws Exception {
        // Meera's user info lets her choose the approver; her two expenses are in the seed
        SignIn.as(SignIn.CHOOSER, SignIn.CHOOSER_PASSWORD);
        awaitWallets();
        ReportActivity screen = openReport(saveReport("Client visit", "exp-5a", "exp-5b"));
        submit(screen);
        // the approver list opens once the dialog's button message is handled (earlier starts are the home's)
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The one-slot array carries the match out of the lambda, which can only capture
        // effectively final locals, and non-matching starts are drained on the way.
        Idle.until(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && SelectApproverActivity.class.getName().equals(next.intent.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        ShadowActivity.IntentForResult choose = started[0];
        // The picker is built from the captured intent, so it gets the extras that the report
        // screen sent.
        SelectApproverActivity approvers = Robolectric.buildActivity(SelectApproverActivity.class, choose.intent).setup().get();
        RecyclerView found = approvers.findViewById(R.id.recycler_approvers);
        // With no search text, exactly one approver is listed.
        Idle.until(() -> found.getAdapter().getItemCount() == 1);
        // a colleague who approves nothing is not found, and the screen says so
        ((EditText) approvers.findViewById(R.id.edit_search)).setText("ravi");
        Idle.until(() -> found.getAdapter().getItemCount() == 0);
        assertTrue(approvers.findViewById(R.id.text_empty).isShown());
        ((EditText) approvers.findViewById(R.id.edit_search)).setText("asha");
        Idle.until(() -> found.getAdapter().getItemCount() == 1);
        row(found, 0).performClick();
        // The picker's result code and intent are handed back to the report screen as the result
        // of the original request.
        shadowOf(screen).receiveResult(choose.intent, shadowOf(approvers).getResultCode(), shadowOf(approvers).getResultIntent());
        Idle.until(screen::isFinishing);
        JSONObject report = stored("reports", "name", "Client visit");
        assertEquals("Pending", report.getString("status"));
        // The stored approver is the one the search found, and both seed expenses went with the
        // report.
        assertEquals("user-1", report.getString("approver_id"));
        assertEquals(2, report.getJSONArray("transactions").length());
    }

    @Test
    public void expenseTakenOutOfASavedReportIsFreeAgain() throws Exception {
        signInEmployee();
        String keep = expense(400, "Harbour Inn"), drop = expense(90, "Kiosk");
        ReportActivity screen = openReport(saveReport("Trimmed", keep, drop));
        // Row 1 is the 90 kiosk expense, and the first item of its overflow menu takes it out of
        // the report.
        row(screen, 1).findViewById(R.id.iv_overflow).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is invoked directly with item 0 instead of tapping a shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        // The total goes from 400 + 90 = 490 to 490 − 90 = 400, so the shown amount ends with "
        // 400.00" once the removal is done.
        Idle.until(() -> ((android.widget.TextView) screen.findViewById(R.id.text_report_amount)).getText().toString().endsWith(" 400.00"));
        assertEquals(1, screen.reportDetail.getTransactionModels().size());
        assertEquals("400.00", stored("reports", "name", "Trimmed").getString("amount"));
        JSONObject freed = stored("expenses", "id", drop);
        // The freed expense has no report_id and is Unsubmitted again, so it can go into another
        // report.
        assertFalse(freed.has("report_id"));
        assertEquals("Unsubmitted", freed.getString("status"));
    }

    @Test
    public void advanceAboveTheHardLimitIsRefusedWithNoWayPast() throws Exception {
        signInEmployee();
        MoneyRequestsActivity list = Robolectric.buildActivity(MoneyRequestsActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_add);
        // The add action on the advances list starts the request form for a result, and the form
        // is built from that started intent.
        MakeMoneyRequestActivity make = Robolectric.buildActivity(MakeMoneyRequestActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) make.findViewById(R.id.edit_amount)).setText("60000");
        ((EditText) make.findViewById(R.id.edit_reason)).setText("Relocation");
        // The refusal dialog appears only because the entered amount is above the hard limit.
        make.findViewById(R.id.button_save).performClick();
        Idle.until(() -> shownDialog() != null);
        AlertDialog dialog = shownDialog();
        assertEquals("Edit Money Request", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The only way on is Edit Money Request; the negative button is gone, so there is no
        // choice to submit anyway.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After choosing edit the form stays open, and no money request with this reason reached
        // the server.
        assertFalse(make.isFinishing());
        assertNull(server.store().find("money_requests", "reason", "Relocation"));
    }

    @Test
    public void pendingItemsOpenTheReportsOfTheirMonth() throws Exception {
        // signInEmployee returns the home screen, which is later used to open Alerts and to read
        // the activities it starts.
        DashBoardActivity home = signInEmployee();
        saveReport("Fuel one", expense(100, "Harbour Fuel"));
        saveReport("Fuel two", expense(120, "Harbour Fuel"));
        // Writing April into date and created_on of the stored record moves the third report to
        // another month, leaving two saved reports in the current month.
        stored("reports", "report_id", saveReport("April fuel", expense(100, "Harbour Fuel")))
                .put("date", "2026-04-02").put("created_on", "2026-04-02 10:00:00");

        // the home's pending items, pulled to refresh: this month's two saved reports, April's one
        home.openMenuItemByTitle("Alerts");
        Idle.until(() -> pendingTab() != null && pendingTab().getView() != null);
        PendingNotificationsFragment pending = pendingTab();
        // onRefresh is called directly so the items are reloaded after the reports were saved.
        pending.onRefresh();
        RecyclerView items = pending.getView().findViewById(R.id.rv_items);
        // The title comes from the same plural string with a count of 2, so it matches the current
        // month's item and not April's single report.
        String twoReports = home.getString(R.string.text_pending_module_plural, 2, "report");
        Idle.until(() -> item(items, twoReports) != null);
        item(items, twoReports).findViewById(R.id.rl_root).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Other activities started by home are skipped until the reports screen's intent comes up.
        while (!ReportsNewActivity.class.getName().equals(opened.getComponent().getClassName()))
            opened = shadowOf(home).getNextStartedActivity();

        ReportsNewActivity lists = Robolectric.buildActivity(ReportsNewActivity.class, opened).setup().get();
        // The pager's first page holds the saved reports list.
        RecyclerView saved = ((androidx.fragment.app.FragmentPagerAdapter) ((androidx.viewpager.widget.ViewPager)
                lists.findViewById(R.id.viewpager)).getAdapter()).getItem(0).getView().findViewById(R.id.recycler_expenses);
        // Exactly two rows means only the current month's reports are listed, and the loop then
        // confirms that April fuel is not among them.
        Idle.until(() -> saved.getAdapter() != null && saved.getAdapter().getItemCount() == 2);
        for (int i = 0; i < saved.getAdapter().getItemCount(); i++)
            assertFalse(((android.widget.TextView) row(saved, i).findViewById(R.id.text_name)).getText().toString().contains("April fuel"));
    }

    static PendingNotificationsFragment pendingTab() {
        // Returning null until the notifications fragment exists and is attached lets callers poll
        // this method inside Idle.until.
        if (NotificationsFragment.instance == null || !NotificationsFragment.instance.isAdded()) return null;
        for (Fragment page : NotificationsFragment.instance.getChildFragmentManager().getFragments())
            if (page instanceof PendingNotificationsFragment) return (PendingNotificationsFragment) page;
        return null;
    }

    /**
     * Returns the first row whose tv_head text equals title; it returns null when there is no
     * adapter, no rows or no match, so Idle.until can poll it.
     */
    static View item(RecyclerView items, String title) {
        for (int i = 0; items.getAdapter() != null && i < items.getAdapter().getItemCount(); i++) {
            View row = row(items, i);
            // A row that is not laid out can come back null, and such a row is skipped.
            android.widget.TextView head = row == null ? null : row.findViewById(R.id.tv_head);
            if (head != null && title.contentEquals(head.getText())) return row;
        }
        return null;
    }
}
