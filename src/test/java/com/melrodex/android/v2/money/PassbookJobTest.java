package com.melrodex.android.v2.money;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.PassBookActivity;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.WalletModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A wallet's passbook as an admin opens it from an employee's wallet menu, and its export. */
@RunWith(RobolectricTestRunner.class)
public class PassbookJobTest {

    @Test
    public void passbookShowsTheMonthsMovesAndExportsThem() throws Exception {
        StandInServer server = MoneyJobs.signedIn();
        String today = new SimpleDateFormat("yyyy-MM-dd 10:00:00", Locale.US).format(new Date());
        server.store().list("p7_ledger").put(new JSONObject().put("txn_id", "led-a").put("wallet_id", "wallet-2")
                .put("merchant", "City Cabs").put("txn_type", "debit").put("amount", "400").put("created_on", today).put("txn_date", today));
        EmployeeModel employee = new EmployeeModel();
        employee.setEmployee_id("user-1");
        JSONObject wallet = server.store().find("wallets", "wallet_id", "wallet-2");
        WalletModel travel = WalletModel.getWalletList(new JSONArray().put(new JSONObject()
                .put("wallet_id", "wallet-2").put("wallet_name", "Meals wallet").put("trans_limit", wallet.getString("balance"))
                .put("user_id", "user-1").put("status", 0).put("is_default", "true"))).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassBookActivity.class)
                .putExtra("employee", employee).putExtra("wallets", travel);
        PassBookActivity passbook = Robolectric.buildActivity(PassBookActivity.class, intent).setup().get();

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
