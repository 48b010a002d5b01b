/*
 * Lets a user view, edit, save or remove bills from an existing expense transaction, with editable
 * fields set by the intent's mode flags. onCreate reads intent extras and either takes wallets,
 * extra fields and expense types from the application object or requests them; each asynchronous
 * result comes back through onItemChanged under an integer code. The code 119 response replaces
 * the transaction with the server copy and requests its transaction type, and that response runs
 * setupForm and later attaches change watchers and fills the tagged ExtraFieldsFragments. Expense
 * types carrying an expression render extra fields into ll_expressions, and their values feed a
 * JEXL expression that fills the amount. saveExpense validates every section, merges fragment
 * answers and submits the transaction, whose code 39 response finishes the screen with the saved
 * copy.
 */
package com.melrodex.android.v2.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.BillPagerAdapter;
import com.melrodex.android.v2.adapters.CityAutoCompleteAdapter;
import com.melrodex.android.v2.adapters.ExpenseTypeSpinnerAdapter;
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
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.ExpenseTextWatcher;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.category.CategoryLoader;
import app.category.TransactionHolder;
import app.request.AttachmentDelete;
import app.request.DeleteTransactionTask;
import app.request.ExtraFieldLoader;
import app.request.TransactionByIdRequest;
import app.request.TransactionEditListener;
import app.request.TransactionSubmitter;
import app.request.TransactionTypeRequest;
import app.request.WalletListFetcher;
import api.parser.TransactionParser;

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
 * Dispatches every background request result through onItemChanged by its request code, receives
 * picked dates and times through the TagListener methods, and receives dialog, bill-pager and
 * fragment callbacks through the other interfaces, all sharing the transaction field and the view
 * references below.
 */
public class EditTaExpenseActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener, TagListener, ExpenseTextWatcher.ExpenseChangeListener, ActionDialog.DialogActivityListener, PositionHolder, ExtraFieldsFragment.DependentFieldListener {

    /**
     * saveExpense treats index 0 as no wallet chosen; the code 32 response inserts a placeholder
     * entry at that index.
     */
    public Spinner walletSpinner;
    private AutoCompleteTextView merchantEdit;
    public Spinner cashTypeSpinner;
    private TextInputEditText amountEdit;
    private TextInputEditText conversionAmountEdit;
    private TextInputLayout amountLayout;
    private TextInputLayout conversionLayout;
    private TextInputLayout merchantLayout;
    public TextInputLayout currencyLayout;
    public TextInputEditText currencyEdit;
    public TextInputLayout dateLayout;
    public TextInputEditText dateEdit;
    public TextInputLayout categoryLayout;
    public TextInputEditText categoryEdit;
    public TextInputEditText descriptionEdit;
    private AutoCompleteTextView cityEdit;
    private CheckBox multiDayCheck;
    private TextInputEditText multiDayFromEdit, multiDayToEdit;
    public LinearLayout expressionsLayout;
    /**
     * Comes from the application object for the signed-in user, or is filled in place by the code
     * 32 response; WalletSpinnerAdapter wraps this same list, so it is mutated rather than
     * replaced after setupForm.
     */
    public ArrayList<WalletModel> wallets;
    /**
     * Holds both kinds of bill: synced ones built from the transaction's bill_urls, and unsynced
     * ones whose url is a local file path from the cropper; only unsynced entries are uploaded on
     * save.
     */
    public ArrayList<BillModel> bills;
    /**
     * setupForm may append the transaction's own type when it is absent, and the type spinner's
     * positions index straight into this list.
     */
    public ArrayList<ExpenseType> expenseTypes = new ArrayList<>();
    /**
     * Filled only by the code 27 response; the type spinner's adapter is built over expenseTypes,
     * not this list.
     */
    public ArrayList<ExpenseType> fetchedExpenseTypes = new ArrayList<>();
    public ArrayList<CurrencyModel> currencies = new ArrayList<CurrencyModel>();
    /**
     * Counts bills added in this session, raised in onActivityResult and lowered when an unsynced
     * bill is removed; onClick compares it with getPosition() before opening the cropper.
     */
    public int billCount = 0;
    ExpenseTypeSpinnerAdapter expenseTypeAdapter;
    private String userId;
    /**
     * Working copy of the transaction's currency_amount that applyExpenseType and
     * populateExtraFieldValues write back into the amount field.
     */
    private String currencyAmount = "";
    /**
     * Set from trf_id when present, else report_id, and passed to TransactionSubmitter together
     * with the flow flag below.
     */
    private String referenceId = null;
    String endDate;
    private TransactionModelNew transaction;
    /**
     * Set by onExpenseChanged from the ExpenseTextWatcher instances; onBackPressed then asks for
     * confirmation before leaving in edit modes.
     */
    private boolean expenseChanged;
    WalletSpinnerAdapter walletAdapter;
    private ViewPager billPager;
    BillPagerAdapter billAdapter;
    boolean isTrfFlow = false;
    /**
     * Index of the synced bill whose server delete is in flight; the code 70 response removes that
     * index from bills.
     */
    int pendingBillIndex;
    /**
     * Read from the incoming transaction and copied onto the parsed transaction returned after a
     * save, because the server copy replaces the local one.
     */
    boolean takeAction;
    JexlEngine jexlEngine;
    /**
     * Compiled JEXL expression used for the amount; updateExpressionAmount may swap in a copy with
     * a day count substituted, then recompiles this from expressionText.
     */
    Expression expression;
    /**
     * Source text of the current formula, kept so that a day-substituted expression can be rebuilt
     * from the original after each evaluation.
     */
    String expressionText;
    /**
     * Ids of every variable referenced by any expense type's expression; collectDependentIds
     * appends without clearing, so each call adds the ids again.
     */
    public JSONArray expressionIds;
    /**
     * Maps an extra field id to the variable name it has in the formula; filled by
     * applyExpenseType and read by createExtraFieldView so each field's model carries its JEXL
     * key.
     */
    private HashMap<String, String> fieldKeys;
    private int txnTypeRequestCode = 21;
    private boolean isAdmin;
    private ImageView addBillButton;
    private FrameLayout billsFrame;
    public NestedScrollView scrollView;
    TextView statusText;
    /**
     * Formatted from and to values for a multi-day expense, set by onTagRemoved; null means not
     * picked, which saveExpense reports as a missing field while the check box is ticked.
     */
    String multiDayFrom, multiDayTo;
    /**
     * Comes from the transaction type response; when true the multi-day box stays visible even for
     * expense types that are not multi-day.
     */
    boolean multiDayAllowed;

    public TransactionModelNew getTransaction() {
        return transaction;
    }
    /**
     * Set only by the presence of the Edit and EditALL intent extras; together with isAdmin they
     * decide which inputs are enabled and whether the done action shows.
     */
    private boolean isEditAll, isEditMode;

    /**
     * startDate and endDate are fields, so a date read in one updateExpressionAmount call stays
     * until both are present and the substitution resets them to null.
     */
    String startDate;
    /**
     * Built by addExtraFieldsLayout; the code reads the lists under txn_type, expression,
     * extraField, city and category, and stays null until the code 119 response finds extra
     * fields.
     */
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsMap;
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    /**
     * Shared by saveExpense and mergeFragmentAnswers; saveExpense resets it first, and
     * mergeFragmentAnswers only scrolls to its fragment while it is still true, so only the first
     * failing section is scrolled to.
     */
    boolean isValid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_expense);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CategoryLoader.getInstance(getApplication());

        // userId must be present: it is compared with the stored id and handed to every loader for
        // that user.
        userId = getIntent().getStringExtra("user_id");

        // A trf_id extra switches to the trf flow, which submits with flow value 2 instead of 1.
        if (getIntent().hasExtra("trf_id")) {
            referenceId = getIntent().getStringExtra("trf_id");
            isTrfFlow = true;
        } else {
            referenceId = getIntent().getStringExtra("report_id");
            isTrfFlow = false;
        }

        wallets = new ArrayList<WalletModel>();
        // For the signed-in user the cached lists from the application object are used and the
        // transaction is fetched right away; for another user the extra fields (code 31) and
        // wallets (code 32) are requested, and the transaction fetch waits for the code 31
        // response.
        if (userId.equals(prefs.getString("melrodex_id", ""))) {
            wallets = ((MelrodexApplication) getApplication()).getWallets();
            extraFields = ((MelrodexApplication) getApplication()).getExtraFields();
            expenseTypes = ((MelrodexApplication) getApplication()).getExpenseTypes();
        } else {
            new ExtraFieldLoader(this, "transaction", 31, userId);
            expenseTypes = ((MelrodexApplication) getApplication()).getExpenseTypes();
            new WalletListFetcher(this, userId, 32);
        }

        expressionIds = new JSONArray();
        billPager = findViewById(R.id.viewpager_bills);
        addBillButton = findViewById(R.id.image_add_bill);
        fieldKeys = new HashMap<>();
        scrollView = findViewById(R.id.scrollView);
        amountEdit = findViewById(R.id.edit_amount);
        amountLayout = findViewById(R.id.til_amount);
        merchantLayout = findViewById(R.id.til_merchant);
        merchantEdit = findViewById(R.id.edit_merchant);
        cashTypeSpinner = findViewById(R.id.spinner_cash_type);
        walletSpinner = findViewById(R.id.spinner_wallet);
        currencyLayout = findViewById(R.id.til_currency);
        currencyEdit = findViewById(R.id.edit_currency);
        dateLayout = findViewById(R.id.til_date);
        dateEdit = findViewById(R.id.edit_date);
        expressionsLayout = findViewById(R.id.ll_expressions);
        categoryLayout = findViewById(R.id.til_category);
        categoryEdit = findViewById(R.id.edit_category);
        descriptionEdit = findViewById(R.id.edit_description);
        cityEdit = findViewById(R.id.autocomplete_city);
        conversionLayout = findViewById(R.id.til_conversion_amount);
        conversionAmountEdit = findViewById(R.id.edit_conversion_amount);
        multiDayCheck = findViewById(R.id.check_multiday);
        LinearLayout multiDayLayout = findViewById(R.id.ll_multi_day);
        multiDayFromEdit = findViewById(R.id.edit_from);
        multiDayToEdit = findViewById(R.id.edit_to);
        statusText = findViewById(R.id.text_status);
        billsFrame = findViewById(R.id.fl_bills);

        // An admin sees the screen with every field locked and no bill adding, whatever the edit
        // flags say.
        if (getIntent().hasExtra("admin")) {
            isAdmin = getIntent().getBooleanExtra("admin", false);
            getSupportActionBar().setTitle("Expense");
        }

        if (getIntent().hasExtra("Edit")) {
            isEditMode = true;
        }

        if (getIntent().hasExtra("EditALL")) {
            isEditAll = true;
        }


        // On a fresh start the bill list is rebuilt from the transaction's bill_urls JSON array,
        // each url becoming a synced BillModel; a malformed array leaves the list empty.
        if (savedInstanceState == null) {
            bills = new ArrayList<>();
            if (getIntent().hasExtra("transaction")) {
                transaction = getIntent().getParcelableExtra("transaction");
                // Only the signed-in user's path fetches here; the other path fetches from the
                // code 31 response.
                if (userId.equals(prefs.getString("melrodex_id", "")))
                    new TransactionByIdRequest(this, 119, transaction.getTxn_id());
                takeAction = transaction.isTakeAction();
                try {
                    JSONArray bill_urls = new JSONArray(transaction.getBill_urls());
                    if (bill_urls.length() > 0) {
                        for (int i=0; i<bill_urls.length(); i++) {
                            BillModel billModel = new BillModel();
                            billModel.setSync(true);
                            billModel.setUrl(bill_urls.getString(i));
                            bills.add(billModel);
                        }
                    }
                } catch (JSONException jsonException) {}
            }
        } else {
            // After recreation the saved transaction and bill list are restored instead of reading
            // the intent.
            transaction = savedInstanceState.getParcelable("transaction");
            bills = savedInstanceState.getParcelableArrayList("bills");
            if (userId.equals(prefs.getString("melrodex_id", "")))
                new TransactionByIdRequest(this, 119, transaction.getTxn_id());
        }


        try {
            // approval_status is a JSON object with name and color_code; the name is shown before
            // the colour is parsed, so a bad colour string leaves the text visible without its
            // dot, while a missing or malformed status leaves the text hidden.
            JSONObject status = new JSONObject(transaction.getApproval_status());
            statusText.setText(status.getString("name"));
            statusText.setVisibility(View.VISIBLE);
            String colorCode = MelrodexUtils.getJsonString(status,"color_code");
            // A missing or empty colour code falls back to the hint grey dot; both branches build
            // the same 10 by 10 oval and differ only in its colour.
            if (colorCode != null && !colorCode.isEmpty()) {
                int color = Color.parseColor(colorCode);
                ShapeDrawable statusDot = new ShapeDrawable(new OvalShape());
                statusDot.setIntrinsicHeight(10);
                statusDot.setIntrinsicWidth(10);
                statusDot.getPaint().setColor(color);
                statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(statusDot, null, null, null);
            } else {
                ShapeDrawable statusDot = new ShapeDrawable(new OvalShape());
                statusDot.setIntrinsicHeight(10);
                statusDot.setIntrinsicWidth(10);
                statusDot.getPaint().setColor(getResources().getColor(R.color.hint_grey));
                statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(statusDot, null, null, null);
            }
            statusText.setCompoundDrawablePadding(5);
        } catch (Exception exception) {}

        // The org currencies list is what the currency picker shows, and the code 902 result
        // indexes back into this same list by position.
        currencies = ((MelrodexApplication) getApplication()).getOrgCurrencies();
        currencyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker returns under request code 902 with the chosen position and this
                // field's view id.
                Intent i = new Intent(EditTaExpenseActivity.this, SelectParcelableActivity.class);
                i.putParcelableArrayListExtra("list", currencies);
                i.putExtra("value", currencyEdit.getText().toString());
                i.putExtra("id", R.id.edit_currency);
                startActivityForResult(i, 902);
            }
        });

        dateEdit.setOnClickListener(this);
        categoryEdit.setOnClickListener(this);
        jexlEngine = new JexlEngine();
        // The amount and conversion inputs share the same decimal filter, and number extra fields
        // use it too.
        amountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        conversionAmountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        // Unticking hides the date range and clears both texts and both stored values, so
        // saveExpense then writes null dates to the transaction.
        multiDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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

    /**
     * Fills the views in ll_expressions from the transaction's extra_field JSON, nested as
     * extra_fields, then the transaction id, then one object per field with field_id and
     * field_value, matching each entry to a view through the field id of the ExtraFieldModel in
     * its tag.
     */
    private void populateExtraFieldValues() {
        // Captured before any field is filled, because each setText below fires the fields'
        // watchers, which recompute and overwrite the amount.
        currencyAmount = transaction.getCurrency_amount();
        try {
            if (transaction.getExtra_field() != null) {
                JSONObject extraFields = new JSONObject(transaction.getExtra_field());
                // A missing extra_fields key or transaction id entry throws and skips all filling,
                // but the amount is still restored after the try block.
                extraFields = extraFields.getJSONObject("extra_fields");
                extraFields = extraFields.getJSONObject(transaction.getTxn_id());
                Iterator<String> keys = extraFields.keys();
                while (keys.hasNext()) {
                    String parent = keys.next();
                    LinearLayout expressionLayout = findViewById(R.id.ll_expressions);

                    JSONObject fieldObject = extraFields.getJSONObject(parent);
                    int childCount = expressionLayout.getChildCount();
                    for (int j = 0; j < childCount; j++) {
                        View extraFieldlayout = expressionLayout.getChildAt(j);
                        ExtraFieldModel extraField = (ExtraFieldModel) extraFieldlayout.getTag();
                        if (extraField.getFieldId().equals(fieldObject.getString("field_id"))) {
                            String nameType = extraField.getNameType();
                            EditText ef;
                            if (nameType.equalsIgnoreCase("text")) {
                                ef = extraFieldlayout.findViewById(R.id.edit_text);
                                ef.setText(fieldObject.getString("field_value"));
                                // Text and date fields follow the transaction's editable flag,
                                // while number and dropdown fields follow the edit modes; a hidden
                                // field is disabled in every case.
                                if (transaction.isEditable() && !extraField.isHidden()) ef.setEnabled(true);
                                else ef.setEnabled(false);
                            } else if (nameType.equalsIgnoreCase("number")) {
                                ef = extraFieldlayout.findViewById(R.id.edit_number);
                                ef.setText(fieldObject.getString("field_value"));
                                if ((isEditAll || isEditMode) && !extraField.isHidden()) ef.setEnabled(true);
                                else ef.setEnabled(false);
                            } else if (nameType.equalsIgnoreCase("date")) {
                                // Date views are found by the field id, because
                                // createExtraFieldView gives the date input that id.
                                ef = extraFieldlayout.findViewById(Integer.valueOf(extraField.getFieldId()));
                                // Keeps only the part before the first space, so a stored date
                                // with a time part shows the date alone.
                                ef.setText(fieldObject.getString("field_value").split(" ")[0]);
                                if (transaction.isEditable() && !extraField.isHidden()) ef.setEnabled(true);
                                else ef.setEnabled(false);
                            } else if (nameType.equalsIgnoreCase("dropdown")) {
                                ef = extraFieldlayout.findViewById(R.id.edit_value);
                                String value = MelrodexUtils.getJsonString(fieldObject, "field_value");
                                ArrayList<String> items = ((ExtraFieldModel) extraFieldlayout.getTag()).getValuesList();
                                if (value != null && !value.isEmpty() && items != null) {
                                    ef.setText(value);
                                    // The tag holds the value's index in the field's list, or -1
                                    // when indexOf finds no match, and is passed to the picker as
                                    // the starting position.
                                    ef.setTag(items.indexOf(value));
                                    updateExpressionAmount();
                                }
                                if (isEditAll || isEditMode) {
                                    if (extraField.isHidden()) ef.setEnabled(false);
                                    else ef.setEnabled(true);
                                } else ef.setEnabled(false);
                            }
                        }
                    }
                }
            }
        } catch (JSONException jsonException) {}
        // Restores the stored amount last, so it wins over any value the expression produced while
        // the fields were being filled.
        amountEdit.setText(currencyAmount);
    }

    /**
     * Validates every section in a fixed order, writes the valid values into the transaction, then
     * submits it with the new bills and the merged extra answers; it returns early once any check
     * has failed, before touching the network.
     */
    private void saveExpense() {
        isValid = true;
        TextInputLayout cityLayout = findViewById(R.id.til_city);
        TextInputLayout multiDayFromLayout = findViewById(R.id.til_from);
        TextInputLayout multiDayToLayout = findViewById(R.id.til_to);
        // Errors from an earlier attempt are cleared first, so only the problems of this attempt
        // are shown.
        merchantLayout.setError("");
        amountLayout.setError("");
        cityLayout.setError(null);
        multiDayFromLayout.setError(null);
        multiDayToLayout.setError(null);
        // Holds the first failing view to scroll to; later checks set it only while isValid is
        // still true, except the conversion checks, which always replace it.
        View focusView;
        try {
            if (!amountEdit.getText().toString().trim().isEmpty()) {
                // Parsed as a double, then rounded by MelrodexUtils.roundOff. Zero and
                // negative values are rejected, but the amount is still written to the
                // transaction.
                double amount = Double.valueOf(amountEdit.getText().toString()) * 1.0;
                amount = MelrodexUtils.roundOff(amount);

                if (amount <= 0) {
                    amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                    isValid = false;
                }

                transaction.setAmount(Double.toString(amount));
                focusView = null;
            } else {
                amountLayout.setError(getResources().getString(R.string.error_field_required));
                focusView = amountLayout;
                isValid = false;
            }
        } catch (NumberFormatException exception) {
            amountLayout.setError(getResources().getString(R.string.invalid_amount));
            focusView = amountLayout;
            isValid = false;
        }

        // isConversionRequired also shows or hides the conversion field; when conversion applies
        // the converted value becomes the transaction amount, otherwise the amount is reset to
        // currency_amount.
        if (isConversionRequired()) {
            try {
                if (!conversionAmountEdit.getText().toString().trim().isEmpty()) {
                    double amount = Double.valueOf(conversionAmountEdit.getText().toString()) * 1.0;
                    amount = MelrodexUtils.roundOff(amount);

                    if (amount <= 0) {
                        conversionLayout.setError(getResources().getString(R.string.amount_cant_be_zero));
                        focusView = conversionLayout;
                        isValid = false;
                    }

                    transaction.setAmount(Double.toString(amount));
                } else {
                    conversionLayout.setError(getResources().getString(R.string.error_field_required));
                    focusView = conversionLayout;
                    isValid = false;
                }
            } catch (NumberFormatException exception) {
                conversionLayout.setError(getResources().getString(R.string.invalid_amount));
                focusView = conversionLayout;
                isValid = false;
            }
        } else {
            transaction.setAmount(transaction.getCurrency_amount());
        }

        if (merchantEdit.getText().toString().trim().isEmpty()) {
            merchantLayout.setError(getResources().getString(R.string.error_merchant_required));
            if (isValid) focusView = merchantLayout;
            isValid = false;
        }

        // Index 0 of the wallet list counts as no wallet chosen.
        if (walletSpinner.getSelectedItemPosition() == 0) {
            setSearchText(getResources().getString(R.string.wallet_required));
            if (isValid) focusView = walletSpinner;
            isValid = false;
        }

        // Picking a suggestion stores the city and emptying the text clears it, so typed text with
        // no picked city is reported, but only when no earlier check has failed.
        if (!cityEdit.getText().toString().isEmpty()) {
            if (transaction.getCity() == null || transaction.getCity().isEmpty()) {
                if (isValid) {
                    cityLayout.setError(getResources().getString(R.string.invalid_city));
                    focusView = !isValid ? focusView : cityLayout;
                    isValid = false;
                }
            }
        }

        // With the box ticked both ends are required; an end that is present is still written even
        // when the other is missing.
        if (multiDayCheck.isChecked()) {
            if (multiDayFrom == null) {
                multiDayFromLayout.setError(getResources().getString(R.string.error_field_required));
                focusView = !isValid ? focusView : multiDayFromLayout;
                isValid = false;
            } else transaction.setMultiDayFrom(multiDayFrom);
            if (multiDayTo == null) {
                multiDayToLayout.setError(getResources().getString(R.string.error_field_required));
                focusView = !isValid ? focusView : multiDayToLayout;
                isValid = false;
            } else transaction.setMultiDayTo(multiDayTo);
        } else {
            transaction.setMultiDayFrom(null);
            transaction.setMultiDayTo(null);
        }

        if (focusView != null) {
            // The offset is the amount block's top plus the field's top; it is posted so the
            // scroll runs after the current pass, once the new error texts are in place.
            final int scrollY = findViewById(R.id.layout_amount).getTop() + focusView.getTop();
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }

        // Slot 0 is "0" when a mandatory question is empty; otherwise slot 1 holds the answers
        // array, or stays null when there are no questions, in which case nothing is written.
        String[] qnaAnswers = collectQuestionAnswers();

        if (qnaAnswers[0].equals("0")) {
            isValid = false;
        } else if (qnaAnswers[1] != null && !qnaAnswers[1].isEmpty()) {
            transaction.setAnswers(qnaAnswers[1]);
        }

        // Starts from null; the first fragment with fields creates a four-slot array, later ones
        // merge their keys into slot 1 and append to slots 2 and 3, so a later fragment's key
        // overrides an earlier one with the same name.
        String[] extraAnswers = null;
        extraAnswers = mergeFragmentAnswers("txn_type", extraAnswers);
        extraAnswers = mergeFragmentAnswers("category", extraAnswers);
        extraAnswers = mergeFragmentAnswers("city", extraAnswers);
        extraAnswers = mergeFragmentAnswers("extra", extraAnswers);
        try {
            JSONObject jsonObject = null;
            // Slot 1 is the merged JSON object of the fragment answers; the expression field
            // values are added to it keyed by field id.
            if (extraAnswers != null && extraAnswers[1] != null) {
                jsonObject = new JSONObject(extraAnswers[1]);
            }
            String[] expressionAnswers = collectExtraFieldAnswers(jsonObject == null ? new JSONObject() : jsonObject);
            // A null result means an empty text, number or date expression field, which fails
            // validation; when no fragment contributed, a fresh array takes its slot 0 from the
            // content type of the last expression field.
            if (expressionAnswers != null) {
                if (extraAnswers == null) {
                    extraAnswers = new String[4];
                    extraAnswers[0] = expressionAnswers[0];
                }
                extraAnswers[1] = expressionAnswers[1];
            } else {
                isValid = false;
            }
        } catch (JSONException jsonException) {}

        // Every check above runs before this return, so all failing fields show their errors at
        // once.
        if (!isValid) return;

        // Synced bills are already stored on the server, so only unsynced local paths are sent.
        ArrayList<String> bill_urls = new ArrayList<>();
        if (bills.size() > 0) {
            for (int i=0; i<bills.size(); i++) {
                BillModel b = bills.get(i);
                if (!b.isSync()) {
                    bill_urls.add(b.getUrl());
                }
            }
        }

        transaction.setPayee_merchant(merchantEdit.getText().toString());

        if (NetworkUtil.isConnected(this)) {
            if (isTrfFlow) {
                // The result arrives in onItemChanged under code 39; flow value 2 marks the trf
                // flow and 1 the report flow.
                new TransactionSubmitter(this, transaction, bill_urls, extraAnswers, 39, referenceId, "2", userId);
            } else new TransactionSubmitter(this, transaction, bill_urls, extraAnswers, 39, referenceId, "1", userId);
        } else {
            showSnackbarWithAction(amountEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
        }
    }

    /**
     * Stores the chosen type on the transaction and switches the amount field between computed and
     * manual entry, depending on whether the type has txn type "3" and a non-empty expression.
     */
    private void applyExpenseType(ExpenseType type) {
        // Refreshed on each call, so the manual branch restores the transaction's own currency
        // amount.
        currencyAmount = transaction.getCurrency_amount();

        if (type != null) {
            getTransaction().setExpenseType(type);
            String expressionText = type.getExpression();
            // The expression JSON holds the formula under "expression" and one object per other
            // key, with the variable's field id and display name.
            if (type.getTxnType().equals("3") && expressionText != null && !expressionText.isEmpty()) {
                // A computed amount is disabled and cleared until the extra fields load and
                // updateExpressionAmount fills it.
                amountEdit.setEnabled(false);
                amountEdit.setText("");
                invalidateOptionsMenu();
                try {
                    JSONObject expression = new JSONObject(expressionText);
                    // A missing formula key gives null and a blank one becomes empty after
                    // trimming; both go to the manual branch below.
                    String exp = MelrodexUtils.getJsonString(expression, "expression");
                    if (exp != null) exp = exp.trim();
                    if (exp != null && !exp.isEmpty()) {
                        // A separate copy is used for the hint, so names can be substituted
                        // without touching the text that is compiled.
                        String fullExp = new String(exp);
                        parseExpression(exp);
                        Iterator<String> iterator = expression.keys();
                        String fieldIds = "";
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (!key.equals("expression")) {
                                JSONObject fieldObject = expression.getJSONObject(key);
                                String fieldId = MelrodexUtils.getJsonString(fieldObject, "id");
                                String name = MelrodexUtils.getJsonString(fieldObject, "name");
                                // Every non-formula key is a variable, and its field id maps back
                                // to it for createExtraFieldView.
                                fieldKeys.put(fieldId, key);

                                // Builds a comma-separated id list, e.g. variables with ids 7 and
                                // 8 give "7,8".
                                if (!(fieldIds == null || fieldIds.equals(""))) fieldIds = fieldIds + "," + fieldId;
                                else fieldIds = fieldId;

                                // Replaces variable keys with display names for the hint, e.g.
                                // formula "x1 * x2" with x1 named Days and x2 named Rate shows as
                                // "Days * Rate".
                                if (name != null) fullExp = fullExp.replace(key, name);
                            }
                        }
                        // Requests the listed fields under code 49; the response goes to
                        // renderExtraFields, which builds the inputs that feed the formula.
                        loadExtraFields(fieldIds, type.getId());
                        // The hint shows the readable formula after the amount label, so the user
                        // sees how the disabled amount is derived.
                        amountLayout.setHint(getString(R.string.hint_amount) + " (" + fullExp + ")");
                    } else {
                        // Same type code with no usable formula: the amount becomes manual again,
                        // editable only in an edit mode.
                        amountLayout.setHint(getString(R.string.hint_amount));
                        amountEdit.setEnabled(isEditMode || isEditAll);
                        expressionsLayout.removeAllViews();

                    }
                } catch (JSONException jsonException) {}
            } else {
                // Any other type is entered by hand: editable only in an edit mode and not for an
                // admin, refilled with the stored amount, and the expression views are removed.
                amountLayout.setHint(getString(R.string.hint_amount));
                amountEdit.setEnabled((isEditMode || isEditAll) && !isAdmin);
                amountEdit.setText(currencyAmount);
                expressionsLayout.removeAllViews();

                transaction.isSplitable();
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Adds an ExtraFieldsFragment whose tag is fieldType, unless one with that tag is already
     * present. mergeFragmentAnswers,
     * refreshExtraFieldFragment and the 500 ms loader all find it by that tag. commit() is
     * asynchronous, so the fragment is not attached immediately.
     */
    private void addExtraFieldFragment(int frameId, String fieldType, ArrayList<ExtraFieldModel> fields) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(fieldType) != null) return;
        ExtraFieldsFragment clefFrag = ExtraFieldsFragment.newInstance(fields, true, true, fieldType);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(frameId, clefFrag, fieldType);
        transaction.commit();
    }

    /**
     * Inflates the extra-field card into ll_parent, groups the fields by where they apply, and
     * attaches the "extra" fragment for the general fields.
     */
    private void addExtraFieldsLayout() {
        LinearLayout layout = findViewById(R.id.ll_parent);
        // Attaching to the root makes the card's fl_parent frame available for the fragment added
        // below.
        getLayoutInflater().inflate(R.layout.layout_cards_extra_fields, layout, true);
        extraFieldsMap = ExtraFieldModel.getNativeDependentMap(extraFields);
        // Runs before the lists are read, so txn_type fields used by any expression formula are
        // already moved to the expression list.
        groupExtraFieldsByType(expenseTypes, extraFieldsMap);
        // Without general fields no "extra" fragment is added, and mergeFragmentAnswers skips that
        // tag.
        ArrayList<ExtraFieldModel> fields = extraFieldsMap.get("extraField");
        if (fields != null) {
            addExtraFieldFragment(R.id.fl_parent, "extra", fields);
        }
    }

    /**
     * Evaluates the formula over the current values of the views in ll_expressions and writes the
     * result into the amount field; each view's variable name is the key stored on its
     * ExtraFieldModel.
     */
    private void updateExpressionAmount() {
        String value = "";
        LinearLayout layout = findViewById(R.id.ll_expressions);
        int count = layout.getChildCount();
        // Built fresh on each call, so a field that is now empty simply drops out of the
        // evaluation.
        JexlContext jexlContext = new MapContext();
        for (int i = 0; i < count; i++) {
            View tiv = layout.getChildAt(i);
            ExtraFieldModel efm = (ExtraFieldModel) tiv.getTag();
            String nameType = efm.getNameType();
            String key = efm.getKey();
            if (nameType.equalsIgnoreCase("text")) {
                EditText editText = ((TextInputLayout) tiv).findViewById(R.id.edit_text);
                value = editText.getText().toString();
                // Values go into the context as strings, not parsed numbers, and empty inputs are
                // left out.
                if (!value.isEmpty()) jexlContext.set(key, value);
            } else if (nameType.equalsIgnoreCase("number")) {
                EditText editText = ((TextInputLayout) tiv).findViewById(R.id.edit_number);
                value = editText.getText().toString();
                if (!value.isEmpty()) jexlContext.set(key, value);
            } else if (nameType.equalsIgnoreCase("dropdown")) {
                EditText editText = tiv.findViewById(R.id.edit_value);
                value = editText.getText().toString();
                // A dropdown value joins the context only when numeric; a non-empty non-numeric
                // choice shows a message and is left out.
                if (!MelrodexUtils.isNumeric(value)) {
                    if (!value.isEmpty())
                        setSearchText(getResources().getString(R.string.invalid_number));
                } else {
                    value = editText.getText().toString();
                    jexlContext.set(key, value);
                }
            } else if (nameType.equalsIgnoreCase("date")) {
                // Date fields are only handled with a compiled formula, whose day term has the
                // form "( from - to ) .days".
                if (expression != null) {
                    // Cuts the formula at " .days", splits on " - ", then strips "( " and " )" to
                    // find the two date variable names; e.g. "( d1 - d2 ) .days * rate" yields d1
                    // and d2.
                    String expressionString = expression.getExpression().split(" .days")[0];
                    String[] dateSplit = expressionString.split(" - ");
                    String[] fromDate = dateSplit[0].split("\\( ");
                    String[] toDate = null;
                    if (dateSplit.length > 1) {
                        toDate = dateSplit[1].split(" \\)");
                    }
                    String fromId = null, toId = null;
                    if (fromDate.length > 1) fromId = fromDate[1];
                    if (toDate != null) toId = toDate[0];

                    // A date field whose key equals the first name fills startDate; every other
                    // date field fills endDate.
                    if (fromId != null && toId != null) {
                        int id = Integer.valueOf(efm.getFieldId());
                        if (key.equals(fromId)) {
                            EditText editText = ((TextInputLayout) tiv).findViewById(id);
                            startDate = editText.getText().toString();
                        } else {
                            EditText editText = ((TextInputLayout) tiv).findViewById(id);
                            endDate = editText.getText().toString();
                        }
                    }

                    // Only with both dates present is the day term replaced by the day count, e.g.
                    // "( d1 - d2 ) .days * rate" becomes that count times rate, then recompiled.
                    if (startDate != null && endDate != null && !startDate.isEmpty() && !endDate.isEmpty()) {
                        long dayDif = MelrodexUtils.getDaysDifference(endDate, startDate, "yyyy-MM-dd");
                        expressionString = expression.getExpression().replace("( " + fromId + " - " + toId + " ) .days", "" + dayDif);
                        expression = jexlEngine.createExpression(expressionString);
                        // Reset so the next call must read both dates again before substituting.
                        startDate = null;
                        endDate = null;
                    }
                }
            }
        }

        try {
            // An evaluation failure, such as a variable missing from the context or a null
            // expression, leaves the amount unchanged.
            Object result = expression.evaluate(jexlContext);
            // Shows at most two decimals and drops trailing zeros, e.g. 7.5 shows as "7.5" and
            // 10.0 as "10".
            DecimalFormat decimalFormat = new DecimalFormat("##.##");
            TextInputEditText editText = findViewById(R.id.edit_amount);
            editText.setText(decimalFormat.format(Float.valueOf(result.toString())));
        } catch (Exception e) {}
        try {
            // Recompiles from the saved text, so the day-substituted formula is used for one
            // evaluation only.
            expression = jexlEngine.createExpression(expressionText);
        } catch (Exception e) {
        }
    }

    /**
     * Applies a new value of field changedId to each expression field that depends on it: id is
     * the new value and selects the matching key in the dependent field's values JSON.
     */
    private void updateDependentFields(String id, String changedId) {
        LinearLayout layout = findViewById(R.id.ll_expressions);
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View tiv = layout.getChildAt(i);
            ExtraFieldModel efm = (ExtraFieldModel) tiv.getTag();
            JSONObject dependentOn = efm.getDependentOn();
            String nameType = efm.getNameType();
            if (dependentOn != null) {
                try {
                    String dependentId = MelrodexUtils.getJsonString(dependentOn, "id");
                    // Only fields whose dependent_on id names the changed field are touched.
                    if (dependentId != null && changedId.equals(dependentId)) {
                        JSONObject categories = new JSONObject(efm.getValueS());
                        Iterator<String> cKeys = categories.keys();
                        while (cKeys.hasNext()) {
                            String subKey = cKeys.next();
                            // Each key of the values JSON is a possible parent value, and only the
                            // key equal to the new value is used.
                            if (subKey.equals(id)) {
                                EditText editText;
                                if (nameType.equalsIgnoreCase("text"))
                                    editText = tiv.findViewById(R.id.edit_text);
                                else if (nameType.equalsIgnoreCase("number"))
                                    editText = tiv.findViewById(R.id.edit_number);
                                else if (nameType.equalsIgnoreCase("dropdown")) {
                                    // For a dropdown the choice list is rebuilt, not the text: the
                                    // keys of the nested object under the parent value, sorted.
                                    editText = tiv.findViewById(R.id.edit_value);
                                    String key = editText.getText().toString();
                                    ArrayList<String> valuesList = efm.getValuesList();
                                    // The field's list is cleared and refilled in place rather
                                    // than replaced.
                                    valuesList.clear();
                                    ArrayList<String> subList = new ArrayList<>();
                                    boolean subExist = false;
                                    if (subKey.equals(id)) {
                                        JSONObject subs = categories.getJSONObject(subKey);
                                        Iterator<String> sKeys = subs.keys();
                                        while (sKeys.hasNext()) {
                                            String sKey = sKeys.next();
                                            subList.add(sKey);
                                        }
                                        subExist = true;
                                    }
                                    if (subExist) {
                                        MelrodexUtils.sortList(subList);
                                        valuesList.addAll(subList);
                                    }
                                    efm.setValuesList(valuesList);
                                    continue;
                                } else continue;

                                // Text and number fields get the value mapped to the parent value
                                // written into them.
                                editText.setText(categories.getString(subKey));
                            }
                        }
                    }
                } catch (JSONException jsonException) {}
            }
        }
    }

    /**
     * Appends the variable ids of every type's formula to expressionIds, skipping types without an
     * expression.
     */
    private void collectDependentIds(ArrayList<ExpenseType> expenseTypes) {
        for (int i=0; i<expenseTypes.size(); i++) {
            String expText = expenseTypes.get(i).getExpression();
            if (expText != null && !expText.isEmpty()) {
                try {
                    JSONObject expJO = new JSONObject(expText);
                    // Throws when the formula key is absent, so types whose expression JSON lacks
                    // it add no ids.
                    expJO.getString("expression");
                    Iterator<String> iterator = expJO.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (!key.equals("expression")) {
                            JSONObject fieldObject = expJO.getJSONObject(key);
                            String fieldId = MelrodexUtils.getJsonString(fieldObject, "id");
                            expressionIds.put(fieldId);
                        }
                    }
                } catch (JSONException jsonException) {}
            }
        }
    }

    /**
     * Moves the txn_type fields used as a variable in any type's formula to the expression list,
     * keeping the rest under txn_type in their original order.
     */
    private void groupExtraFieldsByType(ArrayList<ExpenseType> expenseTypes, HashMap<String, ArrayList<ExtraFieldModel>> fieldsMap) {
        ArrayList<ExtraFieldModel> tfList = fieldsMap.get("txn_type");
        ArrayList<ExtraFieldModel> expList = fieldsMap.get("expression");
        // The expression list is created when absent, so later reads under that key never get
        // null.
        if (expList == null) {
            expList = new ArrayList<>();
            fieldsMap.put("expression", expList);
        }
        if (tfList != null) {
            // The insertion-ordered map keeps the remaining fields in their original order, e.g.
            // fields 5, 6, 7 with 6 used by a formula leave txn_type as 5, 7 and expression as 6.
            LinkedHashMap<String, ExtraFieldModel> ids = new LinkedHashMap<>();
            for (ExtraFieldModel efm : tfList) ids.put(efm.getFieldId(), efm);

            for (int i=0; i<expenseTypes.size(); i++) {
                String expText = expenseTypes.get(i).getExpression();
                if (expText != null && !expText.isEmpty()) {
                    try {
                        JSONObject expJO = new JSONObject(expText);
                        Iterator<String> iterator = expJO.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            if (!key.equals("expression")) {
                                JSONObject fieldObject = expJO.getJSONObject(key);
                                String fieldId = MelrodexUtils.getJsonString(fieldObject, "id");
                                // A field used by several formulas is moved once, since it leaves
                                // the map the first time.
                                if (ids.containsKey(fieldId)) {
                                    expList.add(ids.get(fieldId));
                                    ids.remove(fieldId);
                                }
                            }
                        }
                    } catch (JSONException jsonException) {}
                }
            }

            // The list is refilled in place, so the map entry still points at the same list
            // object.
            tfList.clear();
            for (Map.Entry<String, ExtraFieldModel> entry : ids.entrySet()) tfList.add(entry.getValue());
        }
    }

    /**
     * Adds each expression field's value to answers keyed by field id and returns the content type
     * of the last field plus the resulting JSON; the first empty text, number or date field shows
     * an error and returns null.
     */
    private String[] collectExtraFieldAnswers(JSONObject answers) {
        LinearLayout layout = findViewById(R.id.ll_expressions);
        int childCount = layout.getChildCount();
        String[] answerString = new String[2];
        // With no expression views the result is a null content type and the given object
        // unchanged.
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View frameLayout = layout.getChildAt(i);
                ExtraFieldModel efm = (ExtraFieldModel) frameLayout.getTag();
                String nameType = efm.getNameType();
                String question = null;
                try {
                    if (nameType.equalsIgnoreCase("text")) {
                        TextInputLayout textDD = (TextInputLayout) frameLayout;
                        TextInputEditText editText = textDD.findViewById(R.id.edit_text);
                        question = editText.getText().toString();
                        // Text, number and date fields are always required here, whatever their
                        // mandate flag.
                        if (question.isEmpty()) {
                            textDD.setError(getResources().getString(R.string.error_field_required));
                            return null;
                        } else textDD.setError("");
                        String key = efm.getFieldId();
                        answers.put(key, question);
                    } else if (nameType.equalsIgnoreCase("number")) {
                        TextInputLayout numberDD = (TextInputLayout) frameLayout;
                        TextInputEditText editText = numberDD.findViewById(R.id.edit_number);
                        question = editText.getText().toString();
                        if (question.isEmpty()) {
                            numberDD.setError(getResources().getString(R.string.error_field_required));
                            return null;
                        } else numberDD.setError("");
                        String key = efm.getFieldId();
                        answers.put(key, question);
                    } else if (nameType.equalsIgnoreCase("date")) {
                        TextInputLayout dateDD = (TextInputLayout) frameLayout;

                        // The date input is found by the field id, as createExtraFieldView set it.
                        TextInputEditText editText = dateDD.findViewById(Integer.valueOf(efm.getFieldId()));
                        question = editText.getText().toString();
                        if (question.isEmpty()) {
                            dateDD.setError(getResources().getString(R.string.error_field_required));
                            return null;
                        } else dateDD.setError("");

                        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            // On a parse failure the text is kept as typed; values written by
                            // onTagRemoved are already in yyyy-MM-dd form.
                            question = outFormat.format(outFormat.parse(question));
                        } catch (ParseException e) {}
                        String key = efm.getFieldId();
                        answers.put(key, question);
                    } else if (nameType.equalsIgnoreCase("dropdown")) {
                        TextInputLayout dropdownDD = (TextInputLayout) frameLayout;
                        TextInputEditText editText = dropdownDD.findViewById(R.id.edit_value);
                        String key = efm.getFieldId();
                        String value = editText.getText().toString();
                        answers.put(key, value);
                    }
                } catch (JSONException jsonException) {}
                // Slot 0 takes the content type of the last view only.
                if (i == childCount - 1) {
                    answerString[0] = efm.getContentType();
                }
            }
        }
        answerString[1] = answers.toString();
        return answerString;
    }

    /**
     * The loader runs in the background and reports to onItemChanged under code 49.
     */
    private void loadExtraFields(String ids, String expenseTypeId) {
        new ExtraFieldLoader(this, ids, expenseTypeId, 49, true);
    }

    /**
     * Builds the input for one expression field according to its type and tags it with its model;
     * key is the parent value used to pick a dependent dropdown's choices, and types other than
     * text, number, dropdown and date return null.
     */
    private View createExtraFieldView(ExtraFieldModel extraField, String key) throws JSONException {
        View view = null;
        LayoutInflater inflater = getLayoutInflater();
        // The model's key is its variable name in the formula, which updateExpressionAmount uses
        // in the JEXL context.
        extraField.setKey(fieldKeys.get(extraField.getFieldId()));
        String nameType = extraField.getNameType();
        if (nameType.equalsIgnoreCase("text")) {
            view = inflater.inflate(R.layout.edittext, null);
            TextInputLayout extraFieldLayout = view.findViewById(R.id.til);
            EditText ef = view.findViewById(R.id.edit_text);
            // Text and number inputs start editable in an edit mode only; populateExtraFieldValues
            // may change that once values are loaded.
            if (isEditMode || isEditAll) ef.setEnabled(true);
            else ef.setEnabled(false);
            String required = "";
            if (extraField.isMandate()) required = "*";
            extraFieldLayout.setHint(extraField.getName() + required);
            ef.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateExpressionAmount();
                }
            });
        } else if (nameType.equalsIgnoreCase("number")) {
            view = inflater.inflate(R.layout.edittext_number, null);
            TextInputLayout extraFieldLayout = view.findViewById(R.id.til);
            TextInputEditText ef = view.findViewById(R.id.edit_number);
            if (isEditMode || isEditAll) ef.setEnabled(true);
            else ef.setEnabled(false);
            String required = "";
            if (extraField.isMandate()) required = "*";
            extraFieldLayout.setHint(extraField.getName() + required);
            ef.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateExpressionAmount();
                }
            });
            ef.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        } else if (nameType.equalsIgnoreCase("dropdown")) {
            view = inflater.inflate(R.layout.layout_search_dd, null);
            TextInputLayout extraFieldLayout = view.findViewById(R.id.til);
            TextInputEditText dd = view.findViewById(R.id.edit_value);
            // The dropdown's root view gets the field id as its view id, so the code 901 result
            // can find this layout by that id.
            int i = Integer.valueOf(extraField.getFieldId());
            view.setId(i);
            String required = "";
            if (extraField.isMandate()) required = "*";
            extraFieldLayout.setHint(extraField.getName() + required);
            // -1 means nothing picked yet and is passed to the picker as the starting position.
            dd.setTag(-1);
            ArrayList<String> items = new ArrayList<>();
            JSONObject categories = new JSONObject(extraField.getValueS());
            Iterator<String> cKeys = categories.keys();
            // An independent dropdown offers the top-level keys of its values JSON; a dependent
            // one offers the keys nested under the parent value passed in.
            if (extraField.getDependentOn() == null) {
                while (cKeys.hasNext()) {
                    String subKey = cKeys.next();
                    items.add(subKey);
                }
            } else {
                while (cKeys.hasNext()) {
                    String subKey = cKeys.next();
                    if (subKey.equals(key)) {
                        JSONObject subs = categories.getJSONObject(subKey);
                        Iterator<String> sKeys = subs.keys();
                        while (sKeys.hasNext()) {
                            String sKey = sKeys.next();
                            items.add(sKey);
                        }
                    }
                }
            }

            // Sorted before storing, so the picker and the index saved in the tag use the same
            // order.
            MelrodexUtils.sortList(items);
            extraField.setValuesList(items);

            // The picker returns under request code 901 with the chosen item and this field's id.
            dd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EditTaExpenseActivity.this, SelectItemActivity.class);
                    intent.putStringArrayListExtra("list", items);
                    intent.putExtra("position", (int) dd.getTag());
                    intent.putExtra("value", dd.getText().toString());
                    intent.putExtra("id", i);
                    startActivityForResult(intent, 901);
                }
            });

            dd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateExpressionAmount();
                }
            });
        } else if (nameType.equalsIgnoreCase("date")) {
            view = inflater.inflate(R.layout.layout_date, null);
            TextInputLayout extraFieldLayout = view.findViewById(R.id.til_date);
            TextInputEditText dp = view.findViewById(R.id.edit_date);
            // The date input itself takes the field id, which showDatePicker passes on and
            // onTagRemoved uses to find it again.
            int fieldId = Integer.valueOf(extraField.getFieldId());
            dp.setId(fieldId);
            String required = "";
            if (extraField.isMandate()) required = "*";
            extraFieldLayout.setHint(extraField.getName() + (required));


            // Field ids are not the multi-day ids, so the picker caps the date at the current
            // time.
            dp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(fieldId);
                }
            });
            dp.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateExpressionAmount();
                }
            });
        }
        // The tag carries the model so later passes over ll_expressions can find each field's
        // type, id and key.
        if (view != null) {
            view.setTag(extraField);
        }
        return view;
    }

    /**
     * Reads every question view in ll_questions and returns validity in slot 0 ("1" or "0") with
     * the answers array, or a scroll offset, in slot 1.
     */
    private String[] collectQuestionAnswers() {
        String[] answers = new String[2];
        // Stays "1" when there are no questions, leaving slot 1 null.
        answers[0] = "1";
        // This local flag shadows the isValid field, so the field changes only through
        // saveExpense's check of slot 0.
        boolean isValid = true;
        JSONArray answerArray = new JSONArray();
        View focus = null;

        LinearLayout layout = findViewById(R.id.ll_questions);
        int childCount = layout.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View frameLayout = layout.getChildAt(i);
                // Each question view is tagged with its JSON definition: the answer type picks the
                // input, id names the question, and is_mandatory decides whether empty is allowed.
                JSONObject urlObject = (JSONObject) frameLayout.getTag();

                String category = MelrodexUtils.getJsonString(urlObject, "category");
                String question = MelrodexUtils.getJsonString(urlObject, "id");
                String answerType = MelrodexUtils.getJsonString(urlObject, "answer_type");
                String fieldTitle = MelrodexUtils.getJsonString(urlObject, "title");
                String defaultValue = MelrodexUtils.getJsonString(urlObject, "default_value");
                String isFromDate = MelrodexUtils.getJsonString(urlObject, "is_from_date");
                boolean isMandatory = MelrodexUtils.getJsonBoolean(urlObject, "is_mandatory");
                JSONObject answerJObj = new JSONObject();
                String value = "";
                try {
                    // Answer type "2" reads edit_text, "1" reads edit_number, "3" reads a date
                    // input whose view id is the question id, and "4" reads a picker value.
                    if (answerType.equalsIgnoreCase("2")) {
                        TextInputLayout textDD = (TextInputLayout) frameLayout;
                        TextInputEditText editText = textDD.findViewById(R.id.edit_text);
                        value = editText.getText().toString();
                        answerJObj.put("question", question);
                        // A mandatory empty answer records the error and leaves the object with
                        // only its question, and it is still added to the array.
                        if (isMandatory && value.isEmpty()) {
                            isValid = false;
                            focus = frameLayout;
                            textDD.setError(getResources().getString(R.string.error_field_required));
                        } else if (!isMandatory && value.isEmpty()) {
                            answerJObj.put("value", "");
                        } else {
                            textDD.setError("");
                            answerJObj.put("value", value);
                        }
                    } else if (answerType.equalsIgnoreCase("1")) {
                        TextInputLayout numberDD = (TextInputLayout) frameLayout;
                        TextInputEditText editText = numberDD.findViewById(R.id.edit_number);
                        value = editText.getText().toString();
                        answerJObj.put("question", question);
                        if (isMandatory && value.isEmpty()) {
                            isValid = false;
                            focus = frameLayout;
                            numberDD.setError(getResources().getString(R.string.error_field_required));
                        } else if (!isMandatory && value.isEmpty()) {
                            answerJObj.put("value", "");
                        } else {
                            numberDD.setError("");
                            answerJObj.put("value", value);
                        }
                    } else if (answerType.equalsIgnoreCase("3")) {
                        TextInputLayout dateDD = (TextInputLayout) frameLayout;
                        TextInputEditText editText = dateDD.findViewById(Integer.valueOf(question));
                        value = editText.getText().toString();
                        answerJObj.put("question", question);
                        if (isMandatory && value.isEmpty()) {
                            isValid = false;
                            focus = frameLayout;
                            dateDD.setError(getResources().getString(R.string.error_field_required));
                        } else if (!isMandatory && value.isEmpty()) {
                            answerJObj.put("value", "");
                        } else {
                            dateDD.setError("");
                            SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
                            try {
                                value = outFormat.format(outFormat.parse(value));
                            } catch (ParseException e) {}
                            // Dates are sent with a midnight time part added.
                            value = value + " 00:00:00";
                            answerJObj.put("value", value);
                        }
                    } else if (answerType.equalsIgnoreCase("4")) {
                        TextInputLayout dropdownDD = (TextInputLayout) frameLayout;
                        TextInputEditText editText = dropdownDD.findViewById(R.id.edit_value);
                        answerJObj.put("question", question);
                        // For dropdowns only the first failing view is kept for focus, while the
                        // other types keep the last.
                        if (isMandatory && editText.getText() == null) {
                            isValid = false;
                            if (focus == null) focus = frameLayout;
                            dropdownDD.setError(getResources().getString(R.string.error_field_required));
                        } else if (isMandatory && editText.getText().toString().isEmpty()) {
                            isValid = false;
                            if (focus == null) focus = frameLayout;
                            dropdownDD.setError(getResources().getString(R.string.error_field_required));
                        } else if (editText.getText().toString().isEmpty()) {
                            answerJObj.put("value", "");
                        } else {
                            dropdownDD.setError("");
                            value = editText.getText().toString();
                            answerJObj.put("value", value);
                        }
                    }
                } catch (JSONException jsonException) {}
                // Each question adds one object, in view order.
                answerArray.put(answerJObj);
            }

            // On success slot 1 is the JSON array of question and value objects.
            if (isValid) {
                answers[1] = answerArray.toString();
            } else {
                answers[0] = "0";
                // Every path that sets the flag false also sets focus, so focus is non-null here;
                // saveExpense checks only slot 0 and ignores this offset.
                answers[1] = String.valueOf(findViewById(R.id.layout_description).getTop() + focus.getTop());
            }
        }
        return answers;
    }

    /**
     * Shows the fragment's frame when the list has fields and hides it when empty, leaving it as
     * is for null, then rebuilds the tagged fragment's fields and refreshes them for the given id:
     * a type id, category id or city name.
     */
    private void refreshExtraFieldFragment(int frameId, String fieldType, String id, ArrayList<ExtraFieldModel> allFields) {
        ArrayList<ExtraFieldModel> fields;
        LinearLayout layout = findViewById(frameId);
        fields = allFields;
        if (fields != null) {
            if (fields.size() > 0) layout.setVisibility(View.VISIBLE);
            else layout.setVisibility(View.GONE);
            if ((ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(fieldType) != null) {
                ExtraFieldsFragment textExtraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(fieldType);
                // The expression tag is refreshed as txn_type.
                fieldType = fieldType.equals("expression") ? "txn_type" : fieldType;
                textExtraFieldsFragment.buildFields(fields);
                textExtraFieldsFragment.refreshFieldView(null, id, fieldType, false);
            }
        }
    }

    /**
     * Builds the form from the current transaction; it can run several times (codes 0, 27 and the
     * type response), which is why adapters and listeners are created only while null and
     * fragments are added only when their tag is absent.
     */
    private void setupForm() {
        // Adds the transaction's expense type to the list when it is not already there
        if (ExpenseType.getExpenseType(getTransaction().getTxn_type(), expenseTypes) == null) {
            try {
                ExpenseType expenseType = new ExpenseType();
                // txn_type is a JSON string; any missing key throws and the list is left
                // unchanged.
                JSONObject jsonObject = new JSONObject(getTransaction().getTxn_type());
                expenseType.setId(jsonObject.getString("id"));
                expenseType.setName(jsonObject.getString("name"));
                expenseType.setTxnType(jsonObject.getString("txn_type"));
                expenseType.setExpression(jsonObject.getString("expression"));
                expenseType.setAutoAmount(jsonObject.getBoolean("is_auto_amount"));
                getTransaction().setExpenseType(expenseType);
                expenseTypes.add(expenseType);
                collectDependentIds(expenseTypes);
            } catch (Exception e) {
            }
        } else {
            getTransaction().setExpenseType(ExpenseType.getExpenseType(getTransaction().getTxn_type(), expenseTypes));
        }

        collectDependentIds(expenseTypes);
        invalidateOptionsMenu();

        // The add-bill button and the bills frame react only in an edit mode for a non-admin.
        if (!(isEditAll || isEditMode) || isAdmin) addBillButton.setVisibility(View.GONE);
        else {
            addBillButton.setOnClickListener(this);
            billsFrame.setOnClickListener(this);
        }

        // refreshBills runs first and may show the add button, so the visibility set just above
        // can be changed there.
        refreshBills();
        // The expense type can never be changed here; the spinner only reflects the transaction's
        // type.
        cashTypeSpinner.setEnabled(false);

        /**
         * Editable fields depend on the mode:
         * Card expense in edit mode - only category, city and description are editable
         * Edit mode - amount, merchant, date, wallet, currency, city and description are locked
         * Edit all - all fields are editable
         * Admin or neither mode - all fields are locked
         */

        if (!isAdmin) {
            if (transaction.isCardExpense() && isEditMode) {
                amountEdit.setEnabled(false);
                conversionLayout.setEnabled(false);
                merchantEdit.setEnabled(false);
                dateLayout.setEnabled(false);
                walletSpinner.setEnabled(false);
                currencyLayout.setEnabled(false);
                cityEdit.setEnabled(true);
                descriptionEdit.setEnabled(true);
                categoryLayout.setEnabled(true);
                multiDayCheck.setEnabled(false);
                multiDayFromEdit.setEnabled(false);
                multiDayToEdit.setEnabled(false);
            } else if (isEditMode || isEditAll) {
                if (isEditMode) {
                    amountEdit.setEnabled(false);
                    conversionLayout.setEnabled(false);
                    merchantEdit.setEnabled(false);
                    dateLayout.setEnabled(false);
                    walletSpinner.setEnabled(false);
                    currencyLayout.setEnabled(false);
                    cityEdit.setEnabled(false);
                    descriptionEdit.setEnabled(false);
                } else {
                    amountEdit.setEnabled(true);
                    conversionLayout.setEnabled(true);
                    merchantEdit.setEnabled(true);
                    dateLayout.setEnabled(true);
                    walletSpinner.setEnabled(true);
                    currencyLayout.setEnabled(true);
                    cityEdit.setEnabled(true);
                    descriptionEdit.setEnabled(true);
                }
                categoryLayout.setEnabled(true);
                multiDayCheck.setEnabled(true);
                multiDayFromEdit.setEnabled(true);
                multiDayToEdit.setEnabled(true);
            } else {
                amountEdit.setEnabled(false);
                conversionLayout.setEnabled(false);
                merchantEdit.setEnabled(false);
                dateLayout.setEnabled(false);
                walletSpinner.setEnabled(false);
                currencyLayout.setEnabled(false);
                cityEdit.setEnabled(false);
                descriptionEdit.setEnabled(false);
                categoryLayout.setEnabled(false);
                multiDayCheck.setEnabled(false);
                multiDayFromEdit.setEnabled(false);
                multiDayToEdit.setEnabled(false);
            }
        } else {
            amountEdit.setEnabled(false);
            conversionLayout.setEnabled(false);
            merchantEdit.setEnabled(false);
            dateLayout.setEnabled(false);
            walletSpinner.setEnabled(false);
            currencyLayout.setEnabled(false);
            cityEdit.setEnabled(false);
            descriptionEdit.setEnabled(false);
            categoryLayout.setEnabled(false);
            multiDayCheck.setEnabled(false);
            multiDayFromEdit.setEnabled(false);
            multiDayToEdit.setEnabled(false);
        }

        // A report extra locks the wallet whatever the mode.
        if (getIntent().hasExtra("report")) walletSpinner.setEnabled(false);

        // The type spinner's adapter and listener are built once; later calls only refresh the
        // list.
        if (expenseTypeAdapter == null) {
            expenseTypeAdapter = new ExpenseTypeSpinnerAdapter(this, expenseTypes);
            cashTypeSpinner.setAdapter(expenseTypeAdapter);
            cashTypeSpinner.setEnabled(false);
            addExtraFieldFragment(R.id.ll_ef_txn, "txn_type", null);
            cashTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions index expenseTypes directly, since the adapter wraps that list.
                    ExpenseType expenseType = expenseTypes.get(position);
                    // Views from the previous type are removed before applyExpenseType may request
                    // new ones.
                    expressionsLayout.removeAllViews();
                    if (expenseType.getTxnType() != null) applyExpenseType(expenseType);

                    if (extraFieldsMap != null) {
                        ArrayList<ExtraFieldModel> tfFields = extraFieldsMap.get("txn_type");
                        refreshExtraFieldFragment(R.id.ll_ef_txn, "txn_type", expenseType.getId(), tfFields);
                    }
                    isConversionRequired();
                    // Hidden and unticked only when neither the type nor the transaction type
                    // allows multi-day; unticking fires the box listener, which clears the dates.
                    if (!expenseType.isMultiday() && !multiDayAllowed) {
                        multiDayCheck.setChecked(false);
                        multiDayCheck.setVisibility(View.GONE);
                    } else multiDayCheck.setVisibility(View.VISIBLE);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else expenseTypeAdapter.notifyDataSetChanged();

        // Selecting the transaction's type makes the listener above apply it; with no match the
        // spinner keeps its default position.
        for (int i = 0; i < expenseTypes.size(); i++) {
            if (getTransaction().getExpenseType() != null && (getTransaction().getExpenseType().getId().equals(expenseTypes.get(i).getId()))) {
                cashTypeSpinner.setSelection(i);
                break;
            }
        }

        // The dates kept on the transaction tick the box, but it is made visible here only when
        // multi-day is allowed.
        try {
            if (getTransaction().getMultiDayFrom() != null && !getTransaction().getMultiDayFrom().isEmpty()) {
                multiDayCheck.setChecked(true);
                if (multiDayAllowed) multiDayCheck.setVisibility(View.VISIBLE);
                multiDayFrom = transaction.getMultiDayFrom();
                multiDayFromEdit.setText(multiDayFrom.split(" ")[0]);
            }

            if (getTransaction().getMultiDayTo() != null && !getTransaction().getMultiDayTo().isEmpty()) {
                multiDayTo = getTransaction().getMultiDayTo();
                multiDayToEdit.setText(multiDayTo.split(" ")[0]);
            }
        } catch (Exception e) {}

        // The wallet adapter is built once over the same list that the code 32 response fills.
        if (walletAdapter == null) {
            walletAdapter = new WalletSpinnerAdapter(this, wallets);
            walletSpinner.setAdapter(walletAdapter);
            // getWallet gives the index of the transaction's wallet, and the model at that index
            // is stored only when the list is non-empty.
            int j = WalletModel.getWallet(getTransaction().getWallet(), wallets);
            walletSpinner.setSelection(j);
            if (wallets != null && wallets.size() > 0) getTransaction().setWalletModel(wallets.get(j));

            walletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
                    getTransaction().setWalletModel(wallets.get(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            walletAdapter.notifyDataSetChanged();
            int pos = WalletModel.getWallet(getTransaction().getWallet(), wallets);
            walletSpinner.setSelection(pos);
            if (wallets != null && wallets.size() > 0) getTransaction().setWalletModel(wallets.get(pos));
        }

        // The currency is resolved against the org list and the full list; its name shows only
        // when its code is in the full list.
        ArrayList<CurrencyModel> allCurrencies = ((MelrodexApplication) getApplication()).getAllCurrencies();
        getTransaction().setCurrencyModel(CurrencyModel.getCurrency(getTransaction().getCurrency(), currencies, allCurrencies));
        if (getTransaction().getCurrencyModel() != null) {
            CurrencyModel model = getTransaction().getCurrencyModel();
            for (int i = 0; i < allCurrencies.size(); i++) {
                CurrencyModel currencyModel = allCurrencies.get(i);
                if (model.getCode().equals(currencyModel.getCode())) {
                    currencyEdit.setText(model.getName());
                    break;
                }
            }
        }

        // These fragments are committed asynchronously, so the delayed runnable in onItemChanged
        // looks them up by tag later.
        addExtraFieldFragment(R.id.ll_ef_city, "city", null);
        addExtraFieldFragment(R.id.ll_ef_category, "category", null);

        cityEdit.setThreshold(3); // suggestions start after 3 characters
        cityEdit.setAdapter(new CityAutoCompleteAdapter(this, R.layout.layout_autocomplete_item_dropdown)); // creating the adapter for AutoCompleteTextView
        cityEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                CityModel model = (CityModel) parent.getItemAtPosition(i);
                // The picked city's value is what saveExpense checks and submits; the city
                // fragment is refreshed by city name.
                getTransaction().setCity(model.getValue());

                if (extraFieldsMap != null) {
                    ArrayList<ExtraFieldModel> cityFields = extraFieldsMap.get("city");
                    refreshExtraFieldFragment(R.id.ll_ef_city, "city", model.getCityName(), cityFields);
                }

            }
        });
        if (transaction.getCity() != null) {
            try {
                // The stored city is a JSON object, and its name is shown in the field.
                JSONObject cityJO = new JSONObject(transaction.getCity());
                cityEdit.setText(cityJO.getString("name"));
            } catch (JSONException jsonException) {}
        }

        cityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the text clears the stored city, which saveExpense then accepts as no
                // city.
                if (s.toString().isEmpty()) getTransaction().setCity(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Both amount fields are filled from the transaction: currency_amount in the amount field
        // and amount in the conversion field.
        amountEdit.setText(getTransaction().getCurrency_amount());
        conversionAmountEdit.setText(getTransaction().getAmount());
        merchantEdit.setText(getTransaction().getPayee_merchant());
        categoryEdit.setText(getTransaction().getCategoryText(activity));
        if (transaction.getDescription() != null) {
            descriptionEdit.setText(getTransaction().getDescription());
        }
        // Shows the transaction date as date, then "at", then time.
        updateDateText();
    }

    /**
     * Redraws one page dot per bill, switches between the empty background and the pager, and
     * builds the pager adapter once over the same bills list, so later calls only notify it.
     */
    private void refreshBills() {
        LinearLayout pages = findViewById(R.id.ll_pages);
        pages.removeAllViews();

        if (bills.size() > 0) {
            billPager.setBackground(null);
            if ((isEditAll || isEditMode) && !isAdmin) addBillButton.setVisibility(View.VISIBLE);
            for (int i=0; i<bills.size(); i++) {
                View page = new View(activity);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The dots are 5 dp squares with a 5 dp left margin.
                int margin = ((EverythingDotMe) activity).dpToPx(5);
                lp.leftMargin = margin;
                lp.width = margin;
                lp.height = margin;
                // The current page's dot uses the primary drawable and the others the dark one.
                page.setBackgroundResource(billPager.getCurrentItem() == i ? R.drawable.dots_primary : R.drawable.dots_dark);
                pages.addView(page, lp);
            }
        } else {
            billPager.setBackground((getResources().getDrawable(R.drawable.add_bill_viewpager_background)));
            addBillButton.setVisibility(View.GONE);
        }

        // The navigation buttons and page listener are attached only with the first adapter, so
        // repeated calls do not add duplicates.
        if (billAdapter == null) {
            // Bills can be removed through the adapter only in an edit mode.
            billAdapter = new BillPagerAdapter(this, bills, isEditMode || isEditAll);
            billPager.setAdapter(billAdapter);
            ImageView left = findViewById(R.id.button_left_nav);
            ImageView right = findViewById(R.id.button_right_nav);
            left.setOnClickListener(this);
            right.setOnClickListener(this);
            billPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Recolours the dots from the page at the left edge of the scroll, one dot per
                    // bill.
                    for (int i=0; i<bills.size(); i++) {
                        pages.getChildAt(i).setBackgroundResource(i == position ? R.drawable.dots_primary : R.drawable.dots_dark);
                    }
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else billAdapter.notifyDataSetChanged();
    }

    /**
     * Splits txn_date at its first space; a value without a time part, or a null date, leaves the
     * text unchanged.
     */
    private void updateDateText() {
        try {
            String[] datetime = transaction.getTxn_date().split(" ");
            dateEdit.setText(datetime[0] + " at " + datetime[1]);
        } catch (Exception exception) {
        }
    }

    /**
     * True only for a non-card expense whose type does not fill the amount by itself and whose
     * currency is not the default; it also shows or hides the conversion field, which is why it is
     * called for that effect elsewhere.
     */
    private boolean isConversionRequired() {
        if (!transaction.isCardExpense() && transaction.getExpenseType() != null && !transaction.getExpenseType().isAutoAmount() &&
                transaction.getCurrencyModel() != null && !transaction.getCurrencyModel().isDefaultCurrency()) {
            conversionLayout.setVisibility(View.VISIBLE);
            return true;
        } else {
            conversionLayout.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * Picks bounds by field: the from date is capped by the chosen to date, the to date opens only
     * after a from date exists and starts from it, and every other field is capped at the current
     * time.
     */
    public void showDatePicker(int id) {
        long min = 0, max;
        DialogFragment dialogFragment;
        if (id == R.id.edit_from) {
            // 0 is passed when no to date is chosen.
            max = multiDayTo == null ? 0 : MelrodexUtils.getTimeInMillis(multiDayTo, "yyyy-MM-dd");
            dialogFragment = DatePickerFragment.newInstance(id, min, max);
        } else if (id == R.id.edit_to) {
            // Without a from date the to picker does not open.
            if (multiDayFrom == null) return;
            min = MelrodexUtils.getTimeInMillis(multiDayFrom, "yyyy-MM-dd");
            dialogFragment = DatePickerFragment.newInstance(id, min, 0);
        } else {
            // The main date and the extra-field dates use this branch.
            max = MelrodexUtils.getCurrentTimeMillis();
            dialogFragment = DatePickerFragment.newInstance(id, min, max);
        }
        dialogFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * The chosen time comes back through onTagAdded, which joins it with the date set by
     * onTagRemoved.
     */
    public void showTimePicker(int id) {
        DialogFragment dialog = new TimePickerFragment(this, id);
        dialog.show(getFragmentManager(), "timePicker");
    }

    /**
     * Removes the bill at index i: a synced bill needs a server delete (code 70) and stays listed
     * until that succeeds, while a local one is dropped at once.
     */
    @Override
    public void setPosition(int i) {
        BillModel billModel = bills.get(i);
        // Synced bills are removed only after the code 70 response, so the index is kept
        // meanwhile.
        if (billModel.isSync()) {
            pendingBillIndex = i;
            if (NetworkUtil.isConnected(this))
                new AttachmentDelete(this, transaction.getTxn_id(), billModel.getUrl(), 70);
            else showSnackbarWithAction(amountEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
        } else {
            // Only local bills count toward billCount, so it drops only here.
            bills.remove(i);
            refreshBills();
            billCount--;
        }
    }

    /**
     * Maximum number of new bills per save; onClick compares getAttachmentCount() against it.
     */
    @Override
    public int getPosition() {
        return 5;
    }

    /**
     * Joins txn_date and the chosen time as dd/MM/yyyy HH:mm; a moment after now is refused,
     * otherwise its millis become the timestamp and the field is redisplayed.
     */
    @Override
    public void onTagAdded(String time, int txt_remaining) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        transaction.setTime(time);
        Date d = null;
        try {
            d = simpleDateFormat.parse(transaction.getTxn_date() + " " + transaction.getTime());
            if (d.getTime() > MelrodexUtils.getCurrentTimeMillis()) {
                setSearchText(getResources().getString(R.string.time_cannot_be_greater_than_current));
                return;
            }
            transaction.setTimestamp(d.getTime() + "");
        } catch (ParseException e) {
            return;
        }
        try {
            String[] datetime = MelrodexUtils.formatTimestamp(Long.valueOf(transaction.getTimestamp()), "dd/MM/yyyy HH:mm:ss").split(" ");
            dateEdit.setText(datetime[0] + " at " + datetime[1]);
        } catch (Exception exception) {
        }
    }

    /**
     * Receives a picked date as dd/MM/yyyy with the id of the field it was picked for; the
     * branches match the ids that showDatePicker is given.
     */
    @Override
    public void onTagRemoved(String tag, int id) {
        if (id == R.id.edit_date) {
            // The time picker opens first and its result arrives later in onTagAdded, which reads
            // the date set just below.
            showTimePicker(id);
            transaction.setTxn_date(tag);
            dateEdit.setText(tag);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date d = null;
            try {
                d = simpleDateFormat.parse(tag);
                // The timestamp is set to the start of the chosen day until a time is picked.
                transaction.setTimestamp((d.getTime()) + "");
            } catch (ParseException e) {
                return;
            }

            try {
                String[] datetime = MelrodexUtils.formatTimestamp(Long.valueOf(transaction.getTimestamp()), "dd/MM/yyyy HH:mm:ss").split(" ");
                dateEdit.setText(datetime[0] + " at " + datetime[1]);
            } catch (Exception exception) {
            }
        } else if (id == R.id.edit_from) {
            // The stored from and to values are formatted by the utility methods, while the fields
            // show the picked text.
            multiDayFrom = MelrodexUtils.formatFromDate(tag);
            ((TextInputEditText) findViewById(R.id.edit_from)).setText(tag);
        } else if (id == R.id.edit_to) {
            multiDayTo = MelrodexUtils.formatToDate(tag);
            ((TextInputEditText) findViewById(R.id.edit_to)).setText(tag);
        }
        else {
            // Extra-field dates are rewritten as yyyy-MM-dd into the input with that id; a parse
            // failure writes an empty string.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date d = null;
            String outputDate = "";
            try {
                d = simpleDateFormat.parse(tag);
                SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                outputDate = outputDateFormat.format(d);
            } catch (ParseException e) {}
            ((TextInputEditText) findViewById(id)).setText(outputDate);
        }
    }

    @Override
    public void onNegativeClick(int id) {}

    @Override
    public void onPositiveClickAt(int id, int itemIndex) {}

    /**
     * Dialog id 0 is the unsaved-changes dialog from onBackPressed and id 89 the delete
     * confirmation from the menu.
     */
    @Override
    public void onPositiveClick(int id) {
        // super is called directly so the unsaved-changes check does not run again.
        if (id == 0) {
            super.onBackPressed();
        } else if (id == 89) {
            if (NetworkUtil.isConnected(this)) {
                new DeleteTransactionTask(this, this, getTransaction().getTxn_id(), 88);
            } else {
                showSnackbarWithAction(amountEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
            }
        }
    }

    @Override
    public int getFieldCount() {
        return 4;
    }

    @Override
    public void onTagUpdated(String previosTag, int txt_remaining, String newTag) {}

    /**
     * Adds one view per field to ll_expressions, then fills their stored values; parentId is
     * passed on to pick each dependent dropdown's choices.
     */
    public void renderExtraFields(ArrayList<ExtraFieldModel> efs, String parentId) {
        LinearLayout expressionLayout = findViewById(R.id.ll_expressions);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object with a top margin is shared by every added view.
        layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, 0);
        for (ExtraFieldModel extraField : efs) {
            try {
                View view = createExtraFieldView(extraField, parentId);
                if (view != null) {
                    view.setLayoutParams(layoutParams);
                    expressionLayout.addView(view);
                }
            } catch (JSONException jsonException) {}
        }
        // Filling runs after all views exist, because it matches stored values to views by field
        // id.
        populateExtraFieldValues();
    }

    /**
     * Forwards a fragment field's new value and id to updateDependentFields, which takes the value
     * first.
     */
    @Override
    public void onFieldValueChanged(String value, String id, String type) {
        updateDependentFields(value, id);
    }

    /**
     * Handles bill navigation, bill adding within the limit, the category picker and the date
     * fields.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        Intent intent;
        if (i == R.id.button_left_nav) {
            int currentIndex = billPager.getCurrentItem();
            if (currentIndex != 0) {
                billPager.setCurrentItem(currentIndex - 1, true);
            }
        } else if (i == R.id.button_right_nav) {
            int currentIndex = billPager.getCurrentItem();
            if (currentIndex != (bills.size() - 1)) {
                billPager.setCurrentItem(currentIndex + 1, true);
            }
        } else if (i == R.id.image_add_bill) {
            // Only getPosition() new bills may be added per save; the cropper result comes back
            // under request code 2.
            if (getAttachmentCount() >= getPosition()) {
                setSearchText("only " + getPosition() + " bills are allowed to upload at once.");
                return;
            }

            intent = new Intent(activity, ImageCropperActivity.class);
            intent.putExtra("type", "image_bill");
            intent.putExtra("id", "request" + MelrodexUtils.getCurrentTimeMillis());
            activity.startActivityForResult(intent, 2);
        } else if (i == R.id.edit_category) {
            // The picker gets the current category, the wallet id when known and the expense type
            // id, and returns under request code 116.
            intent = new Intent(activity, SelectCategoryActivity.class);
            intent.putExtra("position", transaction.getCategory());
            if (transaction.getWalletModel() != null) {
                intent.putExtra("wallet_id", transaction.getWalletModel().getWallet_id());
            }
            intent.putExtra("expense_type", transaction.getExpenseType().getId());
            activity.startActivityForResult(intent, 116);
        } else if (i == R.id.fl_bills) {
            if (getAttachmentCount() >= getPosition()) {
                setSearchText("only " + getPosition() + " bills are allowed to upload at once.");
                return;
            }
            // Tapping the bills frame adds a bill the same way as the add button, with the same
            // limit.
            intent = new Intent(activity, ImageCropperActivity.class);
            intent.putExtra("type", "image_bill");
            intent.putExtra("id", "request" + MelrodexUtils.getCurrentTimeMillis());
            activity.startActivityForResult(intent, 2);
        } else if (i == R.id.edit_date || i == R.id.edit_from || i == R.id.edit_to) {
            showDatePicker(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(EditTaExpenseActivity.class.getSimpleName());
    }

    @Override
    public int getAttachmentCount() {
        return billCount;
    }

    /**
     * Handles results from the cropper (2), category picker (116), split screen (83), dropdown
     * picker (901) and currency picker (902).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each new bill is stored as an unsynced local path and counted toward the per-save limit.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("file")) {
                String filePath = data.getStringExtra("file");

                BillModel model = new BillModel();
                model.setUrl(filePath);
                bills.add(model);
                refreshBills();
                billCount++;
            }
        } else if (requestCode == 116 && resultCode == RESULT_OK) {
            // The picked category's value is a JSON string with catId and cat_name, stored on the
            // transaction as an object with id and name.
            Category category = data.getParcelableExtra("item");
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject value = new JSONObject(category.getValue());
                jsonObject.put("id", value.getString("catId"));
                jsonObject.put("name", value.getString("cat_name"));

                transaction.setCategory(jsonObject.toString());
                categoryEdit.setText(getTransaction().getCategoryText(activity));

                if (extraFieldsMap != null) {
                    ArrayList<ExtraFieldModel> categoryFields = extraFieldsMap.get("category");
                    refreshExtraFieldFragment(R.id.ll_ef_category, "category", jsonObject.getString("id"), categoryFields);
                }

            } catch (JSONException e) {}
        } else if (requestCode == 83) {
            // Each split becomes an object with its amount and a category taken from the contact's
            // name, sent under code 84.
            if (data != null && data.hasExtra("splits")) {
                ArrayList<ContactModel> splits = data.getParcelableArrayListExtra("splits");
                try {
                    JSONArray splitArray = new JSONArray();
                    for (ContactModel contact : splits) {
                        JSONObject split = new JSONObject();
                        split.put("currency_amount", contact.getWhoPaidAmount());
                        split.put("category", contact.getName());
                        splitArray.put(split);
                    }
                    new TransactionEditListener(this, transaction.getTxn_id(), splitArray.toString(), 84);
                } catch (Exception exception) {
                }
            }
        } else if (requestCode == 901) {
            if (resultCode == RESULT_OK && data != null) {
                String item = data.getStringExtra("item");
                int id = data.getIntExtra("id", 0);
                int position = data.getIntExtra("position", 0);
                ArrayList<String> list = data.getStringArrayListExtra("list");
                // An id of 0 means none was returned; otherwise the dropdown layout with that view
                // id gets the chosen item.
                if (id != 0) {
                    try {
                        TextInputLayout extraFieldLayout = findViewById(id);
                        EditText editText = extraFieldLayout.findViewById(R.id.edit_value);
                        editText.setText(item);
                    } catch (Exception exception) {
                    }
                }
            }
        } else if (requestCode == 902) {
            if (resultCode == RESULT_OK && data != null) {
                String item = data.getStringExtra("item");
                int id = data.getIntExtra("id", 0);
                int position = data.getIntExtra("position", 0);
                ArrayList<CurrencyModel> list = data.getParcelableArrayListExtra("list");

                // The position indexes the currencies list that was handed to the picker.
                CurrencyModel model = currencies.get(position);
                getTransaction().setCurrencyModel(model);
                if (id == R.id.edit_currency) {
                    currencyEdit.setText(model.getName());
                    isConversionRequired();
                }
            }
        }
    }

    /**
     * In an edit mode with changes, a dialog with id 0 asks first and onPositiveClick leaves; the
     * keyboard is hidden either way.
     */
    @Override
    public void onBackPressed() {
        if ((isEditAll || isEditMode) && expenseChanged)
            new ActionDialog(this, 0, getString(R.string.message_expense_not_saved), null);
        else super.onBackPressed();
        MelrodexUtils.hideKeyboard(this, amountEdit);
    }

    /**
     * Delete and split are always hidden, and done shows only in an edit mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_cash_expense, menu);

        MenuItem done = menu.findItem(R.id.action_done);
        MenuItem delete = menu.findItem(R.id.action_delete);
        MenuItem split = menu.findItem(R.id.action_split);

        delete.setVisible(false);
        split.setVisible(false);
        if (isEditAll || isEditMode) done.setVisible(true);
        else done.setVisible(false);
        return true;
    }

    @Override
    public void onExpenseChanged(View view) {
        expenseChanged = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_done:
                saveExpense();
                break;
            case R.id.action_delete:
                new ActionDialog(this, 89, getResources().getString(R.string.hint_delete_confirm), false);
                break;
            case R.id.action_split:
                Intent intent = new Intent(this, SplitTransactionActivity.class);
                intent.putExtra("transaction", transaction);
                startActivityForResult(intent, 83);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the transaction and bill list, which onCreate restores instead of reading the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("transaction", transaction);
        outState.putParcelableArrayList("bills", bills);
    }

    /**
     * Routes every background result by its request code; each branch casts item to the type that
     * request returns.
     */
    @Override
    public void onItemChanged(Object item, int position) {
        if (position == 39) {
            ApiResponse apiResponse = ((TransactionHolder) item).getResult();
            setSearchText(apiResponse.getMessage());
            // The save message is shown first whatever the status; only status 200 goes on to
            // finish.
            if (apiResponse.getStatusCode() != 200) return;
            try {
                JSONObject object = new JSONObject(apiResponse.getResponseBody());
                // The server's copy of the saved transaction is returned to the caller with
                // takeAction carried over.
                TransactionModelNew transaction = TransactionParser.parseTransactionString(object.getString("transaction"));
                transaction.setTakeAction(takeAction);
                Intent intent = new Intent();
                intent.putExtra("transaction", transaction);
                setResult(RESULT_OK, intent);
                finish();
            } catch (JSONException jsonException) {}
        } else if (position == 49) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {
                    // The response detail becomes the parent value used for dependent dropdowns.
                    renderExtraFields(response.getExtraFields(), response.getDetail());
                } catch (Exception exception) {}
            }
        } else if (position == 84) {
            ApiResponse transactionSplitterResult = (ApiResponse) item;
            setSearchText(transactionSplitterResult.getMessage());
            if (transactionSplitterResult.getStatusCode() != 200) return;
            Intent intent = new Intent();
            // The split result body goes back as a raw string with a split flag.
            intent.putExtra("transaction", transactionSplitterResult.getResponseBody());
            intent.putExtra("split", "true");
            setResult(RESULT_OK, intent);
            finish();
        } else if (position == 88) {
            ApiResponse transactionDeleteResult = (ApiResponse) item;
            setSearchText(transactionDeleteResult.getMessage());
            if (transactionDeleteResult.getStatusCode() != 200) return;
            Intent intent = new Intent();
            intent.putExtra("delete", "true");
            setResult(RESULT_OK, intent);
            finish();
        } else if (position == 27) {
            // Fetched types go into their own list, then setupForm rebuilds the form.
            ApiResponse transactionTypesResult = (ApiResponse) item;
            if (transactionTypesResult.getStatusCode() == 200) {
                try {
                    JSONObject root = new JSONObject(transactionTypesResult.getResponseBody());
                    JSONArray types = root.getJSONArray("transaction_type");
                    fetchedExpenseTypes.clear();
                    fetchedExpenseTypes.addAll(ExpenseType.getTypeListFromJSON(types));

                    collectDependentIds(fetchedExpenseTypes);
                    ExpenseType expenseType = getTransaction().getExpenseType();
                    if (expenseTypeAdapter != null) expenseTypeAdapter.notifyDataSetChanged();
                    setupForm();
                } catch (JSONException jsonException) {}
            }
        } else if (position == 31) {
            // For another user's transaction the extra fields arrive here, and only then is the
            // transaction fetched (code 119); a code 0 result from CategoryLoader runs setupForm.
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {
                    extraFields = response.getExtraFields();
                    new TransactionByIdRequest(this, 119, transaction.getTxn_id());
                } catch (Exception e) {}
            }
        } else if (position == 0) setupForm();
        else if (position == txnTypeRequestCode) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject root = new JSONObject(response.getResponseBody());
                    JSONObject obj = root.getJSONObject("transaction_type");
                    // Reads whether the transaction type allows multi-day entries; failures leave
                    // the previous value.
                    multiDayAllowed = MelrodexUtils.getJsonBoolean(obj, "allow_multi_day_txn");
                } catch (Exception exception) {}
            }
            // The form is built before the delayed steps, which rely on its fragments and fields.
            setupForm();
            final Handler handler = new Handler();
            final Handler handler1 = new Handler();
            // The change watchers are attached only after a second, so text written before then,
            // by setupForm and the spinner callbacks, does not reach them.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    amountEdit.addTextChangedListener(new ExpenseTextWatcher(EditTaExpenseActivity.this, amountEdit, getTransaction()));
                    conversionAmountEdit.addTextChangedListener(new ExpenseTextWatcher(EditTaExpenseActivity.this, conversionAmountEdit, getTransaction()));
                    merchantEdit.addTextChangedListener(new ExpenseTextWatcher(EditTaExpenseActivity.this, merchantEdit, getTransaction()));
                    descriptionEdit.addTextChangedListener(new ExpenseTextWatcher(null, descriptionEdit, getTransaction()));
                }
            }, 1000);
            // After half a second the tagged fragments, committed asynchronously during setupForm,
            // can be found and filled with the stored extra-field values.
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (transaction.getExtra_field() != null) {
                        // Each fragment is enabled only in an edit mode for a non-admin.
                        ExtraFieldsFragment txnFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                        if (txnFragment != null) {
                            txnFragment.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            txnFragment.setFieldsEnabled((isEditAll || isEditMode) && !isAdmin);
                        }
                        ExtraFieldsFragment categoryFields = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
                        if (categoryFields != null) {
                            // The category and city fragments are refreshed for the current
                            // category id and city name before their stored values are loaded.
                            String categoryId = transaction.getCategoryId(EditTaExpenseActivity.this);
                            if (categoryId != null) {
                                if (extraFieldsMap != null) {
                                    ArrayList<ExtraFieldModel> categoryExtraFields = extraFieldsMap.get("category");
                                    refreshExtraFieldFragment(R.id.ll_ef_category, "category", categoryId, categoryExtraFields);
                                }
                            }
                            categoryFields.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            categoryFields.setFieldsEnabled((isEditAll || isEditMode) && !isAdmin);
                        }
                        ExtraFieldsFragment cityFields = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("city");
                        if (cityFields != null) {
                            String cityName = null;
                            if (transaction.getCity() != null) {
                                try {
                                    cityName = new JSONObject(transaction.getCity()).getString("name");
                                } catch (JSONException jsonException) {}
                            }
                            if (cityName != null) {
                                if (extraFieldsMap != null) {
                                    ArrayList<ExtraFieldModel> cityExtraFields = extraFieldsMap.get("city");
                                    refreshExtraFieldFragment(R.id.ll_ef_city, "city", cityName, cityExtraFields);
                                }
                            }
                            cityFields.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            cityFields.setFieldsEnabled((isEditAll || isEditMode) && !isAdmin);
                        }
                        ExtraFieldsFragment extraFields = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");
                        if (extraFields != null) {
                            extraFields.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            extraFields.setFieldsEnabled((isEditAll || isEditMode) && !isAdmin);
                        }
                    }
                }
            }, 500);
        } else if (position == 32) {
            // Another user's wallets are added and a placeholder goes to index 0, which
            // saveExpense treats as no wallet; a failed request shows its message and closes the
            // screen.
            ApiResponse transactionTypesResult = (ApiResponse) item;
            if (transactionTypesResult.getStatusCode() == 200) {
                try {
                    JSONArray types = new JSONArray(transactionTypesResult.getResponseBody());
                    wallets.addAll(WalletModel.getWalletListActive(types));
                    wallets.add(0, new WalletModel(getString(R.string.hint_select_wallet)));
                    walletAdapter.notifyDataSetChanged();
                } catch (Exception exception) {
                }
            } else {
                setSearchText(transactionTypesResult.getMessage());
                finish();
            }
        } else if (position == 119) {
            // Replaces the transaction with the server copy, attaching its extra_field JSON, and
            // drives the rest of loading from it.
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() != 200) return;
            try {
                JSONObject root = new JSONObject(response.getResponseBody());
                String transaction = MelrodexUtils.getJsonString(root, "transaction");
                if (transaction != null) {
                    this.transaction = TransactionParser.parseTransactionString(transaction);
                    this.transaction.setExtra_field(root.getString("extra_field"));
                    try {
                        JSONObject obj = new JSONObject(this.transaction.getTxn_type());
                        // The type response comes back under txnTypeRequestCode and runs
                        // setupForm.
                        new TransactionTypeRequest(this, txnTypeRequestCode, MelrodexUtils.getJsonString(obj, "id"));
                    } catch (JSONException jsonException) {}
                    if (this.transaction.getMultiDayFrom() != null && !this.transaction.getMultiDayFrom().isEmpty()) {
                        multiDayCheck.setChecked(true);
                        multiDayFrom = this.transaction.getMultiDayFrom();
                        multiDayFromEdit.setText(multiDayFrom.split(" ")[0]);
                    }
                    if (this.transaction.getMultiDayTo() != null && !this.transaction.getMultiDayTo().isEmpty()) {
                        multiDayTo = this.transaction.getMultiDayTo();
                        multiDayToEdit.setText(multiDayTo.split(" ")[0]);
                    }
                    // The category loader reports under code 0, which also runs setupForm.
                    if (this.transaction.getWalletModel() != null && this.transaction.getExpenseType() != null) {
                        new CategoryLoader(this, 0, this.transaction.getWalletModel().getWallet_id(), this.transaction.getExpenseType().getId());
                    }
                    // The extra-field card is built only when the extra field list is non-empty.
                    if (extraFields != null && extraFields.size() > 0) addExtraFieldsLayout();
                } else {
                    // A response without a transaction closes the screen.
                    finish();
                }
            } catch (JSONException jsonException) {}
        } else if (position == 70) {
            // A successful delete removes the pending bill and sets the updated transaction as the
            // result without closing; the message is shown either way.
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                bills.remove(pendingBillIndex);
                refreshBills();
                try {
                    JSONObject root = new JSONObject(((ApiResponse) item).getResponseBody());
                    String transactionString = root.getString("transaction");
                    TransactionModelNew model = TransactionParser.parseTransactionString(transactionString);
                    Intent intent = new Intent();
                    intent.putExtra("transaction", model);
                    setResult(RESULT_OK, intent);
                } catch (JSONException jsonException) {}
            }
            showSnackbar(amountEdit, response.getMessage(), Snackbar.LENGTH_SHORT);
        }
    }

    public void onItemMoved(int fromPosition, int toPosition) {}

    /**
     * Merges the answers of the fragment tagged fragmentId into the four-slot array and returns
     * it; a missing fragment or one with no fields returns the array unchanged, and a null array
     * is replaced by the fragment's own answers.
     */
    public String[] mergeFragmentAnswers(String fragmentId, String[] qnaAnswers) {
        ExtraFieldsFragment fragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(fragmentId);
        if (fragment != null) {
            String[] textAnswers = fragment.collectFieldValues();
            if (fragment.hasFields()) {
                // A null slot 0 in the fragment's answers means its fields failed validation.
                if (textAnswers != null && textAnswers[0] == null) {
                    // Only the first failing section is scrolled to, since isValid is then false
                    // for the rest.
                    if (isValid && fragment.rootView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, fragment.getViewOffset());
                            }
                        });
                    }
                    isValid = false;
                }
                // Slot 1 holds a JSON object and slots 2 and 3 JSON arrays; each is parsed only
                // when present.
                if (qnaAnswers != null) {
                    try {
                        JSONObject qnaTextObj = null;
                        if (qnaAnswers[1] != null)
                            qnaTextObj = new JSONObject(qnaAnswers[1]);

                        JSONArray numberAnswerArray = null;
                        if (qnaAnswers[2] != null)
                            numberAnswerArray = new JSONArray(qnaAnswers[2]);

                        JSONArray dateAnswerArray = null;
                        if (qnaAnswers[3] != null)
                            dateAnswerArray = new JSONArray(qnaAnswers[3]);

                        if (textAnswers != null) {
                            if (textAnswers[1] != null) {
                                JSONObject fresherText = new JSONObject(textAnswers[1]);
                                if (qnaTextObj != null) {
                                    Iterator<String> textKeys = fresherText.keys();
                                    while (textKeys.hasNext()) {
                                        String eachKey = textKeys.next();
                                        // A key already present is overwritten by this fragment's
                                        // value.
                                        qnaTextObj.put(eachKey, fresherText.get(eachKey));

                                    }
                                } else qnaTextObj = fresherText;
                                qnaAnswers[1] = qnaTextObj.toString();
                            }
                            if (textAnswers[2] != null) {
                                JSONArray fresherNumbers = new JSONArray(textAnswers[2]);

                                if (numberAnswerArray != null) {
                                    // Number and date answers are appended in order and never
                                    // deduplicated.
                                    for (int j = 0; j < fresherNumbers.length(); j++) {
                                        numberAnswerArray.put(fresherNumbers.get(j));
                                    }
                                } else numberAnswerArray = fresherNumbers;
                                qnaAnswers[2] = numberAnswerArray.toString();
                            }
                            if (textAnswers[3] != null) {
                                JSONArray fresherDates = new JSONArray(textAnswers[3]);

                                if (dateAnswerArray != null) {
                                    for (int k = 0; k < fresherDates.length(); k++) {
                                        dateAnswerArray.put(fresherDates.get(k));
                                    }
                                } else dateAnswerArray = fresherDates;
                                qnaAnswers[3] = dateAnswerArray.toString();
                            }
                        } else {
                            isValid = false;
                        }
                    } catch (JSONException e) {}
                } else {
                    // The first contributing fragment's four slots become the array.
                    qnaAnswers = new String[4];
                    qnaAnswers[0] = textAnswers[0];
                    qnaAnswers[1] = textAnswers[1];
                    qnaAnswers[2] = textAnswers[2];
                    qnaAnswers[3] = textAnswers[3];
                }
            }
        }
        return qnaAnswers;
    }

    /**
     * Stores the formula source first, so a compile failure updates the text but keeps the
     * previous compiled expression.
     */
    public void parseExpression(String expression) {
        try {
            this.expressionText = expression;
            this.expression = jexlEngine.createExpression(expression);
        } catch (Exception e) {}
    }
}
