/*
 * Registers UPI on the SIM, then returns the sent-SMS result so that registration can go on to
 * show the UPI id. A sheet then offers the phone's biometric check. Failing it once shows a toast,
 * and passing it sets upi_auth on the user-1 record. Next the scan-and-pay path finds a merchant
 * by id, picks the Travel wallet and pays 250. The pay tap only raises the prompt: no payment row
 * is stored and no activity starts until the check passes.
 */
package com.melrodex.android.v2.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.UPIPaymentActivity;
import com.melrodex.android.v2.activity.UPIPaymentFinal;
import com.melrodex.android.v2.activity.UPIQRCamPreview;
import com.melrodex.android.v2.activity.UpiRegistrationActivity;
import com.melrodex.android.v2.fragments.UpiRegistrationSuccessFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/**
 * Biometric unlock: at the UPI registration the user asks for the phone's check on payments, passes
 * it (Robolectric's biometric prompt), and each payment then waits for that check before it is made.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricUnlockTest extends MoneyJobs {

    @Test
    public void paymentsWaitForTheBiometricCheckChosenAtRegistration() throws Exception {
        StandInServer server = SignIn.server();
        UpiRegistrationActivity registration = MoneyJobs.registerOnTheSim();
        JSONObject asha = server.store().find("users", "user_id", "user-1");
        // Feeding back RESULT_OK for the SMS that registration sent, then idling the main looper
        // for up to 10 seconds, lets registration continue.
        shadowOf(registration).receiveResult(MoneyJobs.smsSent(registration).intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Idle.until(() -> registration.findViewById(R.id.text_upi_id) != null);
        registration.findViewById(R.id.btn_continue).performClick();

        // yes to the phone's check: a failed attempt leaves the page, a passed one registers it
        FragmentManager sheets = shown(registration).getChildFragmentManager();
        // The auth sheet is looked up by its tag in the child fragment manager of the fragment now
        // shown.
        Idle.until(() -> sheets.findFragmentByTag("active_system_auth_fragment") != null && sheets.findFragmentByTag("active_system_auth_fragment").getView() != null);
        sheets.findFragmentByTag("active_system_auth_fragment").getView().findViewById(R.id.buttonYes).performClick();
        // The prompt is created asynchronously after Yes, so the test waits for it before failing
        // it.
        Idle.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals(registration.getString(R.string.message_system_authentication_failed),
                MoneyJobs.toastOf(ShadowBiometricPrompt::failCurrentSessionOnce));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // asha is the store's own record object, so polling has() sees the server's write once
        // authentication passes.
        Idle.until(() -> asha.has("upi_auth"));
        assertTrue(asha.getBoolean("upi_auth"));
        shown(registration).getView().findViewById(R.id.btn_continue).performClick();
        Idle.until(() -> shown(registration) instanceof UpiRegistrationSuccessFragment);
        shown(registration).getView().findViewById(R.id.btn_scan_qr_and_pay).performClick();
        UPIQRCamPreview scanner = MoneyJobs.opened(registration, UPIQRCamPreview.class);

        ((EditText) scanner.findViewById(R.id.et_merchant_id)).setText("bluetokai@northwind");
        scanner.findViewById(R.id.btn_search).performClick();
        RecyclerView merchants = scanner.findViewById(R.id.rv_merchants);
        // Searching by merchant id yields exactly one merchant row.
        Idle.until(() -> merchants.getAdapter().getItemCount() == 1);
        MoneyJobs.row(merchants, R.id.tv_merchant_name, "Blue Tokai Cafe").findViewById(R.id.btn_pay).performClick();
        UPIPaymentActivity payment = MoneyJobs.opened(scanner, UPIPaymentActivity.class);
        RecyclerView wallets = payment.findViewById(R.id.rv_wallets);
        // Both wallets must be listed before the Travel wallet row's rl_root is tapped to select
        // it.
        Idle.until(() -> wallets.getAdapter() != null && wallets.getAdapter().getItemCount() == 2);
        ((EditText) payment.findViewById(R.id.et_amount)).setText("250");
        MoneyJobs.row(wallets, R.id.tv_wallet_name, "Travel wallet").findViewById(R.id.rl_root).performClick();
        int paymentsBefore = server.store().list("upi_merchant_payments").length();
        payment.findViewById(R.id.btn_pay).performClick();
        Idle.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // At this point no payment row is stored and no activity has started, which shows that the
        // payment is held for the check.
        assertEquals(paymentsBefore, server.store().list("upi_merchant_payments").length());
        assertTrue(shadowOf(payment).peekNextStartedActivity() == null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Passing the check opens UPIPaymentFinal, and exactly one merchant payment row is then
        // added.
        MoneyJobs.opened(payment, UPIPaymentFinal.class);
        Idle.until(() -> server.store().list("upi_merchant_payments").length() == paymentsBefore + 1);
    }
}
