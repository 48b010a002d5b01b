package com.melrodex.android.v2.money;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.PassBookActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The user's wallets from the home's drawer, a wallet's passbook from its menu, and its export. */
@RunWith(RobolectricTestRunner.class)
public class PassbookJobTest extends MoneyJobs {

    @Test
    public void passbookShowsTheMonthsMovesAndExportsThem() throws Exception {
        StandInServer server = SignIn.server();
        String today = new SimpleDateFormat("yyyy-MM-dd 10:00:00", Locale.US).format(new Date());
        server.store().list("p7_ledger").put(new JSONObject().put("txn_id", "led-a").put("wallet_id", "wallet-2")
                .put("merchant", "City Cabs").put("txn_type", "debit").put("amount", "400").put("created_on", today).put("txn_date", today));
        DashBoardActivity home = MoneyJobs.home();
        RecyclerView wallets = MoneyJobs.wallets(home);
        assertEquals(2, wallets.getAdapter().getItemCount());
        View meals = MoneyJobs.row(wallets, R.id.text_wallet_name, "Meals wallet");
        MoneyJobs.menu(meals.findViewById(R.id.action_edit_request), R.id.passbook);
        PassBookActivity passbook = MoneyJobs.opened(home, PassBookActivity.class);

        RecyclerView rows = passbook.findViewById(R.id.transaction_recycler);
        Idle.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        assertTrue(((TextView) passbook.findViewById(R.id.text_open_bal)).getText().toString().endsWith("3400.00"));
        assertTrue(((TextView) passbook.findViewById(R.id.text_closing_bal)).getText().toString().endsWith("3000.00"));

        int exportsBefore = server.store().list("p7_exports").length();
        passbook.findViewById(R.id.export).performClick();
        Idle.until(() -> server.store().list("p7_exports").length() == exportsBefore + 1);
        assertTrue(server.store().list("p7_exports").getJSONObject(exportsBefore).getString("text").contains("City Cabs,debit,400"));
    }
}
