package com.melrodex.android.v2.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.telephony.SubscriptionManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.UPIMarketingBanner;
import com.melrodex.android.v2.activity.UPIPaymentActivity;
import com.melrodex.android.v2.activity.UPIPaymentFinal;
import com.melrodex.android.v2.activity.UPIQRCamPreview;
import com.melrodex.android.v2.activity.UpiRegistrationActivity;
import com.melrodex.android.v2.fragments.UpiRegistrationSuccessFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import server.StandInServer;

/**
 * Biometric unlock: at the UPI registration the user asks for the phone's check on payments, passes
 * it (Robolectric's biometric prompt), and each payment then waits for that check before it is made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBarcodeDetector.class)
public class BiometricUnlockTest extends MoneyJobs {

    private static Fragment shown(UpiRegistrationActivity registration) {
        return registration.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void paymentsWaitForTheBiometricCheckChosenAtRegistration() throws Exception {
        StandInServer server = SignIn.server();
        JSONObject asha = server.store().find("users", "user_id", "user-1").put("upi_enabled", true);
        asha.remove("upi_registered");
        asha.remove("user_vpa");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Northwind Mobile")
                        .setCarrierName("Northwind Mobile").setIccId("8991000000000000001").buildSubscriptionInfo());
        UPIMarketingBanner banner = MoneyJobs.opened(MoneyJobs.home(), UPIMarketingBanner.class);
        banner.findViewById(R.id.btn_start).performClick();
        UpiRegistrationActivity registration = MoneyJobs.opened(banner, UpiRegistrationActivity.class);
        RecyclerView sims = registration.findViewById(R.id.networkOperatorRecycler);
        Idle.until(() -> sims.getAdapter() != null && sims.getAdapter().getItemCount() == 1);
        registration.findViewById(R.id.btn_register).performClick();
        ShadowActivity.IntentForResult[] sms = new ShadowActivity.IntentForResult[1];
        Idle.until(() -> {
            ShadowActivity.IntentForResult next = shadowOf(registration).getNextStartedActivityForResult();
            if (next != null && next.intent.getData() != null) sms[0] = next;
            return sms[0] != null;
        });
        shadowOf(registration).receiveResult(sms[0].intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Idle.until(() -> registration.findViewById(R.id.text_upi_id) != null);
        registration.findViewById(R.id.btn_continue).performClick();

        // yes to the phone's check: a failed attempt leaves the page, a passed one registers it
        FragmentManager sheets = shown(registration).getChildFragmentManager();
        Idle.until(() -> sheets.findFragmentByTag("active_system_auth_fragment") != null && sheets.findFragmentByTag("active_system_auth_fragment").getView() != null);
        sheets.findFragmentByTag("active_system_auth_fragment").getView().findViewById(R.id.buttonYes).performClick();
        Idle.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals(registration.getString(R.string.message_system_authentication_failed),
                MoneyJobs.toastOf(ShadowBiometricPrompt::failCurrentSessionOnce));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Idle.until(() -> asha.has("upi_auth"));
        assertTrue(asha.getBoolean("upi_auth"));
        shown(registration).getView().findViewById(R.id.btn_continue).performClick();
        Idle.until(() -> shown(registration) instanceof UpiRegistrationSuccessFragment);
        shown(registration).getView().findViewById(R.id.btn_scan_qr_and_pay).performClick();
        UPIQRCamPreview scanner = MoneyJobs.opened(registration, UPIQRCamPreview.class);

        ((EditText) scanner.findViewById(R.id.et_merchant_id)).setText("bluetokai@northwind");
        scanner.findViewById(R.id.btn_search).performClick();
        RecyclerView merchants = scanner.findViewById(R.id.rv_merchants);
        Idle.until(() -> merchants.getAdapter().getItemCount() == 1);
        MoneyJobs.row(merchants, R.id.tv_merchant_name, "Blue Tokai Cafe").findViewById(R.id.btn_pay).performClick();
        UPIPaymentActivity payment = MoneyJobs.opened(scanner, UPIPaymentActivity.class);
        RecyclerView wallets = payment.findViewById(R.id.rv_wallets);
        Idle.until(() -> wallets.getAdapter() != null && wallets.getAdapter().getItemCount() == 2);
        ((EditText) payment.findViewById(R.id.et_amount)).setText("250");
        MoneyJobs.row(wallets, R.id.tv_wallet_name, "Travel wallet").findViewById(R.id.rl_root).performClick();
        int paymentsBefore = server.store().list("p7_upi_payments").length();
        payment.findViewById(R.id.btn_pay).performClick();
        Idle.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertEquals(paymentsBefore, server.store().list("p7_upi_payments").length());
        assertTrue(shadowOf(payment).peekNextStartedActivity() == null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        MoneyJobs.opened(payment, UPIPaymentFinal.class);
        Idle.until(() -> server.store().list("p7_upi_payments").length() == paymentsBefore + 1);
    }
}
