package com.melrodex.android.v2.money;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.CardLoadRequestActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity;
import com.melrodex.android.v2.activity.PassBookActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A wallet's passbook: the admin withdraws from Ravi's wallet and loads it, and Ravi finds both
 * moves in the passbook of his wallet (from the drawer's wallets), with their signs, and exports it.
 */
@RunWith(RobolectricTestRunner.class)
public class PassbookJobTest extends MoneyJobs {

    /** The passbook row of this merchant: its amount as shown. */
    private static String amount(RecyclerView rows, String merchant) {
        // Finds the row by its merchant text through MoneyJobs.row and reads that same row's
        // amount view; callers pass merchant labels in capitals, as the rows are expected to show
        // them.
        return ((TextView) MoneyJobs.row(rows, R.id.text_merchant, merchant).findViewById(R.id.text_amount)).getText().toString();
    }

    @Test
    public void passbookShowsTheMonthsMovesWithTheirSignsAndExportsThem() throws Exception {
        StandInServer server = SignIn.server();
        // The wallet3 record is read straight from the server store, so its balance can be checked
        // after each step without reopening any screen.
        JSONObject field = server.store().find("wallets", "wallet_id", "wallet3");
        DashBoardActivity admin = MoneyJobs.adminHome();
        // a withdrawal with a wrong password is refused by the server and moves nothing
        CardLoadRequestActivity withdraw = MoneyJobs.fieldWalletForm(admin, R.id.withdraw);
        ((EditText) withdraw.findViewById(R.id.edit_amount)).setText("1500");
        ((EditText) withdraw.findViewById(R.id.edit_password)).setText("Travel@12");
        // toastOf runs the click and returns the toast's text; the refused withdrawal must leave
        // the balance at its starting 10000, checked next.
        assertEquals("Incorrect password", MoneyJobs.toastOf(() -> withdraw.findViewById(R.id.button_ok).performClick()));
        assertEquals(10000, field.getDouble("balance"), 0.001);
        MoneyJobs.fieldWalletMove(admin, R.id.withdraw, "1500", "Unused advance");
        MoneyJobs.fieldWalletMove(admin, R.id.load, "1200", "Site visit");
        // The load only goes through once it is approved here, and the balance is checked only
        // after that approval.
        MoneyRequestWorkFlowActivity approval = MoneyJobs.approval(MoneyJobs.cardLoads(admin));
        ((EditText) approval.findViewById(R.id.edit_approved_amount)).setText("1200");
        approval.findViewById(R.id.button_submit).performClick();
        // Waiting for the approval screen to finish lets the server apply the load before the
        // balance check.
        Idle.until(approval::isFinishing);
        // 10000 - 1500 + 1200 = 9700, so both accepted moves, and not the refused one, reached the
        // wallet.
        assertEquals(9700, field.getDouble("balance"), 0.001);

        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        View wallet = MoneyJobs.row(MoneyJobs.wallets(home), R.id.text_wallet_name, "Field wallet");
        MoneyJobs.menu(wallet.findViewById(R.id.action_edit_request), R.id.passbook);
        PassBookActivity passbook = MoneyJobs.opened(home, PassBookActivity.class);
        RecyclerView rows = passbook.findViewById(R.id.transaction_recycler);
        // Exactly two rows are expected, the withdrawal and the card load; the refused withdrawal
        // adds none.
        Idle.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);
        // Credits must start with a plus and debits with a minus; the patterns allow any currency
        // text between the sign and the figure.
        assertTrue(amount(rows, "CARD LOAD"), amount(rows, "CARD LOAD").matches("\\+ .*1200"));
        assertTrue(amount(rows, "WITHDRAWAL"), amount(rows, "WITHDRAWAL").matches("- .*1500"));
        // The opening balance is the one before both moves (10000.00) and the closing one after
        // them (9700.00).
        assertTrue(((TextView) passbook.findViewById(R.id.text_open_bal)).getText().toString().endsWith("10000.00"));
        assertTrue(((TextView) passbook.findViewById(R.id.text_closing_bal)).getText().toString().endsWith("9700.00"));

        // Counting exports first lets the wait below spot the new entry whatever the store held
        // before; that entry then sits at index exportsBefore.
        int exportsBefore = server.store().list("passbook_exports").length();
        passbook.findViewById(R.id.export).performClick();
        Idle.until(() -> server.store().list("passbook_exports").length() == exportsBefore + 1);
        String export = server.store().list("passbook_exports").getJSONObject(exportsBefore).getString("text");
        // The export is expected to hold each move as comma-separated label, direction and amount.
        assertTrue(export, export.contains("Withdrawal,debit,1500") && export.contains("Card load,credit,1200"));
        // once the export is downloaded, exporting again opens that copy in a spreadsheet viewer
        ShadowDownloadManager downloads = shadowOf((DownloadManager) passbook.getSystemService(Context.DOWNLOAD_SERVICE));
        // The first export click also queued exactly one download request, whose destination is
        // where the copy is looked for.
        Idle.until(() -> downloads.getRequestCount() == 1);
        File copy = new File(shadowOf(downloads.getRequest(0)).getDestination().getPath());
        // No download really runs here, so the test creates the destination's folders and writes
        // the export text there itself.
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), export.getBytes());
        // With the file present, the second click is expected to start a viewer for that copy.
        passbook.findViewById(R.id.export).performClick();
        Idle.until(() -> shadowOf(passbook).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(passbook).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/vnd.ms-excel", viewer.getType());
        // The viewer's URI must end with the downloaded file's name, tying it to that copy.
        assertTrue(viewer.getData().toString(), viewer.getData().toString().endsWith("/" + copy.getName()));
    }

    @Test
    public void aMoveInAnotherOrgCurrencyShowsThatCurrency() throws Exception {
        // The entry is stamped with the current UTC time in the store's timestamp text, so it
        // falls in the period the passbook shows.
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String now = format.format(new java.util.Date());
        // amount 3600 and currency_amount 40 differ, so the check below can tell which of the two
        // the row shows.
        SignIn.server().store().list("ledger").put(new JSONObject().put("txn_id", "led-eur").put("wallet_id", "wallet3")
                .put("merchant", "Paris taxi").put("txn_type", "debit").put("amount", "3600").put("currency_amount", "40")
                .put("currency", "978").put("created_on", now).put("txn_date", now));

        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        View wallet = MoneyJobs.row(MoneyJobs.wallets(home), R.id.text_wallet_name, "Field wallet");
        MoneyJobs.menu(wallet.findViewById(R.id.action_edit_request), R.id.passbook);
        RecyclerView rows = MoneyJobs.opened(home, PassBookActivity.class).findViewById(R.id.transaction_recycler);
        Idle.until(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1);
        // The row must show the currency amount 40 with the euro sign rather than the 3600 amount.
        assertEquals("- \u20ac 40", amount(rows, "PARIS TAXI"));
    }
}
