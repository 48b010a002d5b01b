package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SharedExpenseUserAdapter;
import com.melrodex.android.v2.adapters.WaypointAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.Category;
import com.melrodex.models.CityModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.DraftModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.ShareUserModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import api.parser.TransactionParser;
import app.request.DeleteTransactionTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseActivity extends EverythingDotMe
        implements PositionHolder, ItemChangeListener, View.OnClickListener,
        ExtraFieldsFragment.DependentFieldListener, ExtraFieldsFragment.ExpressionCallback,
        ExpenseTextWatcher.ExpenseChangeListener, ExtraFieldsFragment.DependencyListener,
        ExtraFieldsFragment.FieldCallback, ActionDialog.DialogActivityListener, CustomDialogBuilder.DialogShowCallback, TagListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        WaypointAdapter.WaypointListener, SharedExpenseUserAdapter.SharedExpenseListener {

    String logTag = "Expense";
    protected HashMap<String, String> expressionIds = new HashMap<>();
    protected boolean firstAmountUpdate = true;
    public CheckBox shareCheckBox;
    public TextInputEditText walletField, currencyField, descriptionField, categoryInput;
    protected TextInputEditText amountField;
    protected TextInputEditText fromDateInput;
    protected TextInputEditText toDateInput;
    protected CheckBox multiDayCheckBox;
    protected TransactionModelNew transaction;
    public ArrayList<ExpenseType> expenseTypes;
    public ArrayList<WalletModel> wallets;
    public ArrayList<CurrencyModel> currencies;
    Bundle savedState;
    String amountExpression;
    public int billCount = 0;
    public int requestCode = 56;
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
    boolean dataChanged, isFirstLoad = true;
    boolean isMileageEnabled = true;
    public Boolean isMultiUserType = Boolean.FALSE;
    public ArrayList<BillModel> bills;
    private TextInputLayout amountLayout2;
    private Intent launchIntent;
    private LinearLayout contentLayout;
    private String pendingTxnId;
    private String sourceValue;
    private boolean isAdmin;
    private boolean takeAction;
    private List<ShareUserModel> shareUsers;
    private RelativeLayout addUserLayout;
    private RecyclerView shareUsersList;
    private TextView infoText;
    private ShareUserModel creatorShare;
    private float shareAmount;
    private boolean autoDistribute = true;

    public void onResumeSync() {

    }

    /**
     * If the server returns a "transaction", it is parsed and handed back. Otherwise the local
     * transaction is returned. In both cases the takeAction flag is copied onto it.
     */
    public void handleEditSuccess(Object value) {
        try {
            MelrodexUtils.sendTrackingEvent(customerId, this, "EditExpenseSuccess", new JSONObject(), ((MelrodexApplication) getApplication()).appServices);
            JSONObject jsonObject = new JSONObject(((ApiResponse) value).getResponseBody());
            String string = MelrodexUtils.jsonStringOrNull(jsonObject, "transaction");
            if (string != null) {
                TransactionModelNew transaction1 = TransactionParser.parseTransactionString(string);
                transaction1.setTakeAction(takeAction);
                Intent intent = new Intent();
                intent.putExtra("transaction", transaction1);
                setResult(RESULT_OK, intent);
            } else {
                transaction.setTakeAction(takeAction);
                Intent intent = new Intent();
                intent.putExtra("transaction", transaction);
                setResult(RESULT_OK, intent);
            }

            finish();
        } catch (JSONException e) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {
    }

    /**
     * Moves each "category" field whose id is named in some expense type's expression JSON into
     * the "txn_type" list, creating that list if it is missing. Fields that are not referenced
     * stay in "category" in their original order. A type whose expression is not valid JSON
     * contributes no moves.
     */
    protected void sortExtraFieldsByExpression(ArrayList<ExpenseType> expenseTypes, HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType) {
        ArrayList<ExtraFieldModel> fields = extraFieldsByType.get("category");
        ArrayList<ExtraFieldModel> expressionFields = extraFieldsByType.get("txn_type");
        if (expressionFields == null) {
            expressionFields = new ArrayList<>();
            extraFieldsByType.put("txn_type", expressionFields);
        }
        if (fields != null) {
            // The LinkedHashMap keeps the original field order. If two fields share an id, they
            // collapse to one entry: the later field in the first one's position.
            LinkedHashMap<String, ExtraFieldModel> fieldMap = new LinkedHashMap<>();
            for (ExtraFieldModel extraField : fields) {
                fieldMap.put(extraField.getFieldId(), extraField);
            }
            for (int i = 0; i < expenseTypes.size(); i++) {
                String expression = expenseTypes.get(i).getExpression();
                if (expression != null && !expression.isEmpty()) {
                    try {
                        JSONObject expressionObject = new JSONObject(expression);
                        Iterator<String> expKeys = expressionObject.keys();
                        while (expKeys.hasNext()) {
                            String fieldKey = expKeys.next();
                            if (fieldKey.equals("expression")) {
                                continue;
                            }
                            JSONObject fieldJson = expressionObject.getJSONObject(fieldKey);
                            String fieldId = MelrodexUtils.jsonStringOrNull(fieldJson, "id");
                            if (fieldMap.containsKey(fieldId)) {
                                expressionFields.add(fieldMap.get(fieldId));
                                // Removing the id means a field named by several expense types is
                                // moved into the "txn_type" list only once.
                                fieldMap.remove(fieldId);
                            }
                        }
                    } catch (JSONException e) {
                        // Expression parse failed; this type's fields are left in place.
                    }
                }
            }
            // The list is refilled in place because extraFieldsByType still holds this same list
            // object. Building a new list would leave the map pointing at the old contents.
            fields.clear();
            for (Map.Entry<String, ExtraFieldModel> entry : fieldMap.entrySet()) {
                fields.add(entry.getValue());
            }
        }
    }

    @Override
    public void onReset() {
        // When the formula uses "date_diff", edits to either date re-run the "txn_type" fragment's
        // formula.
        if (getExpressionIds().containsKey("date_diff")) {
            fromDateInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ExtraFieldsFragment expressionFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    if (expressionFragment != null) {
                        expressionFragment.evaluateExpression();
                    }
                }
            });
            toDateInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ExtraFieldsFragment expressionFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    if (expressionFragment != null) {
                        expressionFragment.evaluateExpression();
                    }
                }
            });
        }
        ExtraFieldsFragment specialFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
        if (specialFragment != null) {
            specialFragment.attachCallbackWatchers();
        }
        ExtraFieldsFragment categoryFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
        if (categoryFragment != null) {
            categoryFragment.attachCallbackWatchers();
        }
    }

    /**
     * The type is stored on the transaction even when it has no txn type. In that case nothing
     * else on screen changes.
     */
    protected void applyExpenseType(ExpenseType selectedType) {
        if (selectedType != null) {
            TextView expressionLabel = (TextView) findViewById(R.id.tv_label_expression);
            transaction.setExpenseType(selectedType);
            if (selectedType.getTxnType() == null) {
                return;
            }
            String expression = selectedType.getExpression();
            // Type "3" with a formula gets a computed amount, so the amount field is disabled. An
            // amount already present is cleared only after the first update, so a loaded value
            // survives the first call.
            if (selectedType.getTxnType().equals("3") && expression != null && !expression.isEmpty()) {
                amountField.setEnabled(false);
                if (!firstAmountUpdate) {
                    amountField.setText("");
                }
                // expressionIds maps each field id to its key in the formula and is rebuilt for
                // every type. onReset looks for the id "date_diff" in it.
                expressionIds.clear();
                try {
                    JSONObject expressionObj = new JSONObject(expression);
                    String expString = MelrodexUtils.jsonStringOrNull(expressionObj, "expression").trim();
                    amountExpression = expString;
                    if (expString != null && !expString.isEmpty()) {
                        String displayExpression = new String(amountExpression);
                        Iterator<String> it = expressionObj.keys();
                        String ids = "";
                        while (it.hasNext()) {
                            String key = it.next();
                            if (key.equals("expression")) {
                                continue;
                            }
                            JSONObject jsonData = expressionObj.getJSONObject(key);
                            String id = MelrodexUtils.jsonStringOrNull(jsonData, "id");
                            String name = MelrodexUtils.jsonStringOrNull(jsonData, "name");
                            // The id is recorded before the name check, so a key without a name
                            // still counts as an input to the formula.
                            expressionIds.put(id, key);
                            if (ids != null && !ids.equals("")) {
                                ids = ids + "," + id;
                            } else {
                                ids = id;
                            }
                            if (id.equals("date_diff")) {
                                name = "(From Date - To Date)";
                            } else if (name == null) {
                                continue;
                            }
                            // The label replaces every occurrence of a key with its name. For
                            // example, "k1*k2" with names "Rate" and "Qty" shows "Rate*Qty". Keys
                            // without a name appear as-is.
                            displayExpression = displayExpression.replace(key, name);
                        }
                        expressionLabel.setText(getString(R.string.hint_amount) + " = " + displayExpression);
                        expressionLabel.setVisibility(View.VISIBLE);
                        if (extraFieldsByType != null) {
                            addExtraFieldViews(R.id.ll_expressions, "expression", selectedType.getId(),
                                    extraFieldsByType.get("expression"));
                        }
                    } else {
                        expressionLabel.setText("");
                        expressionLabel.setVisibility(View.GONE);
                        amountField.setEnabled(true);
                    }
                } catch (JSONException e) {

                }
            } else {
                expressionLabel.setText("");
                expressionLabel.setVisibility(View.GONE);
                // Only types without a formula reach onExpenseTypeChanged. Their amount
                // editability follows isEditable.
                amountField.setEnabled(isEditable());
                onExpenseTypeChanged(selectedType);
            }
        }
    }

    public void onDataLoaded(Object response) {
    }

    @Override
    public void onPositiveClick(int type) {
        // Type 0 confirms leaving the screen. Type 89 deletes the transaction, but only when
        // online. Offline, a snackbar with a settings action is shown instead.
        switch (type) {
            case 0:
                super.onBackPressed();
                break;
            case 89:
                if (NetworkUtil.isConnected(this)) {
                    new DeleteTransactionTask(this, this, transaction.getTxn_id(), 88);
                } else
                    showSnackbarWithAction(amountField, getString(R.string.con_unavailable), 0, R.color.error_color, R.string.hint_settings);
                break;
        }
    }

    @Override
    public int getFieldCount() {
        return 4;
    }

    /**
     * On a fresh start the fragment is added under its tag. With saved state it is looked up by
     * tag instead of added again. Its values are restored from "ef_" + tag after 500 ms, giving
     * the fragment time to build its views.
     */
    protected void showExtraFieldFragment(int containerId, String tag, ArrayList<ExtraFieldModel> fieldList) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (savedState == null) {
                ExtraFieldsFragment fragment = ExtraFieldsFragment.newInstance(fieldList, true,
                        this instanceof ActivityMarker, tag);
                FragmentTransaction ft = fragmentManager.m();
                ft.c(containerId, fragment, tag);
                ft.i();
            } else {
                ExtraFieldsFragment fragment = (ExtraFieldsFragment) fragmentManager.findFragmentByTag(tag);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only the "extra" fragment is rebuilt with the given list before its
                            // values are restored.
                            if (tag.equals("extra"))
                                fragment.buildFields(fieldList);
                            String efValue = savedState.getString("ef_" + tag);
                            Log.e(logTag, "efValue -> " + efValue);
                            if (efValue != null)
                                fragment.restoreFieldValues(efValue);
                        } catch (Exception e) {
                            // A missing fragment or a failed restore is only logged. The screen
                            // keeps whatever the fragment shows.
                            Log.e(logTag, Log.getStackTraceString(e));
                        }
                    }
                }, 500L);
            }
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
    }

    public void onCurrencyUpdated() {
    }

    @Override
    public void onTagUpdated(String id, int foreignField, String list) {

    }

    protected void initExtraFields() {

        LinearLayout extraContainer = (LinearLayout) findViewById(R.id.ll_parent);
        loadDependentFields();
        // extraFieldsByType must be set before this is called. Dependent fields are loaded before
        // the "extra" fragment is shown.
        ArrayList<ExtraFieldModel> fieldList = extraFieldsByType.get("extraField");
        if (fieldList != null)
            showExtraFieldFragment(R.id.ll_parent, "extra", fieldList);
    }

    /**
     * The order matters: type config first, then the type itself, then the "txn_type" fields, then
     * the transaction data. value must be non-null whenever extraFieldsByType is set.
     */
    public void setExpenseTypeAndRefresh(final ExpenseType value, boolean doOnReset) {
        applyExpenseTypeConfig(value);
        applyExpenseType(value);
        if (extraFieldsByType != null) {
            ArrayList<ExtraFieldModel> fields = extraFieldsByType.get("txn_type");
            populateFieldLayout(R.id.ll_ef_txn, "txn_type", value.getId(),
                    fields, doOnReset);
        }
        loadTransactionData();
        updateCurrencyLayoutVisibility();
        // The multi-day dates are shown only if either date is non-empty. Otherwise the checkbox
        // is hidden and unchecked.
        if ((transaction.getMultiDayFrom() != null && !transaction.getMultiDayFrom().isEmpty()) ||
                (transaction.getMultiDayTo() != null && !transaction.getMultiDayTo().isEmpty())) {
            showMultiDayDates();
        } else {
            multiDayCheckBox.setVisibility(View.GONE);
            multiDayCheckBox.setChecked(false);

        }
        if (transaction.isMulti_user()) {
            addUserLayout.setVisibility(View.VISIBLE);
        } else {
            addUserLayout.setVisibility(View.GONE);
        }
        emptyHook();


        invalidateOptionsMenu();
        // The wallet limit is requested only for non-admin users.
        if (!isAdmin) {
            requestWalletLimit();
        }
    }

    /**
     * Card expenses and formula types ("3") are never editable. Any exception while checking falls
     * back to isEditable.
     */
    public boolean isAmountEditable() {
        try {
            if (transaction.isCardExpense()) {
                return false;
            }
            if (transaction.getExpenseType() != null && transaction.getExpenseType().getTxnType() != null && transaction.getExpenseType().getTxnType().equals("3")) {
                return false;
            }
        } catch (Exception e) {

        }
        return isEditable();
    }

    /**
     * A value change in one field list is pushed to the other lists, never back to its source.
     * "txn_type" goes to "expression" and "extra", "category" goes to "txn_type" and "extra", and
     * "extra" goes to "txn_type" and "category". A null list is ignored.
     */
    @Override
    public void onFieldValueChanged(String value, String fieldId, String list) {
        if (list != null) {
            if (list.equals("txn_type")) {
                ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("expression");
                if (fragment != null)
                    fragment.applyDependentValue(fieldId, value, "extraField");
                fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                if (fragment != null)
                    fragment.applyDependentValue(fieldId, value, "extraField");
            } else if (list.equals("category")) {

                ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                if (fragment != null)
                    fragment.applyDependentValue(fieldId, value, "extraField");
                fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                if (fragment != null)
                    fragment.applyDependentValue(fieldId, value, "extraField");

            } else if (list.equals("extra")) {
                ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                if (fragment != null) {
                    fragment.applyDependentValue(fieldId, value, "extraField");
                }
                fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
                if (fragment != null) {
                    fragment.applyDependentValue(fieldId, value, "extraField");
                }
            }

        }
    }

    /**
     * "selfAuto" is put on the intent by the mileage result (code 89). It routes the next response
     * to bill upload instead of submission.
     */
    public void handleAutoResponse(Object value) {
        if (getIntent().hasExtra("selfAuto")) {
            uploadBillsForSmartScan(value);
        } else {
            submitExpense(value);
        }
    }

    public void loadBillUrls() {
        // Load bill attachments from the transaction's bill urls
        try {
            // A malformed bill_urls string throws here, before clear, so the existing bills are
            // kept.
            JSONArray urls = new JSONArray(transaction.getBill_urls());
            bills.clear();
            if (urls.length() > 0) {
                for (int i = 0; i < urls.length(); i++) {
                    BillModel bill = new BillModel();
                    // bills from urls are already synced
                    bill.setSync(true);
                    bill.setUrl(urls.getString(i));
                    // The bill name is the last path segment. For example, ".../bills/r1.jpg"
                    // gives "r1.jpg".
                    String[] temp = urls.getString(i).split("/");
                    bill.setName(temp[temp.length - 1]);
                    bills.add(bill);
                }
            }
        } catch (JSONException e) {

        }

    }

    /**
     * @param tag fragment tag
     */
    protected void resetFragmentValue(String tag) {
        ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            fragment.buildFields(null);
        }
    }

    public void onDraftLoaded(DraftModel draftModel) {

    }

    protected void addExtraFieldViews(int id, String tag, String categoryId,
                                      ArrayList<ExtraFieldModel> collection) {
        populateFieldLayout(id, tag, categoryId, collection, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.hasExtra("file")) {
                    String selectedFile = data.getStringExtra("file");
                    File file = new File(selectedFile);
                    Long fileSize = file.length();
                    // 15 * 1024 * 1024 = 15,728,640 bytes. Larger files are rejected with a toast
                    // and not added.
                    if (fileSize > (15 * 1024 * 1024)) {
                        Toast.makeText(
                                activity,
                                ""
                                        + getResources().getString(
                                        R.string.img_file_size_error_msg),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        BillModel bill = new BillModel();
                        bill.setUrl(selectedFile);
                        bills.add(bill);
                        billCount++;
                        updateAttachmentViews();
                    }
                }
                // Upload runs for non-ActivityMarker screens even when no file was added or the
                // file was rejected.
                if (!(this instanceof ActivityMarker)) {
                    uploadUnsyncedBills();
                }
            }
        } else if (requestCode == 116 && resultCode == RESULT_OK) {
            Category category = data.getParcelableExtra("item");
            try {
                JSONObject categoryJson = new JSONObject();
                JSONObject jsonObject = new JSONObject(category.getValue());
                // The picked category's value JSON uses "catId" and "cat_name". It is rewritten as
                // {"id", "name"} before being stored on the transaction.
                categoryJson.put("id", jsonObject.getString("catId"));
                categoryJson.put("name", jsonObject.getString("cat_name"));
                transaction.setCategory(categoryJson.toString());
                categoryInput.setText(transaction.getCategoryText(activity));
                if (extraFieldsByType != null) {
                    ArrayList<ExtraFieldModel> fields = extraFieldsByType.get("category");
                    // Category fields are rebuilt with a reset. Then "extra" refreshes after 300
                    // ms and "txn_type" is told the new category id.
                    populateFieldLayout(R.id.ll_ef_category, "category", categoryJson.getString("id"),
                            fields, true);
                    ExtraFieldsFragment extraCategoryFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                    if (extraCategoryFragment != null) {
                        extraCategoryFragment.refreshAfterDelay(300L);
                    }

                    ExtraFieldsFragment dependentFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                    if (dependentFragment != null)
                        dependentFragment.applyDependentValue(null, categoryJson.getString("id"), "category");
                }
            } catch (JSONException e) {

            }

        } else if (requestCode == 83) {

            if (resultCode != RESULT_OK) {
                return;
            }

            // After a split, the caller receives "split" = "true" and this screen closes.
            Intent intent = new Intent();
            intent.putExtra("split", "true");
            setResult(RESULT_OK, intent);
            finish();
        } else if (requestCode == 901) {
            if (resultCode != RESULT_OK || null == data) {
                return;
            }
            String value = data.getStringExtra("item");
            int viewId = data.getIntExtra("id", 0);
            int position = data.getIntExtra("position", 0);
            ArrayList<String> list = data.getStringArrayListExtra("list");

            // An id of 0 means the picker named no target view, so nothing is written.
            if (viewId == 0) {
                return;
            }

            try {
                TextInputLayout inputLayout = (TextInputLayout) findViewById(viewId);
                TextInputEditText txtInput = (TextInputEditText) inputLayout.findViewById(R.id.edit_value);
                txtInput.setText(value);
            } catch (Exception e) {

            }
        } else if (requestCode == 902) {
            if (resultCode != RESULT_OK || null == data) {
                return;
            }
            String value = data.getStringExtra("item");
            int viewId = data.getIntExtra("id", 0);
            int position = data.getIntExtra("position", 0);
            data.getParcelableArrayListExtra("list");

            // position indexes the list held here. An out-of-range position is swallowed and
            // nothing is changed.
            try {
                if (viewId == R.id.edit_expense_type) {
                    if (expenseTypes != null) {
                        ExpenseType expenseType = expenseTypes.get(position);
                        descriptionField.setText(expenseType.getName());
                        // Only multi-user types show the share checkbox. Other types also hide the
                        // user layout.
                        if (expenseType.isMulti_user()) {
                            shareCheckBox.setVisibility(View.VISIBLE);
                            isMultiUserType = Boolean.TRUE;
                        } else {
                            shareCheckBox.setVisibility(View.GONE);
                            addUserLayout.setVisibility(View.GONE);
                            isMultiUserType = Boolean.FALSE;
                        }
                        setExpenseTypeAndRefresh(expenseType, true);
                    }
                } else if (viewId == R.id.edit_wallet) {
                    if (wallets != null) {
                        WalletModel wallet = wallets.get(position);
                        transaction.setWalletModel(wallet);
                        walletField.setText(wallet.getWallet_name());
                        loadTransactionData();
                    }
                } else if (viewId == R.id.edit_currency) {
                    if (currencies != null) {
                        CurrencyModel selectedCurrency = currencies.get(position);
                        transaction.setCurrencyModel(selectedCurrency);
                        currencyField.setText(selectedCurrency.getCurrencyText());
                        updateCurrencyLayoutVisibility();
                        onCurrencySelected(transaction.getCurrencyModel());
                        onCurrencyUpdated();
                    }
                }
            } catch (IndexOutOfBoundsException e) {

            }

        } else if (requestCode == 903) {
            if (resultCode == RESULT_OK && data != null) {
                CityModel cityModel = data.getParcelableExtra("city");
                onCitySelected(cityModel);
            }
        } else if (requestCode == 89) {
            if (resultCode != RESULT_OK) {
                return;
            }
            try {
                // The metadata is stored before the trip values are applied. "selfAuto" marks the
                // screen so handleAutoResponse sends later responses to bill upload.
                transaction.setMetadata(data.getStringExtra("metaData"));
                getIntent().putExtra("selfAuto", true);
                applyTripValues(new JSONObject(transaction.getExpenseType().getSelfAutoMileageConfig()),
                        new JSONObject(data.getStringExtra("values")));

            } catch (JSONException e) {

            }
        } else if (requestCode == 201) {
            if (resultCode != RESULT_OK) {
                return;
            }
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 202) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 944 && resultCode == RESULT_OK) {
            // The picked users replace the whole previous list rather than being merged into it.
            if (!shareUsers.isEmpty()) {
                shareUsers.clear();
            }
            shareUsers.addAll(data.getParcelableArrayListExtra("shared_expenses_users_list"));
            boolean isOwnerContained = false;
            for (ShareUserModel shareUserModel : shareUsers) {
                // The creator is matched by user id, ignoring case. If missing, the creator is
                // inserted at the front and tagged "creator".
                if (shareUserModel.getUser_id().equalsIgnoreCase(creatorShare.getUser_id())) {
                    isOwnerContained = true;
                    break;
                }
            }

            // Add creator to the list if not already present
            if (!isOwnerContained) {
                creatorShare.setCreator("creator");
                shareUsers.add(0, creatorShare);
            }

            // Calculate per-person share amount
            int userCount = shareUsers.size();
            // Per-person share uses float division. For example, 300 / 3 gives "100.0", but 100 /
            // 3 gives "33.333332" each, so the shares can differ slightly from the total. After
            // the creator is added the count is at least 1.
            float amountPerPerson = userCount > 0 ? (shareAmount / userCount) : 0;

            // Assign calculated share to each user
            if (autoDistribute) {
                for (ShareUserModel share : shareUsers) {
                    share.setShare_amount(String.valueOf(amountPerPerson));

                }
            }
            setupShareList();
            // A list holding only the creator hides the sharing layout and unchecks the share box.
            if (shareUsers.size() > 1) {
                shareUsersList.setVisibility(View.VISIBLE);
                addUserLayout.setVisibility(View.VISIBLE);
            } else {
                addUserLayout.setVisibility(View.GONE);
                shareCheckBox.setChecked(false);
            }
            dataChanged = true;

        }

    }
}
