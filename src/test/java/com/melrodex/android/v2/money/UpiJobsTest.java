package com.melrodex.android.v2.money;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.UPIPaymentActivity;
import com.melrodex.android.v2.activity.UPIPaymentFinal;
import com.melrodex.android.v2.activity.UPIQRCamPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** UPI: paying a payee found by UPI id, and the transactions by status. */
@RunWith(RobolectricTestRunner.class)
public class UpiJobsTest {

    private StandInServer server;

    private UPIQRCamPreview openScanner() throws Exception {
        server = MoneyJobs.signedIn();
        return Robolectric.buildActivity(UPIQRCamPreview.class,
                new Intent(RuntimeEnvironment.getApplication(), UPIQRCamPreview.class)).setup().get();
    }

    private static Intent next(Activity activity) {
        final Intent[] started = new Intent[1];
        Idle.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Pays 250 from the first wallet on the payment screen the scanner opened, and shows the result. */
    private UPIPaymentFinal pay(Intent paymentScreen) {
        UPIPaymentActivity payment = Robolectric.buildActivity(UPIPaymentActivity.class, paymentScreen).setup().get();
        RecyclerView wallets = payment.findViewById(R.id.rv_wallets);
        Idle.until(() -> wallets.getAdapter() != null && wallets.getAdapter().getItemCount() == 2
                && MoneyJobs.laidOut(wallets).getChildAt(0).findViewById(R.id.tv_wallet_name) != null);
        ((EditText) payment.findViewById(R.id.et_amount)).setText("250");
        wallets.getChildAt(0).findViewById(R.id.rl_root).performClick();
        payment.findViewById(R.id.btn_pay).performClick();
        return Robolectric.buildActivity(UPIPaymentFinal.class, next(payment)).setup().get();
    }

    @Test
    public void payeeFoundByUpiIdIsPaidFromAWallet() throws Exception {
        UPIQRCamPreview scanner = openScanner();
        int paymentsBefore = server.store().list("p7_upi_payments").length();
        double balanceBefore = server.store().find("wallets", "wallet_id", "wallet-1").getDouble("balance");
        assertEquals(scanner.getString(R.string.merchant_vpa_empty),
                MoneyJobs.toastOf(() -> scanner.findViewById(R.id.btn_search).performClick()));

        ((EditText) scanner.findViewById(R.id.et_merchant_id)).setText("bluetokai@northwind");
        scanner.findViewById(R.id.btn_search).performClick();
        RecyclerView merchants = scanner.findViewById(R.id.rv_merchants);
        Idle.until(() -> merchants.getAdapter().getItemCount() == 1 && "Blue Tokai Cafe".equals(((TextView)
                MoneyJobs.laidOut(merchants).getChildAt(0).findViewById(R.id.tv_merchant_name)).getText().toString()));
        merchants.getChildAt(0).findViewById(R.id.btn_pay).performClick();

        UPIPaymentFinal result = pay(next(scanner));
        Idle.until(() -> server.store().list("p7_upi_payments").length() == paymentsBefore + 1);
        assertEquals("Success", server.store().list("p7_upi_payments").getJSONObject(paymentsBefore).getString("status"));
        assertEquals(balanceBefore - 250, server.store().find("wallets", "wallet_id", "wallet-1").getDouble("balance"), 0.001);
        Idle.until(() -> ((TextView) result.findViewById(R.id.tv_merchant_amount)).getText().toString()
                .startsWith(result.getString(R.string.paid_to) + " Blue Tokai Cafe"));
    }

    @Test
    public void transactionsAreListedByStatus() throws Exception {
        server = MoneyJobs.signedIn();
        org.json.JSONObject payee = server.store().find("p7_merchants", "upi_merchant_id", "m-2");
        server.store().list("p7_upi_payments").put(new org.json.JSONObject().put("payment_id", "upi-a").put("txn_id", "txn-a")
                .put("status", "Success").put("amount", "120").put("currency", "356").put("payment_type", "UPI")
                .put("created_on", "2026-01-05 08:30:00").put("wallet_id", "wallet-1").put("wallet_name", "Travel wallet")
                .put("merchant_details", payee).put("bill_urls", new org.json.JSONArray()));
        com.melrodex.android.v2.activity.UPITransactionsActivity transactions = Robolectric.buildActivity(
                com.melrodex.android.v2.activity.UPITransactionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.melrodex.android.v2.activity.UPITransactionsActivity.class)).setup().get();
        androidx.viewpager.widget.ViewPager pages = transactions.findViewById(R.id.viewpager);
        pages.setCurrentItem(2);
        MoneyJobs.laidOut(transactions.getWindow().getDecorView());
        android.view.View failed = pages.getChildAt(1), success = pages.getChildAt(2);
        Idle.until(() -> failed.findViewById(R.id.ll_empty).getVisibility() == android.view.View.VISIBLE);
        RecyclerView paid = success.findViewById(R.id.recycler_expenses);
        Idle.until(() -> paid.getAdapter() != null && paid.getAdapter().getItemCount() == 1);
        assertEquals("City Cabs", ((TextView) MoneyJobs.laidOut(paid).getChildAt(0).findViewById(R.id.tv_merchant_name)).getText().toString());
    }
}
