package com.melrodex.android.v2.activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.adapters.SharedExpenseUserAdapter;
import com.melrodex.android.v2.adapters.WaypointAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.DraftModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.ShareUserModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AmountTextWatcher;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import e.c.b.e_2;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.core.net.logger.AppLogger;
import app.category.ApiResponse;
import app.category.TransactionHolder;
import api.parser.TransactionParser;
import app.provider.BankSmsDao;
import app.request.TransactionTypeRequest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for viewing, creating and editing one expense. Every server response for it arrives
 * through onItemChanged, keyed by request code, and most steps there fill views or replace the
 * current transaction.
 */
public class ExpenseActivity extends EverythingDotMe implements ItemChangeListener, PositionHolder, View.OnClickListener, ExtraFieldsFragment.ExtraFieldsListener,
        ExtraFieldsFragment.ExpressionCallback, ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.DependencyListener, ExtraFieldsFragment.FieldCallback,
        ActionDialog.ActionListener, CustomDialogBuilder.DialogListener, TagListener, com.google.android.gms.common.api.f_2.b,
        com.google.android.gms.common.api.f_2.c_2, WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener {
    public String draftId;
    private TextInputEditText amountInput;
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
    private String draftReportId;
    public boolean editable;
    private List<String> expenseTypeOrder;
    String approvalFlow;
    protected String policyId;
    private boolean statusFlag;
    protected String currencyAmount;
    protected View billsContainer;
    JSONObject fieldsConfig;
    protected TextInputEditText amountInput2;
    protected TextInputLayout amountLayout;
    protected TextInputEditText payeeInput;
    protected TextInputLayout merchantLayout;
    public TextInputEditText descriptionField;
    public CheckBox shareCheckBox;
    public TextInputLayout walletLayout;
    public TextInputEditText dateField;
    private RelativeLayout addUserLayout;
    public TextInputLayout currencyLayout;
    public TextInputEditText amountField;
    private float shareAmount;
    private ShareUserModel creatorShare;
    public TextInputEditText categoryInput;
    public TextInputEditText descriptionField2;
    private LinearLayout containerLayout;
    protected TransactionModelNew transaction;
    public ArrayList<ExpenseType> expenseTypes;
    protected TextInputEditText conversionAmountEdit;
    public ArrayList<WalletModel> wallets;
    public ArrayList<CurrencyModel> currencies;
    protected TextInputEditText currencyInput;
    protected TextInputEditText exchangeRateInput;
    public ArrayList<BillModel> bills;
    private TextInputLayout exchangeRateLayout;
    private List<String> idList;
    String logTag = "Expense";
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    boolean canEdit = true;
    public int billCount = 0;
    /**
     * These mode values double as request codes in onItemChanged. For example, the transaction
     * type request is sent with MODE_CREATE, and its response arrives in the MODE_CREATE branch.
     * They are not final, and they must stay distinct from the literal codes handled there (6, 9,
     * 11, 12, 27, 30 and so on), or one response would run two branches.
     */
    protected int MODE_CREATE = 1;
    protected int MODE_CLONE = 2;
    protected int MODE_APPROVE = 3;
    protected int MODE_REJECT = 4;
    protected int MODE_SUBMIT = 5;
    /**
     * Also used as a request code in onItemChanged, where it must not collide with the literal
     * codes.
     */
    public int REQUEST_CODE = 56;
    boolean isFirstLoad = true;
    boolean extraFieldsEditable = true;
    boolean fieldsEnabled = true;
    boolean isMileageEnabled = true;
    public Boolean isCompanyCard = false;
    private String categoryCode = "";
    private boolean isDraftFlow = false;

    /**
     * Single callback for every network response of this screen, dispatched on requestCode. The
     * cast differs per code: 39, 181 and 101 expect a TransactionHolder, and all others expect an
     * ApiResponse. A sender passing the wrong type for a code throws ClassCastException here.
     */
    @Override
    public void onItemChanged(Object item, int requestCode) {

        // Edit result. On success it is handled directly. On failure, the transaction's currency
        // and wallet are checked against the app's cached lists.
        if (requestCode == 39) {
            ApiResponse apiResponse = ((TransactionHolder) item).getResult();

            UiUtils.showToast(this, apiResponse.getMessage());
            if (apiResponse.getStatusCode() == 200) {
                handleEditSuccess(apiResponse);
            } else {
                try {
                    // Reports a currency (arg1 == 0) or wallet (arg2 == 0) that could not be matched
                    Handler changePositiveHandler = new Handler() {
                        @Override
                        public void handleMessage(Message alertData) {
                            if (alertData.what == 1) {
                                if (alertData.arg1 == 0) {
                                    try {
                                        String currentTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                        Bundle firebaseBundle = new Bundle();
                                        String lastUpdatedAt = prefs.getString("currency_refresh_time", "not set");
                                        firebaseBundle.putString("currency_refresh_time", lastUpdatedAt);
                                        firebaseBundle.putString("current_time", currentTime);
                                        JSONArray currencyArray = new JSONArray();

                                        ArrayList<CurrencyModel> currencies = ((MelrodexApplication) getApplication()).getAllCurrencies();

                                        for (int i = 0; i < currencies.size(); i++) {
                                            JSONObject obj = new JSONObject();
                                            obj.put("curr_id", currencies.get(i).getCode());
                                            obj.put("curr_name", currencies.get(i).getName());
                                            currencyArray.put(obj);
                                        }
                                        firebaseBundle.putString("curr_list", currencyArray.toString());

                                        JSONObject currentTransactionCurrency = new JSONObject();
                                        currentTransactionCurrency.put("curr_id", transaction.getCurrencyModel().getCode());
                                        currentTransactionCurrency.put("curr_name", transaction.getCurrencyModel().getName());
                                        firebaseBundle.putString("current_currency", currentTransactionCurrency.toString());

                                        MelrodexApplication.analytics.logEvent("Currency_not_found", firebaseBundle);

                                        JSONObject logObject = new JSONObject();
                                        logObject.put("currency_refresh_time", lastUpdatedAt);
                                        logObject.put("current_time", currentTime);
                                        logObject.put("currency_list", currencyArray.toString());
                                        logObject.put("current_currency", currentTransactionCurrency.toString());

                                        AppLogger.getInstance(ExpenseActivity.this).log(
                                                "currency_not_found: " + logObject.toString(),
                                                AppLogger.LogLevel.ERROR,
                                                getClass().getSimpleName()
                                        );
                                    } catch (Exception e) {
                                        Bundle firebaseBundle = new Bundle();
                                        firebaseBundle.putString("exception_message", e.getMessage());
                                        MelrodexApplication.analytics.logEvent("currency_not_found_log_crash", firebaseBundle);
                                        AppLogger.getInstance(ExpenseActivity.this).log("CurrencyMismatchException: " + MelrodexUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, "ExpenseActivity");
                                    }
                                }
                                if (alertData.arg2 == 0) {
                                    try {

                                        String currentTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
                                        Bundle firebaseBundle = new Bundle();
                                        String lastUpdatedAt = prefs.getString("wallet_refresh_time", "not set");
                                        firebaseBundle.putString("wallet_refresh_time", lastUpdatedAt);
                                        firebaseBundle.putString("current_time", currentTime);
                                        JSONArray walletsArray = new JSONArray();

                                        ArrayList<WalletModel> wallets = ((MelrodexApplication) getApplication()).getWallets();

                                        for (int i = 0; i < wallets.size(); i++) {
                                            JSONObject obj = new JSONObject();
                                            obj.put("wallet_id", wallets.get(i).getWallet_id());
                                            obj.put("wallet_name", wallets.get(i).getWallet_name());
                                            walletsArray.put(obj);
                                        }
                                        firebaseBundle.putString("wallets_list", walletsArray.toString());

                                        JSONObject currentTransactionWallet = new JSONObject();
                                        currentTransactionWallet.put("wallet_id", transaction.getWalletModel().getWallet_id());
                                        currentTransactionWallet.put("wallet_name", transaction.getWalletModel().getWallet_name());
                                        firebaseBundle.putString("current_wallet", currentTransactionWallet.toString());

                                        MelrodexApplication.analytics.logEvent("Wallet_not_found", firebaseBundle);

                                        JSONObject logObject = new JSONObject();
                                        logObject.put("wallet_refresh_time", lastUpdatedAt);
                                        logObject.put("current_time", currentTime);
                                        logObject.put("wallets_list", walletsArray.toString());
                                        logObject.put("current_wallet", currentTransactionWallet.toString());

                                        AppLogger.getInstance(ExpenseActivity.this).log(
                                                "wallet_not_found: " + logObject.toString(),
                                                AppLogger.LogLevel.ERROR,
                                                getClass().getSimpleName()
                                        );
                                    } catch (Exception e) {
                                        Bundle firebaseBundle = new Bundle();
                                        firebaseBundle.putString("exception_message", e.getMessage());
                                        MelrodexApplication.analytics.logEvent("wallet_not_found_log_crash", firebaseBundle);
                                        AppLogger.getInstance(ExpenseActivity.this).log("WalletMismatchException: " + MelrodexUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, "ExpenseActivity");
                                    }
                                }
                            }
                        }
                    };

                    // The currency and wallet check only runs when there is no approval flow or
                    // when the approval flow equals the signed-in user's melrodex_id. Expenses seen
                    // by someone else skip the check and its logging.
                    if (approvalFlow == null || approvalFlow.equals(prefs.getString("melrodex_id", ""))) {
                        MelrodexUtils.checkCurrencyAndWallet(transaction, this, changePositiveHandler);
                    }
                } catch (Exception ignored) {
                }
            }
        } else if (requestCode == 119) {// fetch transaction
            ApiResponse apiResponse = ((ApiResponse) item);
            // A "txn_json" intent extra bypasses the status check. When present, it is parsed
            // instead of the response body, so a failed fetch can still open the screen from the
            // passed JSON.
            if (apiResponse.getStatusCode() == 200 || getIntent().hasExtra("txn_json")) {
                try {
                    JSONObject jObj;
                    if (!getIntent().hasExtra("txn_json")) {
                        jObj = new JSONObject(apiResponse.getResponseBody());
                    } else {
                        jObj = new JSONObject(getIntent().getStringExtra("txn_json"));
                    }
                    String json = MelrodexUtils.jsonStringOrNull(jObj, "transaction");
                    if (json != null) {
                        transaction = TransactionParser.parseTransactionString(json);
                        loadTransaction(transaction.getTxn_id());
                        currencyAmount = transaction.getCurrency_amount();
                        loadBillUrls();
                        loadSharedUsers(transaction);
                        // The extra bill URI is appended both to the transaction's bill_urls
                        // string and to the bills list, keeping the two in step. The new BillModel
                        // is marked not synced.
                        if (getIntent().hasExtra("bill_uri")) {
                            JSONArray billUrlsArr = new JSONArray(transaction.getBill_urls());
                            billUrlsArr.put(getIntent().getStringExtra("bill_uri"));
                            transaction.setBill_urls(billUrlsArr.toString());
                            BillModel billModel = new BillModel();
                            billModel.setSync(false);
                            billModel.setUrl(getIntent().getStringExtra("bill_uri"));
                            bills.add(billModel);
                        }
                        // A NullPointerException from populateFields is swallowed so the rest of
                        // the setup below still runs.
                        try {
                            populateFields();
                        } catch (NullPointerException e) {
                        }

                        if (getIntent().hasExtra("draftModel")) {
                            refreshExpenseView();
                        }
                        if (transaction.getExpenseType().isSelfAutoMileage()) {
                            setupSelfAutoMileage();
                        }

                        // The text watchers are attached a second after populateFields has already
                        // set the field texts. Those initial values are therefore written before
                        // the watchers exist and do not reach them.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                amountInput2.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, amountInput2, transaction));
                                conversionAmountEdit.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, conversionAmountEdit, transaction));
                                payeeInput.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, payeeInput, transaction));
                                descriptionField2.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, descriptionField2, transaction));
                            }
                        }, 1000);

                        // A second set of watchers is attached after three seconds. This runs
                        // later on its own, so failures are caught here and reported instead of
                        // thrown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    amountInput2.addTextChangedListener(new AmountTextWatcher(ExpenseActivity.this, amountLayout, true));
                                    payeeInput.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, merchantLayout));
                                    amountField.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, currencyLayout));
                                    dateField.addTextChangedListener(new ExpenseTextWatcher(ExpenseActivity.this, walletLayout));
                                } catch (Exception e) {
                                    MelrodexUtils.logCrashlyticsEvent(Log.ERROR, logTag, "could not attach mandatory text watcher", ExpenseActivity.this);
                                    MelrodexUtils.logCrashlyticsException(e);
                                }
                            }
                        }, 3000);

                        // The extra fields are taken from the outer response object, not from the
                        // "transaction" string parsed above.
                        String extraString = MelrodexUtils.jsonStringOrNull(jObj, "extra_field");
                        transaction.setExtra_field(extraString);

                        // Extra fields may already have arrived through request 31. Only then are
                        // the extra field views built here; otherwise the transaction is just
                        // refreshed.
                        if (extraFields != null && extraFields.size() > 0) {
                            initExtraFields();
                            // The category fields are added half a second later, after
                            // initExtraFields. If extraFieldsByType is still null by then, nothing
                            // is added.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (extraFieldsByType != null) {
                                        ArrayList<ExtraFieldModel> extraFieldsCategory = extraFieldsByType.get("category");
                                        addExtraFieldViews(com.melrodex.android.v2.R.id.ll_ef_category, "category", transaction.getCategoryId(activity), extraFieldsCategory);
                                        ExtraFieldsFragment txnExtraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                                        if (txnExtraFieldsFragment != null)
                                            txnExtraFieldsFragment.applyDependentValue(null, transaction.getCategoryId(activity), "category");
                                    }
                                }
                            }, 500);

                            populateExtraFields(null);
                        } else {
                            refreshTransaction();
                        }
                        // txn_type is itself a JSON string. If it fails to parse or has no "id",
                        // no type request is sent, so the multi-day flag and native field config
                        // from the MODE_CREATE branch are never applied.
                        JSONObject txnTypeJson;
                        try {
                            txnTypeJson = new JSONObject(transaction.getTxn_type());
                            String txnTypeId = MelrodexUtils.jsonStringOrNull(txnTypeJson, "id");
                            if (txnTypeId != null)
                                new TransactionTypeRequest(this, MODE_CREATE, txnTypeId);
                        } catch (JSONException e) {
                        }
                        // The click listener is set before performClick, so the simulated click
                        // opens the bill picker straight away with editing enabled.
                        if (getIntent().getBooleanExtra("attach_image", false)) {
                            editable = true;
                            invalidateOptionsMenu();
                            billsContainer.setOnClickListener(this);
                            billsContainer.performClick();
                        }
                        // A null or empty transaction id leaves amountInput as it is.
                        if (transaction != null && transaction.getTxn_id() != null && !transaction.getTxn_id().isEmpty())
                            amountInput.setText("" + transaction.getTxn_id());
                    } else {
                        // A response without a "transaction" key closes the screen as cancelled.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } catch (JSONException je) {
                }
            } else {
                setSearchText(apiResponse.getMessage());
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == MODE_CREATE) { //transaction type multi day

            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    JSONObject obj = jsonObject.getJSONObject("transaction_type");
                    boolean isMultiDay = MelrodexUtils.jsonBooleanOrTrue(obj, "allow_multi_day_txn");
                    transaction.getExpenseType().setMultiday(isMultiDay);


                    // The native field config is applied after a delay, while the multi-day dates
                    // below are shown immediately.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyNativeFieldConfig(obj);
                        }
                    }, 500);
                    if (isMultiDay) {
                        showMultiDayDates();
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 31) { // extra fields of the expense type
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // Editing is re-enabled and the menu redrawn even when the extra field list
                    // comes back empty. The application-level copy is only replaced when the list
                    // is non-empty.
                    canEdit = true;
                    invalidateOptionsMenu();
                    extraFields = apiResponse.getExtraFields();
                    if (extraFields != null && extraFields.size() > 0) {
                        MelrodexUtils.logCrashlyticsEvent(Log.DEBUG, "GET_EXTRA_FIELD ", "setResultData : " + new e_2().r(apiResponse.getExtraFields()), this);
                        initExtraFields();
                        showExtraFields();
                        populateExtraFields(null);
                        MelrodexApplication app = (MelrodexApplication) getApplication();
                        app.setExtraFields(apiResponse.getExtraFields());
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 84) {
            ApiResponse apiResponse = (ApiResponse) item;
            setSearchText(apiResponse.getMessage());
            if (apiResponse.getStatusCode() == 200) {
                Intent intent = new Intent();
                intent.putExtra("transaction", apiResponse.getResponseBody());
                intent.putExtra("splits", "true");
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == 88) {
            ApiResponse apiResponse = (ApiResponse) item;
            setSearchText(apiResponse.getMessage());
            if (apiResponse.getStatusCode() == 200) {
                Intent intent = new Intent();
                intent.putExtra("delete", "true");
                // The response detail carries the expense id. When present, its local SMS entry is
                // unfiled before the screen closes.
                String expenseId = apiResponse.getDetail();
                if (expenseId != null) {
                    new BankSmsDao(this).unfileExpense(expenseId);
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (requestCode == 30) {// get currency list
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    JSONArray currencyArray = jsonObject.getJSONArray("currency_list");
                    JSONObject default_currency = jsonObject.getJSONObject("org_currency");
                    // The currency list is replaced wholesale. Card expenses keep their own
                    // currency instead of being reset to the default.
                    currencies.clear();
                    currencies.addAll(CurrencyModel.getOrgCurrencyList(currencyArray, default_currency));
                    if (!transaction.isCardExpense())
                        setCurrencyFromDefault();
                } catch (JSONException e) {
                    Log.e(logTag, Log.getStackTraceString(e));
                }
            }
        } else if (requestCode == 190) {// get currency conversion rate
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() != 200) {
                setSearchText(apiResponse.getMessage());
            } else {

                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    // The rate may be null when the key is missing, and it is stored on the
                    // currency model as it comes.
                    String conversionRate = MelrodexUtils.jsonStringOrNull(jsonObject, "conversion_rate");
                    transaction.getCurrencyModel().setExchangeRate(conversionRate);
                    updateConversionRate(transaction.getCurrencyModel());
                } catch (JSONException e) {
                    Log.e(logTag, Log.getStackTraceString(e));
                }
            }
        } else if (requestCode == 49) {
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {

                    ArrayList<ExtraFieldModel> expressionArray = apiResponse.getExtraFields();
                    MelrodexUtils.logCrashlyticsEvent(Log.DEBUG, "GET_EXTRA_FIELD_ID ", "setResultData : " + new e_2().r(expressionArray), this);
                    // The expression fields replace any previous "expression" entry. When the map
                    // does not exist yet but extra fields are loaded, loadDependentFields runs
                    // first and the map is checked again. If it is still null, the expressions are
                    // dropped.
                    if (extraFieldsByType != null) {
                        extraFieldsByType.put("expression", expressionArray);
                        addExtraFieldViews(com.melrodex.android.v2.R.id.ll_expressions, "expression", apiResponse.getDetail(), extraFieldsByType.get("expression"));

                    } else if (extraFields != null && extraFields.size() > 0) {
                        loadDependentFields();
                        if (extraFieldsByType != null) {
                            extraFieldsByType.put("expression", expressionArray);
                            addExtraFieldViews(com.melrodex.android.v2.R.id.ll_expressions, "expression", apiResponse.getDetail(), extraFieldsByType.get("expression"));
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == MODE_CLONE) { //cloning of the transaction
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                String responseBody = apiResponse.getResponseBody();
                onDataLoaded(responseBody);
            }
        } else if (requestCode == 32) {// get wallet list
            // Failing to fetch the wallet list closes the screen.
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() != 200) {
                setSearchText(apiResponse.getMessage());
                finish();
            } else {
                try {
                    JSONArray walletArray = new JSONArray(apiResponse.getResponseBody());
                    // The list is created before setWalletList so the lookup below searches a
                    // non-null list.
                    if (wallets == null) {
                        wallets = new ArrayList<>();
                    }
                    setWalletList(walletArray);

                    if (transaction.getWallet() != null) {
                        transaction.setWalletModel(WalletModel.getWalletModel(transaction.getWallet(), wallets));
                        if (transaction.getWalletModel() != null) {
                            dateField.setText(transaction.getWalletModel().getWallet_name());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        // This second chain is checked independently of the one above, so each response is tested
        // against both. With the current values no request code appears in both chains, so at most
        // one branch of each runs. The checks for 9 and 11 further down are also independent ifs.
        if (requestCode == 27) {
            if (((ApiResponse) item).getStatusCode() == 200) {
                handleActionSuccess(item);
            }
        } else if (requestCode == 54) {
            ApiResponse apiResponse = (ApiResponse) item;
            setSearchText(apiResponse.getMessage());
            if (apiResponse.getStatusCode() == 200) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 181) { //sync pending bills
            // This response is wrapped in a TransactionHolder. On failure, the progress dialog is
            // dismissed here, since no upload will follow.
            ApiResponse apiResponse = ((TransactionHolder) item).getResult();
            if (apiResponse.getStatusCode() == 200) {
                uploadUnsyncedBills();
            } else {
                setSearchText(apiResponse.getMessage());
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        } else if (requestCode == 182) { //get all bill urls
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject billsResponse = new JSONObject(apiResponse.getResponseBody());
                    JSONArray urls = billsResponse.getJSONArray("bill_urls");
                    transaction.setBill_urls(urls.toString());
                    loadBillUrls();
                    updateAttachmentViews();
                    // The bill counter restarts once the server's full URL list has been loaded.
                    billCount = 0;
                } catch (JSONException e) {
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            setSearchText(apiResponse.getMessage());
        } else if (requestCode == 163) {
            ApiResponse apiResponse = (ApiResponse) item;
            // The dialog is dismissed whatever the status. On success, the screen returns the
            // current transaction and stops here.
            if (progressDialog != null)
                progressDialog.dismiss();
            if (apiResponse.getStatusCode() == 200) {
                setSearchText("Successfully updated");
                Intent data = new Intent();
                data.putExtra("transaction", transaction);
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            setSearchText(apiResponse.getMessage());
        } else if (requestCode == 70) { //remove bill
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // The response detail holds the removed bill's index in bills. If it is not a
                    // number or is out of range, the exception is swallowed by the outer catch and
                    // the list stays unchanged.
                    int billPosition = Integer.valueOf(((ApiResponse) item).getDetail());
                    bills.remove(billPosition);
                    updateAttachmentViews();
                    try {
                        JSONObject mainObject = new JSONObject(((ApiResponse) item).getResponseBody());
                        TransactionModelNew t = TransactionParser.parseTransactionString(mainObject.getString("transaction"));
                        Intent data = new Intent();
                        data.putExtra("transaction", t);
                        // Screens opened with "ocr_lite" do not get the updated transaction as a
                        // result.
                        if (!getIntent().hasExtra("ocr_lite")) {
                            setResult(RESULT_OK, data);
                        }
                    } catch (JSONException e) {
                    }
                } catch (Exception e) {
                }
            }
            // The message is shown for success and failure alike, except on the "selfAuto" flow.
            if (!getIntent().hasExtra("selfAuto")) {
                showSnackbar(amountInput2, apiResponse.getMessage(), Snackbar.LENGTH_SHORT);
            }
        } else if (requestCode == MODE_APPROVE) { // received response of allowed transaction types
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    JSONArray allowed_txn_type = jsonObject.getJSONArray("allowed_txn_type");

                    ArrayList<ExpenseType> allowedExpenseTypes;
                    // Only the draft flow passes expenseTypeOrder to order the allowed types.
                    if (isDraftFlow) {
                        allowedExpenseTypes = ExpenseType.getRepExpenseType(allowed_txn_type, expenseTypeOrder);
                    } else {
                        allowedExpenseTypes = ExpenseType.getRepExpenseType(allowed_txn_type);
                    }
                    expenseTypes.clear();
                    expenseTypes.addAll(allowedExpenseTypes);
                    collectExtraFieldIds(expenseTypes);
                    // When a cash type is among the allowed types, it becomes the preselected type
                    // after half a second. Sharing is offered only if that type allows multiple
                    // users.
                    ExpenseType cashType = ExpenseType.getCashExpenseType(expenseTypes);
                    if (cashType != null) {
                        descriptionField.setText(cashType.getName());
                        if (cashType.isMulti_user()) {
                            shareCheckBox.setVisibility(View.VISIBLE);
                            isCompanyCard = true;
                        } else {
                            shareCheckBox.setVisibility(View.GONE);
                            addUserLayout.setVisibility(View.GONE);
                            isCompanyCard = false;
                        }
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setExpenseTypeAndRefresh(cashType, false);
                            }
                        }, 500);
                    } else {
                        // With no cash type, isCompanyCard keeps whatever value it had before.
                        descriptionField.setText("");
                        shareCheckBox.setVisibility(View.GONE);
                        addUserLayout.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 188) {
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    String applySubmissionMap = MelrodexUtils.jsonStringOrNull(jsonObject, "request_type_transaction_map");
                    ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    // The submission map is applied only when the "txn_type" fragment exists.
                    // Otherwise it is discarded.
                    if (txnTypeFragment != null && applySubmissionMap != null) {
                        txnTypeFragment.applyFieldValues(applySubmissionMap);
                    }
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 12) {  //save the scanned receipt
            ApiResponse apiResponse = (ApiResponse) item;
            Toast.makeText(this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
            if (apiResponse.getStatusCode() == 200) {
                // RESULT_OK is set before parsing, so the caller sees success even when the
                // receipt JSON cannot be read and the screen closes in the catch.
                setResult(RESULT_OK);

                try {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    DraftModel draftModel = DraftModel.getDraftModel(jsonObject.getJSONObject("receipt").toString());
                    // A receipt with status "D" closes the screen. Any other status keeps it open
                    // with the draft loaded.
                    if (draftModel.getStatus().equalsIgnoreCase("D")) {
                        finish();
                        return;
                    }
                    onDraftLoaded(draftModel);
                } catch (JSONException e) {
                    finish();
                }
            }
        } else if (requestCode == REQUEST_CODE) {
            ApiResponse apiResponse = (ApiResponse) item;
            Toast.makeText(this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
            if (apiResponse.getStatusCode() == 200) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            // This response always closes the screen, and the result reflects the status.
            finish();
        } else if (requestCode == MODE_REJECT) { // possible actions of the transaction
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                String possibleActions = apiResponse.getResponseBody();
                transaction.setExpensePossibleActions(possibleActions);
            }
            // The menu is redrawn even on failure, using whatever possible actions the transaction
            // already had.
            invalidateOptionsMenu();
        } else if (requestCode == MODE_SUBMIT) { // reload transaction
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // The "txn_json" extra again takes precedence over the response body. Only the
                    // model is replaced; no views are repopulated here.
                    String json = MelrodexUtils.jsonStringOrNull(!getIntent().hasExtra("txn_json")
                                    ? new JSONObject(apiResponse.getResponseBody())
                                    : new JSONObject(getIntent().getStringExtra("txn_json")),
                            "transaction");
                    if (json != null) {
                        transaction = TransactionParser.parseTransactionString(json);
                    }
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 6) {
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    // The config is kept on the field because applyFieldsConfig reads it from
                    // there.
                    fieldsConfig = new JSONObject(apiResponse.getResponseBody());
                    applyFieldsConfig();
                } catch (JSONException e) {
                }
            }
        } else if (requestCode == 101 && ((TransactionHolder) item).getResult().getStatusCode() == 200) {
            Toast.makeText(this, "Action Taken Successfully", Toast.LENGTH_SHORT).show();
            finish();
        }

        if (requestCode == 9 && ((ApiResponse) item).getStatusCode() == 200) {
            // The share model is replaced before parsing. A parse failure therefore leaves an
            // empty ShareUserModel, not the previous one.
            creatorShare = new ShareUserModel();
            try {
                JSONObject responseObject = new JSONObject(((ApiResponse) item).getResponseBody());
                JSONObject userObject = responseObject.optJSONObject("user_info");
                creatorShare.setUser_id(MelrodexUtils.jsonStringOrNull(userObject, "melrodex_id"));
                creatorShare.setOrganisation(MelrodexUtils.jsonStringOrNull(userObject, "org_id"));
                creatorShare.setFirst_name(MelrodexUtils.jsonStringOrNull(userObject, "first_name"));
                creatorShare.setMiddle_name(MelrodexUtils.jsonStringOrNull(userObject, "middle_name"));
                creatorShare.setLast_name(MelrodexUtils.jsonStringOrNull(userObject, "last_name"));
            } catch (JSONException e) {
            }
        }
        if (requestCode == 11) {
            ApiResponse apiResponse = (ApiResponse) item;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseObject = new JSONObject(apiResponse.getResponseBody());
                    JSONArray categoriesList = responseObject.getJSONArray("categories");
                    // An empty category list only shows a toast. Processing still continues with
                    // the default category.
                    if (categoriesList.length() == 0) {
                        MelrodexUtils.showToast(this, "No Category");
                    }
                    JSONObject defaultCategory = new JSONObject(apiResponse.getResponseBody()).getJSONObject("default_category");
                    // The default category is used only when it has both "id" and "name".
                    // Otherwise the category is cleared to an empty JSON object, and the dependent
                    // fields are refreshed with a null id.
                    if (defaultCategory.has("id") && defaultCategory.has("name")) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("id", defaultCategory.getString("id"));
                            obj.put("name", defaultCategory.getString("name"));
                            transaction.setCategory(obj.toString());
                            categoryInput.setText(transaction.getCategoryText(activity));
                            if (extraFieldsByType != null) {
                                ArrayList<ExtraFieldModel> extraFieldsCategory = extraFieldsByType.get("category");
                                populateFieldLayout(com.melrodex.android.v2.R.id.ll_ef_category, "category", obj.getString("id"), extraFieldsCategory, true);
                                ExtraFieldsFragment txnExtraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                                if (txnExtraFieldsFragment != null)
                                    txnExtraFieldsFragment.refreshAfterDelay(300L);
                                ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                                if (txnTypeFragment != null)
                                    txnTypeFragment.applyDependentValue(null, obj.getString("id"), "category");
                            }
                        } catch (JSONException e) {
                        }

                    } else {
                        transaction.setCategory(new JSONObject().toString());
                        categoryInput.setText(transaction.getCategoryText(activity));
                        if (extraFieldsByType != null) {
                            populateFieldLayout(com.melrodex.android.v2.R.id.ll_ef_category, "category", null, extraFieldsByType.get("category"), true);
                            ExtraFieldsFragment txnExtraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                            if (txnExtraFieldsFragment != null)
                                txnExtraFieldsFragment.refreshAfterDelay(300L);
                            ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                            if (txnTypeFragment != null)
                                txnTypeFragment.applyDependentValue(null, null, "category");
                        }
                    }
                    // preselect the category matching the draft report, if any
                    if (draftReportId != null && categoriesList != null) {
                        // A category whose id equals draftReportId overrides the default chosen
                        // above. The first match wins.
                        for (int i = 0; i < categoriesList.length(); i++) {
                            JSONObject category = categoriesList.optJSONObject(i);
                            String categoryId = category.optString("id");
                            String categoryName = category.optString("name");
                            if (categoryId.equals(draftReportId)) {
                                JSONObject obj = new JSONObject();
                                obj.put("id", categoryId);
                                obj.put("name", categoryName);
                                transaction.setCategory(obj.toString());
                                categoryInput.setText(transaction.getCategoryText(activity));
                                if (extraFieldsByType != null) {
                                    ArrayList<ExtraFieldModel> extraFieldsCategory = extraFieldsByType.get("category");
                                    populateFieldLayout(com.melrodex.android.v2.R.id.ll_ef_category, "category", obj.getString("id"), extraFieldsCategory, true);
                                    ExtraFieldsFragment txnExtraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                                    if (txnExtraFieldsFragment != null)
                                        txnExtraFieldsFragment.refreshAfterDelay(300L);
                                    ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                                    if (txnTypeFragment != null)
                                        txnTypeFragment.applyDependentValue(null, obj.getString("id"), "category");
                                }
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                }

            } else {
                MelrodexUtils.showToast(this, apiResponse.getMessage());
            }
        }

    }
}
