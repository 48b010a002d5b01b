/*
 * Edits an existing expense and its receipt images and sends the changes to the server. onCreate
 * takes the transaction from the intent or saved state and requests its full details (code 119).
 * onItemChanged gets each asynchronous answer by request code and chains on to the type request
 * (code 21), setupViews, and the currency (30) and extra field (31, 49) requests. Expense types of
 * kind "3" carry a JEXL formula whose variables are fields in ll_expressions, and
 * evaluateExpression recomputes the amount when one changes. submitExpense validates the form,
 * merges extra field, question and formula values, and submits under code 39; a successful answer
 * returns the updated transaction and closes the screen.
 */
package com.melrodex.android.v2.activity;

import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.BillPagerAdapter;
import com.melrodex.android.v2.adapters.CityAutoCompleteAdapter;
import com.melrodex.android.v2.adapters.ExpenseTypeSpinnerAdapter;
import com.melrodex.android.v2.adapters.PlacesAutocompleteAdapter;
import com.melrodex.android.v2.adapters.WalletSpinnerAdapter;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.android.v2.fragments.TimePickerFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.Category;
import com.melrodex.models.CityModel;
import com.melrodex.models.ContactModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.AnalyticsUtils;
import com.melrodex.utils.AutoCompleteLoading;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.NetworkUtil;

import app.provider.BankSmsDao;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.category.CategoryLoader;
import app.category.TransactionHolder;
import api.parser.TransactionParser;
import app.request.AttachmentDelete;
import app.request.DeleteTransactionTask;
import app.request.ExtraFieldLoader;
import app.request.OrgCurrencyLoader;
import app.request.SplitTransactionRequest;
import app.request.TransactionByIdRequest;
import app.request.TransactionSubmitter;
import app.request.TransactionTypeRequest;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for editing and attaching receipts to an expense
 */
public class EditExpenseActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener,
        TagListener, ExpenseTextWatcher.ExpenseChangeListener, ActionDialog.DialogActivityListener, PositionHolder,
        ExtraFieldsFragment.DependentFieldListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private TextInputLayout merchantLayout;
    /**
     * Location client built in onCreate, rebuilt in onRequestPermissionsResult and disconnected in
     * onDestroy; onConnected reads the last known location through it.
     */
    private GoogleApiClient googleApiClient;
    public Spinner expenseTypeSpinner;
    /**
     * Last known device location from onConnected; when present it seeds the places autocomplete
     * on the merchant field.
     */
    private Location lastLocation;
    public Spinner walletSpinner;
    /**
     * True when the intent carries a "report" extra; setupViews then opens amount, merchant, date
     * and currency for editing but keeps the wallet locked.
     */
    private boolean fromReport;
    public TextInputLayout currencyLayout;
    public TextInputEditText currencyEdit;
    /**
     * Taken from "allow_multi_day_txn" in the expense type answer (request 21). Together with the
     * type's own multi-day flag it decides whether the multi-day checkbox is offered freely or
     * only shown read-only for a saved range.
     */
    boolean multiDayAllowed;
    /**
     * Extra field definitions grouped by what they depend on, built in setupExtraFields. The keys
     * read here are "txn_type", "city", "category", "extraField" and "expression". It stays null
     * until setupExtraFields runs, which is why every reader checks it first.
     */
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsMap;
    public TextInputLayout dateLayout;
    public TextInputEditText dateEdit;
    public LinearLayout expressionsLayout;
    public TextInputLayout categoryLayout;
    public TextInputEditText categoryEdit;
    public TextInputEditText descriptionEdit;
    public NestedScrollView scrollView;
    private AutoCompleteLoading cityAutoComplete;
    private TextInputLayout conversionLayout;
    private TextInputEditText conversionEdit;
    private CheckBox multiDayCheckBox;
    private TextInputEditText multiDayFromEdit;
    private TextInputEditText multiDayToEdit;
    BillPagerAdapter billPagerAdapter;
    ExpenseTypeSpinnerAdapter expenseTypeAdapter;
    WalletSpinnerAdapter walletAdapter;
    /**
     * Wallets from the application with a placeholder inserted at index 0 in onCreate, so spinner
     * position 0 means no wallet chosen and submitExpense rejects it.
     */
    public ArrayList<WalletModel> wallets;
    /**
     * Receipts of this expense. A bill marked sync is already on the server (built from bill_urls,
     * or uploaded under code 174); an unsynced one holds a local file path picked here and is
     * uploaded with the next submit.
     */
    public ArrayList<BillModel> bills;
    /**
     * Set by the ExpenseTextWatcher callback; onBackPressed asks for confirmation before leaving
     * while it is true and the transaction is editable.
     */
    private boolean expenseChanged;
    /**
     * Index remembered by setPosition for a server-side bill delete and used to remove that bill
     * when the code 70 answer arrives.
     */
    int deletingBillPosition;
    /**
     * Multi-day range ends as full date-time strings, from
     * CommonUtils.getFromDateTime/getToDateTime or from the loaded transaction; the edits show
     * only the part before the first space. Null means not chosen, which submitExpense rejects
     * while the checkbox is ticked.
     */
    String multiDayFrom;
    String multiDayTo;
    /**
     * Compiles the formula of the selected expense type. expression is the compiled form and
     * expressionText its source, which evaluateExpression needs to recompile after it substitutes
     * a date difference.
     */
    JexlEngine jexlEngine;
    Expression expression;
    String expressionText;
    private TransactionModelNew transaction;
    /**
     * Ids of the extra fields that appear as variables in the formulas of the loaded expense
     * types, rebuilt in setupViews.
     */
    public JSONArray expressionFieldIds;
    private ViewPager billViewPager;
    /**
     * Maps an extra field id to its variable name in the current formula; filled by
     * applyExpenseType and read when formula field views are built or filtered.
     */
    private HashMap<String, String> expressionKeys;
    private ImageView addBillButton;
    private boolean adminView;
    private FrameLayout billsFrame;
    /**
     * Values of the start and end date fields of a date difference, kept across loop passes in
     * evaluateExpression and cleared once the difference has been substituted.
     */
    String dateStartValue;
    private TextInputEditText amountEdit;
    String dateEndValue;
    private TextInputLayout amountLayout;
    TextView statusText;
    private AutoCompleteTextView merchantEdit;
    public ArrayList<ExpenseType> expenseTypes = new ArrayList<>();
    public ArrayList<CurrencyModel> currencies = new ArrayList<>();
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    /**
     * Bills added in this screen minus unsynced ones removed again; bills loaded from the server
     * are not counted. onClick compares it with getPosition() to cap uploads.
     */
    public int billCount = 0;
    /**
     * Whether the split menu item may show: false while a formula type is applied, otherwise the
     * transaction's own split flag.
     */
    private boolean splitable = false;
    /**
     * Currency amount as loaded. It is written back to the amount field when a non-formula type is
     * applied and after saved formula values are filled in.
     */
    private String initialAmount = "";
    /**
     * From the "attach_image" extra. When set, onCreate opens the image cropper at once and each
     * picked image is submitted straight away under code 174.
     */
    boolean attachImage = false;
    /**
     * Request code for TransactionTypeRequest, matched in onItemChanged.
     */
    private int expenseTypeRequest = 21;
    /**
     * Id of the transaction being deleted, used after the code 88 answer to unfile the matching
     * bank SMS record.
     */
    String deleteTxnId = "";
    /**
     * False while extra field definitions are being fetched (code 31); onCreateOptionsMenu hides
     * the done item until the answer sets it back.
     */
    boolean doneVisible = true;
    /**
     * Shared result of one validation run. submitExpense resets it to true and clears it on each
     * failure, collectFragmentValues reads and clears it too, and a fragment only scrolls to
     * itself while it is still true.
     */
    boolean inputValid = true;

    /**
     * Rebuilds the page dots, one per bill with the current page highlighted, and switches between
     * the empty-state background and the add button. The first call creates the adapter, whose
     * editable flag is fixed by the transaction held at that moment, and wires the arrow buttons
     * and page listener; later calls only tell the adapter the list changed.
     */
    private void updateBillPages() {
        final LinearLayout pagesLayout = (LinearLayout) findViewById(R.id.ll_pages);
        pagesLayout.removeAllViews();
        if (bills.size() > 0) {
            billViewPager.setBackground(null);
            if (transaction.isEditable() && !adminView) {
                addBillButton.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < bills.size(); i++) {
                View dot = new View(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each dot is a 5 dp square with a 5 dp left margin.
                int size = ((EverythingDotMe) activity).dpToPx(5);
                params.leftMargin = size;
                params.width = size;
                params.height = size;
                dot.setBackgroundResource(billViewPager.getCurrentItem() == i ? R.drawable.dots_primary
                        : R.drawable.dots_dark);
                pagesLayout.addView(dot, params);
            }
        } else {
            // With no bills the pager shows the add-bill background and the separate add icon is
            // hidden.
            billViewPager.setBackground(getResources().getDrawable(R.drawable.add_bill_viewpager_background));
            addBillButton.setVisibility(View.GONE);
        }
        if (billPagerAdapter == null) {
            billPagerAdapter = new BillPagerAdapter(this, bills, transaction.isEditable() && !adminView);
            billViewPager.setAdapter(billPagerAdapter);
            ImageView leftButton = (ImageView) findViewById(R.id.button_left_nav);
            ImageView rightButton = (ImageView) findViewById(R.id.button_right_nav);
            leftButton.setOnClickListener(this);
            rightButton.setOnClickListener(this);
            billViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Recolours the dots from the page being scrolled; this relies on one dot per
                    // bill, which every call of updateBillPages rebuilds.
                    for (int i = 0; i < bills.size(); i++) {
                        pagesLayout.getChildAt(i)
                                .setBackgroundResource(i == position ? R.drawable.dots_primary
                                        : R.drawable.dots_dark);
                    }
                }

                @Override
                public void onPageSelected(int state) {}

                @Override
                public void onPageScrollStateChanged(int state) {}
            });
        } else {
            billPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a date-time held as "X Y" as "X at Y". A value without a space throws, the exception
     * is swallowed, and the field keeps its earlier text.
     */
    private void showTransactionDate() {
        try {
            String[] parts = transaction.getTxn_date().split(" ");
            dateEdit.setText(parts[0] + " at " + parts[1]);
        } catch (Exception e) {}
    }

    /**
     * Fills the form from the loaded transaction after the expense type answer (code 21): resolves
     * the expense type list, decides which fields are editable, and builds the type and wallet
     * spinners, currency, city, category and text fields. Selecting the type here fires its
     * listener, which applies any formula, refreshes txn_type extra fields and the multi-day
     * checkbox and reloads currencies.
     */
    private void setupViews() {
        // A card expense gets its own type parsed from txn_type, placed first ahead of the
        // application's types, and that type becomes the transaction's type.
        if (transaction.isCardExpense()) {
            expenseTypes = new ArrayList<>();
            ExpenseType type = new ExpenseType();
            try {
                JSONObject object = new JSONObject(transaction.getTxn_type());
                type.setName(CommonUtils.getString(object, "name"));
                type.setId(CommonUtils.getString(object, "id"));
            } catch (JSONException e) {}
            expenseTypes.add(type);
            ArrayList<ExpenseType> list = ((MelrodexApplication) getApplication()).getExpenseTypes();
            if (list != null) {
                expenseTypes.addAll(list);
            }
            transaction.setExpenseType(type);
        } else {
            // When the transaction's type is not among the application's types, the list is
            // emptied and holds only a type parsed from txn_type, so the spinner can still show
            // it. A missing key in that JSON ends the parse early through the catch.
            expenseTypes = ((MelrodexApplication) getApplication()).getExpenseTypes();
            if (ExpenseType.getExpenseType(getTransaction().getTxn_type(), expenseTypes) == null) {
                try {
                    expenseTypes.clear();
                    ExpenseType type = new ExpenseType();
                    JSONObject object = new JSONObject(getTransaction().getTxn_type());
                    type.setId(object.getString("id"));
                    type.setName(object.getString("name"));
                    type.setTxnType(object.getString("txn_type"));
                    type.setExpression(object.getString("expression"));
                    type.setAutoAmount(object.getBoolean("is_auto_amount"));
                    getTransaction().setExpenseType(type);
                    expenseTypes.add(type);
                    collectExpressionFieldIds(expenseTypes);
                } catch (Exception e) {}
            } else {
                getTransaction().setExpenseType(ExpenseType.getExpenseType(getTransaction().getTxn_type(), expenseTypes));
            }
        }
        // Rebuilt from scratch on each run so ids from earlier runs do not pile up.
        expressionFieldIds = new JSONArray();
        collectExpressionFieldIds(expenseTypes);
        // The menu items depend on the transaction, which is loaded by now.
        invalidateOptionsMenu();
        if (transaction.isEditable() && !adminView) {
            addBillButton.setOnClickListener(this);
            billsFrame.setOnClickListener(this);
        } else {
            addBillButton.setVisibility(View.GONE);
        }
        updateBillPages();
        // The type cannot be changed on this screen; setSelection below still drives its listener.
        expenseTypeSpinner.setEnabled(false);
        // Editing rules: from a report every field but the wallet opens; a card expense keeps its
        // bank data locked and opens only the converted amount; any other editable expense opens
        // all fields. Admin view or a non-editable transaction locks every field.
        if (!adminView && transaction.isEditable()) {
            if (fromReport) {
                amountEdit.setEnabled(true);
                conversionLayout.setEnabled(true);
                merchantEdit.setEnabled(true);
                dateLayout.setEnabled(true);
                walletSpinner.setEnabled(false);
                currencyLayout.setEnabled(true);
            } else if (transaction.isCardExpense()) {
                amountEdit.setEnabled(false);
                conversionLayout.setEnabled(true);
                merchantEdit.setEnabled(false);
                dateLayout.setEnabled(false);
                walletSpinner.setEnabled(false);
                currencyLayout.setEnabled(false);
            } else {
                amountEdit.setEnabled(true);
                conversionLayout.setEnabled(true);
                merchantEdit.setEnabled(true);
                dateLayout.setEnabled(true);
                walletSpinner.setEnabled(true);
                currencyLayout.setEnabled(true);
            }
            cityAutoComplete.setEnabled(true);
            descriptionEdit.setEnabled(true);
            categoryLayout.setEnabled(true);
            multiDayCheckBox.setEnabled(true);
            multiDayFromEdit.setEnabled(true);
            multiDayToEdit.setEnabled(true);
        } else {
            amountEdit.setEnabled(false);
            conversionLayout.setEnabled(false);
            merchantEdit.setEnabled(false);
            dateLayout.setEnabled(false);
            walletSpinner.setEnabled(false);
            currencyLayout.setEnabled(false);
            cityAutoComplete.setEnabled(false);
            descriptionEdit.setEnabled(false);
            categoryLayout.setEnabled(false);
            multiDayCheckBox.setEnabled(false);
            multiDayFromEdit.setEnabled(false);
            multiDayToEdit.setEnabled(false);
        }
        // A report extra locks the wallet whatever the branch above chose.
        if (getIntent().hasExtra("report")) {
            walletSpinner.setEnabled(false);
        }
        // The adapter, the txn_type extra field fragment and the listener are created on the first
        // run; later runs only refresh the adapter.
        if (expenseTypeAdapter == null) {
            expenseTypeAdapter = new ExpenseTypeSpinnerAdapter(this, expenseTypes);
            expenseTypeSpinner.setAdapter(expenseTypeAdapter);
            addExtraFieldsFragment(R.id.ll_ef_txn, "txn_type", null);
            expenseTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Also fires when the selection is set from code, not only for user choices.
                    ExpenseType type = expenseTypes.get(position);
                    // Formula views of the earlier type are removed before the new type is
                    // applied.
                    expressionsLayout.removeAllViews();
                    if (type.getTxnType() != null) {
                        applyExpenseType(type);
                    }
                    if (extraFieldsMap != null) {
                        ArrayList<ExtraFieldModel> fields = extraFieldsMap.get("txn_type");
                        // The type id is the dependency value that picks which txn_type fields
                        // show.
                        updateExtraFieldsFragment(R.id.ll_ef_txn, "txn_type", type.getId(), fields);
                    }
                    updateConversionVisibility();
                    // When neither the type's multi-day flag nor multiDayAllowed is set, the
                    // checkbox shows only for a transaction that already has a range, and then
                    // read-only so the range stays as saved; otherwise it is hidden and unticked.
                    if (!type.isMultiday() && !multiDayAllowed) {
                        try {
                            if (transaction.getMultiDayFrom() != null && !transaction.getMultiDayFrom().isEmpty()
                                    || transaction.getMultiDayTo() != null && !transaction.getMultiDayTo().isEmpty()) {
                                multiDayCheckBox.setVisibility(View.VISIBLE);
                                multiDayCheckBox.setChecked(true);
                                if (transaction.getMultiDayFrom() != null && !transaction.getMultiDayFrom().isEmpty()) {
                                    multiDayFrom = transaction.getMultiDayFrom();
                                    multiDayFromEdit.setText(multiDayFrom.split(" ")[0]);
                                }
                                if (transaction.getMultiDayTo() != null && !transaction.getMultiDayTo().isEmpty()) {
                                    multiDayTo = transaction.getMultiDayTo();
                                    multiDayToEdit.setText(multiDayTo.split(" ")[0]);
                                }
                                multiDayCheckBox.setEnabled(false);
                                disableEditText(multiDayFromEdit);
                                disableEditText(multiDayToEdit);
                            } else {
                                multiDayCheckBox.setVisibility(View.GONE);
                                multiDayCheckBox.setChecked(false);
                            }
                        } catch (Exception e) {}
                    } else {
                        // Multi-day is allowed: the checkbox shows and any saved range is copied
                        // in; the box is ticked only when a start is saved.
                        multiDayCheckBox.setVisibility(View.VISIBLE);
                        if (transaction.getMultiDayFrom() != null && !transaction.getMultiDayFrom().isEmpty()) {
                            multiDayCheckBox.setChecked(true);
                            multiDayFrom = transaction.getMultiDayFrom();
                            multiDayFromEdit.setText(multiDayFrom.split(" ")[0]);
                        }
                        if (transaction.getMultiDayTo() != null && !transaction.getMultiDayTo().isEmpty()) {
                            multiDayTo = transaction.getMultiDayTo();
                            multiDayToEdit.setText(multiDayTo.split(" ")[0]);
                        }
                    }
                    // Organisation currencies depend on both type and wallet, so they are reloaded
                    // (code 30) with an empty string for whichever is missing.
                    if (getTransaction() != null) {
                        try {
                            new OrgCurrencyLoader(EditExpenseActivity.this, 30,
                                    getTransaction().getExpenseType() == null ? ""
                                            : getTransaction().getExpenseType().getId(),
                                    getTransaction().getWalletModel() != null
                                            ? getTransaction().getWalletModel().getWallet_id() : "");
                        } catch (Exception e) {}
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        } else {
            expenseTypeAdapter.notifyDataSetChanged();
        }
        // Selects the spinner row whose id matches the transaction's type; the first match wins,
        // which for a card expense is the type parsed above.
        for (int i = 0; i < expenseTypes.size(); i++) {
            if (getTransaction().getExpenseType() != null
                    && getTransaction().getExpenseType().getId().equals(expenseTypes.get(i).getId())) {
                expenseTypeSpinner.setSelection(i);
                break;
            }
        }
        if (walletAdapter == null) {
            // The wallet is matched and stored on the transaction before the listener is attached,
            // so the wallet model is set even without a selection callback.
            walletAdapter = new WalletSpinnerAdapter(this, wallets);
            walletSpinner.setAdapter(walletAdapter);
            int walletPosition = WalletModel.getWallet(getTransaction().getWallet(), wallets);
            walletSpinner.setSelection(walletPosition);
            getTransaction().setWalletModel(wallets.get(walletPosition));
            walletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A wallet change reloads the organisation currencies for the new wallet.
                    getTransaction().setWalletModel(wallets.get(position));
                    if (getTransaction() != null) {
                        try {
                            new OrgCurrencyLoader(EditExpenseActivity.this, 30,
                                    getTransaction().getExpenseType() == null ? ""
                                            : getTransaction().getExpenseType().getId(),
                                    getTransaction().getWalletModel() != null
                                            ? getTransaction().getWalletModel().getWallet_id() : "");
                        } catch (Exception e) {}
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        } else {
            walletAdapter.notifyDataSetChanged();
        }
        ArrayList<CurrencyModel> allCurrencies = ((MelrodexApplication) getApplication()).getAllCurrencies();
        // Resolves the transaction's currency code against the organisation and full currency
        // lists; its name is shown only if its code exists in the full list.
        getTransaction().setCurrencyModel(CurrencyModel.getCurrency(getTransaction().getCurrency(), currencies, allCurrencies));
        if (getTransaction().getCurrencyModel() != null) {
            CurrencyModel currencyModel = getTransaction().getCurrencyModel();
            for (int i = 0; i < allCurrencies.size(); i++) {
                if (currencyModel.getCode().equals(allCurrencies.get(i).getCode())) {
                    currencyEdit.setText(currencyModel.getName());
                    break;
                }
            }
        }
        // Both fragments start without fields and get them from updateExtraFieldsFragment once a
        // city or category is known.
        addExtraFieldsFragment(R.id.ll_ef_city, "city", null);
        addExtraFieldsFragment(R.id.ll_ef_category, "category", null);
        // City suggestions start after three typed characters.
        cityAutoComplete.setThreshold(3);
        cityAutoComplete.setAdapter(new CityAutoCompleteAdapter(this, R.layout.layout_autocomplete_item_dropdown));
        cityAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CityModel city = (CityModel) parent.getItemAtPosition(position);
                // The picked city's value becomes the transaction's city, and the city name
                // becomes the dependency value for city extra fields.
                getTransaction().setCity(city.getValue());
                if (extraFieldsMap != null) {
                    ArrayList<ExtraFieldModel> fields = extraFieldsMap.get("city");
                    updateExtraFieldsFragment(R.id.ll_ef_city, "city", city.getCityName(), fields);
                }
            }
        });
        // A saved city is a JSON object whose "name" fills the text.
        if (transaction.getCity() != null) {
            try {
                JSONObject object = new JSONObject(transaction.getCity());
                cityAutoComplete.setText(object.getString("name"));
            } catch (JSONException e) {}
        }
        cityAutoComplete.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Only emptying the text clears the city. Other typed text keeps whatever city was
                // last picked, and with none picked submitExpense reports an invalid city.
                if (sequence.toString().isEmpty()) {
                    getTransaction().setCity(null);
                }
            }
        });
        // The amount field holds the currency amount and the conversion field the converted
        // amount.
        amountEdit.setText(getTransaction().getCurrency_amount());
        conversionEdit.setText(getTransaction().getAmount());
        merchantEdit.setText(getTransaction().getPayee_merchant());
        categoryEdit.setText(getTransaction().getCategoryText(activity));
        if (transaction.getDescription() != null) {
            descriptionEdit.setText(getTransaction().getDescription());
        }
        showTransactionDate();
    }

    /**
     * Copies saved formula field values into the views of ll_expressions. The saved data is read
     * as extra_field, then "extra_fields", then the transaction id, giving entries with field_id
     * and field_value; each entry is matched to the view whose tag carries the same field id. A
     * missing key throws and ends the fill.
     */
    private void fillExpressionFieldValues() {
        try {
            if (transaction.getExtra_field() != null) {
                JSONObject fieldValues = new JSONObject(transaction.getExtra_field()).getJSONObject("extra_fields")
                        .getJSONObject(transaction.getTxn_id());
                Iterator<String> keys = fieldValues.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    LinearLayout layout = (LinearLayout) findViewById(R.id.ll_expressions);
                    JSONObject fieldValue = fieldValues.getJSONObject(key);
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        View child = layout.getChildAt(i);
                        ExtraFieldModel field = (ExtraFieldModel) child.getTag();
                        if (field.getFieldId().equals(fieldValue.getString("field_id"))) {
                            String nameType = field.getNameType();
                            EditText text;
                            // Text and number values go in as saved; a date keeps only the part
                            // before the first space, and its input is found by the field id used
                            // as view id.
                            if (nameType.equalsIgnoreCase("text")) {
                                text = (TextInputEditText) child.findViewById(R.id.edit_text);
                                text.setText(fieldValue.getString("field_value"));
                            } else if (nameType.equalsIgnoreCase("number")) {
                                text = (TextInputEditText) child.findViewById(R.id.edit_number);
                                text.setText(fieldValue.getString("field_value"));
                            } else if (nameType.equalsIgnoreCase("date")) {
                                text = (TextInputEditText) child.findViewById(Integer.valueOf(field.getFieldId()));
                                text.setText(fieldValue.getString("field_value").split(" ")[0]);
                            } else {
                                // A dropdown value also stores its index among the options as the
                                // tag (-1 when it is not listed) and recomputes the amount.
                                if (nameType.equalsIgnoreCase("dropdown")) {
                                    EditText valueEdit = (TextInputEditText) child.findViewById(R.id.edit_value);
                                    String value = CommonUtils.getString(fieldValue, "field_value");
                                    ArrayList<String> valuesList = ((ExtraFieldModel) child.getTag()).getValuesList();
                                    if (value != null && !value.isEmpty() && valuesList != null) {
                                        valueEdit.setText(value);
                                        valueEdit.setTag(valuesList.indexOf(value));
                                        evaluateExpression();
                                    }
                                    valueEdit.setEnabled(transaction.isEditable() && !field.isHidden());
                                }
                                // Dropdowns set their own enabled state and other types are left
                                // untouched, so both skip the shared line below.
                                continue;
                            }
                            text.setEnabled(transaction.isEditable() && !field.isHidden());
                        }
                    }
                }
            }
        } catch (JSONException e) {}
        // Runs after the fill, whose text watchers recompute the amount, so the field ends showing
        // the saved currency amount.
        amountEdit.setText(initialAmount);
    }

    /**
     * Validates the form in screen order, writes valid values into the transaction, collects
     * question answers and extra field values, and submits with the new bills under code 39. Each
     * failing check sets an error on its field and clears inputValid, while errorView picks the
     * field to scroll to. Nothing is sent while a check fails, though values already written to
     * the transaction stay changed.
     */
    private void submitExpense() {
        inputValid = true;
        TextInputLayout cityLayout = (TextInputLayout) findViewById(R.id.til_city);
        TextInputLayout fromLayout = (TextInputLayout) findViewById(R.id.til_from);
        TextInputLayout toLayout = (TextInputLayout) findViewById(R.id.til_to);
        // Errors from the previous attempt are cleared before the checks run again.
        merchantLayout.setError("");
        amountLayout.setError("");
        cityLayout.setError(null);
        fromLayout.setError(null);
        toLayout.setError(null);
        View errorView;
        try {
            if (!amountEdit.getText().toString().trim().isEmpty()) {
                // The text is parsed as a double and rounded by roundOff. A value of zero
                // or below is rejected, but it is still written to the transaction before the
                // submit stops.
                double amount = CommonUtils.roundOff(Double.valueOf(amountEdit.getText().toString()) * 1.0);
                if (amount <= 0.0) {
                    amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                    errorView = amountLayout;
                    inputValid = false;
                } else {
                    errorView = null;
                }
                transaction.setCurrency_amount(Double.toString(amount));
            } else {
                amountLayout.setError(getResources().getString(R.string.error_field_required));
                errorView = amountLayout;
                inputValid = false;
            }
        } catch (NumberFormatException e) {
            amountLayout.setError(getResources().getString(R.string.invalid_amount));
            errorView = amountLayout;
            inputValid = false;
        }
        // The converted amount is checked only while its field is shown, that is for a foreign
        // currency on a non-card, non-auto-amount expense. An error here replaces the amount's
        // scroll target.
        if (updateConversionVisibility()) {
            try {
                if (!conversionEdit.getText().toString().trim().isEmpty()) {
                    double amount = CommonUtils.roundOff(Double.valueOf(conversionEdit.getText().toString()) * 1.0);
                    if (amount <= 0.0) {
                        conversionLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                        errorView = conversionLayout;
                        inputValid = false;
                    }
                    // As with the amount, a converted amount of zero or below is still written
                    // before the submit stops.
                    transaction.setAmount(Double.toString(amount));
                } else {
                    conversionLayout.setError(getResources().getString(R.string.error_field_required));
                    errorView = conversionLayout;
                    inputValid = false;
                }
            } catch (NumberFormatException e) {
                conversionLayout.setError(getResources().getString(R.string.invalid_amount));
                errorView = conversionLayout;
                inputValid = false;
            }
        }
        if (merchantEdit.getText().toString().trim().isEmpty()) {
            merchantLayout.setError(getResources().getString(R.string.error_merchant_required));
            if (inputValid) {
                errorView = merchantLayout;
            }
            inputValid = false;
        }
        // Position 0 is the placeholder wallet added in onCreate.
        if (walletSpinner.getSelectedItemPosition() == 0) {
            setSearchText(getResources().getString(R.string.wallet_required));
            if (inputValid) {
                errorView = walletSpinner;
            }
            inputValid = false;
        }
        // Checked only while no earlier check has failed, so the invalid-city message appears only
        // when it is the first problem.
        if (!cityAutoComplete.getText().toString().isEmpty()
                && (transaction.getCity() == null || transaction.getCity().isEmpty()) && inputValid) {
            cityLayout.setError(getResources().getString(R.string.invalid_city));
            if (inputValid) {
                errorView = cityLayout;
            }
            inputValid = false;
        }
        // A ticked multi-day box needs both ends; an unticked box clears any saved range from the
        // transaction.
        if (multiDayCheckBox.isChecked()) {
            if (multiDayFrom == null) {
                fromLayout.setError(getResources().getString(R.string.error_field_required));
                if (inputValid) {
                    errorView = fromLayout;
                }
                inputValid = false;
            } else {
                transaction.setMultiDayFrom(multiDayFrom);
            }
            if (multiDayTo == null) {
                toLayout.setError(getResources().getString(R.string.error_field_required));
                if (inputValid) {
                    errorView = toLayout;
                }
                inputValid = false;
            } else {
                transaction.setMultiDayTo(multiDayTo);
            }
        } else {
            transaction.setMultiDayFrom(null);
            transaction.setMultiDayTo(null);
        }
        // errorView's top is relative to its parent, so the amount block's top is added; with the
        // block at 400 px and the field 120 px into it, the view scrolls to 520.
        if (errorView != null) {
            final int scrollY = findViewById(R.id.layout_amount).getTop() + errorView.getTop();
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
        // A failed question check blocks the submit and scrolls to that question; with no
        // questions answers[1] is null and saved answers are cleared.
        String[] answers = getAnswers();
        if (answers[0].equals("0")) {
            inputValid = false;
            final int scrollY = Integer.valueOf(answers[1]);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, scrollY);
                }
            });
        } else if (answers[1] != null && !answers[1].isEmpty()) {
            transaction.setAnswers(answers[1]);
        } else {
            transaction.setAnswers(null);
        }
        // Fragment values are merged in the order txn_type, category, city, extra, each call
        // adding to the result of the one nested inside it. In the array, entry 0 is null for
        // invalid input, entry 1 is a JSON object of values and entries 2 and 3 are JSON array
        // strings.
        String[] extraValues = collectFragmentValues("extra",
                collectFragmentValues("city", collectFragmentValues("category", collectFragmentValues("txn_type", null))));
        try {
            JSONObject object;
            if (extraValues != null && extraValues[1] != null) {
                try {
                    object = new JSONObject(extraValues[1]);
                } catch (Exception e) {
                    object = null;
                }
            } else {
                object = null;
            }
            // Formula field values are added to the merged object by field id; if one is empty,
            // result[1] is null and the submit is blocked. With no fragment values yet, a new
            // array is started whose entry 0 comes from the formula fields.
            String[] expressionValues = getExpressionFieldValues(object == null ? new JSONObject() : object);
            if (expressionValues != null && expressionValues[1] != null) {
                if (extraValues == null) {
                    extraValues = new String[4];
                    extraValues[0] = expressionValues[0];
                }
                extraValues[1] = expressionValues[1];
            } else {
                inputValid = false;
            }
        } catch (Exception e) {}
        if (!inputValid) {
            return;
        }
        // Only bills not yet on the server are sent, as their local file paths.
        ArrayList<String> newBills = new ArrayList<>();
        if (bills.size() > 0) {
            for (int i = 0; i < bills.size(); i++) {
                BillModel bill = bills.get(i);
                if (!bill.isSync()) {
                    newBills.add(bill.getUrl());
                }
            }
        }
        transaction.setPayee_merchant(merchantEdit.getText().toString());
        // Offline, nothing is sent and a snackbar points to the settings.
        if (NetworkUtil.isConnected(this)) {
            new TransactionSubmitter(this, transaction, newBills, extraValues, 39);
        } else {
            showSnackbarWithAction(amountEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG,
                    R.color.error_color, R.string.hint_settings);
        }
    }

    /**
     * Switches the form to the given expense type. A type of kind "3" with a formula locks and
     * empties the amount, maps each formula variable to its field id, requests those fields and
     * shows a readable formula in the amount hint; any other type reopens the amount with the
     * loaded value.
     */
    private void applyExpenseType(ExpenseType type) {
        if (type != null) {
            getTransaction().setExpenseType(type);
            String expressionJson = type.getExpression();
            if (type.getTxnType().equals("3") && expressionJson != null && !expressionJson.isEmpty()) {
                amountEdit.setEnabled(false);
                amountEdit.setText("");
                expressionKeys.clear();
                splitable = false;
                invalidateOptionsMenu();
                try {
                    // The expression JSON holds the formula under "expression" and one object with
                    // "id" and "name" per variable. For formula "a * b" with a {id 7, name
                    // Distance} and b {id 9, name Rate}, expressionKeys becomes {7: a, 9: b},
                    // fieldIds "7,9" and the hint ends with "(Distance * Rate)". Names replace
                    // keys as plain substrings, in the order the keys are read.
                    JSONObject object = new JSONObject(expressionJson);
                    String formula = CommonUtils.getString(object, "expression");
                    if (formula != null) formula = formula.trim();
                    if (formula != null && !formula.isEmpty()) {
                        String readableFormula = formula;
                        setExpression(formula);
                        Iterator<String> keys = object.keys();
                        String fieldIds = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (!key.equals("expression")) {
                                JSONObject fieldObject = object.getJSONObject(key);
                                String id = CommonUtils.getString(fieldObject, "id");
                                String name = CommonUtils.getString(fieldObject, "name");
                                expressionKeys.put(id, key);
                                if (fieldIds != null && !fieldIds.equals("")) {
                                    fieldIds = fieldIds + "," + id;
                                } else {
                                    fieldIds = id;
                                }
                                if (name != null) {
                                    readableFormula = readableFormula.replace(key, name);
                                }
                            }
                        }
                        // The loader answers with request code 49, and onItemChanged passes the
                        // fields to showExpressionFields.
                        fetchExpressionFields(fieldIds, type.getId());
                        amountLayout.setHint(getString(R.string.hint_amount) + " (" + readableFormula + ")");
                        // Fields already known from the "expression" group show at once; the code
                        // 49 answer later rebuilds the layout from the fetched definitions.
                        if (extraFieldsMap != null) {
                            addExpressionFields(extraFieldsMap.get("expression"), type.getId());
                        }
                    } else {
                        // A formula type with an empty formula keeps the amount locked and shows
                        // no fields.
                        amountLayout.setHint(getString(R.string.hint_amount));
                        amountEdit.setEnabled(false);
                        expressionsLayout.removeAllViews();
                    }
                } catch (JSONException e) {}
            } else {
                // Non-formula type: the amount is editable only for an editable transaction
                // outside admin view.
                amountLayout.setHint(getString(R.string.hint_amount));
                amountEdit.setEnabled(transaction.isEditable() && !adminView);
                amountEdit.setText(initialAmount);
                expressionsLayout.removeAllViews();
                splitable = transaction.isSplitable();
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Adds an ExtraFieldsFragment under the given container, tagged so later lookups by tag
     * (updating, collecting values, loading saved values) find it. commit() only schedules the
     * add, so the fragment cannot be found by tag before the transaction has run.
     */
    private void addExtraFieldsFragment(int containerId, String tag, ArrayList<ExtraFieldModel> fields) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ExtraFieldsFragment fragment = ExtraFieldsFragment.newInstance(fields, true, true, tag);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(containerId, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * Inflates the extra fields card, groups the definitions with
     * ExtraFieldModel.getNativeDependentMap, moves formula variables into the "expression" group
     * and shows the general fields under the "extra" tag. It runs after the details answer when
     * the application already holds definitions, or after they are fetched under code 31.
     */
    private void setupExtraFields() {
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.ll_parent);
        getLayoutInflater().inflate(R.layout.layout_cards_extra_fields, parentLayout, true);
        extraFieldsMap = ExtraFieldModel.getNativeDependentMap(extraFields);
        separateExpressionFields(expenseTypes, extraFieldsMap);
        ArrayList<ExtraFieldModel> fields = extraFieldsMap.get("extraField");
        if (fields != null) {
            addExtraFieldsFragment(R.id.fl_parent, "extra", fields);
        }
    }

    /**
     * Adds views only for fields that are variables of the current formula, each with a top margin
     * of activity_horizontal_margin.
     */
    private void addExpressionFields(ArrayList<ExtraFieldModel> fields, String typeId) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_expressions);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, 0);
        for (ExtraFieldModel field : fields) {
            if (expressionKeys != null && field != null && expressionKeys.containsKey(field.getFieldId())) {
                try {
                    View view = createExpressionFieldView(field, typeId);
                    if (view != null) {
                        view.setLayoutParams(params);
                        layout.addView(view);
                    }
                } catch (JSONException e) {}
            }
        }
    }

    // Evaluates the expense type formula with the values of the expression fields and shows it as amount
    private void evaluateExpression() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_expressions);
        int childCount = layout.getChildCount();
        // Each filled field's formula variable gets its text as value; empty text or number fields
        // are left out of the context.
        JexlContext context = new MapContext();
        for (int i = 0; i < childCount; i++) {
            View child = layout.getChildAt(i);
            ExtraFieldModel field = (ExtraFieldModel) child.getTag();
            String nameType = field.getNameType();
            String key = field.getKey();
            String value;
            if (nameType.equalsIgnoreCase("text")) {
                value = ((TextInputEditText) ((TextInputLayout) child).findViewById(R.id.edit_text)).getText()
                        .toString();
                if (value.isEmpty()) {
                    continue;
                }
            } else if (nameType.equalsIgnoreCase("number")) {
                value = ((TextInputEditText) ((TextInputLayout) child).findViewById(R.id.edit_number)).getText()
                        .toString();
                if (value.isEmpty()) {
                    continue;
                }
            } else if (nameType.equalsIgnoreCase("dropdown")) {
                AppCompatEditText valueEdit = (TextInputEditText) child.findViewById(R.id.edit_value);
                String selected = valueEdit.getText().toString();
                // A dropdown value must be numeric to take part; a non-empty non-numeric one shows
                // a message.
                if (!CommonUtils.isNumeric(selected)) {
                    if (!selected.isEmpty()) {
                        setSearchText(getResources().getString(R.string.invalid_number));
                    }
                    continue;
                }
                value = valueEdit.getText().toString();
            } else {
                if (nameType.equalsIgnoreCase("date")) {
                    if (expression != null) {
                        // The formula holds date differences as "( start - end ) .days"
                        String[] operands = expression.getExpression().split(" .days")[0].split(" - ");
                        // For "( d1 - d2 ) .days + c" the operands are "( d1" and "d2 )", giving
                        // startKey d1 and endKey d2; only the first .days term is read.
                        String[] startParts = operands[0].split("\\( ");
                        String[] endParts;
                        if (operands.length > 1) {
                            endParts = operands[1].split(" \\)");
                        } else {
                            endParts = null;
                        }
                        String startKey;
                        if (startParts.length > 1) {
                            startKey = startParts[1];
                        } else {
                            startKey = null;
                        }
                        String endKey;
                        if (endParts != null) {
                            endKey = endParts[0];
                        } else {
                            endKey = null;
                        }
                        if (startKey != null && endKey != null) {
                            int viewId = Integer.valueOf(field.getFieldId());
                            // The date field whose key is the start variable fills dateStartValue;
                            // any other date field counts as the end.
                            if (key.equals(startKey)) {
                                dateStartValue = ((TextInputEditText) ((TextInputLayout) child).findViewById(viewId))
                                        .getText().toString();
                            } else {
                                dateEndValue = ((TextInputEditText) ((TextInputLayout) child).findViewById(viewId))
                                        .getText().toString();
                            }
                        }
                        if (dateStartValue != null && dateEndValue != null && !dateStartValue.isEmpty()
                                && !dateEndValue.isEmpty()) {
                            // Once both dates are known their day count replaces the whole term,
                            // turning the example into "5 + c", and the formula is recompiled for
                            // this evaluation.
                            long days = CommonUtils.getDaysBetween(dateEndValue, dateStartValue, "yyyy-MM-dd");
                            String replaced = expression.getExpression()
                                    .replace("( " + startKey + " - " + endKey + " ) .days", "" + days);
                            expression = jexlEngine.createExpression(replaced);
                            dateStartValue = null;
                            dateEndValue = null;
                        }
                    }
                }
                continue;
            }
            context.set(key, value);
        }
        try {
            // The result is shown with at most two decimals: 10.5 shows as "10.5" and 3.0 as "3".
            // A failed evaluation leaves the amount as it was.
            Object result = expression.evaluate(context);
            DecimalFormat format = new DecimalFormat("##.##");
            ((TextInputEditText) findViewById(R.id.edit_amount)).setText(format.format(Float.valueOf(result.toString())));
        } catch (Exception e) {}
        try {
            // Recompiles from the source text so the next evaluation sees the date term again.
            expression = jexlEngine.createExpression(expressionText);
        } catch (Exception e) {}
    }

    /**
     * Requests fine location under request code 5 when it is not granted yet (0 is
     * PERMISSION_GRANTED); onRequestPermissionsResult handles the answer.
     */
    private void requestLocationPermission() {
        ArrayList<String> permissions = new ArrayList<>(2);
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            permissions.add("android.permission.ACCESS_FINE_LOCATION");
        }
        String[] missing = permissions.toArray(new String[permissions.size()]);
        if (missing.length > 0) {
            ActivityCompat.requestPermissions(this, missing, 5);
        }
    }

    /**
     * Makes a field fully read-only: besides disabling it, clicks, focus and the cursor are turned
     * off.
     */
    private void disableEditText(EditText text) {
        text.setClickable(false);
        text.setFocusableInTouchMode(false);
        text.setFocusable(false);
        text.setCursorVisible(false);
        text.setEnabled(false);
    }

    /**
     * Updates formula fields that depend on the field that changed. A dependent field's values
     * JSON is keyed by the parent's value: a text or number field takes the mapped string (values
     * {"A": "10"} with parent value A gives "10"), and a dropdown's option list is emptied and
     * refilled in place with the sorted keys of the mapped object ({"A": {"y": …, "x": …}} gives
     * x, y).
     */
    private void updateDependentFields(String value, String fieldId) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_expressions);
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = layout.getChildAt(i);
            ExtraFieldModel field = (ExtraFieldModel) child.getTag();
            JSONObject dependentOn = field.getDependentOn();
            String nameType = field.getNameType();
            if (dependentOn != null) {
                try {
                    String parentId = CommonUtils.getString(dependentOn, "id");
                    if (parentId != null && fieldId.equals(parentId)) {
                        JSONObject values = new JSONObject(field.getValueS());
                        Iterator<String> keys = values.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equals(value)) {
                                EditText text;
                                if (nameType.equalsIgnoreCase("text")) {
                                    text = (TextInputEditText) child.findViewById(R.id.edit_text);
                                } else if (nameType.equalsIgnoreCase("number")) {
                                    text = (TextInputEditText) child.findViewById(R.id.edit_number);
                                } else {
                                    if (nameType.equalsIgnoreCase("dropdown")) {
                                        ((TextInputEditText) child.findViewById(R.id.edit_value)).getText().toString();
                                        ArrayList<String> valuesList = field.getValuesList();
                                        valuesList.clear();
                                        ArrayList<String> options = new ArrayList<>();
                                        boolean matched;
                                        if (key.equals(value)) {
                                            Iterator<String> optionKeys = values.getJSONObject(key).keys();
                                            while (optionKeys.hasNext()) {
                                                options.add(optionKeys.next());
                                            }
                                            matched = true;
                                        } else {
                                            matched = false;
                                        }
                                        if (matched) {
                                            CommonUtils.sortList(options);
                                            valuesList.addAll(options);
                                        }
                                        field.setValuesList(valuesList);
                                    }
                                    continue;
                                }
                                text.setText(values.getString(key));
                            }
                        }
                    }
                } catch (JSONException e) {}
            }
        }
    }

    /**
     * Loads the transaction extra field definitions under code 31, and only while online.
     */
    private void fetchExtraFields() {
        if (NetworkUtil.isConnected(this)) {
            new ExtraFieldLoader(this, "transaction", 31);
        }
    }

    /**
     * Appends to expressionFieldIds the id of each variable of each type's formula. A formula JSON
     * without an "expression" key throws and that type is skipped; ids used by several types are
     * appended once per type.
     */
    private void collectExpressionFieldIds(ArrayList<ExpenseType> types) {
        for (int i = 0; i < types.size(); i++) {
            String expressionJson = types.get(i).getExpression();
            if (expressionJson != null && !expressionJson.isEmpty()) {
                try {
                    JSONObject object = new JSONObject(expressionJson);
                    object.getString("expression");
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!key.equals("expression")) {
                            String id = CommonUtils.getString(object.getJSONObject(key), "id");
                            expressionFieldIds.put(id);
                        }
                    }
                } catch (JSONException e) {}
            }
        }
    }

    // Moves the txn_type fields used in expense type formulas to the "expression" list
    private void separateExpressionFields(ArrayList<ExpenseType> types,
            HashMap<String, ArrayList<ExtraFieldModel>> fieldsMap) {
        ArrayList<ExtraFieldModel> typeFields = fieldsMap.get("txn_type");
        ArrayList<ExtraFieldModel> expressionFields = fieldsMap.get("expression");
        if (expressionFields == null) {
            expressionFields = new ArrayList<>();
            fieldsMap.put("expression", expressionFields);
        }
        if (typeFields != null) {
            // Keyed by field id in original order, so a field moves at most once even when several
            // formulas use it.
            LinkedHashMap<String, ExtraFieldModel> remaining = new LinkedHashMap<>();
            for (ExtraFieldModel field : typeFields) {
                remaining.put(field.getFieldId(), field);
            }
            for (int i = 0; i < types.size(); i++) {
                String expressionJson = types.get(i).getExpression();
                if (expressionJson != null && !expressionJson.isEmpty()) {
                    try {
                        JSONObject object = new JSONObject(expressionJson);
                        Iterator<String> keys = object.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (!key.equals("expression")) {
                                String id = CommonUtils.getString(object.getJSONObject(key), "id");
                                if (remaining.containsKey(id)) {
                                    expressionFields.add(remaining.get(id));
                                    remaining.remove(id);
                                }
                            }
                        }
                    } catch (JSONException e) {}
                }
            }
            // The txn_type list keeps only the fields no formula uses, in their original order.
            typeFields.clear();
            for (Map.Entry<String, ExtraFieldModel> entry : remaining.entrySet()) {
                typeFields.add(entry.getValue());
            }
        }
    }

    /**
     * Puts each formula field's value into the given object by field id and marks empty fields as
     * required, whatever their mandate flag. Dates are passed through a yyyy-MM-dd parse and
     * format; one that does not parse is kept as typed. Entry 0 of the result is the content type
     * of the last field, and entry 1 is the object's text only when every field is filled; with no
     * fields it is the object unchanged.
     */
    private String[] getExpressionFieldValues(JSONObject values) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_expressions);
        int childCount = layout.getChildCount();
        String[] result = new String[2];
        boolean valid = true;
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = layout.getChildAt(i);
                ExtraFieldModel field = (ExtraFieldModel) child.getTag();
                String nameType = field.getNameType();
                try {
                    if (nameType.equalsIgnoreCase("text")) {
                        TextInputLayout fieldLayout = (TextInputLayout) child;
                        String value = ((TextInputEditText) child.findViewById(R.id.edit_text)).getText().toString();
                        if (!value.isEmpty()) {
                            fieldLayout.setError("");
                            values.put(field.getFieldId(), value);
                        } else {
                            fieldLayout.setError(getResources().getString(R.string.error_field_required));
                            valid = false;
                        }
                    } else if (nameType.equalsIgnoreCase("number")) {
                        TextInputLayout fieldLayout = (TextInputLayout) child;
                        String value = ((TextInputEditText) child.findViewById(R.id.edit_number)).getText().toString();
                        if (!value.isEmpty()) {
                            fieldLayout.setError("");
                            values.put(field.getFieldId(), value);
                        } else {
                            fieldLayout.setError(getResources().getString(R.string.error_field_required));
                            valid = false;
                        }
                    } else if (nameType.equalsIgnoreCase("date")) {
                        TextInputLayout fieldLayout = (TextInputLayout) child;
                        String value = ((TextInputEditText) child.findViewById(Integer.valueOf(field.getFieldId())))
                                .getText().toString();
                        if (!value.isEmpty()) {
                            fieldLayout.setError("");
                            new SimpleDateFormat("dd/MM/yyyy");
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                value = format.format(format.parse(value));
                            } catch (ParseException e) {}
                            values.put(field.getFieldId(), value);
                        } else {
                            fieldLayout.setError(getResources().getString(R.string.error_field_required));
                            valid = false;
                        }
                    } else if (nameType.equalsIgnoreCase("dropdown")) {
                        TextInputLayout fieldLayout = (TextInputLayout) child;
                        String value = ((TextInputEditText) child.findViewById(R.id.edit_value)).getText().toString();
                        if (!value.isEmpty()) {
                            values.put(field.getFieldId(), value);
                        } else {
                            fieldLayout.setError(getResources().getString(R.string.error_field_required));
                            valid = false;
                        }
                    }
                } catch (JSONException e) {}
                if (i == childCount - 1) {
                    result[0] = field.getContentType();
                }
            }
        }
        if (valid) {
            result[1] = values.toString();
        }
        return result;
    }

    private void fetchExpressionFields(String fieldIds, String typeId) {
        new ExtraFieldLoader(this, fieldIds, typeId, 49, false);
    }

    /**
     * Inflates the input for one formula field by its type (text, number, dropdown or date), tags
     * the view with the field and sets the field's formula variable from expressionKeys. Every
     * input recomputes the amount after each change, and a mandatory field's hint gets a trailing
     * "*". Other types give null, which callers skip.
     */
    private View createExpressionFieldView(ExtraFieldModel field, String dependencyValue) throws JSONException {
        View view = null;
        if (field == null) {
            return null;
        }
        LayoutInflater inflater = getLayoutInflater();
        field.setKey(expressionKeys.get(field.getFieldId()));
        String nameType = field.getNameType();
        String mandatoryMark = "*";
        if (nameType.equalsIgnoreCase("text")) {
            view = inflater.inflate(R.layout.edittext, null);
            TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.til);
            EditText text = (TextInputEditText) view.findViewById(R.id.edit_text);
            if (!transaction.isEditable()) {
                text.setEnabled(false);
            }
            layout.setHint(field.getName() + (!field.isMandate() ? "" : mandatoryMark));
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    evaluateExpression();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
        } else if (nameType.equalsIgnoreCase("number")) {
            view = inflater.inflate(R.layout.edittext_number, null);
            TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.til);
            EditText text = (TextInputEditText) view.findViewById(R.id.edit_number);
            if (!transaction.isEditable()) {
                text.setEnabled(false);
            }
            layout.setHint(field.getName() + (!field.isMandate() ? "" : mandatoryMark));
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    evaluateExpression();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
            // The same DecimalDigitsFilter(8, 2) the amount fields use.
            text.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        } else if (nameType.equalsIgnoreCase("dropdown")) {
            view = inflater.inflate(R.layout.layout_search_dd, null);
            TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.til);
            final TextInputEditText valueEdit = (TextInputEditText) view.findViewById(R.id.edit_value);
            // The dropdown layout takes the field id as its view id so the code 901 result can
            // find it.
            final int viewId = Integer.valueOf(field.getFieldId());
            view.setId(viewId);
            layout.setHint(field.getName() + (!field.isMandate() ? "" : mandatoryMark));
            // The tag holds the selected option's index, -1 for none, and is sent as "position" to
            // the picker.
            valueEdit.setTag(-1);
            final ArrayList<String> options = new ArrayList<>();
            JSONObject values = new JSONObject(field.getValueS());
            Iterator<String> keys = values.keys();
            // An independent dropdown offers every key of its values; a dependent one offers the
            // keys under the entry that matches dependencyValue, which callers pass as the type
            // id.
            if (field.getDependentOn() == null) {
                while (keys.hasNext()) {
                    options.add(keys.next());
                }
            } else {
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals(dependencyValue)) {
                        Iterator<String> optionKeys = values.getJSONObject(key).keys();
                        while (optionKeys.hasNext()) {
                            options.add(optionKeys.next());
                        }
                    }
                }
            }
            CommonUtils.sortList(options);
            field.setValuesList(options);
            valueEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // The picker answers under code 901 with the chosen item and this view id.
                    Intent intent = new Intent(EditExpenseActivity.this, SelectItemActivity.class);
                    intent.putStringArrayListExtra("list", options);
                    intent.putExtra("position", ((Integer) valueEdit.getTag()).intValue());
                    intent.putExtra("value", valueEdit.getText().toString());
                    intent.putExtra("id", viewId);
                    startActivityForResult(intent, 901);
                }
            });
            valueEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    evaluateExpression();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
        } else if (nameType.equalsIgnoreCase("date")) {
            view = inflater.inflate(R.layout.layout_date, null);
            TextInputLayout layout = (TextInputLayout) view.findViewById(R.id.til_date);
            EditText text = (TextInputEditText) view.findViewById(R.id.edit_date);
            final int viewId = Integer.valueOf(field.getFieldId());
            // Giving the input the field id lets the date picker report back to it. onTagRemoved then
            // writes the date as yyyy-MM-dd, the pattern getDaysBetween and
            // getExpressionFieldValues read.
            text.setId(viewId);
            layout.setHint(field.getName() + (!field.isMandate() ? "" : mandatoryMark));
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    showDatePicker(viewId);
                }
            });
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    evaluateExpression();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
        }
        if (view != null) {
            view.setTag(field);
        }
        return view;
    }

    // Returns {"1", answers json} when valid, else {"0", scroll position of the first invalid answer}
    private String[] getAnswers() {
        String[] result = new String[2];
        result[0] = "1";
        JSONArray answers = new JSONArray();
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_questions);
        int childCount = layout.getChildCount();
        if (childCount > 0) {
            View errorView = null;
            boolean valid = true;
            for (int i = 0; i < childCount; i++) {
                View child = layout.getChildAt(i);
                // Each question view is tagged with its question JSON. answer_type "2" is text,
                // "1" a number, "3" a date whose input has the question id as view id, and "4" a
                // value picked from a list.
                JSONObject question = (JSONObject) child.getTag();
                CommonUtils.getString(question, "category");
                String questionId = CommonUtils.getString(question, "id");
                String answerType = CommonUtils.getString(question, "answer_type");
                CommonUtils.getString(question, "title");
                CommonUtils.getString(question, "default_value");
                CommonUtils.getString(question, "is_from_date");
                boolean mandatory = CommonUtils.getBoolean(question, "is_mandatory");
                JSONObject answer = new JSONObject();
                try {
                    if (answerType.equalsIgnoreCase("2")) {
                        TextInputLayout answerLayout = (TextInputLayout) child;
                        String value = ((TextInputEditText) answerLayout.findViewById(R.id.edit_text)).getText()
                                .toString();
                        answer.put("question", questionId);
                        if (mandatory && value.isEmpty()) {
                            if (valid) {
                                errorView = child;
                            }
                            answerLayout.setError(getResources().getString(R.string.error_field_required));
                            valid = false;
                        } else if (!mandatory && value.isEmpty()) {
                            answer.put("value", "");
                        } else {
                            answerLayout.setError("");
                            answer.put("value", value);
                        }
                    } else if (answerType.equalsIgnoreCase("1")) {
                        TextInputLayout answerLayout = (TextInputLayout) child;
                        String value = ((TextInputEditText) answerLayout.findViewById(R.id.edit_number)).getText()
                                .toString();
                        answer.put("question", questionId);
                        if (mandatory && value.isEmpty()) {
                            if (valid) {
                                errorView = child;
                            }
                            answerLayout.setError(getResources().getString(R.string.error_field_required));
                            valid = false;
                        } else if (!mandatory && value.isEmpty()) {
                            answer.put("value", "");
                        } else {
                            answerLayout.setError("");
                            answer.put("value", value);
                        }
                    } else if (answerType.equalsIgnoreCase("3")) {
                        TextInputLayout answerLayout = (TextInputLayout) child;
                        String value = ((TextInputEditText) answerLayout.findViewById(Integer.valueOf(questionId)))
                                .getText().toString();
                        answer.put("question", questionId);
                        if (mandatory && value.isEmpty()) {
                            if (valid) {
                                errorView = child;
                            }
                            answerLayout.setError(getResources().getString(R.string.error_field_required));
                            valid = false;
                        } else if (!mandatory && value.isEmpty()) {
                            answer.put("value", "");
                        } else {
                            answerLayout.setError("");
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                value = format.format(format.parse(value));
                            } catch (ParseException e) {}
                            // Dates are sent as yyyy-MM-dd with a midnight time part.
                            answer.put("value", value + " 00:00:00");
                        }
                    } else if (answerType.equalsIgnoreCase("4")) {
                        TextInputLayout answerLayout = (TextInputLayout) child;
                        AppCompatEditText valueEdit = (TextInputEditText) child.findViewById(R.id.edit_value);
                        answer.put("question", questionId);
                        // A mandatory answer with empty text falls through to the last branch,
                        // which marks it required.
                        if (mandatory && valueEdit.getText() == null) {
                            if (valid) {
                                errorView = child;
                            }
                            answerLayout.setError(getResources().getString(R.string.error_field_required));
                            valid = false;
                        } else if (!mandatory || !valueEdit.getText().toString().isEmpty()) {
                            if (valueEdit.getText().toString().isEmpty()) {
                                answer.put("value", "");
                            } else {
                                answerLayout.setError("");
                                answer.put("value", valueEdit.getText().toString());
                            }
                        } else {
                            if (valid) {
                                errorView = child;
                            }
                            answerLayout.setError(getResources().getString(R.string.error_field_required));
                            valid = false;
                        }
                    }
                } catch (JSONException e) {}
                answers.put(answer);
            }
            // The scroll target adds the description block's top to the first invalid question's
            // top.
            if (!valid) {
                result[0] = "0";
                result[1] = String.valueOf(findViewById(R.id.layout_description).getTop() + errorView.getTop());
            } else {
                result[1] = answers.toString();
            }
        }
        return result;
    }

    /**
     * Shows or hides the container by field count, then rebuilds the tagged fragment and refreshes
     * it for the given dependency value; the "expression" tag maps to the txn_type dependency
     * type. Null fields leave everything unchanged.
     */
    private void updateExtraFieldsFragment(int containerId, String tag, String value,
            ArrayList<ExtraFieldModel> fields) {
        LinearLayout layout = (LinearLayout) findViewById(containerId);
        if (fields != null) {
            if (fields.size() > 0) {
                layout.setVisibility(View.VISIBLE);
            } else {
                layout.setVisibility(View.GONE);
            }
            ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                String dependencyType = tag.equals("expression") ? "txn_type" : tag;
                fragment.buildFields(fields);
                fragment.refreshFieldView(null, value, dependencyType, false);
            }
        }
    }

    // Shows the converted amount field for foreign currency expenses
    private boolean updateConversionVisibility() {
        // Four conditions must hold: not a card expense, a known type without automatic amount,
        // and a known currency that is not the default. The return value tells submitExpense
        // whether the converted amount is required.
        if (!transaction.isCardExpense() && transaction.getExpenseType() != null
                && !transaction.getExpenseType().isAutoAmount()
                && transaction.getCurrencyModel() != null && !transaction.getCurrencyModel().isDefaultCurrency()) {
            conversionLayout.setVisibility(View.VISIBLE);
            return true;
        }
        conversionLayout.setVisibility(View.GONE);
        return false;
    }

    /**
     * For an auto-mileage type, finds the entry keyed "Distance" (matched without case) and
     * disables the formula field whose id is its extra_field_id; only text and number inputs are
     * disabled, other types are left as they are.
     */
    private void disableAutoMileageFields(JSONObject config) {
        if (config != null) {
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = CommonUtils.getJSONObject(config, key);
                if (key.equalsIgnoreCase("Distance")) {
                    String fieldId = CommonUtils.getString(item, "extra_field_id");
                    LinearLayout layout = (LinearLayout) findViewById(R.id.ll_expressions);
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        View child = layout.getChildAt(i);
                        ExtraFieldModel field = (ExtraFieldModel) child.getTag();
                        if (field.getFieldId().equals(fieldId)) {
                            String nameType = field.getNameType();
                            int editId;
                            if (nameType.equalsIgnoreCase("text")) {
                                editId = R.id.edit_text;
                            } else if (nameType.equalsIgnoreCase("number")) {
                                editId = R.id.edit_number;
                            } else {
                                break;
                            }
                            ((TextInputEditText) child.findViewById(editId)).setEnabled(false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts only bills added on this screen; see billCount.
     */
    @Override
    public int getAttachmentCount() {
        return billCount;
    }

    /**
     * Sets the currency from the "defaultCurrency" alpha code in preferences, falling back to the
     * first organisation currency when that code is not listed, and replaces the transaction's
     * currency model either way. With no preference the currency is left alone. The conversion
     * field is updated in every case. Called after each currency reload (code 30).
     */
    void setDefaultCurrency() {
        String defaultCurrency = prefs.getString("defaultCurrency", null);
        if (defaultCurrency != null) {
            boolean found = false;
            for (int i = 0; i < currencies.size(); i++) {
                CurrencyModel model = currencies.get(i);
                if (defaultCurrency.equals(model.getAlphaCode())) {
                    currencyEdit.setText(model.getName());
                    transaction.setCurrencyModel(model);
                    found = true;
                    break;
                }
            }
            if (!found) {
                CurrencyModel model = currencies.get(0);
                currencyEdit.setText(model.getName());
                transaction.setCurrencyModel(model);
            }
        }
        updateConversionVisibility();
    }

    /**
     * The source text is kept even when compiling fails, in which case the earlier compiled
     * formula stays.
     */
    public void setExpression(String text) {
        try {
            expressionText = text;
            expression = jexlEngine.createExpression(text);
        } catch (Exception e) {}
    }

    /**
     * Opens the date picker with bounds by field: the range start gets a chosen end as its latest
     * date, the range end needs a start and gets it as its earliest date, and any other field (the
     * expense date or a formula date) is capped at today and starts on the expense date. 0 is
     * passed where no bound or preset is given. The choice comes back through onTagRemoved.
     */
    public void showDatePicker(int viewId) {
        DialogFragment fragment;
        if (viewId == R.id.edit_from) {
            long selected = multiDayFrom == null ? 0L : CommonUtils.getMillis(multiDayFrom, "yyyy-MM-dd");
            fragment = DatePickerFragment.newInstance(viewId, 0L,
                    multiDayTo != null ? CommonUtils.getMillis(multiDayTo, "yyyy-MM-dd") : 0L, selected);
        } else {
            long selected;
            long minDate;
            long maxDate;
            if (viewId == R.id.edit_to) {
                selected = multiDayTo != null ? CommonUtils.getMillis(multiDayTo, "yyyy-MM-dd") : 0L;
                if (multiDayFrom == null) {
                    return;
                }
                minDate = CommonUtils.getMillis(multiDayFrom, "yyyy-MM-dd");
                maxDate = 0L;
            } else {
                // A picked date is stored as dd/MM/yyyy, a loaded one as the server's yyyy-MM-dd.
                selected = CommonUtils.getMillis(transaction.getTxn_date(), "dd/MM/yyyy");
                if (selected == 0L) {
                    selected = CommonUtils.getMillis(transaction.getTxn_date(), "yyyy-MM-dd");
                }
                minDate = 0L;
                maxDate = CommonUtils.getCurrentTimeMillis();
            }
            fragment = DatePickerFragment.newInstance(viewId, minDate, maxDate, selected);
        }
        fragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * The chosen time comes back through onTagAdded.
     */
    public void showTimePicker(int viewId) {
        new TimePickerFragment(this, viewId).show(getFragmentManager(), "timePicker");
    }

    /**
     * Removes the bill at the given position. A server-side bill is deleted remotely (code 70) and
     * leaves the list only when that succeeds; a local one is dropped at once and billCount
     * decreases.
     */
    @Override
    public void setPosition(int position) {
        BillModel bill = bills.get(position);
        if (bill.isSync()) {
            deletingBillPosition = position;
            if (NetworkUtil.isConnected(this)) {
                new AttachmentDelete(this, transaction.getTxn_id(), bill.getUrl(), 70);
            } else {
                showSnackbarWithAction(amountEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG,
                        R.color.error_color, R.string.hint_settings);
            }
        } else {
            bills.remove(position);
            updateBillPages();
            billCount--;
        }
    }

    /**
     * Serves as the bill upload limit in onClick: at most five added bills before a submit.
     */
    @Override
    public int getPosition() {
        return 5;
    }

    /**
     * Combines the chosen time with txn_date as "dd/MM/yyyy HH:mm"; the date has that form because
     * the time picker opens only after onTagRemoved stores a picked date. A time in the future
     * shows a message and the timestamp is not updated.
     */
    @Override
    public void onTagAdded(String time, int viewId) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        transaction.setTime(time);
        try {
            Date date = format.parse(transaction.getTxn_date() + " " + transaction.getTime());
            if (date.getTime() > CommonUtils.getCurrentTimeMillis()) {
                setSearchText(getResources().getString(R.string.time_cannot_be_greater_than_current));
                return;
            }
            transaction.setTimestamp("" + date.getTime());
        } catch (ParseException e) {
            return;
        }
        try {
            String[] parts = CommonUtils.formatDate(Long.valueOf(transaction.getTimestamp()), "dd/MM/yyyy HH:mm:ss")
                    .split(" ");
            dateEdit.setText(parts[0] + " at " + parts[1]);
        } catch (Exception e) {}
    }

    /**
     * Stores a picked date by field: the expense date sets txn_date and the timestamp, the range
     * ends store full date-time strings, and a formula date field is rewritten as yyyy-MM-dd, or
     * emptied if the date does not parse.
     */
    @Override
    public void onTagRemoved(String date, int viewId) {
        String formatted = "";
        if (viewId == R.id.edit_date) {
            // The time picker opens first. Until onTagAdded runs, the timestamp is midnight of the
            // chosen day.
            showTimePicker(viewId);
            transaction.setTxn_date(date);
            dateEdit.setText(date);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date parsed = format.parse(date);
                transaction.setTimestamp("" + parsed.getTime());
                try {
                    String[] parts = CommonUtils.formatDate(Long.valueOf(transaction.getTimestamp()),
                            "dd/MM/yyyy HH:mm:ss").split(" ");
                    dateEdit.setText(parts[0] + " at " + parts[1]);
                } catch (Exception e) {}
            } catch (ParseException e) {}
        } else if (viewId == R.id.edit_from) {
            multiDayFrom = CommonUtils.getFromDateTime(date);
            ((TextInputEditText) findViewById(R.id.edit_from)).setText(date);
        } else if (viewId == R.id.edit_to) {
            multiDayTo = CommonUtils.getToDateTime(date);
            ((TextInputEditText) findViewById(R.id.edit_to)).setText(date);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            try {
                Date parsed = format.parse(date);
                formatted = new SimpleDateFormat("yyyy-MM-dd").format(parsed);
            } catch (ParseException e) {}
            ((TextInputEditText) findViewById(viewId)).setText(formatted);
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {}

    /**
     * Code 0 confirms leaving with unsaved changes; code 89 confirms deletion, which is sent under
     * code 88 while online.
     */
    @Override
    public void onPositiveClick(int requestCode) {
        if (requestCode == 0) {
            super.onBackPressed();
        } else if (requestCode == 89) {
            if (NetworkUtil.isConnected(this)) {
                deleteTxnId = getTransaction().getTxn_id();
                new DeleteTransactionTask(this, this, getTransaction().getTxn_id(), 88);
            } else {
                showSnackbarWithAction(amountEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG,
                        R.color.error_color, R.string.hint_settings);
            }
        }
    }

    @Override
    public int getFieldCount() {
        return 4;
    }

    @Override
    public void onTagUpdated(String value, int position, String type) {}

    /**
     * Handles the fetched formula field definitions (code 49): rebuilds ll_expressions, fills in
     * saved values and, for an auto-mileage type, disables the distance field.
     */
    public void showExpressionFields(ArrayList<ExtraFieldModel> fields, String typeId) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_expressions);
        layout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, 0);
        for (ExtraFieldModel field : fields) {
            try {
                View view = createExpressionFieldView(field, typeId);
                if (view != null) {
                    view.setLayoutParams(params);
                    layout.addView(view);
                }
            } catch (JSONException e) {}
        }
        fillExpressionFieldValues();
        ExpenseType expenseType = transaction.getExpenseType();
        if (expenseType.isAutoMileage()) {
            disableAutoMileageFields(expenseType.getAutoMileageConfig());
        }
    }

    /**
     * Only the formula fields in ll_expressions react to this change.
     */
    @Override
    public void onFieldValueChanged(String value, String fieldId, String type) {
        updateDependentFields(value, fieldId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 2 returns a cropped image as a new local bill. With attachImage it is uploaded at
        // once together with any other local bills, without extra values, under code 174.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("file")) {
                String file = data.getStringExtra("file");
                BillModel bill = new BillModel();
                bill.setUrl(file);
                bills.add(bill);
                updateBillPages();
                billCount++;
            }
            if (attachImage) {
                ArrayList<String> newBills = new ArrayList<>();
                if (bills.size() > 0) {
                    for (int i = 0; i < bills.size(); i++) {
                        BillModel bill = bills.get(i);
                        if (!bill.isSync()) {
                            newBills.add(bill.getUrl());
                        }
                    }
                }
                new TransactionSubmitter(this, transaction, newBills, null, 174);
            }
        } else if (requestCode == 116 && resultCode == RESULT_OK) {
            // The picked category's value JSON gives catId and cat_name, saved as {"id", "name"},
            // and the category id becomes the dependency value for category extra fields.
            Category category = (Category) data.getParcelableExtra("item");
            try {
                JSONObject object = new JSONObject();
                JSONObject categoryValue = new JSONObject(category.getValue());
                object.put("id", categoryValue.getString("catId"));
                object.put("name", categoryValue.getString("cat_name"));
                transaction.setCategory(object.toString());
                categoryEdit.setText(getTransaction().getCategoryText(activity));
                if (extraFieldsMap != null) {
                    ArrayList<ExtraFieldModel> fields = extraFieldsMap.get("category");
                    updateExtraFieldsFragment(R.id.ll_ef_category, "category", object.getString("id"), fields);
                }
            } catch (JSONException e) {}
        } else if (requestCode == 83) {
            // Each split becomes {currency_amount, category} from the contact's paid amount and
            // name, and the list is sent under code 84.
            if (data != null && data.hasExtra("splits")) {
                ArrayList<ContactModel> splits = data.getParcelableArrayListExtra("splits");
                try {
                    JSONArray array = new JSONArray();
                    for (ContactModel split : splits) {
                        JSONObject object = new JSONObject();
                        object.put("currency_amount", split.getWhoPaidAmount());
                        object.put("category", split.getName());
                        array.put(object);
                    }
                    new SplitTransactionRequest(this, transaction.getTxn_id(), array.toString(), false, 84, null);
                } catch (Exception e) {}
            }
        } else if (requestCode == 901) {
            // Code 901 carries a dropdown choice; the view id is the field's layout, whose value
            // input receives the item and so recomputes the amount.
            if (resultCode == RESULT_OK && data != null) {
                String item = data.getStringExtra("item");
                int viewId = data.getIntExtra("id", 0);
                data.getIntExtra("position", 0);
                data.getStringArrayListExtra("list");
                if (viewId != 0) {
                    try {
                        ((TextInputEditText) ((TextInputLayout) findViewById(viewId))
                                .findViewById(R.id.edit_value)).setText(item);
                    } catch (Exception e) {}
                }
            }
        } else if (requestCode == 902 && resultCode == RESULT_OK && data != null) {
            // Code 902 carries a currency choice as a position into currencies.
            data.getStringExtra("item");
            int viewId = data.getIntExtra("id", 0);
            int position = data.getIntExtra("position", 0);
            data.getParcelableArrayListExtra("list");
            CurrencyModel model = currencies.get(position);
            getTransaction().setCurrencyModel(model);
            if (viewId == R.id.edit_currency) {
                currencyEdit.setText(model.getName());
                updateConversionVisibility();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Confirming this dialog (code 0) leaves through onPositiveClick.
        if (transaction.isEditable() && expenseChanged) {
            new ActionDialog(this, 0, getString(R.string.message_expense_not_saved), null);
        } else {
            super.onBackPressed();
        }
        CommonUtils.hideKeyboard(this, amountEdit);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // The arrows move one page and stop at either end.
            case R.id.button_left_nav: {
                int currentItem = billViewPager.getCurrentItem();
                if (currentItem != 0) {
                    billViewPager.setCurrentItem(currentItem - 1, true);
                }
                return;
            }
            case R.id.button_right_nav: {
                int currentItem = billViewPager.getCurrentItem();
                if (currentItem != bills.size() - 1) {
                    billViewPager.setCurrentItem(currentItem + 1, true);
                }
                return;
            }
            case R.id.edit_category: {
                // The category picker gets the current category and, when known, the wallet and
                // type ids; its answer arrives under code 116.
                Intent intent = new Intent(activity, SelectCategoryActivity.class);
                intent.putExtra("position", transaction.getCategory());
                if (transaction.getWalletModel() != null) {
                    intent.putExtra("wallet_id", transaction.getWalletModel().getWallet_id());
                }
                if (transaction.getExpenseType() != null) {
                    intent.putExtra("expense_type", transaction.getExpenseType().getId());
                }
                intent.putExtra("selectionId", transaction.getCategory());
                activity.startActivityForResult(intent, 116);
                return;
            }
            case R.id.edit_date:
            case R.id.edit_from:
            case R.id.edit_to:
                showDatePicker(id);
                return;
            case R.id.fl_bills:
            case R.id.image_add_bill: {
                // At most getPosition() bills may be added before submitting; the cropper answers
                // under code 2.
                if (getAttachmentCount() >= getPosition()) {
                    setSearchText("only " + getPosition() + " bills are allowed to upload at once.");
                    return;
                }
                Intent intent = new Intent(activity, ImageCropperActivity.class);
                intent.putExtra("type", "image_bill");
                intent.putExtra("id", "request" + CommonUtils.getCurrentTimeMillis());
                activity.startActivityForResult(intent, 2);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known location is used only with fine or coarse permission. Picking a suggested
        // place keeps the text before its first comma, so "A, B, C" fills in "A".
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return;
        }
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLocation != null) {
            merchantEdit.setAdapter(new PlacesAutocompleteAdapter(this,
                    R.layout.layout_autocomplete_item_dropdown, lastLocation));
            merchantEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String place = (String) parent.getItemAtPosition(position);
                    if (!place.isEmpty()) {
                        merchantEdit.setText(place.split(",")[0]);
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {}

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without a stored "melrodex-cid" the screen closes at once. Otherwise it binds the views,
        // starts the location client, loads the transaction and its bills, shows the approval
        // status and takes wallets, currencies and extra field definitions from the application.
        super.onCreate(savedInstanceState);
        if (prefs.getString("melrodex-cid", null) == null) {
            finish();
            setSearchText(getResources().getString(R.string.User_not_logged_in));
            return;
        }
        setContentView(R.layout.activity_create_expense);
        if (getIntent().hasExtra("report")) {
            // fromReport changes which fields setupViews opens for editing.
            fromReport = true;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        billViewPager = (ViewPager) findViewById(R.id.viewpager_bills);
        addBillButton = (ImageView) findViewById(R.id.image_add_bill);
        expressionKeys = new HashMap<>();
        scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        amountEdit = (TextInputEditText) findViewById(R.id.edit_amount);
        amountLayout = (TextInputLayout) findViewById(R.id.til_amount);
        merchantLayout = (TextInputLayout) findViewById(R.id.til_merchant);
        expenseTypeSpinner = (Spinner) findViewById(R.id.spinner_cash_type);
        walletSpinner = (Spinner) findViewById(R.id.spinner_wallet);
        currencyLayout = (TextInputLayout) findViewById(R.id.til_currency);
        currencyEdit = (TextInputEditText) findViewById(R.id.edit_currency);
        dateLayout = (TextInputLayout) findViewById(R.id.til_date);
        dateEdit = (TextInputEditText) findViewById(R.id.edit_date);
        expressionsLayout = (LinearLayout) findViewById(R.id.ll_expressions);
        categoryLayout = (TextInputLayout) findViewById(R.id.til_category);
        categoryEdit = (TextInputEditText) findViewById(R.id.edit_category);
        descriptionEdit = (TextInputEditText) findViewById(R.id.edit_description);
        billsFrame = (FrameLayout) findViewById(R.id.fl_bills);
        conversionLayout = (TextInputLayout) findViewById(R.id.til_conversion_amount);
        conversionEdit = (TextInputEditText) findViewById(R.id.edit_conversion_amount);
        statusText = (TextView) findViewById(R.id.text_status);
        multiDayCheckBox = (CheckBox) findViewById(R.id.check_multiday);
        final LinearLayout multiDayLayout = (LinearLayout) findViewById(R.id.ll_multi_day);
        multiDayFromEdit = (TextInputEditText) findViewById(R.id.edit_from);
        multiDayToEdit = (TextInputEditText) findViewById(R.id.edit_to);
        merchantEdit = (AutoCompleteTextView) findViewById(R.id.edit_merchant);
        // Merchant suggestions start after four characters.
        merchantEdit.setThreshold(4);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_loading);
        cityAutoComplete = (AutoCompleteLoading) findViewById(R.id.autocomplete_city);
        cityAutoComplete.setLoadingIndicator(progressBar);
        requestLocationPermission();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
        googleApiClient.connect();
        if (getIntent().hasExtra("admin")) {
            // The "admin" extra turns on admin view, which locks the form and hides the done,
            // delete and split items.
            adminView = getIntent().getBooleanExtra("admin", false);
            getSupportActionBar().setTitle("Expense");
        }
        // On a fresh start, the transaction comes from the intent and its full details are
        // reloaded under code 119, which leads on to setupViews. On restore, the transaction and
        // bills come from the bundle and the details are reloaded the same way.
        if (savedInstanceState == null) {
            bills = new ArrayList<>();
            if (getIntent().hasExtra("transaction")) {
                transaction = (TransactionModelNew) getIntent().getParcelableExtra("transaction");
                attachImage = getIntent().getBooleanExtra("attach_image", false);
                try {
                    // Cancels the notification whose id came with the intent.
                    int notificationId = getIntent().getIntExtra("id", 0);
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId);
                } catch (Exception e) {}
                initialAmount = transaction.getCurrency_amount();
                new TransactionByIdRequest(this, 119, transaction.getTxn_id());
                try {
                    // Bills already on the server come from the JSON array in bill_urls and are
                    // marked synced.
                    JSONArray billUrls = new JSONArray(transaction.getBill_urls());
                    if (billUrls.length() > 0) {
                        for (int i = 0; i < billUrls.length(); i++) {
                            BillModel bill = new BillModel();
                            bill.setSync(true);
                            bill.setUrl(billUrls.getString(i));
                            bills.add(bill);
                        }
                    }
                } catch (JSONException e) {}
                updateBillPages();
                // With attachImage the cropper opens right away; its image comes back under code
                // 2.
                if (attachImage) {
                    Intent intent = new Intent(activity, ImageCropperActivity.class);
                    intent.putExtra("type", "image_bill");
                    intent.putExtra("id", "request" + CommonUtils.getCurrentTimeMillis());
                    activity.startActivityForResult(intent, 2);
                }
            }
        } else {
            transaction = (TransactionModelNew) savedInstanceState.getParcelable("transaction");
            initialAmount = transaction.getCurrency_amount();
            bills = savedInstanceState.getParcelableArrayList("bills");
            new TransactionByIdRequest(this, 119, transaction.getTxn_id());
        }
        try {
            // The approval status JSON gives the name and an optional color_code for a 10 px dot;
            // without a colour the dot is grey. A parse failure leaves the status view as the
            // layout defines it.
            JSONObject status = new JSONObject(transaction.getApproval_status());
            statusText.setText(status.getString("name"));
            statusText.setVisibility(View.VISIBLE);
            String colorCode = CommonUtils.getString(status, "color_code");
            if (colorCode != null && !colorCode.isEmpty()) {
                int color = Color.parseColor(colorCode);
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                drawable.setIntrinsicHeight(10);
                drawable.setIntrinsicWidth(10);
                drawable.getPaint().setColor(color);
                statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            } else {
                ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
                drawable.setIntrinsicHeight(10);
                drawable.setIntrinsicWidth(10);
                drawable.getPaint().setColor(getResources().getColor(R.color.hint_grey));
                statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            }
            statusText.setCompoundDrawablePadding(5);
        } catch (Exception e) {}
        wallets = ((MelrodexApplication) getApplication()).getWallets();
        // Position 0 becomes the placeholder that submitExpense treats as no wallet.
        wallets.add(0, new WalletModel(getString(R.string.hint_select_wallet)));
        currencies = ((MelrodexApplication) getApplication()).getOrgCurrencies();
        extraFields = ((MelrodexApplication) getApplication()).getExtraFields();
        currencyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditExpenseActivity.this, SelectParcelableActivity.class);
                intent.putParcelableArrayListExtra("list", currencies);
                intent.putExtra("value", currencyEdit.getText().toString());
                intent.putExtra("id", R.id.edit_currency);
                // The currency picker answers under code 902.
                startActivityForResult(intent, 902);
            }
        });
        dateEdit.setOnClickListener(this);
        categoryEdit.setOnClickListener(this);
        jexlEngine = new JexlEngine();
        // DecimalDigitsFilter(8, 2) is set on both amount fields.
        amountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        conversionEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        multiDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Unticking hides the range and clears both ends, so submitExpense drops any saved
                // range.
                if (isChecked) {
                    multiDayLayout.setVisibility(View.VISIBLE);
                } else {
                    multiDayLayout.setVisibility(View.GONE);
                    multiDayFromEdit.setText("");
                    multiDayToEdit.setText("");
                    multiDayFrom = null;
                    multiDayTo = null;
                }
            }
        });
        multiDayFromEdit.setOnClickListener(this);
        multiDayToEdit.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows done for an editable transaction outside admin view, delete for a removable
        // non-card one, and split only when splitable is also true; invalidateOptionsMenu rebuilds
        // the menu when these change.
        try {
            getMenuInflater().inflate(R.menu.menu_edit_cash_expense, menu);
            MenuItem doneItem = menu.findItem(R.id.action_done);
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            MenuItem splitItem = menu.findItem(R.id.action_split);
            if (transaction.isEditable() && !adminView) {
                doneItem.setVisible(true);
            } else {
                doneItem.setVisible(false);
            }
            if (transaction.isRemovable() && !adminView && !transaction.isCardExpense()) {
                deleteItem.setVisible(true);
            } else {
                deleteItem.setVisible(false);
            }
            if (transaction.isSplitable() && !adminView && splitable) {
                splitItem.setVisible(true);
            } else {
                splitItem.setVisible(false);
            }
            // The done item is also hidden while doneVisible is false.
            if (!doneVisible) {
                doneItem.setVisible(false);
            } else {
                doneItem.setVisible(transaction.isEditable() && !adminView);
            }
        } catch (Exception e) {}
        return true;
    }

    @Override
    public void onExpenseChanged(View view) {
        expenseChanged = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Delete first asks for confirmation (code 89); split opens the split screen, whose answer
        // comes back under code 83.
        if (itemId == R.id.action_delete) {
            new ActionDialog(this, 89, getResources().getString(R.string.hint_delete_confirm), false);
        } else if (itemId == R.id.action_done) {
            submitExpense();
        } else if (itemId == R.id.action_split) {
            Intent intent = new Intent(this, SplitTransactionActivity.class);
            intent.putExtra("transaction", transaction);
            startActivityForResult(intent, 83);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for fine location is checked, and a denial shows a snackbar. When it is
        // granted, or the result is empty, the client is rebuilt so onConnected runs again with
        // the permission.
        if (permissions.length > 0) {
            if (!permissions[0].equals("android.permission.ACCESS_FINE_LOCATION")) {
                return;
            }
            if (grantResults[0] != 0) {
                showSnackbarWithAction(merchantEdit, "Need location permission to auto generate merchant", Snackbar.LENGTH_INDEFINITE,
                        R.color.error_color, R.string.hint_app);
                return;
            }
        }
        if (googleApiClient != null) {
            // The old client is disconnected before a new one replaces it.
            googleApiClient.disconnect();
        }
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
        googleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackScreen(EditExpenseActivity.class.getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Releases the location client before the activity goes away.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The transaction and bills saved here are read back in onCreate on restore.
        bundle.putParcelable("transaction", transaction);
        bundle.putParcelableArrayList("bills", bills);
    }

    // Merges the values of the extra field fragment with the given tag into the collected values
    public String[] collectFragmentValues(String tag, String[] values) {
        // A fragment returns four entries: 0 is null when its input is invalid, 1 a JSON object of
        // values, and 2 and 3 JSON array strings. A missing fragment, or one without fields,
        // leaves values unchanged.
        final ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            String[] fragmentValues = fragment.collectFieldValues();
            if (fragment.hasFields()) {
                // An invalid fragment blocks the submit and scrolls to itself if it is the first
                // failure.
                if (fragmentValues != null && fragmentValues[0] == null) {
                    if (inputValid && fragment.rootView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, fragment.getViewOffset());
                            }
                        });
                    }
                    inputValid = false;
                }
                if (inputValid) {
                    // Merges into the accumulated array in place: object keys are copied over,
                    // with the fragment winning on a shared key, and array items are appended.
                    // With [c, {"1":"a"}, null, null] and a fragment giving [d, {"2":"b"}, "[x]",
                    // null], the result is [c, {"1":"a","2":"b"}, "[x]", null].
                    if (values != null) {
                        try {
                            JSONObject object;
                            if (values[1] != null) {
                                object = new JSONObject(values[1]);
                            } else {
                                object = null;
                            }
                            JSONArray secondArray;
                            if (values[2] != null) {
                                secondArray = new JSONArray(values[2]);
                            } else {
                                secondArray = null;
                            }
                            JSONArray thirdArray = null;
                            if (values[3] != null) {
                                thirdArray = new JSONArray(values[3]);
                            }
                            if (fragmentValues != null) {
                                if (fragmentValues[1] != null) {
                                    JSONObject fragmentObject = new JSONObject(fragmentValues[1]);
                                    if (object != null) {
                                        Iterator<String> keys = fragmentObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            object.put(key, fragmentObject.get(key));
                                        }
                                    } else {
                                        object = fragmentObject;
                                    }
                                    values[1] = object.toString();
                                }
                                if (fragmentValues[2] != null) {
                                    JSONArray fragmentArray = new JSONArray(fragmentValues[2]);
                                    if (secondArray != null) {
                                        for (int i = 0; i < fragmentArray.length(); i++) {
                                            secondArray.put(fragmentArray.get(i));
                                        }
                                    } else {
                                        secondArray = fragmentArray;
                                    }
                                    values[2] = secondArray.toString();
                                }
                                if (fragmentValues[3] != null) {
                                    JSONArray fragmentArray = new JSONArray(fragmentValues[3]);
                                    if (thirdArray != null) {
                                        for (int i = 0; i < fragmentArray.length(); i++) {
                                            thirdArray.put(fragmentArray.get(i));
                                        }
                                    } else {
                                        thirdArray = fragmentArray;
                                    }
                                    values[3] = thirdArray.toString();
                                }
                            } else {
                                inputValid = false;
                            }
                        } catch (JSONException e) {}
                    } else if (fragmentValues != null && fragmentValues[0] != null) {
                        // With nothing accumulated yet, the fragment's own entries start the
                        // result.
                        values = new String[]{fragmentValues[0], fragmentValues[1], fragmentValues[2], fragmentValues[3]};
                    }
                }
            }
        }
        return values;
    }

    @Override
    public void onItemChanged(Object result, int requestCode) {
        // Code 39, the submit: on success the updated transaction goes back to the caller and the
        // screen closes; a failed parse leaves it open.
        if (requestCode == 39) {
            ApiResponse response = ((TransactionHolder) result).getResult();
            setSearchText(response.getMessage());
            if (response.getStatusCode() != 200) {
                return;
            }
            try {
                TransactionModelNew updated = TransactionParser.parseTransactionString(
                        new JSONObject(response.getResponseBody()).getString("transaction"));
                Intent intent = new Intent();
                intent.putExtra("transaction", updated);
                setResult(RESULT_OK, intent);
            } catch (JSONException e) {
                return;
            }
            finish();
            return;
        }
        // Code 174, the immediate image upload: on success local bills are marked synced and the
        // result is set, but the screen stays open.
        if (requestCode == 174) {
            ApiResponse response = ((TransactionHolder) result).getResult();
            setSearchText(response.getMessage());
            if (response.getStatusCode() == 200) {
                try {
                    TransactionModelNew updated = TransactionParser.parseTransactionString(
                            new JSONObject(response.getResponseBody()).getString("transaction"));
                    Intent intent = new Intent();
                    intent.putExtra("transaction", updated);
                    setResult(RESULT_OK, intent);
                    for (int i = 0; i < bills.size(); i++) {
                        BillModel bill = bills.get(i);
                        if (!bill.isSync()) {
                            bill.setSync(true);
                        }
                    }
                } catch (JSONException e) {}
            }
            return;
        }
        // Code 49 carries formula field definitions; the detail is the type id, used as the
        // dependency value for dropdown options.
        if (requestCode == 49) {
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() == 200) {
                try {
                    showExpressionFields(response.getExtraFields(), response.getDetail());
                } catch (Exception e) {}
            }
            return;
        }
        // Code 119, the full details: 403 closes with RESULT_CANCELED and other failures are
        // ignored. On success the transaction is replaced and the type (code 21), categories (code
        // 0) and extra fields are requested; a null transaction string closes the screen.
        if (requestCode == 119) {
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() != 200) {
                if (response.getStatusCode() != 403) {
                    return;
                }
                setSearchText(response.getMessage());
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            try {
                JSONObject object = new JSONObject(response.getResponseBody());
                String transactionJson = CommonUtils.getString(object, "transaction");
                if (transactionJson != null) {
                    transaction = TransactionParser.parseTransactionString(transactionJson);
                    splitable = transaction.isSplitable();
                    invalidateOptionsMenu();
                    try {
                        JSONObject txnType = new JSONObject(transaction.getTxn_type());
                        new TransactionTypeRequest(this, expenseTypeRequest, CommonUtils.getString(txnType, "id"));
                    } catch (JSONException e) {}
                    if (transaction.getWalletModel() != null && transaction.getExpenseType() != null) {
                        new CategoryLoader(this, 0, transaction.getWalletModel().getWallet_id(),
                                transaction.getExpenseType().getId());
                    }
                    // With no cached definitions, done is hidden until the code 31 answer arrives.
                    if (extraFields != null && extraFields.size() > 0) {
                        setupExtraFields();
                    } else {
                        doneVisible = false;
                        invalidateOptionsMenu();
                        fetchExtraFields();
                    }
                    // Saved extra field values are kept for the fragments and formula fields to
                    // read later; a body without "extra_field" throws and returns after the steps
                    // above have run.
                    transaction.setExtra_field(object.getString("extra_field"));
                    return;
                }
            } catch (JSONException e) {
                return;
            }
            finish();
            return;
        }
        if (requestCode == 70) {
            // Code 70, a server-side bill delete.
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() == 200) {
                // This relies on deletingBillPosition still pointing at the bill chosen in
                // setPosition.
                bills.remove(deletingBillPosition);
                updateBillPages();
                try {
                    TransactionModelNew updated = TransactionParser.parseTransactionString(
                            new JSONObject(((ApiResponse) result).getResponseBody()).getString("transaction"));
                    Intent intent = new Intent();
                    intent.putExtra("transaction", updated);
                    setResult(RESULT_OK, intent);
                } catch (JSONException e) {}
            }
            showSnackbar(amountEdit, response.getMessage(), Snackbar.LENGTH_SHORT);
            return;
        }
        if (requestCode == 84) {
            // Code 84, the split: the raw body and a "splits" flag go back to the caller.
            ApiResponse response = (ApiResponse) result;
            setSearchText(response.getMessage());
            if (response.getStatusCode() != 200) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("transaction", response.getResponseBody());
            intent.putExtra("splits", "true");
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        if (requestCode == 88) {
            // Code 88, the delete: the bank SMS record for the deleted id is unfiled before
            // closing.
            ApiResponse response = (ApiResponse) result;
            setSearchText(response.getMessage());
            if (response.getStatusCode() != 200) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("delete", "true");
            if (deleteTxnId != null) {
                new BankSmsDao(this).unfileExpense(deleteTxnId);
            }
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        // Category loader answers (code 0) need no handling here.
        if (requestCode == 0) {
            return;
        }
        if (requestCode == expenseTypeRequest) {
            // Code 21, the type details: decides multi-day, fills the form and reloads currencies.
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() == 200) {
                try {
                    multiDayAllowed = CommonUtils.getBoolean(
                            new JSONObject(response.getResponseBody()).getJSONObject("transaction_type"), "allow_multi_day_txn");
                } catch (Exception e) {}
            }
            setupViews();
            if (getTransaction() != null) {
                try {
                    new OrgCurrencyLoader(this, 30,
                            getTransaction().getExpenseType() == null ? "" : getTransaction().getExpenseType().getId(),
                            getTransaction().getWalletModel() != null ? getTransaction().getWalletModel().getWallet_id() : "");
                } catch (Exception e) {}
            }
            // Change tracking starts after the form has been filled
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    amountEdit.addTextChangedListener(new ExpenseTextWatcher(EditExpenseActivity.this,
                            amountEdit, getTransaction()));
                    conversionEdit.addTextChangedListener(new ExpenseTextWatcher(EditExpenseActivity.this,
                            conversionEdit, getTransaction()));
                    merchantEdit.addTextChangedListener(new ExpenseTextWatcher(EditExpenseActivity.this,
                            merchantEdit, getTransaction()));
                    descriptionEdit.addTextChangedListener(new ExpenseTextWatcher(null, descriptionEdit,
                            getTransaction()));
                }
            }, 1000L);
            // Saved values are loaded into the tagged fragments after a delay, by which the
            // fragments committed in setupViews can be found by tag; the category and city
            // fragments first get their fields for the saved category and city.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (transaction.getExtra_field() != null) {
                        ExtraFieldsFragment typeFragment = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag("txn_type");
                        if (typeFragment != null) {
                            typeFragment.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            typeFragment.setFieldsEnabled(transaction.isEditable() && !adminView);
                        }
                        ExtraFieldsFragment categoryFragment = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag("category");
                        if (categoryFragment != null) {
                            String categoryId = transaction.getCategoryId(EditExpenseActivity.this);
                            if (categoryId != null) {
                                if (extraFieldsMap != null) {
                                    ArrayList<ExtraFieldModel> fields = extraFieldsMap.get("category");
                                    updateExtraFieldsFragment(R.id.ll_ef_category, "category", categoryId, fields);
                                }
                            }
                            categoryFragment.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            categoryFragment.setFieldsEnabled(transaction.isEditable() && !adminView);
                        }
                        ExtraFieldsFragment cityFragment = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag("city");
                        if (cityFragment != null) {
                            String city = transaction.getCity();
                            if (city != null) {
                                if (extraFieldsMap != null) {
                                    ArrayList<ExtraFieldModel> fields = extraFieldsMap.get("city");
                                    updateExtraFieldsFragment(R.id.ll_ef_city, "city", city, fields);
                                }
                            }
                            cityFragment.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            cityFragment.setFieldsEnabled(transaction.isEditable() && !adminView);
                        }
                        ExtraFieldsFragment extraFragment = (ExtraFieldsFragment) getSupportFragmentManager()
                                .findFragmentByTag("extra");
                        if (extraFragment != null) {
                            extraFragment.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            extraFragment.setFieldsEnabled(transaction.isEditable() && !adminView);
                        }
                    }
                }
            }, 500L);
            return;
        }
        if (requestCode == 31) {
            // Code 31: definitions fetched; done reappears, and the extra field card is built when
            // there are definitions.
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() == 200) {
                try {
                    doneVisible = true;
                    invalidateOptionsMenu();
                    ArrayList<ExtraFieldModel> fields = response.getExtraFields();
                    extraFields = fields;
                    if (fields != null && fields.size() > 0) {
                        setupExtraFields();
                    }
                } catch (Exception e) {}
            }
            return;
        }
        if (requestCode == 30) {
            // Code 30: the organisation currencies replace the list's contents in place, and the
            // default currency is applied.
            ApiResponse response = (ApiResponse) result;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject object = new JSONObject(response.getResponseBody());
                    JSONArray currencyList = object.getJSONArray("currency_list");
                    JSONObject orgCurrency = object.getJSONObject("org_currency");
                    currencies.clear();
                    currencies.addAll(CurrencyModel.getOrgCurrencyList(currencyList, orgCurrency));
                    setDefaultCurrency();
                } catch (JSONException e) {}
            }
        }
    }

    /**
     * The transaction shown; replaced by the code 119 answer.
     */
    public TransactionModelNew getTransaction() {
        return transaction;
    }

    @Override
    public void onPositiveClickAt(int from, int to) {}
}
