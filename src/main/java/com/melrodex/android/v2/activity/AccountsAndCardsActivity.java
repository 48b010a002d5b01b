/*
 * Lists the bank accounts and cards found in bank SMS messages, split into an Accounts tab and a
 * Cards tab. onCreate checks the SMS permissions and starts ReadInboxAsyncTask. On the first run
 * that task parses the device inbox and stores matching messages through BankSmsDao, then re-reads
 * the stored messages and counts each bank-and-last-digits key. The task returns one ordered map
 * plus the account and card counts, and distributeToTabs slices that map into the two
 * AccountsCardsFragment pages built by setupTabs. A 'firsttime' preference, cleared once anything
 * is found, decides whether later runs import the inbox again, and needsReload decides whether
 * back navigation sets RESULT_OK.
 */
package com.melrodex.android.v2.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AccountsAdapter;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.AccountsCardsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;
import app.db.DatabaseHelper;
import app.core.common.logging.AppLogger;
import app.provider.BankSmsDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Of the listener callbacks, only the AccountsAdapter ones change state here: selection changes
 * update selectionMode and data changes set needsReload, while the ActionDialog callbacks do
 * nothing.
 */
public class AccountsAndCardsActivity extends EverythingDotMe implements ActionDialog.DialogActivityListener, AccountsAdapter.SelectionListener {
    private Toolbar toolbar;
    /**
     * Loaded from the 'firsttime' preference in onCreate. While true, the task imports the inbox
     * before reading, and onPostExecute resets it once any account or card was found.
     */
    boolean isFirstTime;
    RecyclerView recyclerView;
    TextView emptyView;
    AccountsAdapter smsAdapter;
    Menu menu;
    /**
     * Set by the adapter callback and cleared by a back press. While true, back only leaves
     * selection instead of closing the screen.
     */
    boolean selectionMode;
    SharedPreferences smsParsePrefs;
    /**
     * Set by onDataChanged or by a RESULT_OK answer to request 11. When set, back navigation
     * finishes with RESULT_OK.
     */
    boolean needsReload;
    /**
     * Sender codes, compared against the lower-cased segment after the first dash of a sender.
     */
    List<String> bankSenders = Arrays.asList(SmsConstants.bankSenders);
    /**
     * Holds the most recent inbox task. Each path that starts a read creates a new instance,
     * because an AsyncTask can be executed only once.
     */
    AsyncTask<String, Integer, Object[]> readTask;

    /**
     * Relies on the map layout built by readInboxMessages: "head-acc" at index 0, then split
     * account entries, then "head-card" at index split+1 (at index 0 when there are no accounts),
     * then the cards. The header indices are skipped so the headers stay out of both tabs.
     * Example: 2 accounts and 3 cards give indices 0..6, accounts take 1..2, cards take 4..6.
     */
    private void distributeToTabs(LinkedHashMap<String,Integer> original, int split, int split2) {
        int i = 0;
        LinkedHashMap<String, Integer> accounts = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : original.entrySet()) {
            if (i >= 1 && i <= split)
                accounts.put(entry.getKey(),entry.getValue());
            i++;
        }
        i = 0;
        LinkedHashMap<String, Integer> cards = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : original.entrySet()) {
            // For example, with split 0 and two cards the indices run 0..2, 'head-card' sits at 0
            // and the cards take 1..2.
            if (i > (split > 0 ? split+1 : 0))
                cards.put(entry.getKey(),entry.getValue());
            i++;
        }
        ((AccountsCardsFragment)pagerAdapter.fragments.get(0)).showItems(accounts);
        ((AccountsCardsFragment)pagerAdapter.fragments.get(1)).showItems(cards);
    }

    /**
     * Assigned in onCreate before setupTabs, which attaches the adapter to it.
     */
    private ViewPager viewPager;
    /**
     * Created once by setupTabs. Fragment 0 is accounts and fragment 1 is cards, the order that
     * distributeToTabs indexes into.
     */
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    private void setupTabs() {
        // The first call builds the pager. Later calls only ask the existing adapter to refresh,
        // so the pager and its fragments are not rebuilt.
        if(pagerAdapter == null) {
            tabLayout = findViewById(R.id.tabs);
            tabLayout.setVisibility(View.VISIBLE);
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addFragment(AccountsCardsFragment.newInstance("accounts"), "Accounts");
            pagerAdapter.addFragment(AccountsCardsFragment.newInstance("cards"), "Cards");
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
        } else pagerAdapter.notifyDataSetChanged();

    }

    @Override
    public void onSelectionModeChanged(boolean isSelectMode) {
        selectionMode = isSelectMode;
    }

    public void requestLocationPermission() {
        // Does nothing when fine location is already granted. Request code 88 pairs with the
        // branch in onRequestPermissionsResult that shows a snackbar on denial.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(this);
                // When a rationale is due, only the dialog's positive button issues the request;
                // dismissing the cancelable dialog asks nothing.
                b.setCancelable(true);
                b.setTitle("Location permission needed");
                b.setMessage("We need location permission to capture the location and use it while filing an expense to make the process easier for you.");
                b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        androidx.core.app.ActivityCompat.requestPermissions(AccountsAndCardsActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 88);
                    }
                });
                b.create().show();
            } else {

                // No explanation needed, we can request the permission.
                androidx.core.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 88);
            }
        }
    }
    public void requestSmsPermissions() {
        // Asks for both READ_SMS and RECEIVE_SMS if either is missing. Code 87 is answered in
        // onRequestPermissionsResult, which needs both granted before it starts reading.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                || androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}, 87);
        }
    }
    public boolean hasLocationPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Both permissions must be held. Every path that starts ReadInboxAsyncTask checks this, or the
     * matching grant results, first.
     */
    public boolean hasSmsPermissions() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    }


    public void setDoneVisible(boolean isDoneVisible) {
        // Requires onCreateOptionsMenu to have stored menu beforehand.
        menu.findItem(R.id.action_done).setVisible(isDoneVisible);
    }

    @Override
    public void onNegativeClick(int requestCode) {

    }

    @Override
    public void onPositiveClick(int requestCode) {
    }

    @Override
    public void onPositiveClickAt(int index, int requestCode) {

    }

    @Override
    public void onDataChanged() {
        needsReload = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 with RESULT_OK re-reads the messages, or asks for SMS permissions first,
        // and marks the screen as changed. The adapter refresh runs for any result code of this
        // request.
        if (requestCode == 11) {
            if (resultCode==RESULT_OK) {
                if(hasSmsPermissions()) {
                    readTask = new ReadInboxAsyncTask();
                    readTask.execute("");
                } else {
                    requestSmsPermissions();
                }
                needsReload = true;
            }
            if (smsAdapter != null)
                smsAdapter.refresh();
        }
    }

    @Override
    public void onBackPressed() {

        // Outside selection mode, a pending change sets RESULT_OK and calls finish, and then the
        // default back handling also runs.
        if(!selectionMode) {
            if (needsReload) {
                setResult(RESULT_OK);
                finish();
            }
            super.onBackPressed();
        } else {
            // In selection mode, back only leaves selection and tells the adapter, so the screen
            // stays open.
            selectionMode = false;
            if (recyclerView.getAdapter() != null)
                ((AccountsAdapter) recyclerView.getAdapter()).setSelectionMode(selectionMode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_merchant);
        toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);

        ((TextView)toolbar.findViewById(R.id.tv_title)).setText(MelrodexUtils.getFlexText("18", "SMS Settings"));

        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        viewPager = findViewById(R.id.viewpager);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_sms);
        emptyView =  findViewById(R.id.tv_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh is turned off, so loading happens only through the inbox task.
        refreshLayout.setEnabled(false);

        // The same preference file holds 'firsttime' and the 'activatedAccounts' JSON written by
        // the menu's done action.
        smsParsePrefs = getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE);
        // A missing key counts as a first run, so with no stored flag the inbox is imported.
        boolean firsttime = smsParsePrefs.getBoolean("firsttime", true);
        if (firsttime)
            isFirstTime = true;

        // The task is started before setupTabs. Its results still reach distributeToTabs only
        // through later main-thread callbacks, which run after onCreate has built the tabs.
        if(hasSmsPermissions()) {
            readTask = new ReadInboxAsyncTask();
            readTask.execute("");
        } else {
            requestSmsPermissions();
        }

        Button btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setVisibility(View.VISIBLE);
        btn_submit.setText("DONE");
        // This button finishes with RESULT_OK without writing the 'activatedAccounts' preference
        // that the menu's done action saves.
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        if(!hasLocationPermission()) {
            requestLocationPermission();
        }

        setupTabs();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accounts_cards, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                if (smsAdapter != null)
                    smsAdapter.setSelectionMode(false);
                setDoneVisible(false);
                // Saves the adapter's activatedJson under 'activatedAccounts' with commit, which
                // writes synchronously before finish. The save is skipped when the list has no
                // adapter.
                if (recyclerView.getAdapter() != null)
                    smsParsePrefs.edit().putString("activatedAccounts",((AccountsAdapter)recyclerView.getAdapter()).activatedJson.toString()).commit();
                setResult(RESULT_OK);
                finish();
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 87) {
            // Both entries must be granted, in the order requestSmsPermissions asked for them. A
            // shorter result array, as when the request is interrupted, also closes the screen.
            if(grantResults.length > 1 && grantResults[0]==PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                readTask = new ReadInboxAsyncTask();
                readTask.execute("");
            } else {
                finish();
            }
        } else if(requestCode==88 && (grantResults.length <= 0
                || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // A denied location request (code 88) only shows a snackbar whose OK action asks
            // again; the screen keeps working.
            Snackbar snackbar = Snackbar.make(recyclerView, "We need location permission to capture the location and use it while filing an expense to make the process easier for you.", Snackbar.LENGTH_LONG);
            snackbar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestLocationPermission();
                }
            });

            snackbar.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(AccountsAndCardsActivity.class.getSimpleName());
    }

    /**
     * Runs in three phases. onPreExecute opens a cursor on the main thread only to size the
     * progress dialog. doInBackground may import the inbox and then tallies the stored bank
     * messages. onPostExecute or onCancelled then hands the tallies to the tabs. The result array
     * is {ordered map, account count, card count}.
     */
    public class ReadInboxAsyncTask extends AsyncTask<String, Integer, Object[]> {

        /**
         * Created in onPreExecute only when a cursor was opened there.
         */
        ProgressDialog progressDialog;
        /**
         * Shared by onPreExecute and readInboxMessages. readInboxMessages closes it and replaces
         * it with its own query.
         */
        Cursor cursor;

        @Override
        protected Object[] doInBackground(String... args) {
            // A task cancelled from onPreExecute still reaches doInBackground. It returns an empty
            // map and zero counts here, which onCancelled turns into the empty view.
            if (isCancelled()) {
                Object[] data = null;
                try {
                    data = new Object[3];
                    data[0] = new LinkedHashMap<String, Integer>();
                    data[1] = 0;
                    data[2] = 0;
                } catch (Exception e) {
                }

                return data;
            }
            Object[] result = null;

            // The import runs only on the first run; otherwise the stored messages are read
            // directly.
            if (isFirstTime)
                saveInboxMessages();

            result = readInboxMessages();

            return result;
        }

        @Override
        protected void onCancelled(Object[] result) {
            super.onCancelled(result);

            if (progressDialog != null)
                progressDialog.dismiss();
            if (result != null) {
                LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) result[0];
                int split = (int) result[1];
                int split2 = (int) result[2];
                // The cancelled branch of doInBackground gives zero counts, so the empty view
                // shows while both tabs receive an empty map.
                if (split==0 && split2==0)
                    emptyView.setVisibility(View.VISIBLE);
                distributeToTabs(data, split, split2);
            } else {
                // A null result leaves the tabs untouched and shows the current-month message.
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("No Transaction Messages found for current month");
            }
        }

        @Override
        protected void onPostExecute(Object[] result) {
            super.onPostExecute(result);

            // progressDialog exists here. onPreExecute skips creating it only when it cancels the
            // task, and a cancelled task gets onCancelled instead of onPostExecute.
            progressDialog.dismiss();
            if (result != null) {
                LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) result[0];
                int split = (int) result[1];
                int split2 = (int) result[2];
                distributeToTabs(data, split, split2);
                // Finding at least one account or card ends first-run mode both in memory and in
                // the preference, so later launches skip the inbox import. An empty tally leaves
                // the flag set, so the next launch imports again.
                if (split != 0 || split2 != 0) {
                    smsParsePrefs.edit().putBoolean("firsttime", false).apply();
                    emptyView.setVisibility(View.GONE);
                    isFirstTime = false;
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    if (AccountsAndCardsActivity.this != null)
                        AppLogger.getInstance(AccountsAndCardsActivity.this).log("No business messages found.", AppLogger.LogLevel.INFO, "AccountsAndCardsActivity$ReadInboxAsyncTask");

                }
            } else {
                // readInboxMessages returns null when the stored table has no rows or no body
                // column.
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("No Transaction Messages found since previous month");
                if (AccountsAndCardsActivity.this != null)
                    AppLogger.getInstance(AccountsAndCardsActivity.this).log("No business messages found. Object null.", AppLogger.LogLevel.INFO, "AccountsAndCardsActivity$ReadInboxAsyncTask");

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The max comes from the count of the onPreExecute cursor. The import pass and the
            // tally pass each count up from 1.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            ContentResolver cr = getContentResolver();
            Uri uri = Uri.parse("content://sms/inbox");

            BankSmsDao smsDao;
            // A first run sizes the progress from the date-filtered inbox that saveInboxMessages
            // will scan. Later runs size it from the stored bank messages.
            if (isFirstTime)
                cursor = cr.query(uri, null, MelrodexUtils.dateFilterString(), null, null);
            else {
                smsDao = new BankSmsDao(AccountsAndCardsActivity.this);
                cursor = smsDao.queryBankSms(null);
            }

            if (cursor != null) {
                progressDialog = new ProgressDialog(AccountsAndCardsActivity.this);
                progressDialog.setMax(cursor.getCount());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle("Analyzing Inbox...");
                if (isFirstTime)
                    progressDialog.setMessage("Please do not close this activity.");
                progressDialog.setProgress(0);
                progressDialog.setIndeterminate(false);
                // Not cancelable, so the user cannot dismiss the dialog while the background pass
                // runs.
                progressDialog.setCancelable(false);

                progressDialog.show();
            } else {
                try {
                    // A null cursor cancels the task before any background work, so doInBackground
                    // takes its cancelled branch, and the toast reports the failure.
                    cancel(true);
                    Toast.makeText(AccountsAndCardsActivity.this, "Couldn't read messages. Try again", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                }
            }

        }

        /**
         * Counts how many stored bank messages mention each card and each account, keyed by bank
         * and last digits. It then flattens both maps into one ordered map, with 'head-acc' and
         * 'head-card' markers valued 0. Card keys use the last card match in a body and account
         * keys the first account match; a single body can add to both maps.
         */
        private Object[] readInboxMessages() {


            LinkedHashMap<String, Integer> bankNamesMap = new LinkedHashMap<String, Integer>();
            bankNamesMap.clear();

            LinkedHashMap<String, Integer> cards = new LinkedHashMap<String, Integer>();
            LinkedHashMap<String, Integer> accounts = new LinkedHashMap<String, Integer>();


            BankSmsDao smsDao = new BankSmsDao(AccountsAndCardsActivity.this);


            // Closes the cursor opened in onPreExecute. This pass always reads the stored
            // messages, even right after an import.
            if (cursor != null)
                cursor.close();
            cursor = smsDao.queryBankSms(null);
            cursor.moveToFirst();


            int bodyColIndex = cursor.getColumnIndex("body");
            int senderIndex = cursor.getColumnIndex("sender");
            // The stored table is read by 'sender' and 'time_long', not by the inbox column names.
            int DateColIndex = cursor.getColumnIndex("time_long");

            int count = 0;

            // Matches two letters, a dash and six letters anywhere in the sender, for example
            // 'AB-CDEFGH'.
            String bankListRegex = "(?i)([A-Za-z]{2}-[A-Za-z]{6})";
            Pattern bankListPattern = Pattern.compile(bankListRegex);

            final String amountRegex = SmsConstants.amountRegex;


            // Returns null when there are no rows or no body column, and onPostExecute shows the
            // empty view for that case.
            if (cursor.getCount() == 0 || bodyColIndex < 0 || !cursor.moveToFirst()) {
                cursor.close();
                progressDialog.dismiss();
                return null;
            }
            do {
                String sender = cursor.getString(senderIndex);

                // When Build.DEVICE contains 'generic', senders containing 5554 or 5556 are
                // renamed so that the literal checks below accept them.
                if (Build.DEVICE.contains("generic")) {
                    if (sender.contains("5554"))
                        sender = "dummy-5554";
                }
                if (Build.DEVICE.contains("generic")) {
                    if (sender.contains("5556"))
                        sender = "dummy-5556";
                }

                Matcher matcher = bankListPattern.matcher(sender);

                // && binds tighter than ||, so the dash-pattern test and the bankSenders lookup
                // apply together, while each literal sender check admits a message on its own.
                // After a pattern hit, split("-")[1] always exists; for example 'AB-CDEFGH' looks
                // up 'cdefgh'.
                if (matcher != null && matcher.find() && bankSenders.contains(sender.split("-")[1].toLowerCase()) || (sender.contains("+915550100001")) || sender.equals("dummy-5554") || sender.equals("dummy-5556") || (sender.contains("5550100002")) || (sender.contains("5554"))) {

                    String str = cursor.getString(bodyColIndex);

                    SMSParseDataModel smsParseDataModel = new SMSParseDataModel();
                    smsParseDataModel.setSenderAddress(sender);
                    smsParseDataModel.setSmsBody(cursor.getString(bodyColIndex));
                    smsParseDataModel.setBankName(BankSmsDao.senderSuffix(sender).toUpperCase());
                    // Long.parseLong needs the stored time column to hold only digits. The
                    // millisecond value is then formatted in the device's default time zone.
                    Long tsLong = Long.parseLong(cursor.getString(DateColIndex));

                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    String dateString = formatter.format((tsLong));
                    smsParseDataModel.setDate(dateString);

                    Date date = new Date(tsLong);


                    String cardNumber;


                    // Group 5 captures 3 or 4 digits that follow ' card', not directly after INR,
                    // RS or USD. Between them may come an optional 'no', 'number' or 'ending', a
                    // space or '. ', and an optional masked prefix, and a trailing space is
                    // required. For example ' card XX1234 ' yields '1234'. The loop keeps the last
                    // match in the body.
                    String cardNumberRegex = "(?i)(?<!INR|RS|USD)(?:\\scard(?:\\sno\\.?)?(?:\\snumber)?(?:\\sending)?)(?:(?:(\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s)";
                    Pattern cardNumberPattern = Pattern.compile(cardNumberRegex);
                    Matcher cardMatcher = cardNumberPattern.matcher(str);
                    cardNumber = "";
                    while (cardMatcher.find()) {
                        cardNumber = cardMatcher.group(5);
                    }


                    // currency

                    Pattern p1 = Pattern.compile(amountRegex);
                    Matcher m1 = p1.matcher(str);

                    // The first match whose group 2 or group 10 is present sets the currency;
                    // later matches are ignored.
                    while (m1.find()) {
                        if (m1.group(2) != null) {
                            smsParseDataModel.setCurrency(m1.group(2));
                            break;
                        } else if (m1.group(10) != null) {
                            smsParseDataModel.setCurrency(m1.group(10));
                            break;
                        }
                    }

                    // Turns 'Rs' in any case into 'INR'. Only this pass does that; the import
                    // stores the currency as found.
                    if (smsParseDataModel.getCurrency().equalsIgnoreCase("RS"))
                        smsParseDataModel.setCurrency("INR");


                    if (cardNumber != null && !cardNumber.isEmpty()) {
                        cardNumber = cardNumber.trim();


                        // The key is the upper-cased sender suffix, a dash and the digits. Each
                        // further message with the same key adds 1, so two messages naming card
                        // 1234 from one sender give the value 2.
                        String cKey = BankSmsDao.senderSuffix(sender).toUpperCase() + "-" + cardNumber;
                        cards.put(cKey, (cards.containsKey(cKey)) ?
                                (cards.get(cKey) + 1) : 1);
                    }

                    String accNumber;

                    // Captures digits the same way as the card pattern, but after account words
                    // such as 'acct', 'a/c', 'ac', 'account' or ' in', and the digits may be
                    // followed by a space or a dot.
                    String accountNumberRegex = "(?i)(?<!INR|RS|USD)(?:\\sacct|\\sa/c no|\\sa/c no\\.|\\sac|\\saccount|\\sin|\\sa/c|^ac|^a/c|^account|^a/c no\\.?)(?:(?:(\\.|\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s|\\.)";


                    Pattern acCountNumberPattern = Pattern.compile(accountNumberRegex);
                    Matcher accountMatcher = acCountNumberPattern.matcher(str);

                    // Only the first account match counts here, unlike the card loop above.
                    if (accountMatcher.find()) {
                        accNumber = accountMatcher.group(5).trim();
                        String aKey = BankSmsDao.senderSuffix(sender).toUpperCase() + "-" + accNumber;
                        accounts.put(aKey, (accounts.containsKey(aKey)) ?
                                (accounts.get(aKey) + 1) : 1);
                    }
                }
                // Counted for every row, matched or not, so the progress reaches the row count.
                count++;
                publishProgress(count);
            } while (cursor.moveToNext());
            cursor.close();

            // Headers are added only for groups that are not empty, which gives distributeToTabs
            // the layout it expects: 'head-acc', the accounts, 'head-card', then the cards.
            if (accounts.size() > 0) {
                bankNamesMap.put("head-acc", 0);
                bankNamesMap.putAll(accounts);
            }
            if (cards.size() > 0) {
                bankNamesMap.put("head-card", 0);
                bankNamesMap.putAll(cards);
            }

            // data[1] and data[2] are the group sizes that distributeToTabs uses to locate the
            // header positions.
            Object[] data = new Object[3];
            data[0]=bankNamesMap;
            data[1]=accounts.size();
            data[2]=cards.size();

            return data;
        }

        /**
         * Scans the date-filtered inbox newest first. Each message from a bank sender becomes an
         * SMSParseDataModel holding the merchant, card, place, amounts, currency, account numbers,
         * transaction type and inbox id. The whole list is inserted with a single insertAllSms
         * call after the scan.
         */
        private void saveInboxMessages() {


            BankSmsDao smsDao = new BankSmsDao(AccountsAndCardsActivity.this);
            DatabaseHelper helper = DatabaseHelper.getInstance(AccountsAndCardsActivity.this);
            SQLiteDatabase db = helper.getWritableDatabase();

            ContentResolver cr = AccountsAndCardsActivity.this.getContentResolver();
            Uri uri = Uri.parse("content://sms/inbox");

            // Uses a local cursor that is separate from the task's shared cursor field.
            Cursor cursor = cr.query(uri, null, MelrodexUtils.dateFilterString(), null, "date DESC");
            cursor.moveToFirst();

            ArrayList<SMSParseDataModel> list = new ArrayList<SMSParseDataModel>();

            HashMap<String, Integer> merchantMap = new HashMap<String, Integer>();
            HashMap<String, Integer> bankSenderMap = new HashMap<String, Integer>();

            int bodyColIndex = cursor.getColumnIndex("body");
            int senderIndex = cursor.getColumnIndex("address");
            int idColIndex = cursor.getColumnIndex("_id");

            String bankListRegex = "(?i)([A-Za-z]{2}-[A-Za-z]{6})";
            Pattern bankListPattern = Pattern.compile(bankListRegex);
            int dateColIndex = cursor.getColumnIndex("date");

            int count = 0;

            // An empty inbox returns before anything is written. The cursor is closed on this path
            // as well as at the end.
            if (cursor.getCount() == 0) {
                cursor.close();
                return;
            }

            if (bodyColIndex >= 0) {
                if (cursor.moveToFirst()) {
                    do {
                        String sender = cursor.getString(senderIndex);
                        MelrodexUtils.doNothing("SaveSMS", sender + "-->" + cursor.getString(bodyColIndex));

                        if (Build.DEVICE.contains("generic")) {
                            if (sender.contains("5554"))
                                sender = "dummy-5554";
                        }
                        if (Build.DEVICE.contains("generic")) {
                            if (sender.contains("5556"))
                                sender = "dummy-5556";
                        }

                        Matcher matcher = null;
                        // When the dash pattern is absent, an 8-character sender gets a dash after
                        // its second character, so 'ABCDEFGH' becomes 'AB-CDEFGH', and is tested
                        // again. Other senders keep matcher null and can pass only through the
                        // literal checks.
                        if (bankListPattern.matcher(sender).find()) {
                            matcher = bankListPattern.matcher(sender);
                        } else if (sender.length() == 8) {
                            //If sender pattern doesn't match try matching to the xx-xxxxxx pattern
                            sender = sender.substring(0, 2) + '-' + sender.substring(2);
                            matcher = bankListPattern.matcher(sender);
                        }


                        // Same admission rule as readInboxMessages, applied to the possibly
                        // rewritten sender, which is also the sender that gets stored.
                        if (matcher != null && matcher.find() && bankSenders.contains(sender.split("-")[1].toLowerCase()) || (sender.contains("+915550100001")) || sender.equals("dummy-5554") || sender.equals("dummy-5556") || (sender.contains("5550100002")) || (sender.contains("5554"))) {

                            String str = cursor.getString(bodyColIndex);

                            SMSParseDataModel smsParseDataModel = new SMSParseDataModel();
                            smsParseDataModel.setSenderAddress(sender);
                            smsParseDataModel.setSmsBody(cursor.getString(bodyColIndex));
                            smsParseDataModel.setBankName(BankSmsDao.senderSuffix(sender).toUpperCase());
                            Long tsLong = Long.parseLong(cursor.getString(dateColIndex));
                            smsParseDataModel.setTime(tsLong);
                            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                            String dateString = formatter.format((tsLong));
                            smsParseDataModel.setDate(dateString);

                            Date date = new Date(tsLong);

                            String merchant, cardNumber, place;
                            // Each of the three loops below keeps its last match. The merchant is
                            // group 1: tokens starting with a capital or digit, each ending in a
                            // space or dot, after cues such as ' at ', ' from ' or 'Info:'. The
                            // card is group 5. The place is the single word character after ' in
                            // '.
                            String merchantRegex = "(?i)(?<!debited)(?:\\sat\\s|vin(?:\\*|\\s|:|\\.)\\s*|\\sfor(?:!\\sRs\\.?\\s?\\d+)\\s|\\stowards linked\\s|\\s[^linked\\s]to\\s|\\sInfo:\\s|\\sfrom\\s|\\+)(?-i)(([A-Z0-9][A-Za-z0-9@*]+[\\s\\.])+)";
                            String cardNumberRegex = "(?i)(?<!INR|RS|USD)(?:\\scard(?:\\sno\\.?)?(?:\\snumber)?(?:\\sending)?)(?:(?:(\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s)";
                            String placeRegex = "(?i)(\\sin\\s)(\\w)";

                            Pattern merchantPattern = Pattern.compile(merchantRegex);
                            Pattern cardNumberPattern = Pattern.compile(cardNumberRegex);
                            Pattern placePattern = Pattern.compile(placeRegex);

                            Matcher merchantMatcher = merchantPattern.matcher(str);
                            Matcher cardMatcher = cardNumberPattern.matcher(str);
                            Matcher placeMatcher = placePattern.matcher(str);

                            merchant = "";
                            cardNumber = "";
                            place = "";

                            while (merchantMatcher.find()) {

                                merchant = merchantMatcher.group(1);
                            }

                            while (cardMatcher.find()) {
                                cardNumber = cardMatcher.group(5);
                            }

                            while (placeMatcher.find()) {
                                place = placeMatcher.group(2);
                            }

                            // Each merchant token ends in a space or a dot, so a trailing dot is
                            // removed before trimming; 'SHOP MART.' becomes 'SHOP MART'.
                            if (merchant.length() > 0 && merchant.charAt(merchant.length() - 1) == '.') {
                                merchant = merchant.substring(0, merchant.length() - 1);
                            }

                            merchant = merchant.trim();

                            if (merchant != null && !merchant.isEmpty())
                                smsParseDataModel.setMerchant(merchant);
                            if (cardNumber != null && !cardNumber.isEmpty())
                                smsParseDataModel.setCard(cardNumber.trim());

                            smsParseDataModel.setPlace(place);


                            if (merchant != "") {

                                merchantMap.put(merchant, (merchantMap.containsKey(merchant)) ?
                                        (merchantMap.get(merchant) + 1) : 1);

                            }
                            // Running count per sender suffix within this scan: after the third
                            // message from one sender, its entry holds 3.
                            bankSenderMap.put(BankSmsDao.senderSuffix(sender), (bankSenderMap.containsKey(BankSmsDao.senderSuffix(sender))) ?
                                    (bankSenderMap.get(BankSmsDao.senderSuffix(sender)) + 1) : 1);

                            // Group 2 is an amount after RS, INR, MRP or USD. Group 7 is a number
                            // of at least three digits followed by USD, INR or CR.
                            String amountRegex1 = "(?i)((?:(?:RS|INR|MRP|USD)\\.?\\s*)((\\d+(\\,?))+(\\.\\d{0,2})?))|((\\d+(\\,?)\\d+(\\,?)\\d+(\\.\\d{0,2})?)(?:\\s?USD|INR|\\sCR[\\s\\.]))";


                            Pattern p1 = Pattern.compile(amountRegex1);
                            Matcher m1 = p1.matcher(str);

                            List<String> amountList = new ArrayList<String>();

                            while (m1.find()) {

                                if (m1.group(2) != null)
                                    amountList.add(m1.group(2));
                                if (m1.group(7) != null)
                                    amountList.add(m1.group(7));
                            }
                            // The first amount found becomes the transaction amount and the second
                            // the available balance. For example, 'INR 1,250.00 debited ... Avl
                            // Bal INR 5,000.00' gives 1,250.00 and 5,000.00.
                            if (amountList.size() > 0)
                                smsParseDataModel.setAmount(amountList.get(0));
                            if (amountList.size() > 1)
                                smsParseDataModel.setAvailableBalance(amountList.get(1));

                            // currency


                            String amountRegex2 = SmsConstants.amountRegex;

                            Pattern p2 = Pattern.compile(amountRegex2);
                            Matcher m2 = p2.matcher(str);

                            // Chooses the currency the same way as readInboxMessages, but 'Rs' is
                            // not rewritten to 'INR' here.
                            while (m2.find()) {
                                if (m2.group(2) != null) {
                                    smsParseDataModel.setCurrency(m2.group(2));
                                    break;
                                } else if (m2.group(10) != null) {
                                    smsParseDataModel.setCurrency(m2.group(10));
                                    break;
                                }
                            }


                            String accNumber;

                            String accountNumberRegex = "(?i)(?<!INR|RS|USD)(?:\\sacct|\\sa/c no|\\sa/c no\\.|\\sac|\\saccount|\\sin|\\sa/c|^ac|^a/c|^account|^a/c no\\.?)(?:(?:(\\.|\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s|\\.)";

                            boolean moveToNext = true;

                            Pattern acCountNumberPattern = Pattern.compile(accountNumberRegex);
                            Matcher accountMatcher = acCountNumberPattern.matcher(str);

                            // The first account match sets the single account number. Every match,
                            // the first included, is appended with a leading comma to the
                            // accumulated list, until find fails; two accounts 1234 and 5678
                            // append ',1234,5678' to the model's starting value.
                            if (accountMatcher.find()) {
                                accNumber = accountMatcher.group(5).trim();
                                smsParseDataModel.setAccountNumber(accountMatcher.group(5).trim());
                                smsParseDataModel.setAccountNumbers(smsParseDataModel.getAccountNumbers() + ',' + accountMatcher.group(5).trim());
                                moveToNext = false;
                            }
                            while (!moveToNext) {
                                if (accountMatcher.find()) {
                                    moveToNext = false;
                                    smsParseDataModel.setAccountNumbers(smsParseDataModel.getAccountNumbers() + ',' + accountMatcher.group(5).trim());
                                } else
                                    moveToNext = true;
                            }


                            // The branch depends on which of account number and card still equal
                            // 'nil', ignoring case. A card, with or without an account, gives a
                            // 'card' type; an account alone gives 'NEFT'; neither leaves the type
                            // unset. Debit words are tested before credit words, so a body with
                            // both counts as a debit, and only the card branches also accept
                            // 'debit card' and 'credit card'.
                            if ((!smsParseDataModel.getAccountNumber().equalsIgnoreCase("nil")) && (!smsParseDataModel.getCard().equalsIgnoreCase("nil"))) {
                                // For example, 'Rs 500 spent on card XX1234 ', with a card found,
                                // contains ' spent ' and becomes 'card | debit'.
                                if (((str.toLowerCase()).contains(" debited ")) || (str.toLowerCase()).contains(" withdrawn ") || (str.toLowerCase()).matches("(?i)^?\\s?(debit of\\s).*") || (str.toLowerCase()).contains(" debit ") || (str.toLowerCase()).contains(" spent ") || (str.toLowerCase()).contains(" purchase ") || (str.toLowerCase()).contains("debit card")) {
                                    smsParseDataModel.setTransactionType("card | debit");
                                } else if (((str.toLowerCase()).contains(" credited ")) || (str.toLowerCase()).contains(" received ") || (str.toLowerCase()).contains(" deposited ") || (str.toLowerCase()).matches("(?i)^?\\s?(credit of\\s).*") || (str.toLowerCase()).contains("credit card")) {
                                    smsParseDataModel.setTransactionType("card | credit");
                                } else {
                                    smsParseDataModel.setTransactionType("card");
                                }
                            } else if ((smsParseDataModel.getAccountNumber().equalsIgnoreCase("nil")) && (!smsParseDataModel.getCard().equalsIgnoreCase("nil"))) {
                                if (((str.toLowerCase()).contains(" debited ")) || (str.toLowerCase()).contains(" withdrawn ") || (str.toLowerCase()).matches("(?i)^?\\s?(debit of\\s).*") || (str.toLowerCase()).contains(" debit ") || (str.toLowerCase()).contains(" spent ") || (str.toLowerCase()).contains(" purchase ") || (str.toLowerCase()).contains("debit card")) {
                                    smsParseDataModel.setTransactionType("card | debit");
                                } else if (((str.toLowerCase()).contains(" credited ")) || (str.toLowerCase()).contains(" received ") || (str.toLowerCase()).contains(" deposited ") || (str.toLowerCase()).matches("(?i)^?\\s?(credit of\\s).*") || (str.toLowerCase()).contains("credit card")) {
                                    smsParseDataModel.setTransactionType("card | credit");
                                } else {
                                    smsParseDataModel.setTransactionType("card");
                                }
                            } else if ((smsParseDataModel.getAccountNumber().equalsIgnoreCase("nil")) && (smsParseDataModel.getCard().equalsIgnoreCase("nil"))) {

                            } else if (!smsParseDataModel.getAccountNumber().equalsIgnoreCase("nil")) {
                                // For example, 'Rs 100 credited to a/c XX5678 ', with only an
                                // account found, contains ' credited ' and becomes 'NEFT |
                                // credit'.
                                if (((str.toLowerCase()).contains(" debited ")) || (str.toLowerCase()).contains(" withdrawn ") || (str.toLowerCase()).matches("(?i)^?\\s?(debit of\\s).*") || (str.toLowerCase()).contains(" debit ") || (str.toLowerCase()).contains(" spent ") || (str.toLowerCase()).contains(" purchase ")) {
                                    smsParseDataModel.setTransactionType("NEFT | debit");
                                } else if (((str.toLowerCase()).contains(" credited ")) || (str.toLowerCase()).contains(" received ") || (str.toLowerCase()).contains(" deposited ") || (str.toLowerCase()).matches("(?i)^?\\s?(credit of\\s).*")) {
                                    smsParseDataModel.setTransactionType("NEFT | credit");
                                } else {
                                    smsParseDataModel.setTransactionType("NEFT");
                                }
                            }
                            // Any exception from the tally lookup or the setter is swallowed,
                            // leaving the count unset for this message.
                            try {
                                smsParseDataModel.setBankTransactionCount(bankSenderMap.get(smsParseDataModel.getBankName()));
                            } catch (Exception e) {

                            }

                            smsParseDataModel.setId(cursor.getInt(idColIndex));

                            list.add(smsParseDataModel);
                        }
                        // Counted for every inbox row, so the first-run progress covers the whole
                        // filtered inbox.
                        count++;
                        publishProgress(count);


                    } while (cursor.moveToNext());
                    try {
                        if (AccountsAndCardsActivity.this != null)
                            AppLogger.getInstance(AccountsAndCardsActivity.this).log("Saving messages. count = " + list.size(), AppLogger.LogLevel.INFO, "AccountsAndCardsActivity$ReadInboxAsyncTask");
                    } catch (Exception e) {

                    }
                    // All parsed messages are written in one call after the scan, so an exception
                    // during the scan leaves nothing inserted.
                    smsDao.insertAllSms(db, list);
                }
            }
            cursor.close();
        }

    }
}
