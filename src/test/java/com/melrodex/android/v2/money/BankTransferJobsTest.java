/*
 * Opens the bank transfers of the Travel wallet from its row menu on the dashboard. It then drives
 * the transfer form and the OTP step against the server from SignIn.server(), checking the UI
 * against the server's stored tables. The form is started for a result, so the test builds it from
 * the captured intent and hands RESULT_OK back to the transfers screen itself. Counts and the
 * balance are read first, so every check is a difference from that starting state.
 */
package com.melrodex.android.v2.money;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.BankTransferActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.InitiateBankTransferActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A wallet's bank transfers, from its menu: a transfer now with the bank OTP, the history, the recurring ones. */
@RunWith(RobolectricTestRunner.class)
public class BankTransferJobsTest extends MoneyJobs {

    /**
     * Each test instance has its own server; the assertions read its store's users, wallets and
     * bank_transfers tables directly.
     */
    private final StandInServer server = SignIn.server();

    /** The transfers of the Travel wallet, from its menu in the drawer's wallets (Asha's KYC is complete). */
    private BankTransferActivity openTransfers() throws Exception {
        DashBoardActivity home = MoneyJobs.home();
        RecyclerView wallets = MoneyJobs.wallets(home);
        // Opens the action_edit_request menu on the Travel wallet row and picks bank_transfer from
        // it.
        MoneyJobs.menu(MoneyJobs.row(wallets, R.id.text_wallet_name, "Travel wallet").findViewById(R.id.action_edit_request), R.id.bank_transfer);
        BankTransferActivity transfers = MoneyJobs.opened(home, BankTransferActivity.class);
        // walletId is read from the activity directly; "wallet-1" is the id that the Travel wallet
        // row passes on.
        assertEquals("wallet-1", transfers.walletId);
        return transfers;
    }

    @Test
    public void transfersWithTheBankOtpAreConfirmedAndJoinTheHistory() throws Exception {
        BankTransferActivity transfers = openTransfers();
        ViewPager pages = transfers.findViewById(R.id.viewpager);
        // The ViewPager adds its pages as children only after layout; child 0 is the page listing
        // every transfer.
        MoneyJobs.laidOut(transfers.getWindow().getDecorView());
        View all = pages.getChildAt(0);
        RecyclerView history = all.findViewById(R.id.recycler_view);
        int transfersBefore = server.store().list("bank_transfers").length();
        double balanceBefore = server.store().find("wallets", "wallet_id", "wallet-1").getDouble("balance");
        // Waiting until the history matches the store's count confirms the list loaded before any
        // transfer is made.
        Idle.until(() -> history.getAdapter() != null && history.getAdapter().getItemCount() == transfersBefore);

        // two transfers, IMPS and NEFT, each with the fee shown and the bank OTP; the first tap without an amount is refused
        String[][] transfersMade = {{"1000", "Fee 10.00, total 1010.00", "IMPS"}, {"500", "Fee 5.00, total 505.00", "NEFT"}};
        for (int i = 0; i < transfersMade.length; i++) {
            all.findViewById(R.id.btn_new_transfer).performClick();
            // The form is started for a result and is not run by Robolectric, so its intent is
            // taken here and used to build the form.
            Intent form = shadowOf(transfers).getNextStartedActivityForResult().intent;
            assertEquals("wallet-1", form.getStringExtra("walletId"));
            InitiateBankTransferActivity transfer = Robolectric.buildActivity(InitiateBankTransferActivity.class, form).setup().get();
            if (i == 0) {
                // On the first pass only, Next is tapped with an empty amount to check the amount
                // error.
                transfer.findViewById(R.id.button_next).performClick();
                assertEquals(transfer.getString(R.string.error_amount), ((TextInputLayout) transfer.findViewById(R.id.til_amount)).getError().toString());
            }
            ((EditText) transfer.findViewById(R.id.edit_amount)).setText(transfersMade[i][0]);
            // Nothing is checked for IMPS, so the form's own default gives "IMPS"; only NEFT needs
            // its radio button checked.
            if ("NEFT".equals(transfersMade[i][2])) ((android.widget.RadioButton) transfer.findViewById(R.id.rb_neft)).setChecked(true);
            transfer.findViewById(R.id.button_next).performClick();
            // The first Next with an amount reveals the OTP field and the fee line.
            Idle.until(() -> transfer.findViewById(R.id.til_otp).getVisibility() == View.VISIBLE);
            assertEquals(transfersMade[i][1], ((TextView) transfer.findViewById(R.id.text_fee)).getText().toString());
            // The OTP is taken from the user's pending_bank_otp field in the server store.
            String otp = server.store().find("users", "user_id", "user-1").getString("pending_bank_otp");
            ((EditText) transfer.findViewById(R.id.edit_otp)).setText(otp);
            assertEquals("Transfer done", MoneyJobs.toastOf(() -> transfer.findViewById(R.id.button_next).performClick()));
            Idle.until(transfer::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(transfer).getResultCode());
            // Each transfer is appended to the table, so transfer i sits at index transfersBefore
            // + i.
            assertEquals(transfersMade[i][2], server.store().list("bank_transfers").getJSONObject(transfersBefore + i).getString("payment_type"));
            // Passing the result back to the transfers screen is what triggers the history reload
            // awaited below.
            shadowOf(transfers).receiveResult(form, Activity.RESULT_OK, null);
        }
        // The balance falls by both totals including fees, 1010 + 505 = 1515, with a 0.001
        // tolerance for the double.
        assertEquals(balanceBefore - 1010 - 505, server.store().find("wallets", "wallet_id", "wallet-1").getDouble("balance"), 0.001);
        Idle.until(() -> history.getAdapter().getItemCount() == transfersBefore + 2);
        assertEquals(View.GONE, all.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void recurringTransfersAreListed() throws Exception {
        BankTransferActivity transfers = openTransfers();
        ViewPager pages = transfers.findViewById(R.id.viewpager);
        // Selecting page 1 before layout makes sure the recurring page exists as child 1.
        pages.setCurrentItem(1);
        MoneyJobs.laidOut(transfers.getWindow().getDecorView());
        RecyclerView recurring = pages.getChildAt(1).findViewById(R.id.recycler_view);
        // The store holds one recurring transfer, shown as weekly on Monday.
        Idle.until(() -> recurring.getAdapter() != null && recurring.getAdapter().getItemCount() == 1);
        View row = MoneyJobs.laidOut(recurring).getChildAt(0);
        assertEquals("Weekly", ((TextView) row.findViewById(R.id.tv_frequency)).getText().toString());
        assertEquals("Monday", ((TextView) row.findViewById(R.id.tv_executes_on)).getText().toString());
    }
}
