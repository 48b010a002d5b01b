package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Money requests (advances): the employee asks for one above the policy's warning limit and goes
 * on past the warning, and finds it in their list; the approver approves it for less, which the
 * wallet receives, and rejects another.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyRequestJobsTest extends ReportFlows {

    /** Asks for an advance from the employee's list of money requests. */
    static void request(MoneyRequestsActivity list, String amount, String reason) {
        // Add starts the form for a result; the form is built from that started intent here.
        SignIn.tapMenu(list, R.id.action_add);
        ShadowActivity.IntentForResult form = shadowOf(list).getNextStartedActivityForResult();
        MakeMoneyRequestActivity make = Robolectric.buildActivity(MakeMoneyRequestActivity.class, form.intent).setup().get();
        ((EditText) make.findViewById(R.id.edit_amount)).setText(amount);
        ((EditText) make.findViewById(R.id.edit_reason)).setText(reason);
        make.findViewById(R.id.button_save).performClick();
        // Saving either closes the form at once or shows the policy warning, so waiting on either
        // one covers amounts on both sides of the limit.
        Idle.until(() -> make.isFinishing() || shownDialog() != null);
        // If the form is still open, the warning dialog is what stopped it.
        if (!make.isFinishing()) {
            // the policy's warning: the employee goes on anyway
            shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Idle.until(make::isFinishing);
        }
        // The form's code and intent are handed back to the list as the system would, so the
        // list's handling of the return runs as it does in the app.
        shadowOf(list).receiveResult(form.intent, shadowOf(make).getResultCode(), shadowOf(make).getResultIntent());
    }

    /**
     * The reason is the lookup key, so each request in a test is given a reason of its own.
     */
    JSONObject requestFor(String reason) {
        return server.store().find("money_requests", "reason", reason);
    }

    /** The approver opens the request of that amount from the pending tab of their money requests. */
    MoneyRequestWorkFlowActivity openAsApprover(String amount) {
        // The lists are opened with the "has_role" extra; the first tab is then read as the
        // approver's pending requests.
        MoneyRequestsActivity lists = Robolectric.buildActivity(MoneyRequestsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MoneyRequestsActivity.class).putExtra("has_role", "has_role")).setup().get();
        ViewPager tabs = lists.findViewById(R.id.viewpager);
        // The recycler is taken from the view of the fragment at tab 0.
        RecyclerView pending = ((androidx.fragment.app.FragmentPagerAdapter) tabs.getAdapter()).getItem(0).getView().findViewById(R.id.recycler_expenses);
        Idle.until(() -> pending.getAdapter() != null && pending.getAdapter().getItemCount() > 0);
        // A row is clicked when its amount text ends with a space plus the amount. For example,
        // "7000.00" matches "₹ 7000.00" but not "17000.00". If no row matches, nothing is started
        // and the next line fails.
        for (int i = 0; i < pending.getAdapter().getItemCount(); i++) {
            View row = ReportFlows.row(pending, i);
            if (((android.widget.TextView) row.findViewById(R.id.text_amount)).getText().toString().endsWith(" " + amount)) row.performClick();
        }
        Intent opened = shadowOf(lists).getNextStartedActivityForResult().intent;
        MoneyRequestWorkFlowActivity screen = Robolectric.buildActivity(MoneyRequestWorkFlowActivity.class, opened).setup().get();
        // The action bar becomes visible only once the request has loaded enough to be acted on.
        Idle.until(() -> screen.findViewById(R.id.ll_action).getVisibility() == View.VISIBLE);
        return screen;
    }

    static void act(MoneyRequestWorkFlowActivity screen, String action, String amount) {
        Spinner actions = screen.findViewById(R.id.spinner_action);
        // The spinner entry equal to the action label is selected; with no match, the selection
        // stays as it was.
        for (int i = 0; i < actions.getCount(); i++) if (action.equals(actions.getItemAtPosition(i))) actions.setSelection(i);
        ((EditText) screen.findViewById(R.id.edit_approved_amount)).setText(amount);
        screen.findViewById(R.id.button_submit).performClick();
    }

    @Test
    public void proceedingPastThePolicyWarningClosesItAndSendsTheRequestOnce() throws Exception {
        DashBoardActivity home = signInEmployee();
        MoneyRequestsActivity mine = Robolectric.buildActivity(MoneyRequestsActivity.class,
                fromHome(home, R.string.title_money_req_grid)).setup().get();
        SignIn.tapMenu(mine, R.id.action_add);
        MakeMoneyRequestActivity make = Robolectric.buildActivity(MakeMoneyRequestActivity.class,
                shadowOf(mine).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) make.findViewById(R.id.edit_amount)).setText("6000");
        ((EditText) make.findViewById(R.id.edit_reason)).setText("Client visit advance");
        make.findViewById(R.id.button_save).performClick();
        // 6000 is above the warning limit, so the policy dialog is expected instead of an
        // immediate close.
        Idle.until(() -> shownDialog() != null);
        AlertDialog warning = shownDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.until(make::isFinishing);
        assertFalse("the policy warning is still showing after Proceed", warning.isShowing());
        int sent = 0;
        JSONArray requests = server.store().list("money_requests");
        // Exactly one stored request with this reason shows that Proceed sent the request once and
        // not twice.
        for (int i = 0; i < requests.length(); i++) if ("Client visit advance".equals(requests.getJSONObject(i).optString("reason"))) sent++;
        assertEquals(1, sent);
    }

    @Test
    public void employeeRequestsAdvancesAndApproverApprovesOneAndRejectsAnother() throws Exception {
        DashBoardActivity home = signInEmployee();
        MoneyRequestsActivity mine = Robolectric.buildActivity(MoneyRequestsActivity.class,
                fromHome(home, R.string.title_money_req_grid)).setup().get();
        request(mine, "7000", "Site visit advance");
        request(mine, "800", "Team lunch");
        RecyclerView rows = mine.findViewById(R.id.recycler_money_request);
        // At least two rows, because the list may also hold requests that existed before.
        Idle.until(() -> rows.getAdapter().getItemCount() >= 2);
        assertEquals("Pending", requestFor("Site visit advance").getString("status"));
        assertEquals("user-1", requestFor("Team lunch").getString("approver_id"));

        // The session switches to the admin, and every screen after this point is built fresh as
        // the approver's.
        SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        MoneyRequestWorkFlowActivity advance = openAsApprover("7000.00");
        // 7500 is more than the 7000 requested, so the amount field shows the error and the screen
        // stays open.
        act(advance, "Approve", "7500");
        assertEquals(advance.getString(R.string.amount_cant_be_more_than_requested),
                String.valueOf(((TextInputLayout) advance.findViewById(R.id.til_approved_amount)).getError()));
        assertFalse(advance.isFinishing());
        act(advance, "Approve", "6000");
        Idle.until(advance::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(advance).getResultCode());
        assertEquals("Approved", requestFor("Site visit advance").getString("status"));
        // The wallet receives the approved 6000, not the 7000 that was asked for.
        assertEquals("16000.00", server.store().find("wallets", "wallet_id", "wallet3").getString("balance"));

        MoneyRequestWorkFlowActivity lunch = openAsApprover("800.00");
        // A rejection is sent with an empty amount, and the stored approved amount is expected to
        // start with 0.
        act(lunch, "Reject", "");
        Idle.until(lunch::isFinishing);
        assertEquals("Rejected", requestFor("Team lunch").getString("status"));
        assertTrue(requestFor("Team lunch").getString("approved_amount").startsWith("0"));
    }
}
