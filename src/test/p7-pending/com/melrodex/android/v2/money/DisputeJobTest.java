package com.melrodex.android.v2.money;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.RaiseDisputeActivity;
import com.melrodex.android.v2.activity.SelectDisputeActivity;
import com.melrodex.android.v2.activity.TransactionDisputeActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Disputing a card transaction from the expense list with a chosen reason, then withdrawing the dispute. */
@RunWith(RobolectricTestRunner.class)
public class DisputeJobTest {

    /** The home's expenses, with the row of the card transaction of this merchant. */
    private static View expenseRow(DashBoardActivity home, String merchant) {
        RecyclerView tiles = home.findViewById(R.id.recycler_employee_home);
        MoneyJobs.row(tiles, R.id.header, home.getString(R.string.title_expense_grid)).performClick();
        TransactionsNewActivity expenses = MoneyJobs.opened(home, TransactionsNewActivity.class);
        MoneyJobs.laidOut(expenses.getWindow().getDecorView());
        RecyclerView list = expenses.findViewById(R.id.recycler_expenses);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return MoneyJobs.row(list, R.id.text_merchant, merchant);
    }

    @Test
    public void disputeRaisedWithAReasonIsWithdrawn() throws Exception {
        StandInServer server = SignIn.server();
        JSONObject txn = new JSONObject().put("txn_id", "txn-card-7").put("user_id", "user-1").put("user", "user-1")
                .put("status", "Unsubmitted").put("payee_merchant", "Hotel Bay").put("amount", "1800").put("currency_amount", "1800")
                .put("currency", "356").put("txn_date", "2026-03-08 10:00:00").put("date", "2026-03-08")
                .put("txn_type_identifier", "D-HPVCT").put("txn_type", new JSONObject().put("id", "et-card").put("name", "Card spend")
                        .put("disputable", true).toString())
                .put("wallet", new JSONObject().put("id", "wallet-1").put("name", "Travel wallet").toString())
                .put("wallet_id", "wallet-1").put("wallet_name", "Travel wallet").put("bill_urls", new JSONArray());
        server.store().list("expenses").put(txn);
        DashBoardActivity home = MoneyJobs.home();
        View row = expenseRow(home, "Hotel Bay");
        MoneyJobs.menu(row.findViewById(R.id.iv_overflow), R.id.action_dispute);
        SelectDisputeActivity reasons = MoneyJobs.opened(home, SelectDisputeActivity.class);
        RecyclerView list = reasons.findViewById(R.id.rv_items);
        Idle.until(() -> list.getAdapter().getItemCount() == 4);
        MoneyJobs.row(list, R.id.text_tag, "Charged twice").performClick();
        reasons.findViewById(R.id.button_next).performClick();

        RaiseDisputeActivity raise = MoneyJobs.opened(reasons, RaiseDisputeActivity.class);
        ((EditText) raise.findViewById(R.id.edit_comment)).setText("The hotel charged the card twice");
        ((CheckBox) raise.findViewById(R.id.checkbox_agreement)).setChecked(true);
        raise.findViewById(R.id.button_done).performClick();
        Idle.until(() -> txn.has("dispute"));
        JSONObject dispute = new JSONObject(txn.getString("dispute"));
        assertEquals("CHARGED_TWICE", dispute.getString("reason"));
        assertEquals("The hotel charged the card twice", dispute.getString("user_comment"));

        // the list shows the dispute on the row; its icon opens the dispute, which is withdrawn
        View disputed = expenseRow(home, "Hotel Bay");
        Idle.until(() -> disputed.findViewById(R.id.image_dispute).getVisibility() == View.VISIBLE);
        disputed.findViewById(R.id.image_dispute).performClick();
        TransactionDisputeActivity shown = MoneyJobs.opened(home, TransactionDisputeActivity.class);
        Idle.until(() -> shown.findViewById(R.id.button_withdraw_dispute).getVisibility() == View.VISIBLE);
        assertEquals("Raised", ((TextView) shown.findViewById(R.id.text_dispute_status)).getText().toString());
        shown.findViewById(R.id.button_withdraw_dispute).performClick();
        MoneyJobs.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !txn.has("dispute"));
        assertFalse(txn.has("dispute"));
    }
}
