package com.melrodex.android.v2.money;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.android.v2.activity.UPIPaymentActivity;
import com.melrodex.android.v2.activity.UPIPaymentFinal;
import com.melrodex.android.v2.activity.UPIQRCamPreview;
import com.melrodex.android.v2.activity.UpiRegistrationActivity;
import com.melrodex.android.v2.fragments.NotificationsFragment;
import com.melrodex.android.v2.fragments.UpiMoneyRequestListFragment;
import com.melrodex.android.v2.fragments.UpiRegistrationSuccessFragment;
import com.melrodex.android.v2.fragments.UpiSystemAuthWalkthroughFragment;
import com.melrodex.models.UPIMerchantModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UPI from the home: registering (the SIM, the SMS the app has sent, the UPI id), then paying a
 * payee found by UPI id or read from a QR picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpiJobsTest extends MoneyJobs {

    /**
     * Assigned by registerAndScan or registeredHome; until one of them runs it is null, so tests
     * that seed data earlier call SignIn.server() instead.
     */
    private StandInServer server;

    /**
     * An unregistered user of an organisation with UPI signs in; the home offers UPI, and the
     * registration runs on the phone's SIM: the app has the SMS app send its token, the server
     * sees it and gives the UPI id. Ends on the QR scanner that the registration's last page opens.
     */
    private UPIQRCamPreview registerAndScan() throws Exception {
        server = SignIn.server();
        UpiRegistrationActivity registration = MoneyJobs.registerOnTheSim();
        // The user-1 record is read from the store once, and the later checks read from it the
        // flags the server writes during registration.
        JSONObject asha = server.store().find("users", "user_id", "user-1");
        // the SMS app sends the token to the bank's number
        ShadowActivity.IntentForResult sms = MoneyJobs.smsSent(registration);
        // The SMS must go to the bank's number and end with the token stored on the user record.
        assertEquals("smsto:9876500099", sms.intent.getDataString());
        assertTrue(sms.intent.getStringExtra("sms_body").endsWith(asha.getString("upi_sms_token")));
        // Returning RESULT_OK tells the registration the SMS was sent; idling the main looper lets
        // the server's reply arrive before the UPI id view is looked for.
        shadowOf(registration).receiveResult(sms.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        Idle.until(() -> registration.findViewById(R.id.text_upi_id) != null);
        assertEquals("9876500001@northwind", ((TextView) registration.findViewById(R.id.text_upi_id)).getText().toString());
        registration.findViewById(R.id.btn_continue).performClick();
        // the phone can check its owner: the app offers that check for payments, declined here
        androidx.fragment.app.FragmentManager sheets = shown(registration).getChildFragmentManager();
        Idle.until(() -> sheets.findFragmentByTag("active_system_auth_fragment") != null && sheets.findFragmentByTag("active_system_auth_fragment").getView() != null);
        sheets.findFragmentByTag("active_system_auth_fragment").getView().findViewById(R.id.buttonNo).performClick();
        // Declining must both move to the walkthrough page and store upi_auth on the user, so the
        // wait checks both before reading the flag.
        Idle.until(() -> shown(registration) instanceof UpiSystemAuthWalkthroughFragment && asha.has("upi_auth"));
        assertEquals(false, asha.getBoolean("upi_auth"));
        shown(registration).getView().findViewById(R.id.btn_continue).performClick();
        Idle.until(() -> shown(registration) instanceof UpiRegistrationSuccessFragment);
        // By the success page the server has marked the user registered.
        assertTrue(asha.getBoolean("upi_registered"));
        shown(registration).getView().findViewById(R.id.btn_scan_qr_and_pay).performClick();
        return MoneyJobs.opened(registration, UPIQRCamPreview.class);
    }

    /** Pays 250 from the Travel wallet on the payment screen the scanner opened, and shows the result. */
    private UPIPaymentFinal pay(UPIQRCamPreview scanner) {
        UPIPaymentActivity payment = MoneyJobs.opened(scanner, UPIPaymentActivity.class);
        RecyclerView wallets = payment.findViewById(R.id.rv_wallets);
        // Both wallets must be listed before the Travel wallet row is tapped; the amount is typed
        // first, and btn_pay opens the result screen that is returned.
        Idle.until(() -> wallets.getAdapter() != null && wallets.getAdapter().getItemCount() == 2);
        ((EditText) payment.findViewById(R.id.et_amount)).setText("250");
        MoneyJobs.row(wallets, R.id.tv_wallet_name, "Travel wallet").findViewById(R.id.rl_root).performClick();
        payment.findViewById(R.id.btn_pay).performClick();
        return MoneyJobs.opened(payment, UPIPaymentFinal.class);
    }

    @Test
    public void registeredUserPaysAPayeeFoundByUpiId() throws Exception {
        UPIQRCamPreview scanner = registerAndScan();
        // The payment count and wallet balance are taken before paying, so the checks after can
        // expect one new payment and a balance lower by 250.
        int paymentsBefore = server.store().list("upi_merchant_payments").length();
        double balanceBefore = server.store().find("wallets", "wallet_id", "wallet-1").getDouble("balance");
        // Searching with an empty payee field only shows the merchant_vpa_empty toast.
        assertEquals(scanner.getString(R.string.merchant_vpa_empty),
                MoneyJobs.toastOf(() -> scanner.findViewById(R.id.btn_search).performClick()));

        ((EditText) scanner.findViewById(R.id.et_merchant_id)).setText("bluetokai@northwind");
        scanner.findViewById(R.id.btn_search).performClick();
        RecyclerView merchants = scanner.findViewById(R.id.rv_merchants);
        // The typed UPI id is expected to match exactly one merchant.
        Idle.until(() -> merchants.getAdapter().getItemCount() == 1);
        MoneyJobs.row(merchants, R.id.tv_merchant_name, "Blue Tokai Cafe").findViewById(R.id.btn_pay).performClick();

        UPIPaymentFinal result = pay(scanner);
        Idle.until(() -> server.store().list("upi_merchant_payments").length() == paymentsBefore + 1);
        assertEquals("Success", server.store().list("upi_merchant_payments").getJSONObject(paymentsBefore).getString("status"));
        assertEquals(balanceBefore - 250, server.store().find("wallets", "wallet_id", "wallet-1").getDouble("balance"), 0.001);
        // The result text is filled once the server answers, starting with the paid_to string and
        // then the payee's name.
        Idle.until(() -> ((TextView) result.findViewById(R.id.tv_merchant_amount)).getText().toString()
                .startsWith(result.getString(R.string.paid_to) + " Blue Tokai Cafe"));
    }

    /** Picks the picture (as a PNG file) from the scanner's gallery button, through the cropper's result. */
    private static void pick(UPIQRCamPreview scanner, Bitmap picture, String name) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The picture is saved as a lossless PNG in the cache directory; Bitmap.compress
            // ignores the quality value for PNG.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        scanner.findViewById(R.id.iv_gallery).performClick();
        // The gallery button starts the cropper, and instead of running it the test returns its
        // result with the saved file's path under the extra "file".
        Intent crop = MoneyJobs.started(scanner, ImageCropperActivity.class);
        shadowOf(scanner).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("file", file.getPath()));
    }

    @Test
    public void payeeIsReadFromAQrPicture() throws Exception {
        UPIQRCamPreview scanner = registerAndScan();
        // a picture without a QR code is refused
        Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        // A white picture with a black square holds no QR pattern, so decoding must fail with a
        // toast.
        for (int x = 100; x < 200; x++) for (int y = 100; y < 200; y++) blank.setPixel(x, y, 0xFF000000);
        assertEquals("No QR code found in the image", MoneyJobs.toastOf(() -> pick(scanner, blank, "blank.png")));
        // Nothing may start after the failed decode, in particular no payment screen.
        assertNull(shadowOf(scanner).getNextStartedActivity());

        // A real QR code is generated from a UPI pay link whose pa and pn values are URL-encoded,
        // so the decoded payee shows whether the scanner unescapes them.
        BitMatrix code = new QRCodeWriter().encode("upi://pay?pa=citycabs%40northwind&pn=City%20Cabs&cu=INR", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // Each bit of the 300 by 300 matrix becomes one black or white pixel, matching the encode
        // size so the mapping is one to one.
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) picture.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        }
        pick(scanner, picture, "qr.png");
        Intent payment = MoneyJobs.started(scanner, UPIPaymentActivity.class);
        // The decoded payee reaches the payment screen as a parcelable under upi_merchant, with
        // its id and name unescaped.
        UPIMerchantModel payee = payment.getParcelableExtra("upi_merchant");
        assertEquals("citycabs@northwind", payee.getVpa());
        assertEquals("City Cabs", payee.getName());
    }

    /** Signs in a user registered for UPI; the home offers UPI's parts. */
    private DashBoardActivity registeredHome() throws Exception {
        server = SignIn.server();
        // Writing the flags and UPI id straight into the user record makes the user already
        // registered, so the SIM flow is skipped.
        server.store().find("users", "user_id", "user-1").put("upi_enabled", true).put("upi_registered", true)
                .put("user_vpa", "9876500001@northwind");
        return MoneyJobs.home();
    }

    @Test
    public void collectRequestIsDeclinedAndAnotherPaid() throws Exception {
        // A second pending request, col-2, is added next to col-1 that the store already holds, so
        // the banner should count two.
        SignIn.server().store().list("upi_collect_requests").put(new JSONObject().put("collect_txn_id", "col-2").put("amount", "120")
                .put("currency", "356").put("created_on", "2026-01-11 10:00:00").put("expiration_time", "2030-01-11 10:00:00")
                .put("state", "pending").put("merchant_details", SignIn.server().store().find("merchants", "upi_merchant_id", "m-1")));
        DashBoardActivity home = registeredHome();
        // the home's banner counts the pending requests
        Idle.until(() -> home.findViewById(R.id.ll_notifications).findViewWithTag("upi_PR") != null);
        assertEquals("You have 2 payment requests waiting", ((TextView) home.findViewById(R.id.ll_notifications)
                .findViewWithTag("upi_PR").findViewById(R.id.tv_add_bank_detail_msg)).getText().toString());
        MoneyJobs.drawer(home, R.id.nav_alerts);
        com.google.android.material.tabs.TabLayout tabs = home.findViewById(R.id.tabs_notifications);
        // Tabs are matched by their label, and contentEquals compares the String with the tab's
        // CharSequence text.
        for (int i = 0; i < tabs.getTabCount(); i++) if ("PAYMENT REQUESTS".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        Idle.until(() -> requests(home) != null && requests(home).getAdapter() != null && requests(home).getAdapter().getItemCount() == 2);

        // Declining the other merchant's request must set col-1 to declined in the store and leave
        // one row.
        MoneyJobs.row(requests(home), R.id.text_merchant_name, "City Cabs").findViewById(R.id.buttonDecline).performClick();
        Idle.until(() -> "declined".equals(server.store().find("upi_collect_requests", "collect_txn_id", "col-1").optString("state")));
        Idle.until(() -> requests(home).getAdapter().getItemCount() == 1);

        double balanceBefore = server.store().find("wallets", "wallet_id", "wallet-1").getDouble("balance");
        // Pay now on the remaining request opens the payment screen with the request's 120 already
        // in the amount.
        MoneyJobs.row(requests(home), R.id.text_merchant_name, "Blue Tokai Cafe").findViewById(R.id.buttonPayNow).performClick();
        UPIPaymentActivity payment = MoneyJobs.opened(home, UPIPaymentActivity.class);
        assertTrue(((EditText) payment.findViewById(R.id.et_amount)).getText().toString().contains("120"));
        RecyclerView wallets = payment.findViewById(R.id.rv_wallets);
        Idle.until(() -> wallets.getAdapter() != null && wallets.getAdapter().getItemCount() == 2);
        MoneyJobs.row(wallets, R.id.tv_wallet_name, "Travel wallet").findViewById(R.id.rl_root).performClick();
        payment.findViewById(R.id.btn_pay).performClick();
        MoneyJobs.opened(payment, UPIPaymentFinal.class);
        // Paying through that screen must mark col-2 paid and take 120 from the Travel wallet.
        Idle.until(() -> "paid".equals(server.store().find("upi_collect_requests", "collect_txn_id", "col-2").optString("state")));
        assertEquals(balanceBefore - 120, server.store().find("wallets", "wallet_id", "wallet-1").getDouble("balance"), 0.001);
    }

    /** The payment requests tab's list. */
    private static RecyclerView requests(DashBoardActivity home) {
        // The request list is looked for among the children of NotificationsFragment.instance;
        // null comes back until its view exists, so the callers' waits retry.
        for (androidx.fragment.app.Fragment page : NotificationsFragment.instance.getChildFragmentManager().getFragments())
            if (page instanceof UpiMoneyRequestListFragment && page.getView() != null) return page.getView().findViewById(R.id.money_requests_recycler);
        return null;
    }

    @Test
    public void transactionsAreListedUnderTheirStatus() throws Exception {
        org.json.JSONArray payments = SignIn.server().store().list("upi_merchant_payments");
        // Each entry is merchant id, amount and status; one payment per status means each status
        // tab should list exactly one.
        String[][] made = {{"m-1", "250", "Success"}, {"m-2", "90000", "Failed"}};
        for (String[] one : made) {
            payments.put(new JSONObject().put("payment_id", "upi-test-" + one[0]).put("status", one[2]).put("amount", one[1])
                    .put("currency", "356").put("payment_type", "UPI").put("created_on", "2026-03-10 09:30:00")
                    .put("wallet_id", "wallet-1").put("wallet_name", "Travel wallet").put("bill_urls", new org.json.JSONArray())
                    .put("merchant_details", SignIn.server().store().find("merchants", "upi_merchant_id", one[0])));
        }
        com.melrodex.android.v2.activity.UPITransactionsActivity screen = transactionsScreen();
        org.junit.Assert.assertFalse(SignIn.menuItem(screen, R.id.action_add).isVisible()); // nothing to add here

        for (String[] one : made) {
            // The names are the display names of the two seeded merchants in the store.
            String name = "m-1".equals(one[0]) ? "Blue Tokai Cafe" : "City Cabs";
            Idle.until(() -> transactions(screen, one[2]) != null && transactions(screen, one[2]).getAdapter() != null
                    && transactions(screen, one[2]).getAdapter().getItemCount() == 1);
            // The row lookup by merchant name serves as the check that the payment is listed under
            // that status.
            MoneyJobs.row(transactions(screen, one[2]), R.id.tv_merchant_name, name);
        }
    }

    /** Filter, tapped once the lists have loaded, opens the filter of the tab on screen (Pending). */
    @Test
    public void filterOpensOnTheTransactionsScreenForTheShownTab() throws Exception {
        com.melrodex.android.v2.activity.UPITransactionsActivity screen = transactionsScreen();
        // Pending is the tab expected on screen, so its list is waited on before tapping the
        // filter.
        Idle.until(() -> transactions(screen, "Pending") != null && transactions(screen, "Pending").getAdapter() != null);

        SignIn.tapMenu(screen, R.id.action_filter);
        Idle.until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fl_filters) != null);
        // The filter fragment gets the shown tab's key, built the same way transactions() matches
        // tabs.
        assertEquals("upi_payment_pending", screen.getSupportFragmentManager().findFragmentById(R.id.fl_filters).getArguments().getString("filter"));
    }

    /** The UPI transactions screen, from the home's UPI tile. */
    private com.melrodex.android.v2.activity.UPITransactionsActivity transactionsScreen() throws Exception {
        DashBoardActivity home = registeredHome();
        RecyclerView cards = home.findViewById(R.id.recycler_employee_home);
        // the payment requests' banner above the cards pushes the UPI card, the last, out of view
        Idle.until(() -> home.findViewById(R.id.ll_notifications).findViewWithTag("upi_PR") != null);
        // Once the banner is there, scrolling to the last card makes the list bind the UPI card so
        // its tag can be found.
        cards.scrollToPosition(cards.getAdapter().getItemCount() - 1);
        Idle.until(() -> home.getWindow().getDecorView().findViewWithTag("UPIExpense") != null);
        View tile = home.getWindow().getDecorView().findViewWithTag("UPIExpense");
        while (!tile.hasOnClickListeners()) tile = (View) tile.getParent();
        tile.performClick();
        return MoneyJobs.opened(home, com.melrodex.android.v2.activity.UPITransactionsActivity.class);
    }

    /** The list of the transactions tab of that status. */
    private static RecyclerView transactions(Activity screen, String status) {
        // Each tab page carries the filter key "upi_payment_" plus the lower-cased status; for
        // example "Pending" matches "upi_payment_pending".
        for (androidx.fragment.app.Fragment page : ((androidx.appcompat.app.AppCompatActivity) screen).getSupportFragmentManager().getFragments())
            if (("upi_payment_" + status.toLowerCase()).equals(page.getArguments().getString("filter")) && page.getView() != null)
                return page.getView().findViewById(R.id.recycler_expenses);
        return null;
    }
}
