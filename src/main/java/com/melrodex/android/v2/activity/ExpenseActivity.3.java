package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.ExpenseTypeSpinnerAdapter;
import com.melrodex.android.v2.adapters.SharedExpenseUserAdapter;
import com.melrodex.android.v2.adapters.WaypointAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.ShareUserModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.ExpenseTextWatcher;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.category.CategoryLoader;
import app.request.OrgCurrencyLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jexl2.JexlContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseActivity extends EverythingDotMe implements PositionHolder, ItemChangeListener, View.OnClickListener,
        ExtraFieldsFragment.ExtraFieldsListener, ExtraFieldsFragment.ExpressionCallback,
        ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.DependencyListener,
        ExtraFieldsFragment.FieldCallback, ActionDialog.DialogActivityListener,
        CustomDialogBuilder.DialogShowCallback, TagListener,
        com.google.android.gms.common.api.f_2.b, com.google.android.gms.common.api.f_2.c_2,
        WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener {
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
    String logTag = "Expense";
    String fromDate;
    String toDate;
    protected String requestTitle;
    ExpenseTypeSpinnerAdapter dialogHelper;
    protected TransactionModelNew transaction;
    public ArrayList<ExpenseType> expenseTypes;
    public ArrayList<WalletModel> wallets;
    public ArrayList<CurrencyModel> currencies;

    public boolean editable;
    public boolean isEditable;
    boolean isMileageEnabled = true;
    boolean extraFieldsEditable = true;
    boolean isFirstLoad = true;
    public int billCount = 0;
    boolean canEdit = true;
    boolean isCurrencyEditable = true;

    public TextInputEditText descriptionField;
    public TextInputEditText amountField;
    public TextInputEditText categoryInput;
    public TextInputEditText dateEdit;
    public TextInputEditText dateField;
    public CheckBox shareCheckBox;
    protected TextInputEditText exchangeRateInput;
    protected TextInputEditText amountInput2;
    protected CheckBox multiDayCheckBox;
    protected TextInputEditText payeeInput;
    private TextInputLayout amountLayout2;
    protected TextInputEditText conversionAmountEdit;
    private TextInputEditText amountInput;
    protected TextInputEditText cityField;
    public TextInputEditText descriptionField2;
    public NestedScrollView scrollView;

    private LinearLayout contentLayout;

    public Boolean isCompanyCard = Boolean.FALSE;
    private String reportAmount;
    private String pendingTxnId;
    private String categoryName;
    private String draftReportId;
    private boolean isNewExpense = true;
    private boolean isDraftFlow = false;
    private List<String> expenseTypeOrder;

    private List<ShareUserModel> shareUsers;
    private SharedExpenseUserAdapter shareAdapter;
    private RelativeLayout addUserLayout;
    private TextView addUserTextView;
    private boolean acceptOrDecline;


    private void updateHeaderVisibility(boolean b) {

        // Runs one second later on the calling thread's looper. The rules below overwrite each
        // other, so the last matching rule decides addUserLayout. Only addUserTextView keeps the
        // result of the first rule.
        new Handler().postDelayed(() -> {
            if (b && !isEditable) {
                addUserLayout.setVisibility(View.VISIBLE);
                addUserTextView.setVisibility(View.VISIBLE);
            } else {
                addUserLayout.setVisibility(View.GONE);
            }

            // This replaces whatever the first rule set: the layout shows only for a multi-user
            // transaction with more than one shared user.
            if (transaction.isMulti_user() && transaction.getSharedExpenseUserModels().size() > 1) {

                addUserLayout.setVisibility(View.VISIBLE);

            } else {

                addUserLayout.setVisibility(View.GONE);
            }

            if (acceptOrDecline) {
                addUserLayout.setVisibility(View.GONE);
            }

            // Any of these launch extras hides the layout and disables sharing, regardless of the
            // rules above.
            if (getIntent().hasExtra("accept_or_decline") || getIntent().hasExtra("view_mode") || getIntent().hasExtra("report") || getIntent().hasExtra("parent_id")) {
                addUserLayout.setVisibility(View.GONE);
                shareCheckBox.setEnabled(false);
            }

        }, 1000);
    }

    private void requestWalletLimit() {
        // Only new expenses ask for the limit. This needs both wallet and expense type to be set.
        if (isNewExpense) {
            new CategoryLoader(this, 11, transaction.getWalletModel().getWallet_id(),
                    transaction.getExpenseType().getId());
        }
    }

    @Override
    public int getCount2() {
        return this.billCount;
    }

    public void onResultEmpty(Object o) {

    }

    protected void loadTransactionData (){
        try {
            // The currency request needs the type, the wallet and the wallet id. The wallet-limit
            // request runs regardless, and an exception from either is dropped by the catch.
            if (transaction != null && transaction.getExpenseType() != null &&
                    transaction.getWalletModel() != null && transaction.getWalletModel().getWallet_id() != null){
                new OrgCurrencyLoader(this, 30,
                        transaction.getExpenseType().getId(), transaction.getWalletModel().getWallet_id());
            }
            requestWalletLimit();
        }catch (Exception e){}
    }

    public void applyReportDetails(String amount, String txnId, List<String> orderedFields,
                                   String reportId, String attachments, boolean newlog, String txnType) {

        this.expenseTypeOrder = new ArrayList<>();
        amountInput2.setText(amount);
        this.reportAmount = amount;
        this.pendingTxnId = txnId;
        // orderedFields must not be null. The list is replaced on each call, not appended to.
        this.expenseTypeOrder.addAll(orderedFields);
        this.isDraftFlow = newlog;
        this.draftReportId = reportId;
        this.categoryName = txnType;
        transaction.setReport(reportId);
        transaction.setCategory(txnType);
        // The report amount becomes both the amount and the currency amount.
        transaction.setAmount(reportAmount);
        transaction.setCurrency_amount(reportAmount);
    }

    @Override
    public void applyContext(JexlContext exprContext) {
        if (getFieldValues().containsKey("date_diff")) {
            String date_diff = "1";
            if (fromDate != null && toDate != null) {
                // Inclusive day count: equal dates give 1 and consecutive days give 2. Both dates
                // must match yyyy-MM-dd HH:mm:ss. The value stays "1" when either date is missing.
                date_diff = String.valueOf(CommonUtils.getDayDifference(fromDate, toDate, "yyyy-MM-dd HH:mm:ss") + 1L);
            }
            if (exprContext != null) {
                // The context key is the value stored under date_diff in the field values, not the
                // literal "date_diff".
                exprContext.set(getFieldValues().get("date_diff"), date_diff);
            }
        }

        if (exprContext != null) {
            ExtraFieldsFragment onCButton = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
            if (onCButton != null) {
                onCButton.updateExpressions(exprContext);
            }
            ExtraFieldsFragment extraFieldsFragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
            if (extraFieldsFragment2 != null) {
                extraFieldsFragment2.updateExpressions(exprContext);
            }
        } else {
            ExtraFieldsFragment txnTypeFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
            if (txnTypeFragment != null) {
                txnTypeFragment.refreshExpressions();
            }
        }
    }

    public void showExtraFields() {
        // Type fields and expressions are keyed by expense type id, and category fields by
        // category id. A missing list entry is passed on as null.
        if (extraFieldsByType != null && transaction.getExpenseType() != null) {
            ArrayList<ExtraFieldModel> list = extraFieldsByType.get("txn_type");
            addExtraFieldViews(R.id.ll_ef_txn, "txn_type", transaction.getExpenseType().getId(), list);
        }

        if (extraFieldsByType != null && transaction.getExpenseType() != null) {
            ArrayList<ExtraFieldModel> list = extraFieldsByType.get("expression");
            addExtraFieldViews(R.id.ll_expressions, "expression", transaction.getExpenseType().getId(), list);
        }

        if (extraFieldsByType != null && transaction.getCategory() != null) {
            ArrayList<ExtraFieldModel> list = extraFieldsByType.get("category");
            addExtraFieldViews(R.id.ll_ef_category, "category", transaction.getCategoryId(context), list);
        }
    }

    public void initLayout (){
        setContentView(R.layout.activity_create_expense);
    }

    // Merges the values of the fragment with the given tag into the collected value arrays
    public String[] mergeFragmentExtras(String type, String[] fields) {
        ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(type);
        if (extraFieldsFragment != null) {
            String[] fieldValues = extraFieldsFragment.collectValues();
            // A fragment without fields contributes nothing and cannot fail validation.
            if (!extraFieldsFragment.hasFields()) {
                return fields;
            }
            // A null first slot from the fragment counts as failed validation. The page scrolls to
            // that fragment and isCurrencyEditable is cleared. After that, this call and every
            // later one return fields unchanged, because this method only ever clears the flag.
            if (fieldValues != null && fieldValues[0] == null) {
                if (isCurrencyEditable && extraFieldsFragment.rootView != null) {

                    // Posted to the scroll view's queue, so the scroll runs after the current pass
                    // instead of during it.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.c0(0, extraFieldsFragment.getScrollPosition());
                        }
                    });
                }
                isCurrencyEditable = false;
            }

            // Slots 1 and 3 are JSON objects merged key by key, and the fragment's value replaces
            // an existing key. Slot 2 is a JSON array, and the fragment's items are appended to
            // it. Example: {"a":1} merged with {"a":2,"b":3} gives {"a":2,"b":3}.
            if (isCurrencyEditable) {
                if (fields != null) {
                    try {
                        JSONObject extraObject = fields[1] != null ? new JSONObject(fields[1]) : null;
                        JSONArray extraArray = fields[2] != null ? new JSONArray(fields[2]) : null;
                        JSONObject metaObject = fields[3] != null ? new JSONObject(fields[3]) : null;
                        if (fieldValues != null) {
                            if (fieldValues[1] != null) {
                                JSONObject valueObject = new JSONObject(fieldValues[1]);
                                if (extraObject != null) {
                                    Iterator<String> keys = valueObject.keys();
                                    while (keys.hasNext()) {
                                        String next = keys.next();
                                        extraObject.put(next, valueObject.get(next));
                                    }
                                } else {
                                    extraObject = valueObject;
                                }

                                fields[1] = extraObject.toString();
                            }

                            if (fieldValues[2] != null) {
                                JSONArray valueArray = new JSONArray(fieldValues[2]);
                                if (extraArray != null) {
                                    for (int i = 0; i < valueArray.length(); i++) {
                                        extraArray.put(valueArray.get(i));
                                    }
                                } else {
                                    extraArray = valueArray;
                                }

                                fields[2] = extraArray.toString();
                            }
                            if (fieldValues[3] != null) {
                                JSONObject metaValues = new JSONObject(fieldValues[3]);
                                if (metaObject != null) {
                                    Iterator<String> keys = metaValues.keys();
                                    while (keys.hasNext()) {
                                        String next = keys.next();
                                        metaObject.put(next, metaValues.get(next));
                                    }
                                } else {
                                    metaObject = metaValues;
                                }
                                fields[3] = metaObject.toString();
                            }
                        } else {
                            isCurrencyEditable = false;
                        }
                    } catch (JSONException e) {
                        Log.e(type, Log.getStackTraceString(e));
                    }
                } else {
                    // When no collected array exists yet, the fragment's four values become the
                    // result, but only if its first slot is set.
                    if (fieldValues == null || fieldValues[0] == null) {
                        return fields;
                    }
                    return new String[]{fieldValues[0], fieldValues[1], fieldValues[2], fieldValues[3]};
                }
            }
            return fields;
        }
        return fields;
    }

    public void setWalletList(JSONArray array) {
        wallets.addAll(WalletModel.getWalletList(array));
    }

    public void loadCurrencyList() {
        String loadCurList = this.preferences.getString("currency_list", null);
        String loadOrg = this.preferences.getString("org_currency", null);
        if (loadCurList != null) {

            try {
                currencies = CurrencyModel.getOrgCurrencyList(new JSONArray(loadCurList), new JSONObject(loadOrg));
                Collections.sort(currencies, CurrencyModel.ALPHABETICAL_ORDER);
            } catch (JSONException e) {
            }

        }

        // After this, currencies is never null. A parse failure keeps any earlier list, or leaves
        // an empty one.
        if (currencies == null) {
            currencies = new ArrayList<>();
        }
    }

    @Override
    public void applyExpression(JexlContext jexlContext, String key, String value, String s1) {

        ExtraFieldsFragment fragment1;
        ExtraFieldsFragment fragment2;

        // Routes a dependency change from the fragment tagged s1 to the other two of txn_type,
        // category and extra. Any other tag is ignored. s1 must not be null.
        if (s1.equals("txn_type")) {
            fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
            if (fragment1 != null) {
                fragment1.applyDependency(jexlContext, key, value);
            }
            fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
            if (fragment2 == null) {
                return;
            }

        } else if (s1.equals("category")) {
            fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
            if (fragment1 != null) {
                fragment1.applyDependency(jexlContext, key, value);
            }
            fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
            if (fragment2 == null) {
                return;
            }

        } else if (s1.equals("extra")) {
            fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
            if (fragment1 != null) {
                fragment1.applyDependency(jexlContext, key, value);
            }
            fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
            if (fragment2 == null) {
                return;
            }

        } else {
            return;
        }
        fragment2.applyDependency(jexlContext, key, value);

    }

    public String getSharedUsersJson() {
        JSONArray jsonArray = new JSONArray();
        // An empty share list gives "[]".
        if (shareUsers.size() == 0) {
            return jsonArray.toString();
        }
        for (int iii = 0; iii < shareUsers.size(); iii++) {
            ShareUserModel shareUserModel = shareUsers.get(iii);
            JSONObject item = new JSONObject();
            try {
                // Each entry holds user and currency_amount. txn_id is added only when the
                // transaction is editable and the user already has one.
                item.put("user", shareUserModel.getUser_id());
                item.put("currency_amount", shareUserModel.getShare_amount());
                if (transaction.isEditable()) {
                    if (shareUserModel.getTxn_id() != null) {
                        item.put("txn_id", shareUserModel.getTxn_id());
                    }
                }
                jsonArray.put(iii, item);
            } catch (JSONException ignored) {
            }
        }
        return jsonArray.toString();
    }

    public void setCurrencyFromDefault() {
        CurrencyModel currencyModel = null;
        // Editable transactions match only org currencies. Others also search wallet currencies.
        if (editable) {

            currencyModel = CurrencyModel.getCurrency(transaction.getCurrencyModel().getCode(), currencies);
        } else {

            ArrayList<CurrencyModel> wallet_currencies = ((MelrodexApplication) getApplication()).getWalletCurrencies();
            currencyModel = CurrencyModel.getCurrency(transaction.getCurrencyModel().getCode(), currencies, wallet_currencies);
        }
        CurrencyModel finalCurrencyModel = currencyModel;

        // When a currency is found, only the displayed text changes, and the transaction's
        // currency model is kept.
        if (finalCurrencyModel != null) {
            amountField.setText(finalCurrencyModel.getCurrencyText());
        } else {

            String defaultCurrency = this.preferences.getString("defaultCurrency", null);

            // Without a stored default currency, nothing is selected.
            if (defaultCurrency != null) {

                boolean isSet = false;

                int currencyLength = currencies.size();


                for (int i = 0; i < currencyLength; i++) {

                    CurrencyModel currencyModel1 = currencies.get(i);

                    String currencyCode = currencyModel1.getAlphaCode();

                    if (defaultCurrency.equals(currencyCode)) {

                        amountField.setText(currencyModel1.getCurrencyText());

                        transaction.setCurrencyModel(currencyModel1);
                        isSet = true;

                        break;

                    }

                }

                // Falls back to the first currency, so the list must not be empty here.
                if (!isSet) {

                    CurrencyModel currencyModel1 = currencies.get(0);
                    amountField.setText(currencyModel1.getCurrencyText());
                    transaction.setCurrencyModel(currencyModel1);
                }
            }
        }


        updateCurrencyLayoutVisibility();

        // Called even when no currency was resolved, so it may receive null.
        onCurrencySelected(transaction.getCurrencyModel());

    }

    public TransactionModelNew getTransactionModel() {
        return transaction;
    }

    protected void updateConversionRate(CurrencyModel currencyModel) {

        ExpenseType expenseType = transaction.getExpenseType();
        if (expenseType != null && expenseType.isAutoAmount()) {

            // Shown only for auto-amount types with a known rate. Example: default currency USD
            // and rate 1.25 show "<label> : USD 1.25".
            if (currencyModel != null && currencyModel.getExchangeRate() != null) {
                findViewById(R.id.currency_conversion_view).setVisibility(View.VISIBLE);
                String defaultCurrency = this.preferences.getString("defaultCurrency", "");
                String conversionText = getString(R.string.text_conversion_rate) + " : " +
                        defaultCurrency + " " + currencyModel.getExchangeRate();
                ((TextView) findViewById(R.id.text_currency_conversion)).setText(conversionText);
            } else {
                findViewById(R.id.currency_conversion_view).setVisibility(View.GONE);
            }

        } else {
            findViewById(R.id.currency_conversion_view).setVisibility(View.GONE);
        }

    }

    public void onExpenseTypeChanged(ExpenseType expenseType) {

        amountInput2.setText(requestTitle);

        // Clears expression values left from the previous type.
        resetFragmentValue("expression");

    }

    protected void setTransactionDate() {

        try {
            // Time is included only when enabled. Any formatting error leaves the date field
            // unchanged.
            String formatted = DateUtils.formatTimestamp(transaction.getTimestamp(),
                    isTimeEnabled() ? "d MMM yyyy, h:mm a" : "d MMM yyyy");
            formatted.split(" ");
            dateEdit.setText(formatted);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDialogShow(AlertDialog dialog, View view, int id) {

    }

    public void populateFields() {

        // Types must be loaded before extra-field ids are collected from them.
        loadTransactionTypes();

        collectExtraFieldIds(expenseTypes);

        ExpenseType setExpenseType;
        // A card expense uses only the type carried on the transaction. The loaded list is
        // replaced by that single entry, which is still added when the JSON cannot be parsed.
        if (transaction.isCardExpense()) {

            expenseTypes = new ArrayList<>();
            setExpenseType = new ExpenseType();
            try {

                JSONObject object = new JSONObject(transaction.getTxn_type());

                setExpenseType.setName(CommonUtils.getJsonString(object, "name"));
                setExpenseType.setId(CommonUtils.getJsonString(object, "id"));
                setExpenseType.setExtraFieldConfig(CommonUtils.getJsonString(object, "extra_fields_config"));
                setExpenseType.setDisputable(CommonUtils.getJsonBoolean(object, "disputable", false));

            } catch (JSONException e) {
            }

            expenseTypes.add(0, setExpenseType);
            transaction.setExpenseType(setExpenseType);

        } else {

            setExpenseType = ExpenseType.getExpenseType(transaction.getTxn_type(), expenseTypes);

            if (setExpenseType == null) {

                // The list is cleared before parsing. If any required key is missing, the list
                // stays empty and the transaction keeps its previous type.
                try {

                    expenseTypes.clear();
                    setExpenseType = new ExpenseType();

                    JSONObject object = new JSONObject(transaction.getTxn_type());

                    setExpenseType.setId(object.getString("id"));
                    setExpenseType.setName(object.getString("name"));
                    setExpenseType.setTxnType(object.getString("txn_type"));
                    setExpenseType.setExpression(object.getString("expression"));
                    setExpenseType.setAutoAmount(object.getBoolean("is_auto_amount"));
                    setExpenseType.setDisputable(CommonUtils.getJsonBoolean(object, "disputable", false));

                    transaction.setExpenseType(setExpenseType);

                    expenseTypes.add(setExpenseType);

                } catch (Exception e) {
                }
            } else {
                transaction.setExpenseType(setExpenseType);
            }

        }

        emptyHandler();

        updateAttachmentViews();

        loadWallets();

        loadCurrencyList();

        loadExtraFields();

        updateFieldStates();

        // Wallets are loaded above, and this lookup depends on them.
        transaction.setWalletModel(WalletModel.getWalletModel(transaction.getWallet(), wallets));

        if (transaction.getWalletModel() != null) {
            dateField.setText(transaction.getWalletModel().getWallet_name());
        }

        showExtraFieldFragment(R.id.ll_ef_txn, "txn_type", null);
        showExtraFieldFragment(R.id.ll_expressions, "expression", null);

        if (transaction.getExpenseType() != null) {
            descriptionField.setText(transaction.getExpenseType().getName());

            if (transaction.getExpenseType().isMulti_user()) {
                shareCheckBox.setVisibility(View.VISIBLE);
                isCompanyCard = Boolean.TRUE;

            } else {
                shareCheckBox.setVisibility(View.GONE);
                addUserLayout.setVisibility(View.GONE);
                isCompanyCard = Boolean.FALSE;

            }
        }

        // The type is applied again after 300 ms, once the rest of this method has run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setExpenseTypeAndRefresh(transaction.getExpenseType(), false);
            }
        }, 300);

        ArrayList<CurrencyModel> walletCurrency = ((MelrodexApplication) getApplication()).getWalletCurrencies();

        // Searches both org and wallet currencies, so currencies must already be loaded.
        transaction.setCurrencyModel(CurrencyModel.getCurrency(transaction.getCurrency(),
                currencies, walletCurrency));

        if (transaction.getCurrencyModel() != null) {
            CurrencyModel currencyModel = transaction.getCurrencyModel();
            amountField.setText(currencyModel.getCurrencyText());
            onCurrencySelected(currencyModel);
        }

        showExtraFieldFragment(R.id.ll_ef_city, "city", null);
        showExtraFieldFragment(R.id.ll_ef_category, "category", null);

        if (transaction.getCity() != null) {
            try {
                JSONObject jsonObject = new JSONObject(transaction.getCity());
                String dispName = CommonUtils.getJsonString(jsonObject, "display_name");
                if (dispName != null)
                    cityField.setText(dispName);
            } catch (JSONException e) {
            }
        }

        amountInput2.setText(requestTitle);
        conversionAmountEdit.setText(transaction.getAmount());
        payeeInput.setText(transaction.getPayee_merchant());
        categoryInput.setText(transaction.getCategoryText(context));
        if (transaction.getDescription() != null)
            descriptionField2.setText(transaction.getDescription());

        setTransactionDate();

        // Assumes a fragment tagged txn_type is registered by now, since the lookup result is used
        // directly.
        if (extraFieldsByType != null) {
            ArrayList<ExtraFieldModel> list = extraFieldsByType.get("category");
            addExtraFieldViews(R.id.ll_ef_category, "category", transaction.getCategoryId(context), list);
            ((ExtraFieldsFragment) getSupportFragmentManager().
                    findFragmentByTag("txn_type")).setDependencyValue(null, transaction.getCategoryId(context), "category");

        }

        startSmartScanUpload();

        // After four seconds these two fields are written again, replacing anything entered in
        // them meanwhile.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                amountInput2.setText(requestTitle);
                conversionAmountEdit.setText(transaction.getAmount());
            }
        }, 4000);

    }

    @Override
    public void onFieldSelected(int selectedPosition, String clickedField, String s2) {

        ExtraFieldsFragment fragment1;
        ExtraFieldsFragment fragment2;

        if (s2 != null) {

            // Forwards the selection to two other fragments. From txn_type it goes to expression
            // and extra, from category to txn_type and extra, and from extra to txn_type and
            // category. Other tags are ignored.
            if (s2.equals("txn_type")) {
                fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("expression");
                if (fragment1 != null) {
                    fragment1.selectField(selectedPosition, clickedField);
                }
                fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                if (fragment2 == null) {
                    return;
                }

            } else if (s2.equals("category")) {
                fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                if (fragment1 != null) {
                    fragment1.selectField(selectedPosition, clickedField);
                }
                fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                if (fragment2 == null) {
                    return;
                }

            } else if (s2.equals("extra")) {
                fragment1 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                if (fragment1 != null) {
                    fragment1.selectField(selectedPosition, clickedField);
                }
                fragment2 = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
                if (fragment2 == null) {
                    return;
                }

            } else {
                return;
            }

            fragment2.selectField(selectedPosition, clickedField);

        }

    }

    public void loadTransactionTypes() {
        // Loaded once; later calls keep the existing list even if preferences change.
        if (expenseTypes == null) {
            String typesJson = this.preferences.getString("transaction_type", null);
            if (typesJson != null) {

                try {
                    expenseTypes = ExpenseType.getTypeListFromJSON(new JSONArray(typesJson));
                } catch (JSONException e) {
                }
            }

            // A missing or unparsable preference yields an empty list.
            if (expenseTypes == null) {
                expenseTypes = new ArrayList<ExpenseType>();
            }

            Collections.sort(expenseTypes, ExpenseType.ALPHABETICAL_ORDER);
        }
    }

    @Override
    public void onFieldChanged(String value, String tag) {

        ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (extraFieldsFragment != null) {

            // The field is reset before it is reloaded with the new value.
            extraFieldsFragment.resetField(value);
            extraFieldsFragment.reloadField(value);

        }

    }

}
