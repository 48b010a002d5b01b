package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.WalletAdapter2;
import com.melrodex.android.v2.fragments.DashboardFragment;
import com.melrodex.android.v2.fragments.EmployeeHomeFragment;
import com.melrodex.android.v2.fragments.FeedbackDialog;
import com.melrodex.android.v2.fragments.HomeFragment;
import com.melrodex.android.v2.fragments.NotificationsFragment;
import com.melrodex.android.v2.fragments.PrivProfileFragment;
import com.melrodex.android.v2.fragments.ProfileFragment;
import com.melrodex.android.v2.fragments.WalletFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CardModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.Pagination;
import com.melrodex.models.ReportModel;
import com.melrodex.models.RequestMoney;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.UnSubmittedItemsModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DeepLinkUtil;
import com.melrodex.utils.MelrodexUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.constants.SmsConstants;
import app.request.AllCountsListener;
import app.request.CardWalletTask;
import app.request.DefaultWalletRequest;
import app.request.ExitDelegatedRequest;
import app.request.LogoutRequest;
import app.request.OrgBalanceRequest;
import app.request.OrgCurrencyLoader;
import app.request.TransactionTypeFetcher;
import app.request.UnsubmittedItemsRequest;
import app.request.UserInfoListener;
import app.request.WalletLoader2;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * The home screen after sign-in. It hosts the home fragments in one container and switches them
 * from the drawer: the employee or admin home grid (by the role chosen in the drawer), alerts and
 * pending items, profile and wallets. It holds what those fragments share (wallets, cards, the
 * unsubmitted items and counts) and loads them: startSyncTask the user info (and, for an admin,
 * the company pool balance), startFetchTask the wallets and cards, startSyncRequests the
 * unsubmitted items.
 */
public class DashBoardActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, EmployeeHomeFragment.HomeListener,
        NavigationView.OnNavigationItemSelectedListener, FeedbackDialog.ResultListener,
        CustomDialogBuilder.PositionedDialogShowCallback, ActionDialog.DialogActivityListener {

    static final int REQ_USER_INFO = 301, REQ_WALLETS = 302, REQ_CARDS = 303, REQ_ORG_BALANCE = 304,
            REQ_UNSUBMITTED_EXPENSE = 305, REQ_UNSUBMITTED_REPORT = 306, REQ_UNSUBMITTED_TRAVEL = 307,
            REQ_LOGOUT = 308, REQ_DEFAULT_WALLET = 309, REQ_EXIT_DELEGATION = 310, REQ_EXPENSE_TYPES = 311,
            REQ_CURRENCIES = 312, REQ_UPI_BANNER = 313, REQ_COUNTS = 314;

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public FirebaseRemoteConfig remoteConfig;

    public ArrayList<WalletModel> wallets = new ArrayList<>();
    public ArrayList<CardModel> cards = new ArrayList<>();
    public WalletAdapter2 cardAdapter;
    public String employeeId;
    public String pendingPassbookKey = "";
    // The row of the drawer's wallets whose status change was sent last (reply 29).
    int walletPosition;

    public ArrayList<UnSubmittedItemsModel> expenseUnsubmittedItems = new ArrayList<>();
    public ArrayList<UnSubmittedItemsModel> reportUnsubmittedItems = new ArrayList<>();
    public ArrayList<UnSubmittedItemsModel> travelUnsubmittedItems = new ArrayList<>();

    // The card list of DashboardFragment and DashboardCardAdapter.
    public ArrayList<Integer> dashboardItems;
    public boolean showRoleItems;
    public int travelCount, travelAdvanceCount, esrCount, mddCount, moneyTransferCount, giftCardCount;
    public int employeeCount, reportCount, noteCount, pendingApprovalCount, selectedIndex, advanceCount,
            otherCount, listCount, approvalCount, attachmentCount, claimCount;
    public String expenseTotal, trfTotal, selectedWalletId;
    public Pagination expensePagination, reportPagination, requestPagination, travelPagination, advancePagination,
            approvalPagination, transferPagination, cardPagination, walletPagination;
    public ArrayList<TransactionModelNew> expenseList;
    public ArrayList<ReportModel> reportList;
    public ArrayList<RequestMoney> requestList;

    private boolean contentStarted;
    private View homeAddButton;
    private TextView titleText;

    /** True when the admin role is chosen in the drawer (stored as "admin" in prefs). */
    boolean isAdminMode() {
        return prefs.getBoolean("admin", false);
    }

    boolean hasRole() {
        return "true".equals(prefs.getString("has_role", ""));
    }

    void showFragment(Fragment fragment, String title) {
        titleText.setText(title);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_home, fragment).commitNow();
    }

    void showHome() {
        navigationView.setCheckedItem(R.id.nav_home);
        showFragment(isAdminMode() ? HomeFragment.newInstance() : EmployeeHomeFragment.newInstance(), getString(R.string.app_name));
    }

    void showRoleChoice() {
        MenuItem roleItem = navigationView.getMenu().findItem(R.id.action_type_priviledge);
        roleItem.setVisible(hasRole());
        navigationView.getMenu().findItem(R.id.nav_employees).setVisible(isAdminMode());
        View roles = roleItem.getActionView();
        RadioButton admin = roles.findViewById(R.id.radio_admin);
        RadioButton employee = roles.findViewById(R.id.radio_employee);
        admin.setChecked(isAdminMode());
        employee.setChecked(!isAdminMode());
        admin.setOnClickListener(this);
        employee.setOnClickListener(this);
    }

    /**
     * Loads what the home screen shows once: the user info and the pending items, and the
     * expense types and currencies that the expense forms read from prefs.
     */
    public void initContent() {
        if (contentStarted) return;
        contentStarted = true;
        startSyncTask();
        startSyncRequests();
        new TransactionTypeFetcher(this, REQ_EXPENSE_TYPES);
        new OrgCurrencyLoader(this, REQ_CURRENCIES);
    }

    public void startSyncTask() {
        new UserInfoListener(this, REQ_USER_INFO);
        if (isAdminMode()) new OrgBalanceRequest(this, REQ_ORG_BALANCE);
    }

    public void startFetchTask() {
        new WalletLoader2(this, REQ_WALLETS);
        new CardWalletTask(this, REQ_CARDS);
    }

    public void startSyncRequests() {
        new UnsubmittedItemsRequest(this, "expense", REQ_UNSUBMITTED_EXPENSE);
        new UnsubmittedItemsRequest(this, "report", REQ_UNSUBMITTED_REPORT);
        new UnsubmittedItemsRequest(this, "travel", REQ_UNSUBMITTED_TRAVEL);
    }

    /** Shows the tour of the home screen once the counts are in; with a role it goes on into the drawer. */
    public void onCountsLoaded() {
        if (homeAddButton == null || isFinishing()) return;
        int highlight = getResources().getColor(R.color.walkthrough_highlight);
        int textColor = getResources().getColor(R.color.walkthrough_text_color);
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(400);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "dashboard_tour");
        sequence.setConfig(config);
        MaterialShowcaseView addShowcase = new MaterialShowcaseView.Builder(this)
                .setTarget(homeAddButton)
                .setDismissText(R.string.action_next)
                .setDismissTextColor(highlight)
                .setContentText(R.string.add_showcase_text)
                .setContentTextColor(textColor)
                .setMaskColour(getResources().getColor(R.color.walkthrough_bg))
                .build();
        sequence.addSequenceItem(addShowcase);
        if (EmployeeHomeFragment.instance != null && EmployeeHomeFragment.instance.isAdded())
            EmployeeHomeFragment.instance.showUpiShowcase(sequence);
        if (hasRole())
            sequence.setOnItemDismissedListener(new DrawerShowcaseListener(this, addShowcase, highlight, textColor));
        sequence.start();
    }

    public void onDrawerTourFinished() {
        showHome();
    }

    /** The text in textColor with start..end in highlightColor and bold. */
    public CharSequence highlightTextRange(String text, int start, int end, int textColor, int highlightColor) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(highlightColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public void openKyc() {
        Intent intent = new Intent(this, ReusablePlaceholderActivity.class);
        intent.putExtra("title", getString(R.string.label_kyc));
        intent.putExtra("type", "kyc");
        intent.putExtra("has_role", hasRole());
        startActivity(intent);
    }

    /** Opens the payment requests tab of the notifications. */
    public void openPaymentRequests() {
        NotificationsFragment fragment = NotificationsFragment.newInstance(null);
        navigationView.setCheckedItem(R.id.nav_alerts);
        showFragment(fragment, getString(R.string.title_notifications));
        fragment.selectTab(2);
    }

    /** Loads the company pool from the admin home's balance card. */
    public void openWalletLoad() {
        startActivityForResult(new Intent(this, LoadAccountActivity.class), 111);
    }

    /** The bill cropped for the Dashboard's OCR button (request 2, "ocr") is marked up on OCRActivity. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK && data != null && data.getBooleanExtra("ocr", false))
            startActivity(new Intent(this, OCRActivity.class).putExtra("file", data.getStringExtra("file")));
    }

    /** Lets the user pick the default wallet among the active ones. */
    public void showWalletSelectDialog() {
        final ArrayList<WalletModel> active = new ArrayList<>();
        for (WalletModel wallet : wallets)
            if (wallet.isWalletStatus() == 0) active.add(wallet);
        if (active.isEmpty()) return;
        String[] names = new String[active.size()];
        for (int i = 0; i < names.length; i++) names[i] = active.get(i).getWallet_name();
        new AlertDialog.Builder(this)
                .setTitle(R.string.hint_select_wallet)
                .setItems(names, (dialog, which) -> new DefaultWalletRequest(DashBoardActivity.this, REQ_DEFAULT_WALLET, active.get(which).getWallet_id()))
                .show();
    }

    /** Shows the section whose drawer title is title, as a tap on it would. */
    public void openMenuItemByTitle(String title) {
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem item = navigationView.getMenu().getItem(i);
            if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                onNavigationItemSelected(item);
                return;
            }
        }
    }

    public boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void showTravelAppNotDownloadedDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.title_travel_app_not_downloaded)
                .setMessage(R.string.message_travel_app_not_downloaded)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        drawerLayout.closeDrawer(Gravity.START);
        if (id == R.id.nav_home) {
            showHome();
        } else if (id == R.id.nav_dashboard) {
            // The card list of the chosen role: the privileged cards for the admin role (counts from onRefresh).
            navigationView.setCheckedItem(id);
            showRoleItems = isAdminMode();
            showFragment(new DashboardFragment(), item.getTitle().toString());
        } else if (id == R.id.nav_alerts) {
            navigationView.setCheckedItem(id);
            showFragment(NotificationsFragment.newInstance("alerts"), item.getTitle().toString());
        } else if (id == R.id.nav_profile) {
            navigationView.setCheckedItem(id);
            showFragment(isAdminMode() ? PrivProfileFragment.newInstance() : ProfileFragment.newInstance("", hasRole()), item.getTitle().toString());
        } else if (id == R.id.nav_wallets) {
            navigationView.setCheckedItem(id);
            showFragment(WalletFragment.newInstance(), item.getTitle().toString());
        } else if (id == R.id.nav_employees) {
            startActivity(new Intent(this, EmployeesActivity.class));
        } else if (id == R.id.nav_delegation) {
            if (prefs.getBoolean("isSwitched", false)) new ExitDelegatedRequest(this, REQ_EXIT_DELEGATION);
            else startActivity(new Intent(this, ReusablePlaceholderActivity.class).putExtra("type", "delegation")
                    .putExtra("title", getString(R.string.action_delegation)));
        } else if (id == R.id.nav_feedback) {
            new FeedbackDialog(this, SmsConstants.ExpenseKind.EXPENSE).show(getSupportFragmentManager(), "feedback");
        } else if (id == R.id.nav_help) {
            startActivity(new Intent(this, ChatBoatActivity.class));
        } else if (id == R.id.nav_logout) {
            new LogoutRequest(this, REQ_LOGOUT);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.radio_admin || id == R.id.radio_employee) {
            prefs.edit().putBoolean("admin", id == R.id.radio_admin).apply();
            showRoleChoice();
            showHome();
            // The admin home's cards are built when the company balance arrives.
            startSyncTask();
        } else if (id == R.id.text_all_expenses || id == R.id.text_create_expense) {
            // The Dashboard's expense and report cards (DashboardCardAdapter) open what the home's tiles open.
            startActivityForResult(new Intent(this, id == R.id.text_all_expenses ? TransactionsNewActivity.class : AddExpenseActivity.class), 110);
        } else if (id == R.id.text_all_reports || id == R.id.text_create) {
            startActivityForResult(new Intent(this, id == R.id.text_all_reports ? ReportsNewActivity.class : CreateReportActivity.class), 111);
        }
    }

    /** The drawer's wallets (WalletAdapter2 hands its dialogs to the home): a wallet's status dialog, code 5. */
    @Override
    public void onDialogShowAt(AlertDialog dialog, View dialogView, int position, int requestCode) {
        if (requestCode != 5) return;
        UserActivity.onWalletDialogShown(this, wallets.get(position), dialog, dialogView, drawerLayout);
    }

    /** A wallet's "Request Advance", confirmed (code 102). */
    @Override
    public void onPositiveClickAt(int requestCode, int position) {
        if (requestCode == 102) UserActivity.openMoneyRequest(this, wallets.get(position));
    }

    @Override
    public void onPositiveClick(int requestCode) {
    }

    @Override
    public void onNegativeClick(int requestCode) {
    }

    @Override
    public void onResult(FeedbackDialog.ResultStatus status) {
    }

    @Override
    public void onRefresh() {
        startSyncTask();
        startFetchTask();
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fl_home);
        if (shown instanceof DashboardFragment) new AllCountsListener(shown, showRoleItems, REQ_COUNTS);
    }

    @Override
    public void onItemClicked(View cardView, int type) {
        if (type == 12) openKyc();
    }

    @Override
    public void onHomeLaidOut(View addButton, View rootView, View bellView) {
        homeAddButton = addButton;
    }

    @Override
    public void onSectionOpened(String section) {
        if ("wallets".equalsIgnoreCase(section)) openMenuItemByTitle(getString(R.string.label_wallets));
    }

    static ArrayList<UnSubmittedItemsModel> parseUnsubmittedItems(String body, String type) throws JSONException {
        ArrayList<UnSubmittedItemsModel> items = new ArrayList<>();
        JSONArray array = new JSONObject(body).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            UnSubmittedItemsModel item = new UnSubmittedItemsModel();
            item.setType(type);
            item.setMonth(object.getString("month"));
            item.setAmount(MelrodexUtils.jsonStringOrEmpty(object, "amount"));
            item.setUrl(MelrodexUtils.jsonStringOrEmpty(object, "url"));
            item.setCount(object.optInt("count"));
            items.add(item);
        }
        return items;
    }

    @Override
    public void onItemChanged(Object data, int requestCode) {
        ApiResponse response = (ApiResponse) data;
        if (requestCode == REQ_LOGOUT) {
            logout();
            return;
        }
        if (requestCode == 29) {
            UserActivity.onWalletStatusChanged(this, response, wallets.get(walletPosition), cardAdapter);
            return;
        }
        // The profile's refresh stops on any answer to the user info, read or not.
        if (requestCode == REQ_USER_INFO && PrivProfileFragment.instance != null && PrivProfileFragment.instance.isAdded())
            PrivProfileFragment.instance.refreshLayout.setRefreshing(false);
        if (response.getStatusCode() != 200) {
            if (requestCode == REQ_EXIT_DELEGATION || requestCode == REQ_DEFAULT_WALLET || requestCode == REQ_COUNTS)
                showSnackbar(drawerLayout, response.getMessage(), Snackbar.LENGTH_LONG);
            if (requestCode == REQ_COUNTS) {
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fl_home);
                if (shown instanceof DashboardFragment && shown.getView() != null)
                    ((DashboardFragment) shown).refreshLayout.setRefreshing(false);
            }
            if ((requestCode == REQ_WALLETS) && WalletFragment.instance != null && WalletFragment.instance.isAdded())
                WalletFragment.instance.refreshAdapter();
            return;
        }
        try {
            switch (requestCode) {
                case REQ_USER_INFO: {
                    JSONObject userInfo = new JSONObject(response.getResponseBody()).getJSONObject("user_info");
                    prefs.edit().putString("user_info", userInfo.toString())
                            .putString("melrodex_id", MelrodexUtils.jsonStringOrNull(userInfo, "melrodex_id"))
                            .putBoolean("upi_registered", MelrodexUtils.jsonBooleanOrFalse(userInfo, "upi_registered"))
                            .putBoolean("upi_enabled", MelrodexUtils.jsonBooleanOrFalse(userInfo, "upi_enabled"))
                            // Read under these names by the employee home's KYC alert and force-KYC card and by report submit.
                            .putBoolean("is_card_assigned", MelrodexUtils.jsonBooleanOrFalse(userInfo, "is_card_assigned"))
                            .putString("kyc_status", MelrodexUtils.jsonStringOrEmpty(userInfo, "kyc_status"))
                            .putBoolean("force_kyc", MelrodexUtils.jsonBooleanOrFalse(userInfo, "force_kyc"))
                            .putBoolean("self_select_approver", MelrodexUtils.jsonBooleanOrFalse(userInfo, "self_select_approver")).apply();
                    // As UserInfoActivity keeps it: the role switch of a user signed in without it (company sign-in).
                    if (userInfo.has("has_role")) prefs.edit().putString("has_role", MelrodexUtils.jsonStringOrNull(userInfo, "has_role")).apply();
                    showRoleChoice();
                    if (EmployeeHomeFragment.instance != null && EmployeeHomeFragment.instance.isAdded())
                        EmployeeHomeFragment.instance.checkKycStatus(prefs.getBoolean("is_card_assigned", false),
                                prefs.getString("kyc_status", ""), prefs.getString("min_kyc", ""), null);
                    ((MelrodexApplication) getApplication()).setUserInfo(userInfo);
                    if (!MelrodexUtils.jsonBooleanOrTrue(userInfo, "is_tnc_accepted")) {
                        Intent tnc = new Intent(this, TnCActivity.class);
                        tnc.putExtra("tnc_url", MelrodexUtils.jsonStringOrNull(userInfo, "tnc_url"));
                        startActivity(tnc);
                    }
                    // UPI is offered once to a user whose organisation has it and who has not registered.
                    if (prefs.getBoolean("upi_enabled", false) && !prefs.getBoolean("upi_registered", false)
                            && !getSharedPreferences("melrodex_persistant_pref", MODE_PRIVATE).getBoolean("upi_banner_shown", false))
                        startActivityForResult(new Intent(this, UPIMarketingBanner.class), REQ_UPI_BANNER);
                    // A registered UPI id made of another mobile number than the user's now: register again, asked once.
                    String vpa = MelrodexUtils.jsonStringOrEmpty(userInfo, "user_vpa");
                    if (prefs.getBoolean("upi_registered", false) && !vpa.isEmpty() && !vpa.startsWith(MelrodexUtils.jsonStringOrEmpty(userInfo, "mobile_number") + "@")
                            && !prefs.getBoolean("upi_number_change_dialog_shown", false))
                        startActivity(new Intent(this, ReRegisterForUpiDialog.class));
                    if (PrivProfileFragment.instance != null && PrivProfileFragment.instance.isAdded()) {
                        PrivProfileFragment.instance.loadProfile();
                        PrivProfileFragment.instance.refreshLayout.setRefreshing(false);
                    }
                    break;
                }
                case REQ_ORG_BALANCE:
                    prefs.edit().putString("orgBal", MelrodexUtils.jsonStringOrNull(new JSONObject(response.getResponseBody()), "balance")).apply();
                    if (HomeFragment.instance != null && HomeFragment.instance.isAdded())
                        HomeFragment.instance.refreshItems();
                    break;
                case REQ_WALLETS:
                    JSONArray walletArray = new JSONObject(response.getResponseBody()).getJSONArray("wallets");
                    prefs.edit().putString("wallets", walletArray.toString()).apply();
                    wallets.clear();
                    wallets.addAll(WalletModel.getWalletList(walletArray));
                    ((MelrodexApplication) getApplication()).setWallets(new ArrayList<>(wallets));
                    if (WalletFragment.instance != null && WalletFragment.instance.isAdded())
                        WalletFragment.instance.refreshAdapter();
                    if (EmployeeHomeFragment.instance != null && EmployeeHomeFragment.instance.isAdded())
                        EmployeeHomeFragment.instance.refreshItems();
                    break;
                case REQ_CARDS:
                    cards = CardModel.getCards(new JSONArray(response.getResponseBody()));
                    ((MelrodexApplication) getApplication()).setCardList(cards);
                    if (EmployeeHomeFragment.instance != null && EmployeeHomeFragment.instance.isAdded())
                        EmployeeHomeFragment.instance.refreshItems();
                    break;
                case REQ_UNSUBMITTED_EXPENSE:
                case REQ_UNSUBMITTED_REPORT:
                case REQ_UNSUBMITTED_TRAVEL: {
                    ArrayList<UnSubmittedItemsModel> target = requestCode == REQ_UNSUBMITTED_EXPENSE ? expenseUnsubmittedItems
                            : requestCode == REQ_UNSUBMITTED_REPORT ? reportUnsubmittedItems : travelUnsubmittedItems;
                    String type = requestCode == REQ_UNSUBMITTED_EXPENSE ? "expense" : requestCode == REQ_UNSUBMITTED_REPORT ? "report" : "travel";
                    target.clear();
                    target.addAll(parseUnsubmittedItems(response.getResponseBody(), type));
                    if (NotificationsFragment.instance != null && NotificationsFragment.instance.isAdded())
                        NotificationsFragment.instance.refreshPendingList();
                    break;
                }
                case REQ_EXPENSE_TYPES:
                    prefs.edit().putString("transaction_type", new JSONObject(response.getResponseBody())
                            .getJSONArray("transaction_type").toString()).apply();
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("in.melrodex.MESSAGE_DASHBOARDAPI"));
                    break;
                case REQ_CURRENCIES: {
                    JSONObject config = new JSONObject(response.getResponseBody());
                    CurrencyModel orgDefault = CurrencyModel.getDefaultCurrency(CurrencyModel.getCurrencyListAll(
                            config.getJSONArray("currency_list"), config.getJSONObject("org_currency")));
                    prefs.edit().putString("currency_list", config.getJSONArray("currency_list").toString())
                            .putString("org_currency", config.getJSONObject("org_currency").toString())
                            .putString("defaultCurrency", orgDefault == null ? "" : orgDefault.getAlphaCode()).apply();
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("in.melrodex.MESSAGE_DASHBOARDAPI"));
                    break;
                }
                case REQ_COUNTS: {
                    JSONObject counts = new JSONObject(response.getResponseBody());
                    // Each privileged card shows when its count is above zero (DashboardFragment.refreshMenu).
                    if (showRoleItems) {
                        employeeCount = counts.optInt("users");
                        travelCount = approvalCount = counts.optInt("report_pending_on_me");
                        // the privileged TRF cards (DashboardCardAdapter) read these two
                        selectedIndex = counts.optInt("trf_pending_on_me");
                        advanceCount = counts.optInt("trf_history");
                        travelAdvanceCount = otherCount = counts.optInt("report_history");
                        esrCount = reportCount = counts.optInt("money_request_pending_on_me");
                        mddCount = claimCount = counts.optInt("money_request_history");
                        moneyTransferCount = noteCount = counts.optInt("card_load_request_pending_on_me");
                        giftCardCount = attachmentCount = counts.optInt("card_load_request_history");
                    } else {
                        expenseTotal = String.valueOf(counts.optInt("mobile_employee_expenses_pending") + counts.optInt("mobile_employee_expenses_history"));
                        pendingApprovalCount = counts.optInt("money_request");
                        trfTotal = String.valueOf(counts.optInt("mobile_employee_trf_pending") + counts.optInt("mobile_employee_trf_history"));
                        selectedWalletId = String.valueOf(counts.optInt("mobile_employee_report_pending_new") + counts.optInt("mobile_employee_report_history_new"));
                    }
                    Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fl_home);
                    if (shown instanceof DashboardFragment && shown.getView() != null) {
                        ((DashboardFragment) shown).refreshMenu();
                        ((DashboardFragment) shown).refreshLayout.setRefreshing(false);
                    }
                    break;
                }
                case REQ_DEFAULT_WALLET:
                    showSnackbar(drawerLayout, response.getMessage(), Snackbar.LENGTH_LONG);
                    startFetchTask();
                    break;
                case REQ_EXIT_DELEGATION:
                    prefs.edit().putBoolean("isSwitched", false).remove("melrodex_delegator").apply();
                    recreate();
                    break;
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_home);
        Toolbar toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        titleText = findViewById(R.id.tv_title);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(Gravity.START));
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // As EnterpriseLoginTask keeps it at sign-in: the admin role stays only for a user who has a role.
        if (!hasRole()) prefs.edit().putBoolean("admin", false).apply();
        showRoleChoice();
        if ("true".equals(getIntent().getStringExtra("card"))) {
            navigationView.setCheckedItem(R.id.nav_profile);
            showFragment(ProfileFragment.newInstance("cards", hasRole()), getString(R.string.title_profile));
        } else {
            showHome();
        }
        HashMap<String, String> pushData = (HashMap<String, String>) getIntent().getSerializableExtra("push_notification_data");
        if (pushData != null) DeepLinkUtil.handleNotificationPayload(pushData, this);
        Uri link = getIntent().getData();
        if (link != null) DeepLinkUtil.handleDeepLink(link, this);
    }
}
