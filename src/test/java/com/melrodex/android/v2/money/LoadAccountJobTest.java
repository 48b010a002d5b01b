package com.melrodex.android.v2.money;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.LoadAccountActivity;
import com.melrodex.android.v2.activity.PaymentWebViewActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Loading the company account by NEFT or net banking, from the balance card of the admin home. */
@RunWith(RobolectricTestRunner.class)
public class LoadAccountJobTest extends MoneyJobs {

    @Test
    public void neftLoadNeedsItsReferenceAndIsSubmitted() throws Exception {
        LoadAccountActivity load = openLoad();
        StandInServer server = SignIn.server();

        // NEFT is chosen with an amount but no reference, so Done sets an error on the load type's
        // field.
        load.findViewById(R.id.button_neft).performClick();
        ((EditText) load.findViewById(R.id.edit_amount)).setText("200000");
        // The Done menu item is driven by calling onOptionsItemSelected with a fake item.
        load.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals(true, ((TextInputLayout) load.findViewById(R.id.loadtype_text)).getError().toString().startsWith("Enter "));

        // The list's length before submitting is the index at which the new record is expected.
        int loadsBefore = server.store().list("account_loads").length();
        ((EditText) load.findViewById(R.id.edit_refid)).setText("NEFT-778812");
        load.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        Idle.until(load::isFinishing);
        JSONObject request = server.store().list("account_loads").getJSONObject(loadsBefore);
        assertEquals("NEFT-778812", request.getString("ref_id"));
        // The amount is stored as the text that was typed.
        assertEquals("200000", request.getString("amount"));
    }

    /** The admin home's balance card: Load. */
    private static LoadAccountActivity openLoad() throws Exception {
        DashBoardActivity home = MoneyJobs.adminHome();
        // The grid is laid out so that its cards exist, and the balance card is the one holding
        // iv_load.
        MoneyJobs.laidOut((RecyclerView) home.findViewById(R.id.recycler_employee_home)).findViewById(R.id.iv_load).performClick();
        return MoneyJobs.opened(home, LoadAccountActivity.class);
    }

    /** Net banking on the load screen: 5000 from Axis Bank, the terms accepted, Proceed, off to the bank's page. */
    private static Intent toTheBankGateway(LoadAccountActivity load) {
        load.findViewById(R.id.button_net).performClick();
        // Waits until the net banking fields are shown and the bank field has a click listener.
        Idle.until(() -> load.findViewById(R.id.edit_banks) != null && load.findViewById(R.id.edit_banks).hasOnClickListeners());
        ((EditText) load.findViewById(R.id.edit_net_amount)).setText("5000");
        // Tapping a listed bank fills the bank field with its name.
        load.findViewById(R.id.ll_axis_bank).performClick();
        assertEquals("Axis Bank", ((EditText) load.findViewById(R.id.edit_banks)).getText().toString());
        // Proceed, tapped before the terms are accepted, only shows this toast.
        assertEquals("Please Accept terms and conditions", MoneyJobs.toastOf(() -> load.findViewById(R.id.button_confirm).performClick()));
        ((CheckBox) load.findViewById(R.id.check_condition)).setChecked(true);
        load.findViewById(R.id.button_confirm).performClick();
        // The confirm dialog is found through a view it holds, text_amount_total.
        Idle.until(() -> SignIn.dialog(R.id.text_amount_total) != null);
        AlertDialog confirm = SignIn.dialog(R.id.text_amount_total);
        // The total shown is 12.5 more than the 5000 typed.
        assertEquals("5012.5 INR", ((TextView) confirm.findViewById(R.id.text_amount_total)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MoneyJobs.shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // leave for the bank's page
        // Returns the intent that started the payment page; its id extra matches the txn_id of the
        // gateway record used below.
        return MoneyJobs.started(load, PaymentWebViewActivity.class);
    }

    @Test
    public void netBankingLoadIsVerifiedPaidOnlyOnceTheBankGatewayIsPaid() throws Exception {
        LoadAccountActivity load = openLoad();
        StandInServer server = SignIn.server();

        Intent unpaid = toTheBankGateway(load);
        // The page is built from that intent only to check the URL its web view loads: the
        // server's base URL, then netbanking-gateway and the transaction id.
        PaymentWebViewActivity page = Robolectric.buildActivity(PaymentWebViewActivity.class, unpaid).setup().get();
        assertEquals(server.baseUrl() + "netbanking-gateway/" + unpaid.getStringExtra("id") + "/",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.web_payment)).getLastLoadedUrl());
        // With the gateway record unpaid, a cancelled result leaves the heading at pending.
        shadowOf(load).receiveResult(unpaid, Activity.RESULT_CANCELED, null);
        Idle.until(() -> "Transaction Pending.".equals(((TextView) load.findViewById(R.id.text_tran_heading)).getText().toString()));

        // A second pass through the form gives a new intent, and its id is used to mark the record
        // paid.
        Intent paid = toTheBankGateway(load);
        server.store().find("netbanking_txns", "txn_id", paid.getStringExtra("id")).put("status", "1"); // the test pays on the stand-in gateway
        // With the record marked paid first, RESULT_OK brings the success heading.
        shadowOf(load).receiveResult(paid, Activity.RESULT_OK, null);
        Idle.until(() -> "Transaction SuccessFul.".equals(((TextView) load.findViewById(R.id.text_tran_heading)).getText().toString()));
    }
}
