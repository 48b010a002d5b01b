package com.melrodex.android.v2;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.content.pm.PackageManager;
import app.provider.SmsExpenseDefaultsDao;
import com.melrodex.android.v2.activity.SMSAddExpenseDefaultsActivity;
import org.json.JSONObject;
import android.widget.TextView;
import android.widget.CheckBox;
import com.melrodex.android.v2.fragments.SmsExpenseListFragment;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.services.SMSParseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import app.constants.SmsConstants;
import app.provider.BankSmsDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bank SMS: received, parsed into the SMS list, filed as an expense with the card's defaults. */
public class SmsExpenseTest extends Screens {

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender, with a 7-bit body (the network's format). */
    static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                                   // no service centre
        out.write(0x04);                                   // SMS-DELIVER, no more messages
        byte[] address = pack(sender);
        out.write((sender.length() * 7 + 3) / 4);          // address length in semi-octets
        out.write(0xD0);                                   // alphanumeric address
        out.write(address, 0, address.length);
        out.write(0x00);                                   // protocol
        out.write(0x00);                                   // 7-bit default alphabet
        out.write(new byte[]{0x62, 0x30, 0x01, (byte) 0x90, 0x03, 0x00, 0x00}, 0, 7);
        out.write(body.length());                          // length in septets
        byte[] text = pack(body);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** Packs ASCII letters, digits and plain punctuation as GSM 7-bit septets. */
    static byte[] pack(String text) {
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7, septet = text.charAt(i) & 0x7F;
            packed[bit / 8] |= (byte) (septet << (bit % 8));
            if (bit % 8 > 1) packed[bit / 8 + 1] |= (byte) (septet >> (8 - bit % 8));
        }
        return packed;
    }

    @Test
    public void aBankSmsBecomesAPendingExpenseThatIsFiled() throws Exception {
        DashBoardActivity home = Screens.home();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        // the card was activated for SMS expenses earlier (accounts and cards screen)
        app.getSharedPreferences(SmsConstants.smsParsePrefKey, 0).edit().putString("activatedAccounts", "[\"HDFCBK-1234\"]").commit();
        // the phone's inbox, where the message lands (id 41)
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), new BaseCursor() {
            public int getCount() { return 1; }
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return 0; }
            public int getInt(int column) { return 41; }
            public void close() { }
        });

        shadowOf(app).clearStartedServices();
        String text = "Rs.1,250.00 spent on card ending 1234 at BLUE TOKAI CAFE on 10-03-26. Avl Bal INR 20,000.50";
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("VM-HDFCBK", text)}).putExtra("format", "3gpp"));
        Idle.until(() -> shadowOf(app).peekNextStartedService() != null);
        Intent parse = shadowOf(app).getNextStartedService();
        assertEquals(SMSParseService.class.getName(), parse.getComponent().getClassName());
        Robolectric.buildService(SMSParseService.class, parse).create().startCommand(0, 1);
        Screens.waitFor(() -> new BankSmsDao(app).queryBankSms(null).getCount() == 1);

        // the SMS tab of the expenses screen lists it, ready to file
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = Screens.next(home, TransactionsNewActivity.class);
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(3);
        SmsExpenseListFragment sms = (SmsExpenseListFragment) screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SmsExpenseListFragment).findFirst().get();
        Screens.waitFor(() -> sms.displayedModels.size() == 1);
        // the list asks for the location (to place the expense); the user says no
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        RecyclerView rows = sms.getView().findViewById(R.id.recycler_sms);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 4000);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(AppStart.shownTexts(row).contains("Merchant : BLUE TOKAI CAFE"));
        assertTrue(AppStart.shownTexts(row).contains("Amount : INR 1,250.00"));

        // filing it opens the expense form with what the SMS said; the project code and a category are added
        row.findViewById(R.id.btn_file_expense).performClick();
        Screens.answer(screen, AddExpenseActivity.class, form -> {
            Idle.until(() -> AddExpenseTest.text(form, R.id.edit_expense_type).equals("Cash expense"));
            assertEquals("BLUE TOKAI CAFE", AddExpenseTest.text(form, R.id.edit_merchant));
            assertEquals("1250.00", AddExpenseTest.text(form, R.id.edit_amount));
            ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
            shadowOf(form).clickMenuItem(R.id.action_done);
            Idle.until(form::isFinishing);
        });
        JSONObject filed = SignIn.server().store().list("expenses").getJSONObject(SignIn.server().store().list("expenses").length() - 1);
        assertEquals("BLUE TOKAI CAFE", filed.getString("payee_merchant"));
        assertEquals("1250.0", filed.getString("currency_amount"));
        assertEquals("y", sms.displayedModels.get(0).getIsExpFiled());

        // the first expense filed from this card asks for the card's defaults: filed automatically from now on
        SMSAddExpenseDefaultsActivity defaults = Screens.next(screen, SMSAddExpenseDefaultsActivity.class);
        ((TextView) defaults.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
        ((CheckBox) defaults.findViewById(R.id.cb)).setChecked(true);
        defaults.findViewById(R.id.btn_submit).performClick();
        assertTrue(defaults.isFinishing());
        assertEquals(true, new SmsExpenseDefaultsDao(app).getDefaultValues("HDFCBK-1234")[1]);
    }
}
