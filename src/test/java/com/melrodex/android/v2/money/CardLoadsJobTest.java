package com.melrodex.android.v2.money;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.CardLoadAdminNewActivity;
import com.melrodex.android.v2.activity.CardLoadRequestActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.EmployeeDetailActivity;
import com.melrodex.android.v2.activity.EmployeesActivity;
import com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.MoneyRequestFragment;
import com.melrodex.models.CurrencyModel;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card loads: an admin requests two on an employee's wallet, finds them in the admin home's card
 * loads' Initiated tab, approves one and finds it in the history.
 */
@RunWith(RobolectricTestRunner.class)
public class CardLoadsJobTest extends MoneyJobs {

    private final StandInServer server = SignIn.server();

    /** From the admin home's drawer: Employees, Ravi, his wallets, the Field wallet's Load. */
    private CardLoadRequestActivity loadForm(DashBoardActivity home) {
        MoneyJobs.drawer(home, R.id.nav_employees);
        EmployeesActivity employees = MoneyJobs.opened(home, EmployeesActivity.class);
        RecyclerView people = employees.findViewById(R.id.recycler_employees);
        Idle.until(() -> people.getAdapter().getItemCount() > 1);
        MoneyJobs.row(people, R.id.text_name, "Ravi Menon").performClick();
        EmployeeDetailActivity ravi = MoneyJobs.opened(employees, EmployeeDetailActivity.class);
        ravi.findViewById(R.id.ll_wallets).performClick();
        ReusablePlaceholderActivity wallets = MoneyJobs.opened(ravi, ReusablePlaceholderActivity.class);
        RecyclerView list = wallets.findViewById(R.id.recycler_wallet);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        MoneyJobs.menu(MoneyJobs.row(list, R.id.text_wallet_name, "Field wallet").findViewById(R.id.action_edit_request), R.id.load);
        return MoneyJobs.opened(wallets, CardLoadRequestActivity.class);
    }

    /** Requests a load of the amount on Ravi's Field wallet with the admin's password. */
    private void requestLoad(DashBoardActivity home, String amount, String comment) {
        CardLoadRequestActivity form = loadForm(home);
        ((EditText) form.findViewById(R.id.edit_amount)).setText(amount);
        ((EditText) form.findViewById(R.id.edit_password)).setText(SignIn.ADMIN_PASSWORD);
        ((EditText) form.findViewById(R.id.edit_comment)).setText(comment);
        form.findViewById(R.id.button_ok).performClick();
        Idle.until(form::isFinishing);
    }

    @Test
    public void loadRequestsAreInitiatedThenOneIsApprovedAndKeptInTheHistory() throws Exception {
        DashBoardActivity home = MoneyJobs.adminHome();
        CardLoadRequestActivity form = loadForm(home);
        int requestsBefore = server.store().list("card_load_requests").length();
        ((EditText) form.findViewById(R.id.edit_amount)).setText("2500");
        form.findViewById(R.id.button_ok).performClick();
        assertEquals(form.getString(R.string.error_field_required), ((TextInputLayout) form.findViewById(R.id.til_password)).getError().toString());
        assertEquals(requestsBefore, server.store().list("card_load_requests").length());
        ((EditText) form.findViewById(R.id.edit_password)).setText(SignIn.ADMIN_PASSWORD);
        ((EditText) form.findViewById(R.id.edit_comment)).setText("Site visit");
        form.findViewById(R.id.button_ok).performClick();
        Idle.until(form::isFinishing);
        requestLoad(home, "5000", "Conference travel");
        assertEquals("2500", server.store().list("card_load_requests").getJSONObject(requestsBefore).getJSONObject("object_data").getString("req_amt"));
        assertEquals("5000", server.store().list("card_load_requests").getJSONObject(requestsBefore + 1).getJSONObject("object_data").getString("req_amt"));

        String request = server.store().list("card_load_requests").getJSONObject(requestsBefore + 1).getString("resource_id");
        JSONObject wallet = server.store().find("wallets", "wallet_id", "wallet3");
        double balanceBefore = wallet.getDouble("balance");

        // the admin approves it from the admin home's card loads, part of the amount
        RecyclerView grid = home.findViewById(R.id.recycler_employee_home);
        MoneyJobs.row(grid, R.id.header, home.getString(R.string.title_load_req_grid)).performClick();
        CardLoadAdminNewActivity loads = MoneyJobs.opened(home, CardLoadAdminNewActivity.class);
        ViewPager pages = loads.findViewById(R.id.viewpager);
        // the Initiated tab lists both requests the admin made, newest first, for Ravi's wallet
        MoneyJobs.laidOut(loads.getWindow().getDecorView());
        View initiatedTab = ((TabPagerAdapter) pages.getAdapter()).getItem(0).getView();
        RecyclerView initiated = initiatedTab.findViewById(R.id.recycler_expenses);
        Idle.until(() -> initiated.getAdapter() != null && initiated.getAdapter().getItemCount() == 2);
        assertEquals("2 Items", ((TextView) initiatedTab.findViewById(R.id.count)).getText().toString());
        String currency = CurrencyModel.getDefaultCurrencyText(loads);
        for (String amount : new String[]{"5000", "2500"}) {
            View row = MoneyJobs.row(initiated, R.id.text_amount, currency + " " + amount);
            assertEquals("Ravi Menon", ((TextView) row.findViewById(R.id.requestor)).getText().toString());
            assertEquals(loads.getString(R.string.text_wallet_name, "Field wallet"), ((TextView) row.findViewById(R.id.text_wallet)).getText().toString());
            assertEquals("Pending", ((TextView) row.findViewById(R.id.text_stat)).getText().toString());
        }
        pages.setCurrentItem(1);
        MoneyJobs.laidOut(loads.getWindow().getDecorView());
        RecyclerView pending = ((MoneyRequestFragment) ((TabPagerAdapter) pages.getAdapter()).getItem(1)).getView().findViewById(R.id.recycler_expenses);
        Idle.until(() -> pending.getAdapter() != null && pending.getAdapter().getItemCount() > 0);
        MoneyJobs.row(pending, R.id.requestor, "Asha Rao").performClick();
        Intent workflow = MoneyJobs.started(loads, MoneyRequestWorkFlowActivity.class);
        MoneyRequestWorkFlowActivity approval = Robolectric.buildActivity(MoneyRequestWorkFlowActivity.class, workflow).setup().get();
        Spinner action = approval.findViewById(R.id.spinner_action);
        Idle.until(() -> approval.findViewById(R.id.ll_action).getVisibility() == View.VISIBLE);
        action.setSelection(1);
        assertEquals("Approve", action.getSelectedItem());
        EditText approved = approval.findViewById(R.id.edit_approved_amount);
        approved.setText("6000");
        approval.findViewById(R.id.button_submit).performClick();
        assertEquals(approval.getString(R.string.amount_cant_be_more_than_requested),
                ((TextInputLayout) approval.findViewById(R.id.til_approved_amount)).getError().toString());
        approved.setText("4000");
        approval.findViewById(R.id.button_submit).performClick();
        Idle.until(approval::isFinishing);
        assertEquals(balanceBefore + 4000, wallet.getDouble("balance"), 0.001);

        // and it is in the lists' history, which the approval's result refreshes
        shadowOf(loads).receiveResult(workflow, Activity.RESULT_OK, null);
        pages.setCurrentItem(2);
        MoneyJobs.laidOut(loads.getWindow().getDecorView());
        RecyclerView history = ((MoneyRequestFragment) ((TabPagerAdapter) pages.getAdapter()).getItem(2)).getView().findViewById(R.id.recycler_expenses);
        Idle.until(() -> history.getAdapter() != null && history.getAdapter().getItemCount() > 0);
        MoneyJobs.row(history, R.id.requestor, "Asha Rao");
        assertEquals("approved", server.store().find("card_load_requests", "resource_id", request).getString("state"));
    }
}
