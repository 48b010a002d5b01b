/*
 * Runs the SMS expense list over messages stored in the app's SMS table and checks which of them
 * become expenses and what is read from each. activate grants the permissions and saves the
 * activated cards and accounts, store inserts the messages, and listed attaches the fragment and
 * waits until it has parsed. Each test puts permissions, activations and messages in place before
 * attaching the fragment.
 */
package sms.parse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.fragments.SmsExpenseListFragment;
import com.melrodex.models.SMSParseDataModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import app.constants.SmsConstants;
import app.provider.BankSmsDao;

/**
 * The bank SMS rules: of the stored messages, the debits of an activated card or account of a
 * known bank sender become expenses, with merchant, amount, balance and currency read from the text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmsParseTaskTest {

    private static void store(BankSmsDao dao, long id, String sender, String body) {
        SMSParseDataModel sms = new SMSParseDataModel();
        sms.setId(id);
        sms.setSenderAddress(sender);
        sms.setSmsBody(body);
        // The id is added to a fixed base time, so each message gets its own timestamp.
        sms.setTime(1704436200000L + id);
        dao.insertSms(sms);
    }

    /** Grants the SMS and location permissions and saves the cards and accounts switched on in Accounts & Cards. */
    private static Application activate(String accounts) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE).edit()
                .putString("activatedAccounts", accounts).commit();
        return app;
    }

    /** The SMS expense list, shown once it has parsed the stored messages. */
    private static SmsExpenseListFragment listed() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SmsExpenseListFragment list = SmsExpenseListFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // Idle.until waits until parsing has filled allModels, so the helper returns only once at
        // least one expense is listed.
        Idle.until(() -> list.allModels.size() > 0);
        return list;
    }

    @Test
    public void debitsOfActivatedCardsAndAccountsAreListed() {
        // Each entry pairs the bank part of the sender with the last four digits; one card and one
        // account are activated here.
        Application app = activate("[\"HDFCBK-1234\",\"HDFCBK-5678\"]");
        BankSmsDao dao = new BankSmsDao(app);
        // Five messages: a card debit with a balance, a credit, a debit on a card that is not
        // activated, a debit from an unknown sender, and an account debit worded Debit of; the
        // two-letter prefix before the bank code differs and both prefixes are accepted.
        store(dao, 1, "VM-HDFCBK", "Rs.500.00 spent on your card ending 1234 at AMAZON RETAIL on 05-01-24. Avl bal Rs 1,234.50 ");
        store(dao, 2, "VM-HDFCBK", "Rs.900.00 credited to your card ending 1234 from REFUNDS on 05-01-24. ");
        store(dao, 3, "VM-HDFCBK", "Rs.70.00 spent on your card ending 9999 at CAFE on 05-01-24. ");
        store(dao, 4, "VM-SHOPPR", "Rs.10.00 spent on your card ending 1234 at SHOP on 05-01-24. ");
        store(dao, 5, "AD-HDFCBK", "Debit of INR 250.00 from a/c XX5678 towards ELECTRICITY BOARD. ");

        SmsExpenseListFragment list = listed();

        assertEquals("the credit, the card not activated and the unknown sender are left out", 2, list.allModels.size());
        // The test does not depend on the list order, so the card expense is found by its card
        // number.
        SMSParseDataModel expense = list.allModels.get(list.allModels.get(0).getCard().equals("1234") ? 0 : 1);
        assertEquals("AMAZON RETAIL", expense.getMerchant());
        assertEquals("500.00", expense.getAmount());
        // The balance keeps its thousands comma as written, and Rs is reported as INR.
        assertEquals("1,234.50", expense.getAvailableBalance());
        assertEquals("INR", expense.getCurrency());
        assertEquals("1234", expense.getCard());
        // The transaction type joins the channel and the direction with a bar.
        assertEquals("card | debit", expense.getTransactionType());

        SMSParseDataModel accountDebit = list.allModels.get(expense == list.allModels.get(0) ? 1 : 0);
        // The XX masking is stripped from the account number.
        assertEquals("5678", accountDebit.getAccountNumber());
        assertEquals("250.00", accountDebit.getAmount());
        assertEquals("a text that starts with \"Debit of\" is a debit", "NEFT | debit", accountDebit.getTransactionType());
    }

    @Test
    public void aDebitMatchingBothTheAccountAndTheCardFilterIsListedOnce() {
        Application app = activate("[\"ICICIB-4321\",\"ICICIB-8765\"]");
        // One message names both the activated card and the activated account.
        store(new BankSmsDao(app), 11, "VM-ICICIB", "Rs.800.00 spent on your card ending 4321 linked to a/c XX8765 at CITY BOOKS on 06-01-24. ");

        SmsExpenseListFragment list = listed();

        // the filter screen offers the account and the card of the message; both are ticked
        list.onSmsParsed(new ArrayList<>(Arrays.asList("ICICIB-8765")), new ArrayList<>(Arrays.asList("ICICIB-4321")), "", "", new JSONObject());
        assertEquals(1, list.displayedModels.size());
    }
}
