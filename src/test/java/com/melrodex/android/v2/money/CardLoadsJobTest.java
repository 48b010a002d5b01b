/*
 * Drives the admin's card-load flow end to end against the in-process server from SignIn.server(),
 * checking both the views and the server's stored records. The first test files two requests
 * through the wallet form and checks the admin lists and the Dashboard counts. It then approves
 * one request and checks the wallet balance, the request's state and the counts again. The other
 * tests cover a wrong password on the form and the admin lists opened without their expected
 * extra. dashboardCount forces the Dashboard's card list to lay out and reads one card's count.
 */
package com.melrodex.android.v2.money;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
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
import com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity;
import com.melrodex.android.v2.activity.MoneyRequestsAdminNewActivity;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.models.CurrencyModel;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Card loads: an admin requests two on an employee's wallet, finds them in the admin home's card
 * loads' Initiated tab, approves one and finds it in the history; the Dashboard's counts follow.
 */
@RunWith(RobolectricTestRunner.class)
public class CardLoadsJobTest extends MoneyJobs {

    /**
     * Shared by the tests, which read records through store() by table name and index list(...)
     * results from a count taken beforehand, so new records are expected at the end.
     */
    private final StandInServer server = SignIn.server();

    @Test
    public void loadRequestsAreInitiatedThenOneIsApprovedAndKeptInTheHistory() throws Exception {
        DashBoardActivity home = MoneyJobs.adminHome();
        // The form is opened through the R.id.load action; the same id is passed to
        // fieldWalletMove for the second request.
        CardLoadRequestActivity form = MoneyJobs.fieldWalletForm(home, R.id.load);
        // Taken before any submit, so the new requests can be found at this index and the next,
        // and so a refused submit can be shown to add nothing.
        int requestsBefore = server.store().list("card_load_requests").length();
        ((EditText) form.findViewById(R.id.edit_amount)).setText("2500");
        // The password is still empty, so the submit is refused with a required-field error on the
        // password and the stored count stays the same.
        form.findViewById(R.id.button_ok).performClick();
        assertEquals(form.getString(R.string.error_field_required), ((TextInputLayout) form.findViewById(R.id.til_password)).getError().toString());
        assertEquals(requestsBefore, server.store().list("card_load_requests").length());
        ((EditText) form.findViewById(R.id.edit_password)).setText(SignIn.ADMIN_PASSWORD);
        ((EditText) form.findViewById(R.id.edit_comment)).setText("Site visit");
        form.findViewById(R.id.button_ok).performClick();
        // The valid submit closes the form; waiting until it finishes makes sure the first request
        // is stored before the second one is filed.
        Idle.until(form::isFinishing);
        MoneyJobs.fieldWalletMove(home, R.id.load, "5000", "Conference travel");
        // Requests are stored in the order made, 2500 at the old count and 5000 right after it,
        // with each amount kept as the typed string.
        assertEquals("2500", server.store().list("card_load_requests").getJSONObject(requestsBefore).getJSONObject("object_data").getString("req_amt"));
        assertEquals("5000", server.store().list("card_load_requests").getJSONObject(requestsBefore + 1).getJSONObject("object_data").getString("req_amt"));

        // The 5000 request is the newest; its resource_id is kept so the same record can be looked
        // up again after the approval.
        String request = server.store().list("card_load_requests").getJSONObject(requestsBefore + 1).getString("resource_id");
        JSONObject wallet = server.store().find("wallets", "wallet_id", "wallet3");
        // Read before the approval so the credit can be checked as a difference.
        double balanceBefore = wallet.getDouble("balance");

        // the Initiated tab of the admin home's card loads lists both requests the admin made, for Ravi's wallet
        CardLoadAdminNewActivity loads = MoneyJobs.cardLoads(home);
        // the admin home's request lists have no Add of their own
        assertFalse(SignIn.menuItem(loads, R.id.action_add).isVisible());
        // The money-requests admin list is opened from the home row whose header carries its
        // title, only to check that it hides Add as well.
        MoneyJobs.row(home.findViewById(R.id.recycler_employee_home), R.id.header, home.getString(R.string.title_money_req_grid)).performClick();
        assertFalse(SignIn.menuItem(MoneyJobs.opened(home, MoneyRequestsAdminNewActivity.class), R.id.action_add).isVisible());
        RecyclerView initiated = MoneyJobs.cardLoadsTab(loads, 0);
        assertEquals(2, initiated.getAdapter().getItemCount());
        // Fragment 0 of the pager is the Initiated tab; its count label reads "2 Items" for the
        // two rows.
        View initiatedTab = ((TabPagerAdapter) ((ViewPager) loads.findViewById(R.id.viewpager)).getAdapter()).getItem(0).getView();
        assertEquals("2 Items", ((TextView) initiatedTab.findViewById(R.id.count)).getText().toString());
        String currency = CurrencyModel.getDefaultCurrencyText(loads);
        for (String amount : new String[]{"5000", "2500"}) {
            // Rows are matched by their amount text, the default currency text, a space and the
            // amount, so each request must show its own amount.
            View row = MoneyJobs.row(initiated, R.id.text_amount, currency + " " + amount);
            assertEquals("Ravi Menon", ((TextView) row.findViewById(R.id.requestor)).getText().toString());
            assertEquals(loads.getString(R.string.text_wallet_name, "Field wallet"), ((TextView) row.findViewById(R.id.text_wallet)).getText().toString());
            assertEquals("Pending", ((TextView) row.findViewById(R.id.text_stat)).getText().toString());
        }

        // the admin's Dashboard (drawer): both wait on her, none in the history yet
        SignIn.drawer(home, R.id.nav_dashboard);
        // The Dashboard fills its cards after it loads, so the count is polled until it reads 2
        // rather than read once.
        Idle.until(() -> "2".equals(dashboardCount(home, 13)));
        // No history card is shown yet, so dashboardCount returns null for it.
        assertNull(dashboardCount(home, 14));

        // the admin approves the newest from the Pending tab, part of the amount
        MoneyRequestWorkFlowActivity approval = MoneyJobs.approval(loads);
        EditText approved = approval.findViewById(R.id.edit_approved_amount);
        // 6000 exceeds the 5000 requested, so the first submit is refused with an error on the
        // approved amount.
        approved.setText("6000");
        approval.findViewById(R.id.button_submit).performClick();
        assertEquals(approval.getString(R.string.amount_cant_be_more_than_requested),
                ((TextInputLayout) approval.findViewById(R.id.til_approved_amount)).getError().toString());
        approved.setText("4000");
        approval.findViewById(R.id.button_submit).performClick();
        Idle.until(approval::isFinishing);
        // The balance grows by the approved 4000, not by the 5000 requested; the same wallet
        // object is read again, within 0.001.
        assertEquals(balanceBefore + 4000, wallet.getDouble("balance"), 0.001);

        // and it is in the lists' history, which the approval's result refreshes
        shadowOf(loads).receiveResult(approval.getIntent(), Activity.RESULT_OK, null);
        MoneyJobs.row(MoneyJobs.cardLoadsTab(loads, 2), R.id.requestor, "Asha Rao");
        assertEquals("approved", server.store().find("card_load_requests", "resource_id", request).getString("state"));
        // one fewer waits on her, one more in the history
        SignIn.drawer(home, R.id.nav_dashboard);
        // After the approval the history count reaches 1 and the pending count drops from 2 to 1.
        Idle.until(() -> "1".equals(dashboardCount(home, 14)));
        assertEquals("1", dashboardCount(home, 13));
    }

    @Test
    public void aLoadRejectedForAWrongPasswordKeepsTheFormOpen() throws Exception {
        DashBoardActivity home = MoneyJobs.adminHome();
        CardLoadRequestActivity form = MoneyJobs.fieldWalletForm(home, R.id.load);
        int requestsBefore = server.store().list("card_load_requests").length();
        ((EditText) form.findViewById(R.id.edit_amount)).setText("2500");
        ((EditText) form.findViewById(R.id.edit_password)).setText("Wrong@123");
        // A wrong password is answered with a toast; the form must stay open and no request may be
        // stored.
        assertEquals("Incorrect password", MoneyJobs.toastOf(() -> form.findViewById(R.id.button_ok).performClick()));
        assertFalse("the form closed on a rejected load", form.isFinishing());
        assertEquals(requestsBefore, server.store().list("card_load_requests").length());
    }

    @Test
    public void theAdminListsOpenedWithoutTheAdminExtraCloseAtOnce() throws Exception {
        MoneyJobs.adminHome();
        // adminHome() runs first so an admin is signed in; each list is built from an intent with
        // no extras and must be finishing as soon as setup ends.
        assertTrue(Robolectric.buildActivity(CardLoadAdminNewActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(MoneyRequestsAdminNewActivity.class).setup().get().isFinishing());
    }

    /** The count on the Dashboard's card loads card of this type (13 pending, 14 history); null while it is not shown. */
    private static String dashboardCount(DashBoardActivity home, int type) {
        RecyclerView cards = home.findViewById(R.id.recycler_view);
        // dashboardItems holds the card types in list order, so the type's index is its adapter
        // position; -1 means the list has no such card.
        int position = home.dashboardItems == null ? -1 : home.dashboardItems.indexOf(type);
        if (cards == null || position < 0) return null;
        // Measuring at exactly 1080 by 5000 and laying out at that size binds view holders for the
        // cards that fit; without a layout, findViewHolderForAdapterPosition returns null.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 5000);
        RecyclerView.ViewHolder card = cards.findViewHolderForAdapterPosition(position);
        // Type 13 reads text_money_request_count and any other type reads text_trf_count; a card
        // that is not bound yields null.
        return card == null ? null : ((TextView) card.itemView.findViewById(type == 13 ? R.id.text_money_request_count : R.id.text_trf_count)).getText().toString();
    }
}
