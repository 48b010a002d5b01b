/*
 * Shows bank SMS messages parsed into transactions as a list, lets the user narrow them by bank
 * account, card, date range and filed status, and marks messages as filed once an expense is
 * recorded from them. Parsing starts by handing this fragment and the bank sender list to
 * SmsParseTask, but only once READ_SMS is granted. setModels fills both the full list and the
 * shown list, and onSmsParsed rebuilds the shown list from the full one whenever the filters
 * change. The adapter holds the shown list itself, so each update changes that list in place and
 * then notifies the adapter. Filing results arrive through onActivityResult or a local broadcast
 * and flip the matching row to filed; the first filing from a card or account can also open a
 * screen for per-card defaults.
 */
package com.melrodex.android.v2.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AccountsAndCardsActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.SMSAddExpenseDefaultsActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.adapters.SmsParseAdapter;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;
import app.provider.BankSmsDao;
import app.provider.SmsExpenseDefaultsDao;
import app.callbacks.ItemChangeListener;
import app.callbacks.PaginatedView;
import app.core.common.logging.AppLogger;
import app.category.ApiResponse;
import api.parser.TransactionParser;
import sms.parse.SmsParseTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Besides being a fragment, it receives filter changes from SmsFilterFragment, clicks on the
 * empty-state text, and API results through onItemChanged; the connection and dialog callbacks it
 * implements have empty bodies.
 */
public class SmsExpenseListFragment extends Fragment implements
        ItemChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        SmsFilterFragment.SmsFilterListener,
        View.OnClickListener,
        ActionDialog.DialogActivityListener {

    /**
     * These request codes keep the results of activity launches and permission prompts apart:
     * onActivityResult and onRequestPermissionsResult branch on them, and
     * TRANSACTIONS_RETRIEVE_REQUEST_CODE is the only code onItemChanged acts on.
     */
    private static final int ACCOUNTS_AND_CARDS_REQUEST_CODE = 10;
    private static final int SMS_PERMISSION_REQUEST_CODE = 87;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 88;
    private static final int TRANSACTIONS_RETRIEVE_REQUEST_CODE = 119;

    /**
     * onDestroy clears this only while it still points to the fragment being destroyed, so tearing
     * down an older fragment does not drop a newer one.
     */
    public static SmsExpenseListFragment instance;

    public RecyclerView recyclerView;
    public SmsParseAdapter smsAdapter;
    TextView emptyView;
    /**
     * This is a fixed-size list view over the bank sender array, and it is passed to every
     * SmsParseTask started here.
     */
    List<String> senderIds = Arrays.asList(SmsConstants.bankSenders);
    SwipeRefreshLayout swipeRefresh;
    SmsFilterFragment filterListener;
    Menu menu;

    /**
     * allModels holds every parsed message and is the source for each filter pass; displayedModels
     * is the filtered subset the adapter renders. Both are created in onCreateView, so any method
     * that touches them assumes the view has already been built.
     */
    public ArrayList<SMSParseDataModel> allModels;
    public ArrayList<SMSParseDataModel> displayedModels;

    /**
     * Each call replaces the static instance with the newly created fragment, so the field refers
     * to the most recent fragment built here until that fragment is destroyed.
     */
    public static SmsExpenseListFragment newInstance() {
        instance = new SmsExpenseListFragment();

        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    public SmsExpenseListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.aa_activity_sms_merchant, container, false);

        ArrayList<String> merchants = new ArrayList<>();
        ArrayList<String> cards = new ArrayList<>();
        ArrayList<String> banks = new ArrayList<>();
        HashMap<String, String> merchantCatMapping = new HashMap<>();
        HashMap<String, String> cardAccountMapping = new HashMap<>();
        ArrayList<String> smsBodies = new ArrayList<>();

        // This same displayedModels object is given to the adapter below, so later code clears and
        // refills it instead of assigning a new list; assigning a new list would leave the adapter
        // showing the old one.
        displayedModels = new ArrayList<>();
        allModels = new ArrayList<>();

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.logo_pink,
                R.color.logo_blue,
                R.color.logo_orange,
                R.color.logo_green);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once rather than left running while parsing goes on;
                // setModels stops it as well.
                swipeRefresh.setRefreshing(false);

                refresh();
            }
        });

        DrawerLayout drawerLayout = v.findViewById(R.id.filter_drawer_layout);
        FrameLayout topSheet = v.findViewById(R.id.fl_filters);


        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_sms);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        smsAdapter = new SmsParseAdapter(SmsExpenseListFragment.this, displayedModels);
        recyclerView.setAdapter(smsAdapter);

        emptyView = v.findViewById(R.id.tv_empty);
        emptyView.setOnClickListener(this);


        Button btn = v.findViewById(R.id.btn_submit);
        btn.setText("Settings");
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAccountsAndCards();
            }
        });

        btn.setVisibility(View.GONE);

        // The first parse runs only when READ_SMS is already granted; otherwise the prompt is
        // shown, and a grant in onRequestPermissionsResult calls refresh to start the parse.
        // hasSmsPermission reports true when no activity is attached, so the task is started in
        // that case too.
        if (hasSmsPermission()) {
            new SmsParseTask(SmsExpenseListFragment.this, senderIds).execute("");
        } else {
            requestSmsPermission();
        }

        // Location is requested here only when SMS access already exists, so the two prompts are
        // never raised together; when SMS still has to be asked for, the location prompt follows
        // from onRequestPermissionsResult.
        if (hasSmsPermission() && !hasLocationPermission()) {
            requestLocationPermission();
        }


        // Any failure while reading preferences or showing the hint is swallowed, so the method
        // still returns the inflated layout.
        try {
            SharedPreferences smsPref = getContext().getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE);
            boolean showPopup = smsPref.getBoolean("serviceSMSInstruct", true);
            // The hint appears only when the manufacturer string matches, and it keeps appearing
            // until the user taps OK, which stores false under serviceSMSInstruct. Until then
            // every view creation shows it again.
            if (showPopup && Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                // Show instructions popup for xiaomi
                final Snackbar snackbar = Snackbar.make(emptyView, "Please enable 'Service SMS Read' permission at Settings -> Permissions -> Other Permissions.", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // This opens the system details screen for this app's package, where
                            // its permissions can be changed. If the screen cannot be opened, the
                            // exception is ignored, and the snackbar is still dismissed and the
                            // flag still saved.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception ex) {
                            // Could not open settings
                        }

                        snackbar.dismiss();

                        smsPref.edit()
                                .putBoolean("serviceSMSInstruct", false)
                                .apply();
                    }
                });
                snackbar.show();
            }
        } catch (Exception ex) {
            // Could not show the xiaomi hint
        }

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array means the prompt was cancelled without an answer, so neither
        // branch treats it as a grant.
        if (requestCode == SMS_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refresh();
            } else {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "We need SMS Permission to retrieve expense data from inbox", Toast.LENGTH_LONG).show();
                }
            }
            // The location prompt follows the SMS answer whether or not SMS was granted, as long
            // as an answer came back and the fragment is still attached.
            if (grantResults.length > 0 && getActivity() != null && !hasLocationPermission()) {
                requestLocationPermission();
            }
        } else if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // A denied or cancelled location request shows a snackbar whose OK action asks again,
            // and each of those answers comes back here.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                final Snackbar snackbar = Snackbar.make(recyclerView, "We need location permission to capture the location and use it while filing an expense to make the process easier for you.", Snackbar.LENGTH_LONG);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        requestLocationPermission();
                    }
                });
                snackbar.show();
            }
        }

    }

    /**
     * Does nothing when location is already granted. When the system says a rationale should be
     * shown, the request waits until the user accepts the explanation dialog; cancelling the
     * dialog skips the request entirely.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setTitle("Location permission needed");
                builder.setMessage("We need location permission to capture the location and use it while filing an expense to make process easier for you.");
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Prompt the user once explanation has been shown
                        requestPermissions(
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                LOCATION_PERMISSION_REQUEST_CODE);
                    }
                });
                builder.create().show();
            } else {

                // No explanation needed, we can request the permission.
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Asks only when READ_SMS is missing; the answer comes back through onRequestPermissionsResult
     * with SMS_PERMISSION_REQUEST_CODE.
     */
    public void requestSmsPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.READ_SMS},
                    SMS_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * The screen is started for a result so that a RESULT_OK return triggers refresh in
     * onActivityResult.
     */
    public void openAccountsAndCards() {
        Intent intent = new Intent(getActivity(), AccountsAndCardsActivity.class);
        startActivityForResult(intent, ACCOUNTS_AND_CARDS_REQUEST_CODE);


    }

    /**
     * Decides whether this filing is the first from its card or account and, if it is, opens the
     * defaults screen with the message, the transaction and the ef values. Any exception is
     * logged, and in that case the screen is not shown.
     */
    public void openSmsExpenseDefaults(SMSParseDataModel m, String[] ef, TransactionModelNew tm, String expenseId) {
        try {
            BankSmsDao dao = new BankSmsDao(getActivity());
            SmsExpenseDefaultsDao smsExpenseDefaultsDao = new SmsExpenseDefaultsDao(getActivity());
            boolean filedExpenses = false;

            String cardAccount = "";
            // The key is the bank name plus the card, or the bank name plus the account number
            // when the card field holds nil. For bank B with card nil and account 1234, the key is
            // B-1234.
            if (!m.getCard().equalsIgnoreCase("nil"))
                cardAccount = m.getBankName() + "-" + m.getCard();
            else
                cardAccount = m.getBankName() + "-" + m.getAccountNumber();

            // Add sms Expense defaults for this card if this is the first filing from this card
            filedExpenses = dao.hasMatchingCardExpense(cardAccount, expenseId);

            // The defaults store is checked only when no matching card expense was found; a hit in
            // either place counts as an earlier filing and keeps the screen closed.
            if (!filedExpenses) {
                filedExpenses = smsExpenseDefaultsDao.exists(cardAccount);
            }

            if (!filedExpenses) {
                Intent intent = new Intent(getActivity(), SMSAddExpenseDefaultsActivity.class);
                intent.putExtra("model", m);
                intent.putExtra("firstExp", true);
                intent.putExtra("tm", tm);
                intent.putExtra("ef", ef);

                startActivity(intent);
            }
        } catch (Exception ex) {
            AppLogger.getInstance(getActivity()).log(CommonUtils.getExceptionStackTrace(ex), AppLogger.LogLevel.ERROR, getActivity());
        }
    }

    public boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true when no activity is attached, so callers that start parsing treat a detached
     * fragment as permitted rather than prompting.
     */
    public boolean hasSmsPermission() {
        if (getActivity() != null) {
            return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED);

        }
        return true;
    }

    /**
     * Rebuilds displayedModels from allModels using the given filters, updates the filter count in
     * the menu and in the parent, and then refreshes the adapter. An empty filter list or an empty
     * date string places no limit on that field.
     */
    @Override
    public void onSmsParsed(ArrayList<String> bankFilter, ArrayList<String> cardFilter, String fromDate, String toDate, JSONObject statusFilters) {
        displayedModels.clear();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        // These defaults give an open lower bound and an upper bound of the current time, so when
        // no dates are set, messages stamped later than now are left out.
        long fromDateMS = -1;
        long toDateMS = System.currentTimeMillis();

        try {
            if (!fromDate.isEmpty()) {
                fromDateMS = sdf.parse(fromDate).getTime();
            }
            // The end date is widened to the last millisecond of its day so that messages on that
            // day are included; a to-date parsed as midnight becomes 23:59:59.999 of the same day.
            if (!toDate.isEmpty()) {
                Date d = sdf.parse(toDate);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(d.getTime());
                cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                toDateMS = cal.getTimeInMillis();
            }
        } catch (ParseException ex) {
            // A date string that fails to parse leaves that bound at its default, and filtering
            // carries on.
            AppLogger.getInstance(getActivity()).log(CommonUtils.getExceptionStackTrace(ex), AppLogger.LogLevel.ERROR, getActivity());
        }

        // count is the number of active filter groups, one each for banks, cards, dates and
        // status. A bank selection plus the Filed status gives 2 and the menu title Filter(2).
        int bankSize = bankFilter.size();
        int cardSize = cardFilter.size();
        int count = 0;

        if (bankSize > 0) {
            count++;
        }
        if (cardSize > 0) {
            count++;
        }
        if (!fromDate.isEmpty() || !toDate.isEmpty()) {
            count++;
        }
        if (statusFilters.has("Filed") || statusFilters.has("Not Filed")) {
            count++;
        }

        // Both branches pass the same count to the parent through setPage; only the menu title
        // differs between them.
        if (count > 0) {
            if (menu != null) {
                menu.findItem(R.id.action_filter).setTitle("Filter(" + count + ")");
            }
            Activity activity = getActivity();
            if (activity instanceof PaginatedView) {
                PaginatedView parentActivity = (PaginatedView) activity;
                parentActivity.setPage(count);
            }
        } else {
            if (menu != null) {
                menu.findItem(R.id.action_filter).setTitle("Filter");
            }
            Activity activity = getActivity();
            if (activity instanceof PaginatedView) {
                PaginatedView parentActivity = (PaginatedView) activity;
                parentActivity.setPage(count);
            }
        }
        // Without a status filter every message in range is shown
        boolean flagData = statusFilters.has("Filed") || statusFilters.has("Not Filed");
        // With no bank or card selection, only the date range and the status apply, checked
        // against each model's stored time. When both Filed and Not Filed are set, a message is
        // added once, because its flag matches only one of y or n; any other flag value is left
        // out.
        if (bankSize == 0 && cardSize == 0) {
            for (int i = 0; i < allModels.size(); i++) {
                long currentLong = allModels.get(i).getTime();

                if (fromDateMS <= currentLong && toDateMS >= currentLong) {
                    if (flagData) {
                        if (statusFilters.has("Filed") && allModels.get(i).getIsExpFiled().equalsIgnoreCase("y")) {
                            displayedModels.add(allModels.get(i));
                        }
                        if (statusFilters.has("Not Filed") && allModels.get(i).getIsExpFiled().equalsIgnoreCase("n")) {
                            displayedModels.add(allModels.get(i));
                        }
                    } else {
                        displayedModels.add(allModels.get(i));
                    }
                }
            }
            // This path returns before the bank and card pass and leaves the empty-state view as
            // it was.
            smsAdapter.notifyDataSetChanged();

            if (filterListener != null) {
                // The filter screen title shows shown over total messages, so 3 of 10 gives 3/10.
                filterListener.setTitle(displayedModels.size() + "/" + allModels.size());
            }

            return;
        }

        // The bank and card pass takes each message's time from its date text in dd/MM/yyyy
        // HH:mm:ss form and falls back to the stored time when that text does not parse, whereas
        // the first pass uses only the stored time.
        long currentLong = -1;
        for (int i = 0; i < allModels.size(); i++) {
            try {
                currentLong = sdf2.parse(allModels.get(i).getDate()).getTime();
            } catch (ParseException ex) {
                // Could not parse date from SMS message
                currentLong = allModels.get(i).getTime();
            }

            // This is the card key matched against cardFilter entries: the bank name, a dash, then
            // the trimmed card, so bank B with card 5678 gives B-5678.
            String id = allModels.get(i).getBankName() + "-" + allModels.get(i).getCard().trim();

            if (cardFilter.contains(id)) {
                if (fromDateMS <= currentLong && toDateMS >= currentLong) {
                    if (flagData) {
                        if (statusFilters.has("Filed") && allModels.get(i).getIsExpFiled().equalsIgnoreCase("y")) {
                            displayedModels.add(allModels.get(i));
                        }
                        if (statusFilters.has("Not Filed") && allModels.get(i).getIsExpFiled().equalsIgnoreCase("n")) {
                            displayedModels.add(allModels.get(i));
                        }
                    } else {
                        displayedModels.add(allModels.get(i));
                    }
                }
            }

            // Each comma-separated account number becomes a bank-prefixed key, and these keys are
            // intersected with a copy so bankFilter itself stays unchanged. Accounts 12, 34 at
            // bank B give B-12 and B-34, and a bankFilter holding B-34 leaves a non-empty
            // intersection.
            ArrayList<String> bankAttrTemp = new ArrayList<>(bankFilter);
            String[] allAccountNumbers = allModels.get(i).getAccountNumbers().split(",");
            List<String> accountListFinal = new ArrayList<>();
            for (int j = 0; j < allAccountNumbers.length; j++) {
                accountListFinal.add(allModels.get(i).getBankName() + "-" + allAccountNumbers[j].trim());
            }
            bankAttrTemp.retainAll(accountListFinal);

            if (accountListFinal.size() > 0) {
                // A message already added through its card is skipped here so the same model is
                // not listed twice.
                if (bankAttrTemp.size() > 0 && !cardFilter.contains(id)) {
                    if (fromDateMS <= currentLong && toDateMS >= currentLong) {
                        if (flagData) {
                            if (statusFilters.has("Filed") && allModels.get(i).getIsExpFiled().equalsIgnoreCase("y")) {
                                displayedModels.add(allModels.get(i));
                            }
                            if (statusFilters.has("Not Filed") && allModels.get(i).getIsExpFiled().equalsIgnoreCase("n")) {
                                displayedModels.add(allModels.get(i));
                            }
                        } else {
                            displayedModels.add(allModels.get(i));
                        }
                    }
                }
            }
        }
        smsAdapter.notifyDataSetChanged();
        if (filterListener != null) {
            filterListener.setTitle(displayedModels.size() + "/" + allModels.size());
        }
    }

    /**
     * Only refreshes the count title from the current lists; no filtering happens here.
     */
    @Override
    public void onDataReady() {
        if (filterListener != null) {
            filterListener.setTitle(displayedModels.size() + "/" + allModels.size());
        }
    }

    /**
     * Replaces both lists with the same model objects and drops any earlier filtering, so every
     * message is shown. Because the objects are shared, a status change made on a displayed item
     * is also seen in allModels. The method also toggles the empty-state text and stops the
     * refresh spinner.
     */
    public void setModels(ArrayList<SMSParseDataModel> models) {
        displayedModels.clear();
        allModels.clear();
        displayedModels.addAll(models);
        allModels.addAll(models);
        smsAdapter.notifyDataSetChanged();

        // When there are no results, an info entry is logged if the fragment is attached, and the
        // empty-state text stays clickable to open accounts and cards.
        if (models.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);

            if (getActivity() != null) {
                AppLogger.getInstance(getActivity()).log("No business messages found", AppLogger.LogLevel.INFO, getActivity());
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }

        swipeRefresh.setRefreshing(false);
    }

    /**
     * Every popup item leads to the same action, since the listener ignores which item was chosen:
     * it opens a mail chooser prefilled with the parsed fields and the raw SMS so that a parsing
     * problem can be reported.
     */
    public void showSmsMenu(View v, final SMSParseDataModel model) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.getMenuInflater()
                .inflate(R.menu.menu_sms_pop, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String bankName = "Bank : " + model.getBankName() + "\n";
                String merchant = "Merchant : " + model.getMerchant() + "\n";
                String date = "Date : " + model.getDate() + "\n";
                String amount = "Amount : " + model.getAmount() + "\n";
                String location = "Location : " + model.getLocation() + "\n";
                String card = "Card : " + model.getCard() + "\n";
                String account = "Account : " + model.getAccountNumber() + "\n";
                String balance = "Available Bal : " + model.getAvailableBalance() + "\n";
                String currency = "Currency : " + model.getCurrency() + "\n";
                String transactionType = "Transaction Type : " + model.getTransactionType() + "\n";
                String smsBody = "SMS : " + model.getSmsBody() + "\n";
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // The subject and body go through Uri.encode so that line breaks and special
                // characters survive inside the mailto URI.
                emailIntent.setData(Uri.parse("mailto:"
                        + "sms-support@reports.example"
                        + "?subject=" + Uri.encode("SMS Parsing Trouble")
                        + "&body=" + Uri.encode(
                        "Parsing Details : \n"
                                + bankName + merchant + date + amount + location + card + account
                                + balance + currency + transactionType
                                + smsBody
                )));
                emailIntent.putExtra(Intent.EXTRA_CC, new String[]{"sms-support@reports.example"});
                startActivity(Intent.createChooser(emailIntent, "Report it"));
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A filing started from the adapter returns the parsed message, the expense id, the ef
        // values and the transaction.
        if (requestCode == SmsParseAdapter.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            SMSParseDataModel m = data.getParcelableExtra("model");
            String expId = data.getStringExtra("expId");
            String[] ef = data.getStringArrayExtra("ef");
            TransactionModelNew tm = data.getParcelableExtra("tm");

            // Add sms Expense defaults for this card if this is the first filing from this card
            openSmsExpenseDefaults(m, ef, tm, expId);

            // The defaults check runs before markFiled records this message, so its lookups see
            // the stored data as it was before this filing. The stored flag is written only while
            // the fragment is attached, but the row on screen is updated either way.
            if (getActivity() != null) {
                BankSmsDao dao = new BankSmsDao(getActivity());
                dao.markFiled(m.getId(), expId);
            }

            markExpenseFiled(m);
        } else if (requestCode == ACCOUNTS_AND_CARDS_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    /**
     * Finds the row by message id, because the model passed in comes from an intent and is a
     * separate object. Only the first match is changed, and a message that is not currently
     * displayed is left as it is.
     */
    private void markExpenseFiled(SMSParseDataModel model) {
        int pos = -1;
        for (int i = 0; i < displayedModels.size(); i++) {
            if (displayedModels.get(i).getId() == model.getId()) {
                pos = i;
                break;
            }
        }

        if (pos > -1) {
            // Both lists hold the same objects, so flagging the displayed entry also flags it in
            // allModels, and later filter passes see the message as filed.
            displayedModels.get(pos).setIsExpFiled("y");
            smsAdapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_empty) {
            openAccountsAndCards();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * The receiver registered here is unregistered in onStop, so filed notifications are handled
     * only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!hasSmsPermission()) {
            Toast.makeText(getActivity(), "SMS permission is not granted", Toast.LENGTH_LONG).show();
            requestSmsPermission();
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsReceiver,
                new IntentFilter("com.melrodex.v2.action.expense_added"));
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(SmsExpenseListFragment.class.getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(smsReceiver);
    }

    /**
     * Handles transaction lookups only. On status 200 it reads the transaction string from the
     * JSON body, parses it and opens the expense screen with it; a missing or empty transaction
     * does nothing. Any other status is logged and its message shown as a toast, with failures
     * there ignored. The item is cast to ApiResponse before the request code is checked, whatever
     * that code is.
     */
    @Override
    public void onItemChanged(Object item, int requestCode) {
        ApiResponse data = (ApiResponse) item;
        if (requestCode == TRANSACTIONS_RETRIEVE_REQUEST_CODE) {
            if (data.getStatusCode() == 200) {
                try {
                    JSONObject jObject = new JSONObject(data.getResponseBody());
                    String transaction = CommonUtils.jsonStringOrNull(jObject, "transaction");
                    if (transaction != null && !transaction.isEmpty()) {
                        TransactionModelNew transactionModel = TransactionParser.parseTransactionString(transaction);
                        if (getActivity() != null) {
                            Intent intent = new Intent(getActivity(), ExpenseActivity.class);
                            intent.putExtra("transaction", transactionModel);
                            startActivityForResult(intent, 11);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure logs both the stack trace and the raw body, so the problem
                    // response can be inspected.
                    AppLogger.getInstance(getActivity()).log(CommonUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, getActivity());
                    AppLogger.getInstance(getActivity()).log("Problem JSON : " + data.getResponseBody(), AppLogger.LogLevel.ERROR, getActivity());
                }
            } else {
                try {
                    AppLogger.getInstance(getActivity()).log("GET_TRANSACTION backend error : " + data.getStatusCode() + " : " + data.getMessage(), AppLogger.LogLevel.ERROR, getActivity());
                    Toast.makeText(getActivity(), data.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public void onPositiveClickAt(int p, int code) {

    }

    @Override
    public void onPositiveClick(int code) {

    }

    @Override
    public void onNegativeClick(int code) {

    }

    /**
     * Receives the expense-added broadcast registered in onStart and flips the matching row to
     * filed.
     */
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SMSParseDataModel model = intent.getParcelableExtra("model");
            markExpenseFiled(model);
        }
    };

    /**
     * Posts a reparse 6000 ms later on the thread that handles the broadcast.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            }, 6000);

        }
    };

    /**
     * Starts a new parse with the bank senders and, when the host is a TransactionsNewActivity,
     * asks it to drop its SMS filter. Without READ_SMS it prompts instead, and exceptions are
     * logged rather than thrown.
     */
    @Override
    public void refresh() {
        try {
            if (hasSmsPermission()) {
                new SmsParseTask(SmsExpenseListFragment.this, senderIds).execute("");
                if (getActivity() != null && getActivity() instanceof TransactionsNewActivity) {
                    TransactionsNewActivity activity = (TransactionsNewActivity) getActivity();
                    activity.removeSmsFilter();
                }
            } else {
                requestSmsPermission();
            }
        } catch (Exception ex) {
            AppLogger.getInstance(getActivity()).log(CommonUtils.getExceptionStackTrace(ex), AppLogger.LogLevel.ERROR, getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
