/*
 * Seeds bank messages in one of two ways, then opens the Accounts & Cards screen and checks which
 * cards and accounts it lists. Messages are either inserted straight into the app's bank SMS table
 * with BankSmsDao, or served as a faked inbox cursor for the app to copy. accountsAndCards() walks
 * dashboard, Expense, the SMS tab, the filter and its settings entry. list() picks a tab's
 * RecyclerView by the fragment's "type" argument, and numbers() reads the masked digits from its
 * rows. The bank SMS table persists across tests, so the last test empties it in a finally block.
 */
package com.melrodex.android.v2.money;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AccountsAndCardsActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.fragments.AccountsCardsFragment;
import com.melrodex.models.SMSParseDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import app.constants.SmsConstants;
import app.provider.BankSmsDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The accounts and cards that the bank messages on the phone name, from the SMS tab's filter:
 * listed by bank and last digits, and an account switched on for the SMS expenses.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndCardsJobTest extends MoneyJobs {

    /**
     * Returns the recycler_sms list of the AccountsCardsFragment whose "type" argument matches,
     * such as "cards" or "accounts".
     */
    private static RecyclerView list(AccountsAndCardsActivity screen, String type) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (fragment instanceof AccountsCardsFragment && type.equals(fragment.getArguments().getString("type")))
                return fragment.getView().findViewById(R.id.recycler_sms);
        // Returns null instead of throwing while the fragment or its view is not attached yet, so
        // Idle.until can keep polling.
        return null;
    }

    /** The last digits that the list's rows show (the phone's store of bank messages is the app's, kept across screens). */
    private static java.util.List<String> numbers(RecyclerView list) {
        // Rows are read through view holders, so only bound rows count; a row with no holder or no
        // tv_num is skipped, and the result can then be shorter than the adapter's item count.
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to position i first brings that row into the layout, so a list longer than
            // the screen is still read to its end.
            list.scrollToPosition(i);
            RecyclerView.ViewHolder row = MoneyJobs.laidOut(list).findViewHolderForAdapterPosition(i);
            if (row != null && row.itemView.findViewById(R.id.tv_num) != null)
                shown.add(((TextView) row.itemView.findViewById(R.id.tv_num)).getText().toString());
        }
        return shown;
    }

    /** Expense, its SMS tab, the filter's settings: the Accounts & Cards screen, once its cards tab is filled. */
    private static AccountsAndCardsActivity accountsAndCards() {
        // Granted before the first screen starts, so every screen reached below already has SMS
        // and location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        DashBoardActivity home = MoneyJobs.home();
        // The dashboard's Expense entry is found by its view tag, not by an id.
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity expenses = MoneyJobs.opened(home, TransactionsNewActivity.class);
        TabLayout tabs = expenses.findViewById(R.id.tabs);
        // contentEquals compares the tab's CharSequence text directly; if no tab reads "SMS", no
        // tab is selected here.
        for (int i = 0; i < tabs.getTabCount(); i++) if ("SMS".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        // Running the main looper's queued tasks lets the tab change settle before the filter menu
        // item is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(expenses).clickMenuItem(R.id.action_filter);
        // tv_setting exists only after the filter has opened, so the wait must come before the
        // click.
        Idle.until(() -> expenses.findViewById(R.id.tv_setting) != null);
        expenses.findViewById(R.id.tv_setting).performClick();
        AccountsAndCardsActivity screen = MoneyJobs.opened(expenses, AccountsAndCardsActivity.class);
        // Only the cards tab is waited on; the tests read the accounts tab after this has
        // returned.
        Idle.until(() -> list(screen, "cards") != null && list(screen, "cards").getAdapter() != null);
        return screen;
    }

    @Test
    public void bankMessagesGiveTheAccountsAndCardsAndAnAccountIsSwitchedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the bank messages that the app has already copied from the inbox
        app.getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE).edit().putBoolean("firsttime", false).commit();
        BankSmsDao messages = new BankSmsDao(app);
        String[][] inbox = {{"VM-HDFCBK", "Rs.500.00 spent on your card XX1234 at AMAZON RETAIL on 05-01-24. "},
                {"VM-HDFCBK", "Rs.80.00 spent on your card XX1234 at CAFE on 06-01-24. "},
                {"AD-HDFCBK", "INR 250.00 debited from a/c XX5678 towards ELECTRICITY BOARD. "},
                {"VM-ICICIB", "Rs.300.00 spent on your card XX9012 at CITY CABS on 06-01-24. "},
                {"AD-ICICIB", "INR 900.00 debited from a/c XX3456 towards WATER BOARD. "},
                {"VM-SHOPPR", "Rs.10.00 spent on your card XX4444 at SHOP on 05-01-24. "}};
        for (int i = 0; i < inbox.length; i++) {
            SMSParseDataModel sms = new SMSParseDataModel();
            sms.setId(i + 1);
            sms.setSenderAddress(inbox[i][0]);
            sms.setSmsBody(inbox[i][1]);
            // Ids 1 to 6 and times one millisecond apart keep the six rows distinct and in inbox
            // order.
            sms.setTime(1704436200000L + i);
            messages.insertSms(sms);
        }

        AccountsAndCardsActivity screen = accountsAndCards();
        java.util.List<String> cards = numbers(list(screen, "cards"));
        // Card 1234 appears in two messages but is listed once. Each row shows the last four
        // digits after "xxxx xxxx ".
        assertEquals("[xxxx xxxx 1234, xxxx xxxx 9012]", cards.toString());
        // The message from sender VM-SHOPPR names card XX4444, yet that card is not among the
        // listed cards.
        assertFalse("the shop's message is no bank's", cards.contains("xxxx xxxx 4444"));
        RecyclerView accounts = list(screen, "accounts");
        // Accounts come from the "debited from a/c" messages. 3456 is listed before 5678, although
        // 5678 was inserted first.
        assertEquals("[xxxx xxxx 3456, xxxx xxxx 5678]", numbers(accounts).toString());
        View account = MoneyJobs.row(accounts, R.id.tv_num, "xxxx xxxx 5678");
        // The row heading is the sender without its prefix: "AD-HDFCBK" gives "HDFCBK".
        assertEquals("HDFCBK", ((TextView) account.findViewById(R.id.tv_head)).getText().toString());

        ((SwitchCompat) account.findViewById(R.id.cb)).setChecked(true);
        // Flipping the switch writes the preference at once, as a JSON array of bank-and-digits
        // keys, here "HDFCBK-5678".
        assertEquals("[\"HDFCBK-5678\"]", app.getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE)
                .getString("activatedAccounts", null));
    }

    @Test
    public void cardMessagesWithNoAccountGiveEveryCard() throws Exception {
        // the phone's inbox: two banks' card messages and no account's, copied on the screen's first run
        long now = System.currentTimeMillis();
        RoboCursor inbox = new RoboCursor();
        inbox.setColumnNames(java.util.Arrays.asList("_id", "address", "body", "date"));
        inbox.setResults(new Object[][]{{1, "VM-HDFCBK", "Rs.500.00 spent on your card XX1234 at AMAZON RETAIL on 05-01-24. ", now},
                {2, "VM-ICICIB", "Rs.300.00 spent on your card XX9012 at CITY CABS on 06-01-24. ", now}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), inbox);

        AccountsAndCardsActivity screen = accountsAndCards();
        assertEquals("[xxxx xxxx 1234, xxxx xxxx 9012]", numbers(list(screen, "cards")).toString());
        // Neither body has the "debited from a/c" form, so the accounts tab stays empty while the
        // cards tab holds both cards.
        assertEquals(0, list(screen, "accounts").getAdapter().getItemCount());
    }

    @Test
    public void doneClosesTheScreen() {
        RoboCursor inbox = new RoboCursor();
        inbox.setColumnNames(java.util.Arrays.asList("_id", "address", "body", "date"));
        inbox.setResults(new Object[][]{{1, "VM-HDFCBK", "Rs.500.00 spent on your card XX1234 at AMAZON RETAIL on 05-01-24. ", System.currentTimeMillis()}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Uri.parse("content://sms/inbox"), inbox);

        AccountsAndCardsActivity screen = accountsAndCards();
        try {
            // The done item finishes the screen with RESULT_OK for whichever screen opened it.
            shadowOf(screen).clickMenuItem(R.id.action_done);
            assertTrue(screen.isFinishing());
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        } finally {
            // the app's one database helper outlives the test: the copied message is not left to the next one
            app.db.DatabaseHelper.getInstance(screen).getWritableDatabase().delete("TABLE_BANK_SMS", null, null);
        }
    }
}
