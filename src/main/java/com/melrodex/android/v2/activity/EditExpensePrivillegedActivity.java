/*
 * Shows an existing expense for a privileged edit where, of the main fields, only the approved
 * amount can be changed, and bills, extra fields and dependent dropdowns stay live. onCreate takes
 * the transaction from the intent and requests its fresh copy under code 119. onItemChanged then
 * chains the follow-up requests: the transaction type (code 21), categories (code 0) and extra
 * fields (31 or 49). Each response ends in populateForm or in building extra-field views. Expense
 * types with an expression compute the amount with Apache Commons JEXL from the field views in the
 * expressions layout. submitExpense checks the amount against the previously approved value and
 * returns the transaction to the caller as the activity result.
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

import app.category.ApiResponse;
import app.category.CategoryLoader;
import app.category.TransactionHolder;
import app.callbacks.ItemChangeListener;
import app.callbacks.PositionHolder;
import app.callbacks.TagListener;
import api.parser.TransactionParser;
import app.request.AttachmentDelete;
import app.request.DeleteTransactionTask;
import app.request.ExtraFieldLoader;
import app.request.TransactionByIdRequest;
import app.request.TransactionEditListener;
import app.request.TransactionTypeRequest;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * This activity allows user to edit expenses.
 */
public class EditExpensePrivillegedActivity extends EverythingDotMe implements ItemChangeListener,
        View.OnClickListener, TagListener, ExpenseTextWatcher.ExpenseChangeListener,
        ActionDialog.DialogActivityListener, PositionHolder, ExtraFieldsFragment.DependentFieldListener
{
    public Spinner expenseTypeSpinner;
    public Spinner walletSpinner;
    public TextInputLayout currencyLayout;
    public TextInputEditText currencyEdit;
    public TextInputLayout dateLayout;
    public TextInputEditText dateEdit;
    public LinearLayout expressionsLayout;
    public TextInputLayout categoryLayout;
    public TextInputEditText categoryEdit;
    ExpenseTypeSpinnerAdapter expenseTypeAdapter;
    WalletSpinnerAdapter walletAdapter;
    public TextInputEditText descriptionEdit;
    BillPagerAdapter billAdapter;
    private AutoCompleteTextView cityView;
    private TextInputLayout conversionLayout;
    private TextInputEditText conversionEdit;
    private CheckBox multiDayCheckBox;
    private TextInputEditText fromDateEdit;
    private TextInputEditText toDateEdit;
    private TextView statusText;
    /**
     * Expense types shown in the type spinner. populateForm replaces this list, so the spinner
     * adapter and its selection listener index into whatever list populateForm last assigned.
     */
    public ArrayList<ExpenseType> expenseTypes = new ArrayList<>();
    public ArrayList<WalletModel> wallets;
    public ArrayList<CurrencyModel> currencies = new ArrayList<>();
    /**
     * Bill attachments shown in the pager. Bills read from the transaction's bill_urls are marked
     * synced and need a server delete; bills added through request code 2 are local only.
     */
    public ArrayList<BillModel> bills;
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    /**
     * Number of bills added locally in this session. It goes up in onActivityResult for code 2,
     * goes down when an unsynced bill is removed, and is what getAttachmentCount reports.
     */
    public int billCount = 0;
    /**
     * Index of the synced bill whose delete request (code 70) is in flight; the success branch in
     * onItemChanged removes the bill at this index.
     */
    int pendingBillIndex;
    /**
     * Multi-day bounds in ISO form with time, set from the fetched transaction or from the picker
     * callbacks; showDatePicker uses them to limit each picker by the other.
     */
    String fromDate;
    String toDate;
    /**
     * The JEXL engine, the compiled amount expression and its source text. recalculateAmount may
     * swap in a version with date placeholders filled in, then recompiles from expressionText so
     * the next pass starts again from the placeholders.
     */
    JexlEngine jexlEngine;
    Expression expression;
    String expressionText;
    /**
     * Field ids referenced by the expressions of every loaded expense type; collectExpressionIds
     * appends to it, so it must be created first.
     */
    public JSONArray expressionIds;
    /**
     * Approved amount as the screen opened; written back into the amount box whenever a type
     * without an expression is applied.
     */
    private String approvedAmountText = "";
    /**
     * Maps an extra field id to the variable name it has in the type's expression;
     * applyExpenseType fills it and createExtraFieldView reads it to set each model's key.
     */
    private HashMap<String, String> fieldIdToKey;
    private TransactionModelNew transaction;
    /**
     * Read from the intent's "editable" extra and false when absent; it controls the Done menu
     * item and whether the amount box and extra fields are enabled.
     */
    private boolean editable;
    private ViewPager billPager;
    /**
     * Hold the two date values of a "( a - b ) .days" expression across loop iterations in
     * recalculateAmount, because each date comes from a different child view.
     */
    String startDateValue;
    private ImageView addBillButton;
    String endDateValue;
    private FrameLayout billsLayout;
    /**
     * Copied from the incoming transaction and set again on every transaction this screen returns,
     * so the caller gets the flag back unchanged.
     */
    boolean takeAction;
    /**
     * Request code for TransactionTypeRequest; its response is the branch in onItemChanged that
     * runs populateForm and attaches the watchers.
     */
    private int extraFieldsRequest = 21;
    private TextInputEditText amountEdit;
    private TextInputLayout amountLayout;
    /**
     * Set from the transaction type response's allow_multi_day_txn flag; when either this or the
     * chosen type allows multi-day, the multi-day checkbox stays visible.
     */
    boolean multiDayAllowed;
    /**
     * Extra fields grouped by where they apply, read under the keys "txn_type", "expression",
     * "city", "category" and "extraField".
     */
    HashMap<String, ArrayList<ExtraFieldModel>> extraFieldsByType;
    private AutoCompleteTextView merchantView;
    /**
     * Set through onExpenseChanged once a watched field reports an edit; onBackPressed asks for
     * confirmation only while it is true.
     */
    private boolean expenseChanged;

    /**
     * Applies a chosen expense type to the transaction and to the amount box. Only types whose txn
     * type is "3" and that carry an expression get a computed amount. For example, the expression
     * JSON {"expression":"x1 *
     * x2","x1":{"id":"12","name":"Nights"},"x2":{"id":"13","name":"Rate"}} compiles "x1 * x2",
     * maps 12→x1 and 13→x2, requests values for ids "12,13" (in key iteration order) and sets the
     * hint to "Amount (Nights * Rate)". Every other type restores the original approved amount and
     * clears the expression views.
     */
    private void applyExpenseType(ExpenseType type) {
        if (type != null) {
            getTransaction().setExpenseType(type);

            String expressionId = type.getExpression();
            if (type.getTxnType().equals("3") && expressionId != null && !expressionId.isEmpty()) {
                // The amount is computed, so the box is locked and emptied until recalculateAmount
                // writes a result.
                amountEdit.setEnabled(false);
                amountEdit.setText("");
                invalidateOptionsMenu();

                try {
                    JSONObject expression = new JSONObject(expressionId);
                    String formString = MelrodexUtils.jsonStringOrNull(expression, "expression");
                    if (formString != null)
                        formString = formString.trim();
                    if (formString != null && !formString.isEmpty()) {
                        // The hint copy has key names swapped for display names, while the
                        // untouched formString is what gets compiled.
                        String hintExpression = new String(formString);
                        compileExpression(formString);

                        Iterator<String> keys = expression.keys();
                        String extraFieldIds = "";
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (!key.equals("expression")) {
                                JSONObject fieldDetail = expression.getJSONObject(key);
                                String fieldId = MelrodexUtils.jsonStringOrNull(fieldDetail, "id");
                                String fieldName = MelrodexUtils.jsonStringOrNull(fieldDetail, "name");
                                fieldIdToKey.put(fieldId, key);

                                // Builds the comma-separated id list that the loader receives,
                                // e.g. "12", then "12,13".
                                if (extraFieldIds == null || extraFieldIds.equals(""))
                                    extraFieldIds = fieldId;
                                else
                                    extraFieldIds += "," + fieldId;
                                if (fieldName != null)
                                    hintExpression = hintExpression.replace(key, fieldName);
                            }
                        }

                        // The response comes back under request code 49, where addExtraFields
                        // builds one input view per field in the expressions layout.
                        fetchExtraFieldValues(extraFieldIds, type.getId());
                        amountLayout.setHint("" + getString(R.string.hint_amount) + " (" + hintExpression + ")");
                    }
                    else {
                        amountLayout.setHint("" + getString(R.string.hint_amount));
                        // An expression JSON with an empty "expression" text falls back to a
                        // plain, manually entered amount.
                        amountEdit.setEnabled(editable);
                        expressionsLayout.removeAllViews();
                    }
                } catch (JSONException e) {

                }
            }
            else {
                amountLayout.setHint("" + getString(R.string.hint_amount));
                amountEdit.setEnabled(editable);
                amountEdit.setText(approvedAmountText);
                expressionsLayout.removeAllViews();
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Adds a fresh ExtraFieldsFragment under the given container, tagged with txnType. Later
     * lookups by "txn_type", "city", "category" or "extra" depend on this tag; an initial null
     * list gives a fragment that refreshExtraFieldFragment fills later.
     */
    private void showExtraFieldsFragment(int containerId, String txnType, ArrayList<ExtraFieldModel> extraFields) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ExtraFieldsFragment extraFieldsFragment = ExtraFieldsFragment.newInstance(extraFields, true, true, txnType);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(containerId, extraFieldsFragment, txnType);
        fragmentTransaction.commit();
    }

    /**
     * Inflates the extra-fields card into the parent layout and groups the cached extra fields by
     * where they apply. Fields used by type expressions are moved out of the transaction-type
     * group, and only the "extraField" group gets its own fragment, tagged "extra".
     */
    private void buildExtraFields() {
        LinearLayout parent = (LinearLayout) findViewById(R.id.ll_parent);
        getLayoutInflater().inflate(R.layout.layout_cards_extra_fields, parent, true);

        extraFieldsByType = ExtraFieldModel.getNativeDependentMap(extraFields);
        groupExtraFields(expenseTypes, extraFieldsByType);

        ArrayList<ExtraFieldModel> extraFieldModels = extraFieldsByType.get("extraField");
        if (extraFieldModels != null)
            showExtraFieldsFragment(R.id.fl_parent, "extra", extraFieldModels);
    }

    /**
     * Recomputes the amount from the expression views. Each child's tag model gives the JEXL
     * variable name (its key). Non-empty text and number values are set as variables, and dropdown
     * values are set only when numeric, with a warning otherwise. Date fields fill in the day
     * difference of a "( start - end ) .days" term. The result is formatted with at most two
     * decimals and written into the amount box.
     */
    private void recalculateAmount() {
        LinearLayout expressionsLayout = (LinearLayout) findViewById(R.id.ll_expressions);
        int count = expressionsLayout.getChildCount();
        JexlContext jexlContext = new MapContext();

        for (int i = 0; i < count; i++) {
            View child = expressionsLayout.getChildAt(i);
            ExtraFieldModel extraField = (ExtraFieldModel) child.getTag();
            String nameType = extraField.getNameType();
            String nameTypeKey = extraField.getKey();

            if (nameType.equalsIgnoreCase("text")) {
                TextInputLayout textInputLayout = (TextInputLayout) child;
                TextInputEditText numberView = (TextInputEditText) child.findViewById(R.id.edit_text);
                String valueString = numberView.getText().toString();
                // An empty box sets no variable, so the expression is evaluated without it.
                if (!valueString.isEmpty())
                    jexlContext.set(nameTypeKey, numberView.getText().toString());
            } else if (nameType.equalsIgnoreCase("number")) {
                TextInputLayout textInputLayout = (TextInputLayout) child;
                TextInputEditText numberView = (TextInputEditText) child.findViewById(R.id.edit_number);
                String valueString = numberView.getText().toString();
                if (!valueString.isEmpty())
                    jexlContext.set(nameTypeKey, numberView.getText().toString());

            } else if (nameType.equalsIgnoreCase("dropdown")) {
                TextInputEditText numberView = (TextInputEditText) child.findViewById(R.id.edit_value);
                String valueString = numberView.getText().toString();

                // A non-numeric dropdown choice is skipped. A warning shows only when the text is
                // non-empty, so an untouched dropdown stays silent.
                if (MelrodexUtils.isNumeric(valueString)) {
                    jexlContext.set(nameTypeKey, numberView.getText().toString());
                } else {
                    if (!valueString.isEmpty())
                        setSearchText(getResources().getString(R.string.invalid_number));
                    continue;
                }
            } else if (nameType.equalsIgnoreCase("date")) {
                // Pulls the two date keys out of the expression text. For "( d1 - d2 ) .days *
                // rate", splitting at " .days" leaves "( d1 - d2 )", splitting that at " - " gives
                // "( d1" and "d2 )", and the final splits give firstKey d1 and secondKey d2.
                String[] parts = expression.getExpression().split(" .days")[0].split(" - ");
                String[] firstPart = parts[0].split("\\( ");
                String[] secondPart = parts.length > 1 ? parts[1].split(" \\)") : null;
                String firstKey = firstPart.length > 1 ? firstPart[1] : null;
                String secondKey = secondPart != null ? secondPart[0] : null;

                if (firstKey != null && secondKey != null) {
                    // A date view whose key isn't the first key is taken as the end date, so this
                    // assumes one pair of date fields per expression.
                    if (nameTypeKey.equals(firstKey)) {
                        TextInputLayout dateLayout = (TextInputLayout) child;
                        TextInputEditText dateView = (TextInputEditText) child.findViewById(R.id.edit_date);
                        startDateValue = dateView.getText().toString();
                    } else {
                        TextInputLayout dateLayout = (TextInputLayout) child;
                        TextInputEditText dateView = (TextInputEditText) child.findViewById(R.id.edit_date);
                        endDateValue = dateView.getText().toString();
                    }
                }

                // Once both dates are known, the whole date term is replaced by the day count and
                // compiled. For example, a 3-day gap turns "( d1 - d2 ) .days * rate" into "3 *
                // rate". Both values are then cleared for the next pass.
                if (startDateValue != null && endDateValue != null && !startDateValue.isEmpty() && !endDateValue.isEmpty()) {
                    long diff = MelrodexUtils.daysBetweenDates(endDateValue, startDateValue, "yyyy-MM-dd");
                    String newExpressionString = expression.getExpression();
                    newExpressionString = newExpressionString.replace("( " + firstKey + " - " + secondKey + " ) .days", "" + diff);
                    expression = jexlEngine.createExpression(newExpressionString);
                    startDateValue = null;
                    endDateValue = null;
                }

            }
        }

        // Any failure while evaluating or formatting, such as a missing variable, leaves the
        // amount box as it was. "##.##" keeps up to two decimals and drops trailing zeros, so 7.50
        // shows as "7.5".
        try {
            Object output = expression.evaluate(jexlContext);
            DecimalFormat df = new DecimalFormat("##.##");
            ((TextInputEditText) findViewById(R.id.edit_amount)).setText(df.format(Float.valueOf(output.toString())));
        } catch (Exception ignore) {

        }
        // Recompiles the original text so the date substitution above is never carried into the
        // next recalculation.
        expression = jexlEngine.createExpression(expressionText);
    }

    /**
     * Validates the approved amount and hands the transaction back. The stored date is first
     * reparsed and rewritten with the second pattern, and a parse failure leaves it as it was.
     * Each failed check puts an error on the amount layout and keeps the screen open. On success
     * the result is RESULT_OK with the transaction under "transaction", and the activity finishes.
     */
    private void submitExpense() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/mm/yyyy");

        try {
            Date date = dateFormat.parse(getTransaction().getTxn_date());
            dateFormat = new SimpleDateFormat("yyyy-mm-dd");
            getTransaction().setTxn_date(dateFormat.format(date));
        } catch (ParseException e) {

        }

        // This checks the value already on the transaction, before the amount box is copied over
        // below.
        if (getTransaction().getApproved_amount().isEmpty()) {
            amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));

            return;
        }

        try {
            // The typed amount is copied before validation, so the transaction holds it even when
            // a check below rejects it.
            transaction.setApproved_amount(amountEdit.getText().toString());

            // Examples: "0" fails the zero check; "150" against a previous approved amount of
            // "120" fails the upper limit; "abc", or a non-numeric previous amount, ends in the
            // invalid-amount error.
            if (Float.valueOf(amountEdit.getText().toString()) * 1.00 <= 0) {
                amountLayout.setError(getResources().getString(R.string.amount_cant_be_zero));

                return;
            } else if (Float.valueOf(getTransaction().getApproved_amount()) > Float.valueOf(getTransaction().getPreviousApproved())) {
                amountLayout.setError(getResources().getString(R.string.amount_cant_be_more_than_requested));

                return;
            }
        } catch (NumberFormatException nfe) {
            amountLayout.setError(getResources().getString(R.string.invalid_amount));

            return;
        }

        amountLayout.setError("");

        // The take-action flag captured in onCreate is carried back to the caller on the result.
        transaction.setTakeAction(takeAction);
        Intent intent = new Intent();
        intent.putExtra("transaction", getTransaction());

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public int getFieldCount() {
        return 0;
    }

    /**
     * Pushes a changed field's value into the expression views that depend on it. A view qualifies
     * when its dependentOn id equals fieldId, and its value JSON is keyed by the parent's values.
     * Text and number views receive the string stored under the chosen key. Dropdowns get their
     * option list replaced by the sorted keys of the nested object. For example,
     * {"North":{"B":1,"A":2}} with key "North" yields options A, B.
     */
    private void updateDependentFields(String key, String fieldId) {
        LinearLayout expressionsLayout = (LinearLayout) findViewById(R.id.ll_expressions);
        int childCount = expressionsLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View childAt = expressionsLayout.getChildAt(i);
            ExtraFieldModel extraFieldModel = (ExtraFieldModel) childAt.getTag();
            JSONObject dependentOn = extraFieldModel.getDependentOn();
            String nameType = extraFieldModel.getNameType();

            if (dependentOn != null) {
                try {
                    String dependentFieldId = MelrodexUtils.jsonStringOrNull(dependentOn, "id");

                    if (dependentFieldId != null) {
                        if (fieldId.equals(dependentFieldId)) {
                            // A value JSON that doesn't parse, or a missing entry, throws here and
                            // leaves that view unchanged.
                            JSONObject dependentValues = new JSONObject(extraFieldModel.getValueS());
                            Iterator<String> keys = dependentValues.keys();

                            while (keys.hasNext()) {
                                String key1 = keys.next();
                                if (key1.equals(key)) {
                                    if (nameType.equalsIgnoreCase("text")) {
                                        TextInputEditText editText = (TextInputEditText) childAt.findViewById(R.id.edit_text);
                                        editText.setText(dependentValues.getString(key1));
                                    } else if (nameType.equalsIgnoreCase("number")) {
                                        TextInputEditText editText = (TextInputEditText) childAt.findViewById(R.id.edit_number);
                                        editText.setText(dependentValues.getString(key1));
                                    } else if (nameType.equalsIgnoreCase("dropdown")) {
                                        TextInputEditText editText = (TextInputEditText) childAt.findViewById(R.id.edit_value);
                                        String currentValue = editText.getText().toString();
                                        ArrayList<String> values = extraFieldModel.getValuesList();
                                        // The existing list is emptied before refilling, so an
                                        // unmatched key would leave a dropdown with no options.
                                        values.clear();
                                        ArrayList<String> dependents = new ArrayList<String>();
                                        boolean shouldPopulateValues = false;

                                        if (key1.equals(key)) {
                                            JSONObject jsonObject = dependentValues.getJSONObject(key1);
                                            Iterator<String> keys1 = jsonObject.keys();

                                            while (keys1.hasNext()) {
                                                String key2 = keys1.next();
                                                dependents.add(key2);
                                            }

                                            shouldPopulateValues = true;
                                        }

                                        if (shouldPopulateValues) {
                                            MelrodexUtils.sortStrings(dependents);
                                            values.addAll(dependents);
                                        }

                                        extraFieldModel.setValuesList(values);
                                    }
                                }
                            }
                        }
                    }

                } catch (JSONException ignore) {

                }
            }
        }
    }

    /**
     * Requests the transaction extra fields only while online; the reply is handled in
     * onItemChanged under code 31, which builds the extra-field cards.
     */
    private void fetchExtraFields() {
        if (NetworkUtil.isConnected(this)) {
            ExtraFieldLoader extraFieldLoader = new ExtraFieldLoader(this, "transaction", 31);
        }
    }

    /**
     * Appends to expressionIds the field id of every variable in every type's expression. Types
     * without an expression, or whose JSON lacks the "expression" key, add nothing, because
     * getString throws and the type is skipped. A field used by two types is added twice.
     */
    private void collectExpressionIds(ArrayList<ExpenseType> typeArrayList) {
        for (int i = 0; i < typeArrayList.size(); i++) {
            String expression = ((ExpenseType) typeArrayList.get(i)).getExpression();

            if (expression != null && !expression.isEmpty()) {
                try {
                    JSONObject expressionsObject = new JSONObject(expression);
                    String formString = expressionsObject.getString("expression");
                    Iterator<String> keys = expressionsObject.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!key.equals("expression")) {
                            JSONObject fieldDetail = expressionsObject.getJSONObject(key);
                            String fieldId = MelrodexUtils.jsonStringOrNull(fieldDetail, "id");
                            expressionIds.put(fieldId);
                        }
                    }

                } catch (JSONException ignore) {

                }
            }
        }
    }

    /**
     * Moves the transaction-type fields that appear in any type's expression from the "txn_type"
     * group into the "expression" group. The two lists keep disjoint membership and the original
     * order. For example, txn_type fields [10, 11, 12] with 11 used in an expression end as
     * expression [11] and txn_type [10, 12]. Both lists are changed in place, so the map's entries
     * reflect the result.
     */
    private void groupExtraFields(ArrayList<ExpenseType> typeArrayList, HashMap<String, ArrayList<ExtraFieldModel>> extraFieldMap) {
        ArrayList<ExtraFieldModel> txnExtraFields = extraFieldMap.get("txn_type");
        ArrayList<ExtraFieldModel> expressionFields = extraFieldMap.get("expression");
        if (expressionFields == null) {
            expressionFields = new ArrayList<>();
            extraFieldMap.put("expression", expressionFields);
        }

        if (txnExtraFields != null) {
            // Store txn_type fields in a LinkedHashMap for unique access
            LinkedHashMap<String, ExtraFieldModel> txnFieldMap = new LinkedHashMap<>();

            // Populate the LinkedHashMap from txnExtraFields
            for (ExtraFieldModel txnField : txnExtraFields) {
                // Keyed by field id, so fields with a repeated id collapse into one entry.
                txnFieldMap.put(txnField.getFieldId(), txnField);
            }

            // Iterate through expense types and process the expressions field
            for (int i = 0; i < typeArrayList.size(); i++) {
                String expressionJSON = typeArrayList.get(i).getExpression();

                if (expressionJSON != null && !expressionJSON.isEmpty()) {
                    try {
                        JSONObject expressionsObject = new JSONObject(expressionJSON);
                        Iterator<String> keys = expressionsObject.keys();

                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (!key.equals("expression")) {
                                JSONObject expressionField = expressionsObject.getJSONObject(key);
                                String fieldId = MelrodexUtils.jsonStringOrNull(expressionField, "id");

                                // Check if the fieldId exists in txnFieldMap
                                if (txnFieldMap.containsKey(fieldId)) {
                                    ExtraFieldModel expressionFieldModel = txnFieldMap.get(fieldId);
                                    expressionFields.add(expressionFieldModel);

                                    // Remove the field from txnFieldMap to avoid duplicates
                                    txnFieldMap.remove(fieldId);
                                }
                            }
                        }
                    } catch (JSONException e) {

                    }
                }
            }

            // Clear the original txn_type ArrayList and add the remaining fields (those not added to expressions)
            txnExtraFields.clear();
            for (Map.Entry<String, ExtraFieldModel> entry : txnFieldMap.entrySet()) {
                txnExtraFields.add(entry.getValue());
            }
        }
    }

    /**
     * The response arrives under request code 49; the id list is the comma-joined one built in
     * applyExpenseType.
     */
    private void fetchExtraFieldValues(String fieldIds, String txnTypeId) {
        ExtraFieldLoader extraFieldLoader = new ExtraFieldLoader(this, fieldIds, txnTypeId, 49, false);
    }

    /**
     * Inflates the input view for one expression field by its nameType and tags it with its model.
     * The model's key comes from fieldIdToKey, so applyExpenseType must have mapped the id first.
     * Every input recalculates the amount after each text change. An unknown nameType returns
     * null, which addExtraFields skips.
     */
    private View createExtraFieldView(final ExtraFieldModel extraFieldModel, String dependentKey) throws JSONException {
        LayoutInflater inflater = getLayoutInflater();
        extraFieldModel.setKey(fieldIdToKey.get(extraFieldModel.getFieldId()));
        String nameType = extraFieldModel.getNameType();
        View view = null;

        if (nameType.equalsIgnoreCase("text")) {
            view = inflater.inflate(R.layout.edittext, null);
            TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.til);
            final TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_text);
            inputLayout.setHint("" + extraFieldModel.getName() + (extraFieldModel.isMandate() ? "*" : ""));
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    recalculateAmount();
                }
            };
            editText.addTextChangedListener(textWatcher);
        } else if (nameType.equalsIgnoreCase("number")) {
            view = inflater.inflate(R.layout.edittext_number, null);
            TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.til);
            final TextInputEditText numberEdit = (TextInputEditText) view.findViewById(R.id.edit_number);
            inputLayout.setHint("" + extraFieldModel.getName() + (extraFieldModel.isMandate() ? "*" : ""));
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    recalculateAmount();
                }
            };
            numberEdit.addTextChangedListener(textWatcher);
        } else if (nameType.equalsIgnoreCase("dropdown")) {
            view = inflater.inflate(R.layout.layout_search_dd, null);
            TextInputLayout til = (TextInputLayout) view.findViewById(R.id.til);
            final TextInputEditText valueEdit = (TextInputEditText) view.findViewById(R.id.edit_value);
            // The numeric field id becomes the view id, so onActivityResult for code 901 can find
            // this dropdown again; a non-numeric id throws NumberFormatException here.
            final int viewId = Integer.valueOf(extraFieldModel.getFieldId());
            view.setId(viewId);
            til.setHint("" + extraFieldModel.getName() + (extraFieldModel.isMandate() ? "*" : ""));
            // -1 marks no selection and is sent as the current position to the picker.
            valueEdit.setTag((int) -1);

            JSONObject jsonObject = new JSONObject(extraFieldModel.getValueS());
            final ArrayList<String> options = new ArrayList<>();
            Iterator<String> keys = jsonObject.keys();

            // Independent dropdowns list every top-level key. Dependent ones list only the keys
            // nested under dependentKey, and end up empty if that key is absent.
            if (extraFieldModel.getDependentOn() == null) {
                while (keys.hasNext()) {
                    options.add(keys.next());
                }
            } else {
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals(dependentKey)) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject(key);
                        Iterator<String> keys1 = jsonObject1.keys();
                        while (keys1.hasNext()) {
                            options.add(keys1.next());
                        }
                    }
                }
            }

            MelrodexUtils.sortStrings(options);
            extraFieldModel.setValuesList(options);

            valueEdit.setOnClickListener(new View.OnClickListener() {
                // Select a value from the list
                @Override
                public void onClick(View v) {
                    // Opens the item picker with request code 901; its result sets this box's
                    // text, which fires the watcher below and recalculates.
                    Intent intent = new Intent(EditExpensePrivillegedActivity.this, SelectItemActivity.class);
                    intent.putStringArrayListExtra("list", options);
                    intent.putExtra("position", (int) valueEdit.getTag());
                    intent.putExtra("value", valueEdit.getText().toString());
                    intent.putExtra("id", viewId);

                    startActivityForResult(intent, 901);
                }
            });

            valueEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    recalculateAmount();
                }
            });

        } else if (nameType.equalsIgnoreCase("date")) {
            view = inflater.inflate(R.layout.layout_date, null);
            TextInputLayout inputLayout = (TextInputLayout) view.findViewById(R.id.til_date);
            final TextInputEditText editText = (TextInputEditText) view.findViewById(R.id.edit_date);
            // The date box itself carries the field id, so the default branch of onTagRemoved and
            // fillExtraFieldValues can find it with findViewById.
            final int dateId = Integer.valueOf(extraFieldModel.getFieldId());
            editText.setId(dateId);
            inputLayout.setHint("" + extraFieldModel.getName() + (extraFieldModel.isMandate() ? "*" : ""));

            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The date chosen for this id is handled by onTagRemoved's last branch, which
                    // writes it as yyyy-MM-dd, the pattern recalculateAmount uses to count days.
                    showDatePicker(dateId);
                }
            });

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    recalculateAmount();
                }
            };
            editText.addTextChangedListener(textWatcher);
        }

        // The tag is how recalculateAmount, updateDependentFields and fillExtraFieldValues get the
        // model back from a child view.
        if (view != null)
            view.setTag(extraFieldModel);

        return view;
    }

    /**
     * Rebuilds the fragment tagged txnType with a new field list for the given id (type, city name
     * or category). The container shows only for a non-empty list; a null list changes nothing.
     * The tag lookup happens before "expression" is mapped to "txn_type", which is the name
     * refreshFieldView receives.
     */
    private void refreshExtraFieldFragment(int containerId, String txnType, String typeId, ArrayList<ExtraFieldModel> extraFields) {
        LinearLayout container = (LinearLayout) findViewById(containerId);

        if (extraFields != null) {
            if (extraFields.size() > 0)
                container.setVisibility(View.VISIBLE);
            else
                container.setVisibility(View.GONE);

            ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag(txnType);

            if (extraFieldsFragment != null) {
                if (txnType.equals("expression"))
                    txnType = "txn_type";

                extraFieldsFragment.buildFields(extraFields);
                extraFieldsFragment.refreshFieldView(null, typeId, txnType, false);
            }
        }
    }

    /**
     * Shows the conversion amount only for a non-card expense whose type exists, isn't auto-amount
     * and whose currency isn't the default one. It returns whether the row is shown; the callers
     * here ignore it.
     */
    private boolean updateConversionVisibility() {
        boolean converstionIsNeeded = false;

        if (!transaction.isCardExpense() && transaction.getExpenseType() != null && !transaction.getExpenseType().isAutoAmount()) {
            if (transaction.getCurrencyModel() != null && !transaction.getCurrencyModel().isDefaultCurrency()) {
                conversionLayout.setVisibility(View.VISIBLE);
                converstionIsNeeded = true;
            } else {
                conversionLayout.setVisibility(View.GONE);
            }
        } else {
            conversionLayout.setVisibility(View.GONE);
        }

        return converstionIsNeeded;
    }

    /**
     * Redraws the page dots, one 5 dp dot per bill, with the current page highlighted. With no
     * bills it shows the add-bill background and hides the add button. The adapter, the nav
     * buttons and the page listener are set up only on the first call; later calls just notify the
     * adapter.
     */
    private void refreshBillPager() {
        final LinearLayout dotsLayout = (LinearLayout) findViewById(R.id.ll_pages);
        dotsLayout.removeAllViews();

        if (bills.size() > 0) {
            billPager.setBackground(null);
            // The add button reappears only in editable mode, even when populateForm has wired its
            // click listener.
            if (editable)
                addBillButton.setVisibility(View.VISIBLE);

            for (int i = 0; i < bills.size(); i++) {
                View dot = new View(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int size = ((EverythingDotMe) activity).dpToPx(5);
                layoutParams.leftMargin = size;
                layoutParams.width = size;
                layoutParams.height = size;
                dot.setBackgroundResource(billPager.getCurrentItem() == i ? R.drawable.dots_primary : R.drawable.dots_dark);
                dotsLayout.addView(dot, layoutParams);
            }
        } else {
            billPager.setBackground(getResources().getDrawable(R.drawable.add_bill_viewpager_background));
            addBillButton.setVisibility(View.GONE);
        }

        if (billAdapter == null) {
            billAdapter = new BillPagerAdapter(this, bills, editable);
            billPager.setAdapter(billAdapter);

            ImageView imageViewLeftNav = (ImageView) findViewById(R.id.button_left_nav);
            ImageView imageViewRightNav = (ImageView) findViewById(R.id.button_right_nav);
            imageViewLeftNav.setOnClickListener(this);
            imageViewRightNav.setOnClickListener(this);

            // Dots are recoloured while scrolling. The loop assumes one dot exists per bill, which
            // holds because every change to bills is followed by a call to this method.
            billPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    for (int i = 0; i < bills.size(); i++) {
                        View dot = dotsLayout.getChildAt(i);
                        dot.setBackgroundResource(i == position ? R.drawable.dots_primary : R.drawable.dots_dark);
                    }
                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } else {
            billAdapter.notifyDataSetChanged();
        }
    }

    // Shows the transaction's timestamp as its date and time.
    private void showTransactionDate() {
        // Uses the device time zone. Calendar months are zero-based, hence the +1. Parts aren't
        // zero-padded, so hour 9, minute 7 gives "9:7:00".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(getTransaction().getTimestamp()));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String date = day + "/" + (month + 1) + "/" + year;
        String time = hour + ":" + minute + ":00";
        getTransaction().setTxn_date(date);
        getTransaction().setTime(time);
        dateEdit.setText(date);
    }

    /**
     * Fills the read-only form from the transaction and locks every field except the amount
     * (re-enabled by applyExpenseType) and the bills. Because both the transaction-type response
     * and the category response call it, adapters and fragments are created only when missing, and
     * later runs just refresh them. Selecting the transaction's type fires the spinner listener,
     * which applies the type and refreshes the type-dependent fields.
     */
    private void populateForm() {
        amountEdit.setEnabled(false);
        conversionLayout.setEnabled(false);

        // A card expense gets a synthetic type built from its own txn_type JSON, placed first
        // ahead of the application's types.
        if (transaction.isCardExpense()) {
            expenseTypes = new ArrayList<>();
            ExpenseType cardType = new ExpenseType();
            try {
                JSONObject txnTypeObject = new JSONObject(transaction.getTxn_type());
                cardType.setName(MelrodexUtils.jsonStringOrNull(txnTypeObject, "name"));
                cardType.setId(MelrodexUtils.jsonStringOrNull(txnTypeObject, "id"));
            } catch (JSONException e) {

            }
            expenseTypes.add(cardType);
            ArrayList<ExpenseType> appExpenseTypes = ((MelrodexApplication) getApplication()).getExpenseTypes();
            if (appExpenseTypes != null)
                expenseTypes.addAll(appExpenseTypes);
            transaction.setExpenseType(cardType);
        } else {
            expenseTypes = ((MelrodexApplication) getApplication()).getExpenseTypes();
            // When the transaction's type isn't among the application's types, the list is reduced
            // to a single type parsed from txn_type. A missing key in that JSON throws and leaves
            // the list empty.
            if (ExpenseType.getExpenseType(getTransaction().getTxn_type(), expenseTypes) == null) {
                try {
                    expenseTypes.clear();
                    ExpenseType type = new ExpenseType();
                    JSONObject txnTypeObject = new JSONObject(getTransaction().getTxn_type());
                    type.setId(txnTypeObject.getString("id"));
                    type.setName(txnTypeObject.getString("name"));
                    type.setTxnType(txnTypeObject.getString("txn_type"));
                    type.setExpression(txnTypeObject.getString("expression"));
                    type.setAutoAmount(txnTypeObject.getBoolean("is_auto_amount"));
                    getTransaction().setExpenseType(type);
                    expenseTypes.add(type);
                    collectExpressionIds(expenseTypes);
                } catch (Exception e) {

                }
            } else {
                getTransaction().setExpenseType(ExpenseType.getExpenseType(getTransaction().getTxn_type(), expenseTypes));
            }
        }

        // Created after the type list is settled; the ids of every type's expression are gathered
        // here.
        expressionIds = new JSONArray();
        collectExpressionIds(expenseTypes);
        invalidateOptionsMenu();

        // Bill clicks are wired only when the transaction is editable and the editable extra is
        // false; in every other case the add button is hidden.
        if (transaction.isEditable() && !editable) {
            addBillButton.setOnClickListener(this);
            billsLayout.setOnClickListener(this);
        } else {
            addBillButton.setVisibility(View.GONE);
        }

        refreshBillPager();

        expenseTypeSpinner.setEnabled(false);
        merchantView.setEnabled(false);
        dateLayout.setEnabled(false);
        walletSpinner.setEnabled(false);
        currencyLayout.setEnabled(false);
        cityView.setEnabled(false);
        descriptionEdit.setEnabled(false);
        categoryLayout.setEnabled(false);
        multiDayCheckBox.setEnabled(false);
        fromDateEdit.setEnabled(false);
        toDateEdit.setEnabled(false);

        if (getIntent().hasExtra("report"))
            walletSpinner.setEnabled(false);

        // The first run creates the type adapter, an empty fragment tagged "txn_type" and the
        // selection listener; later runs only notify the adapter.
        if (expenseTypeAdapter == null) {
            expenseTypeAdapter = new ExpenseTypeSpinnerAdapter(this, expenseTypes);
            expenseTypeSpinner.setAdapter(expenseTypeAdapter);
            showExtraFieldsFragment(R.id.ll_ef_txn, "txn_type", null);

            expenseTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ExpenseType type = expenseTypes.get(position);
                    // Expression views belong to one type, so they are cleared before
                    // applyExpenseType may request the new type's fields.
                    expressionsLayout.removeAllViews();

                    if (type.getTxnType() != null)
                        applyExpenseType(type);

                    if (extraFieldsByType != null) {
                        ArrayList<ExtraFieldModel> txnExtraFields = extraFieldsByType.get("txn_type");
                        refreshExtraFieldFragment(R.id.ll_ef_txn, "txn_type", type.getId(), txnExtraFields);
                    }

                    updateConversionVisibility();

                    // The checkbox is hidden and unchecked only when neither the type nor the
                    // transaction type allows multi-day entries.
                    if (!type.isMultiday() && !multiDayAllowed) {
                        multiDayCheckBox.setChecked(false);
                        multiDayCheckBox.setVisibility(View.GONE);
                    } else {
                        multiDayCheckBox.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            expenseTypeAdapter.notifyDataSetChanged();
        }

        // Selects the transaction's type by id, which in turn runs the listener above; without a
        // match the spinner keeps its current item.
        for (int i = 0; i < expenseTypes.size(); i++) {
            if (getTransaction().getExpenseType() != null && getTransaction().getExpenseType().getId().equals(expenseTypes.get(i).getId())) {
                expenseTypeSpinner.setSelection(i);
                break;
            }
        }

        // The wallet spinner holds just the transaction's own wallet, named from its wallet JSON.
        if (walletAdapter == null) {
            try {
                JSONObject walletObject = new JSONObject(getTransaction().getWallet());
                wallets = new ArrayList<>();
                wallets.add(new WalletModel(walletObject.getString("name")));
            } catch (JSONException e) {

            }

            walletAdapter = new WalletSpinnerAdapter(this, wallets);
            walletSpinner.setAdapter(walletAdapter);
            walletSpinner.setSelection(0);
            walletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    getTransaction().setWalletModel(wallets.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            walletAdapter.notifyDataSetChanged();
        }

        ArrayList<CurrencyModel> allCurrencies = ((MelrodexApplication) getApplication()).getAllCurrencies();
        // Resolves the transaction's currency against the organisation and full currency lists;
        // the name is shown only if its code is in the full list.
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

        // Fragments restored by the framework after recreation already carry these tags, so they
        // are added only when absent.
        if (getSupportFragmentManager().findFragmentByTag("city") == null)
            showExtraFieldsFragment(R.id.ll_ef_city, "city", null);
        if (getSupportFragmentManager().findFragmentByTag("category") == null)
            showExtraFieldsFragment(R.id.ll_ef_category, "category", null);

        // City suggestions start after three typed characters; picking one stores its value and
        // refreshes the city-dependent fields.
        cityView.setThreshold(3);
        cityView.setAdapter(new CityAutoCompleteAdapter(this, R.layout.layout_autocomplete_item_dropdown));
        cityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CityModel city = (CityModel) parent.getItemAtPosition(position);
                getTransaction().setCity(city.getValue());

                if (extraFieldsByType != null) {
                    ArrayList<ExtraFieldModel> cityExtraFields = extraFieldsByType.get("city");
                    refreshExtraFieldFragment(R.id.ll_ef_city, "city", city.getCityName(), cityExtraFields);
                }
            }
        });

        if (transaction.getCity() != null) {
            try {
                JSONObject cityObject = new JSONObject(transaction.getCity());
                cityView.setText(cityObject.getString("name"));
            } catch (JSONException e) {

            }
        }

        cityView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the city text clears the stored city, while a selection from the list
                // is what sets it.
                if (s.toString().isEmpty())
                    getTransaction().setCity(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The approved amount fills the amount box, and the transaction's amount fills the
        // conversion box.
        amountEdit.setText(getTransaction().getApproved_amount());
        conversionEdit.setText(getTransaction().getAmount());
        merchantView.setText(getTransaction().getPayee_merchant());
        categoryEdit.setText(getTransaction().getCategoryText(activity));

        if (transaction.getDescription() != null)
            descriptionEdit.setText(getTransaction().getDescription());

        showTransactionDate();
    }

    /**
     * Routes each asynchronous response by its request code. 119 is the fetched transaction, which
     * starts the type (21), category (0) and extra-field (31 or 49) requests. 21 and 0 both
     * populate the form. 70, 84 and 88 are the results of deleting a bill, splitting and deleting
     * the expense. 49 and 31 carry extra-field definitions.
     */
    @Override
    public void onItemChanged(Object item, int position) {
        if (position == 39) {
            try {
                ApiResponse response = ((TransactionHolder) item).getResult();
                setSearchText(response.getMessage());

                if (response.getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    String transactionString = jsonObject.getString("transaction");
                    // The parsed transaction is a local copy and shadows the field; it is only
                    // passed back to the caller.
                    TransactionModelNew transaction = TransactionParser.parseTransactionString(transactionString);
                    transaction.setTakeAction(takeAction);

                    Intent intent = new Intent();
                    intent.putExtra("transaction", transaction);

                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (JSONException jsonException) {

            }
        } else if (position == 49) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {
                    // The response detail is used as the dependent key that selects nested
                    // dropdown options.
                    addExtraFields(response.getExtraFields(), response.getDetail());
                } catch (Exception e) {

                }
            }
        } else if (position == 119) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    String transactionString = MelrodexUtils.jsonStringOrNull(jsonObject, "transaction");
                    if (transactionString != null) {
                        // Replaces the intent's transaction with the server copy, so everything
                        // after this, including populateForm, works from fresh data.
                        this.transaction = TransactionParser.parseTransactionString(transactionString);
                        try {
                            JSONObject object = new JSONObject(transaction.getTxn_type());
                            TransactionTypeRequest transactionTypeRequest = new TransactionTypeRequest(this, extraFieldsRequest, MelrodexUtils.jsonStringOrNull(object, "id"));

                        } catch (JSONException e) {

                        }

                        // Setup multi-day if any
                        if (transaction.getMultiDayFrom() != null && !transaction.getMultiDayFrom().isEmpty()) {
                            multiDayCheckBox.setChecked(true);
                            fromDate = transaction.getMultiDayFrom();
                            // Only the part before the first space, the date part, is shown in the
                            // box, while the full value stays in fromDate or toDate.
                            String[] date = fromDate.split(" ");
                            fromDateEdit.setText(date[0]);
                        }

                        if (transaction.getMultiDayTo() != null && !transaction.getMultiDayTo().isEmpty()) {
                            toDate = transaction.getMultiDayTo();
                            String[] date = toDate.split(" ");
                            toDateEdit.setText(date[0]);
                        }

                        if (transaction.getWalletModel() != null && transaction.getExpenseType() != null)
                            new CategoryLoader(this, 0, transaction.getWalletModel().getWallet_id(), transaction.getExpenseType().getId());

                        // Extra-field definitions already cached in the application are built
                        // right away; otherwise they are fetched under code 31.
                        if (extraFields != null && extraFields.size() > 0) {
                            buildExtraFields();
                        } else {
                            fetchExtraFields();
                        }

                        // Stored after the requests above are started; the delayed loader in the
                        // code-21 branch reads it. A response without "extra_field" throws here
                        // and leaves it unset.
                        transaction.setExtra_field(jsonObject.getString("extra_field"));
                    } else {
                        finish();
                    }
                } catch (JSONException e) {

                }
            }
        } else if (position == 70) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                // The bill is removed only after the server confirms. The updated transaction
                // becomes the result, but the screen stays open.
                bills.remove(pendingBillIndex);
                refreshBillPager();

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(((ApiResponse) item).getResponseBody());
                    String transactionString = jsonObject.getString("transaction");
                    TransactionModelNew transaction = TransactionParser.parseTransactionString(transactionString);

                    Intent intent = new Intent();
                    intent.putExtra("transaction", transaction);

                    setResult(RESULT_OK, intent);
                } catch (JSONException jsonException) {

                }
            }

            // The server message is shown whether or not the delete succeeded.
            showSnackbar(amountEdit, response.getMessage(), Snackbar.LENGTH_SHORT);
        } else if (position == 84) {
            ApiResponse response = (ApiResponse) item;
            setSearchText(response.getMessage());

            if (response.getStatusCode() == 200) {
                Intent intent = new Intent();
                // The split result passes the raw response body, not a parsed transaction, flagged
                // with "split".
                intent.putExtra("transaction", response.getResponseBody());
                intent.putExtra("split", "true");

                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (position == 88) {
            ApiResponse response = (ApiResponse) item;
            setSearchText(response.getMessage());

            if (response.getStatusCode() == 200) {
                Intent intent = new Intent();
                intent.putExtra("delete", "true");

                setResult(RESULT_OK, intent);
                finish();
            }
        } else if (position == 0) {
            populateForm();
        } else if (position == extraFieldsRequest) {
            ApiResponse response = (ApiResponse) item;
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    JSONObject object = jsonObject.getJSONObject("transaction_type");
                    this.multiDayAllowed = MelrodexUtils.jsonBooleanOrTrue(object, "allow_multi_day_txn");
                } catch (Exception ignore) {

                }
            }

            populateForm();

            // Watchers are attached a second after populateForm, so the values it writes into
            // these boxes are set before any of these watchers exists.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    amountEdit.addTextChangedListener(new ExpenseTextWatcher(EditExpensePrivillegedActivity.this, amountEdit, getTransaction()));
                    conversionEdit.addTextChangedListener(new ExpenseTextWatcher(EditExpensePrivillegedActivity.this, conversionEdit, getTransaction()));
                    merchantView.addTextChangedListener(new ExpenseTextWatcher(EditExpensePrivillegedActivity.this, merchantView, getTransaction()));
                    descriptionEdit.addTextChangedListener(new ExpenseTextWatcher(null, descriptionEdit, getTransaction()));
                }
            }, 1000);

            // After half a second the saved extra-field values are loaded into each tagged
            // fragment, and category and city fields are first rebuilt for the current category id
            // and city. Fields are enabled only when the transaction is editable and the editable
            // extra is set.
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (transaction.getExtra_field() != null) {
                        ExtraFieldsFragment txnTypeFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("txn_type");
                        if (txnTypeFieldsFragment != null) {
                            txnTypeFieldsFragment.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            txnTypeFieldsFragment.setFieldsEnabled(transaction.isEditable() && editable);
                        }

                        ExtraFieldsFragment categoryFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("category");
                        if (categoryFieldsFragment != null) {
                            String categoryId = transaction.getCategoryId(EditExpensePrivillegedActivity.this);

                            if (categoryId != null) {
                                if (extraFieldsByType != null) {
                                    ArrayList<ExtraFieldModel> categoryExtraFields = extraFieldsByType.get("category");
                                    refreshExtraFieldFragment(R.id.ll_ef_category, "category", categoryId, categoryExtraFields);
                                }
                            }

                            categoryFieldsFragment.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            categoryFieldsFragment.setFieldsEnabled(transaction.isEditable() && editable);
                        }

                        ExtraFieldsFragment cityFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("city");
                        if (cityFieldsFragment != null && extraFieldsByType != null) {
                            String cityString = transaction.getCity();
                            if (cityString != null) {
                                if (extraFieldsByType != null) {
                                    ArrayList<ExtraFieldModel> cityExtraFields = extraFieldsByType.get("city");
                                    refreshExtraFieldFragment(R.id.ll_ef_city, "city", cityString, cityExtraFields);
                                }
                            }

                            cityFieldsFragment.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            cityFieldsFragment.setFieldsEnabled(transaction.isEditable() && editable);
                        }

                        final ExtraFieldsFragment extraFieldsFragment = (ExtraFieldsFragment) getSupportFragmentManager().findFragmentByTag("extra");

                        if (extraFieldsFragment != null) {
                            extraFieldsFragment.loadExtraFields(transaction.getExtra_field(), transaction.getTxn_id());
                            extraFieldsFragment.setFieldsEnabled(transaction.isEditable() && editable);
                        }
                    }
                }
            }, 500);
        } else if (position == 31) {
            ApiResponse response = (ApiResponse) item;

            if (response.getStatusCode() == 200) {
                try {
                    // The response replaces the cached list, and cards are built only when it has
                    // at least one field.
                    extraFields = response.getExtraFields();
                    if (extraFields != null && extraFields.size() > 0) {
                        buildExtraFields();
                        invalidateOptionsMenu();
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public int getAttachmentCount() {
        return billCount;
    }

    /**
     * Removes the bill at the given index. A synced bill needs a server delete with code 70, and
     * its index is parked in pendingBillIndex until the reply. Offline, only a snackbar appears.
     * An unsynced bill is dropped right away and billCount goes down.
     */
    @Override
    public void setPosition(int position) {
        BillModel bill = bills.get(position);
        if (bill.isSync()) {
            pendingBillIndex = position;
            if (NetworkUtil.isConnected(this)) {
                AttachmentDelete attachmentDelete = new AttachmentDelete(this, transaction.getTxn_id(), bill.getUrl(), 70);
            } else {
                showSnackbarWithAction(amountEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
            }
        } else {
            bills.remove(position);
            refreshBillPager();
            billCount--;
        }
    }

    @Override
    public int getPosition() {
        return 5;
    }

    /**
     * Sets the transaction time from the text and rebuilds the timestamp from the date plus time
     * with the pattern dd/MM/yyyy HH:mm. A parse failure keeps the old timestamp.
     */
    @Override
    public void onTagAdded(String text, int id) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        transaction.setTime(text);

        try {
            Date date = dateFormat.parse("" + transaction.getTxn_date() + " " + transaction.getTime());
            transaction.setTimestamp("" + date.getTime());
        } catch (ParseException e) {

        }
    }

    @Override
    public void onTagUpdated(String text, int id, String previousValueKey) {

    }

    /**
     * Receives a picked date for the view id it was opened for. The transaction date opens the
     * time picker next and sets the timestamp to the start of that day. The multi-day bounds store
     * an ISO value and show the raw text. Any other id is an extra-field date box, rewritten from
     * day/month/year to year-month-day, or to an empty string if parsing fails.
     */
    @Override
    public void onTagRemoved(String text, int id) {
        if (id == R.id.edit_date) {
            showTimePicker(id);

            transaction.setTxn_date(text);
            dateEdit.setText(text);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            try {
                Date date = simpleDateFormat.parse(text);
                transaction.setTimestamp("" + date.getTime());
            } catch (ParseException e) {

            }
        } else if (id == R.id.edit_from) {
            fromDate = MelrodexUtils.toIsoDateWithTime(text);
            fromDateEdit.setText(text);
        } else if (id == R.id.edit_to) {
            toDate = MelrodexUtils.toIsoDateWithTimeNow(text);
            toDateEdit.setText(text);
        } else {
            String reformattedDate = "";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

            try {
                Date date = simpleDateFormat.parse(text);
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                reformattedDate = simpleDateFormat.format(date);
            } catch (ParseException e) {

            }

            TextInputEditText extraFieldDateEdit = (TextInputEditText) findViewById(id);
            extraFieldDateEdit.setText(reformattedDate);
        }
    }

    /**
     * Builds one view per field with a top margin equal to the horizontal activity margin, appends
     * each to the expressions layout and then fills in saved values. A field whose value JSON
     * fails to parse is left out.
     */
    public void addExtraFields(ArrayList<ExtraFieldModel> extraFieldModels, String dependentId) {
        LinearLayout expressionsLayout = (LinearLayout) findViewById(R.id.ll_expressions);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, 0);

        for (ExtraFieldModel extraFieldModel : extraFieldModels) {
            try {
                View view = createExtraFieldView(extraFieldModel, dependentId);
                if (view != null) {
                    view.setLayoutParams(layoutParams);
                    expressionsLayout.addView(view);
                }
            } catch (JSONException e) {

            }
        }

        fillExtraFieldValues();
    }

    /**
     * Code 0 is the unsaved-changes dialog from onBackPressed, where confirming leaves the screen.
     * Code 89 is the delete confirmation, which sends the delete request with result code 88 when
     * online.
     */
    @Override
    public void onPositiveClick(int i) {
        if (i == 0)
            super.onBackPressed();
        else if (i == 89) {
            if (NetworkUtil.isConnected(this)) {
                DeleteTransactionTask deleteOfflineTask = new
                        DeleteTransactionTask(this, this, getTransaction().getTxn_id(), 88);
            } else {
                showSnackbarWithAction(amountEdit, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);

            }
        }
    }

    @Override
    public void onNegativeClick(int i) {

    }

    @Override
    public void onPositiveClickAt(int i, int i1) {

    }

    /**
     * Copies saved values into the expression views. The shape read is
     * {"extra_fields":{txnId:{key:{"field_id":…,"field_value":…}}}}, matched to views by field id.
     * Each box is enabled unless its field is hidden. Setting text fires the watchers, so the
     * amount is recalculated as values arrive.
     */
    private void fillExtraFieldValues() {
        try {
            if (transaction.getExtra_field() != null) {
                JSONObject jsonObject = new JSONObject(transaction.getExtra_field());
                JSONObject extraFieldJson = jsonObject.getJSONObject("extra_fields").getJSONObject(transaction.getTxn_id());
                Iterator<String> keys = extraFieldJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    LinearLayout expressionsLayout = (LinearLayout) findViewById(R.id.ll_expressions);
                    JSONObject valueEntry = extraFieldJson.getJSONObject(key);
                    int count = expressionsLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = expressionsLayout.getChildAt(i);
                        ExtraFieldModel extraField = (ExtraFieldModel) child.getTag();
                        if (extraField.getFieldId().equals(valueEntry.getString("field_id"))) {
                            String nameType = extraField.getNameType();
                            if (nameType.equalsIgnoreCase("text")) {
                                EditText editText = (TextInputEditText) child.findViewById(R.id.edit_text);
                                editText.setText(valueEntry.getString("field_value"));
                                if (!extraField.isHidden())
                                    editText.setEnabled(true);
                                else
                                    editText.setEnabled(false);
                            } else if (nameType.equalsIgnoreCase("number")) {
                                EditText editText = (TextInputEditText) child.findViewById(R.id.edit_number);
                                editText.setText(valueEntry.getString("field_value"));
                                if (!extraField.isHidden())
                                    editText.setEnabled(true);
                                else
                                    editText.setEnabled(false);
                            } else if (nameType.equalsIgnoreCase("dropdown")) {
                                EditText editText = (TextInputEditText) child.findViewById(R.id.edit_value);
                                String value = MelrodexUtils.jsonStringOrNull(valueEntry, "field_value");
                                ArrayList<String> options = ((ExtraFieldModel) child.getTag()).getValuesList();

                                if (value != null && !value.isEmpty() && options != null) {
                                    editText.setText(value);
                                    // The tag becomes the value's index in the option list, or -1
                                    // when the value isn't an option, and is passed to the picker
                                    // as the current position.
                                    editText.setTag((int) options.indexOf(value));
                                    recalculateAmount();
                                }

                                if (!extraField.isHidden())
                                    editText.setEnabled(true);
                                else
                                    editText.setEnabled(false);
                            } else if (nameType.equalsIgnoreCase("date")) {
                                EditText editText = (TextInputEditText) child.findViewById(Integer.valueOf(extraField.getFieldId()));
                                // Saved dates may carry a time after a space; only the date part
                                // is shown.
                                editText.setText(valueEntry.getString("field_value").split(" ")[0]);
                                if (!extraField.isHidden())
                                    editText.setEnabled(true);
                                else
                                    editText.setEnabled(false);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Handles the pickers started from this screen: 2 adds a local bill, 116 sets the category, 83
     * sends splits and 901 sets a dropdown value. 902 sets the currency.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("file")) {
                    String file = data.getStringExtra("file");

                    BillModel billModel = new BillModel();
                    billModel.setUrl(file);
                    bills.add(billModel);
                    refreshBillPager();
                    billCount++;
                }
            }
        } else if (requestCode == 116) {
            if (resultCode == RESULT_OK) {
                Category category = data.getParcelableExtra("item");
                try {
                    JSONObject categoryJson = new JSONObject();
                    JSONObject categoryValue = new JSONObject(category.getValue());
                    // The picked category's value JSON uses catId and cat_name, which are
                    // rewritten as the id/name JSON the transaction stores.
                    categoryJson.put("id", categoryValue.getString("catId"));
                    categoryJson.put("name", categoryValue.getString("cat_name"));
                    transaction.setCategory(categoryJson.toString());
                    categoryEdit.setText(getTransaction().getCategoryText(activity));

                    if (extraFieldsByType != null) {
                        ArrayList<ExtraFieldModel> categoryExtraFields = extraFieldsByType.get("category");
                        refreshExtraFieldFragment(R.id.ll_ef_category, "category", categoryJson.getString("id"), categoryExtraFields);
                    }
                } catch (JSONException e) {

                }
            }
        } else if (requestCode == 83) {
            if (data != null && data.hasExtra("splits")) {
                ArrayList<ContactModel> splits = data.getParcelableArrayListExtra("splits");
                try {
                    JSONArray splitArray = new JSONArray();
                    for (ContactModel split : splits) {
                        JSONObject splitObject = new JSONObject();
                        // Each split is sent as its paid amount under currency_amount with its
                        // name under category; the response returns under code 84.
                        splitObject.put("currency_amount", split.getWhoPaidAmount());
                        splitObject.put("category", split.getName());
                        splitArray.put(splitObject);
                    }

                    TransactionEditListener editListener = new TransactionEditListener(this, transaction.getTxn_id(), splitArray.toString(), 84);
                } catch (Exception e) {

                }
            }
        } else if (requestCode == 901) {
            if (resultCode == RESULT_OK && data != null) {
                String id = data.getStringExtra("item");
                int viewId = data.getIntExtra("id", 0);
                int position = data.getIntExtra("position", 0);
                ArrayList<String> options = data.getStringArrayListExtra("list");

                // A missing id extra gives 0, and then nothing is updated.
                if (viewId != 0) {
                    try {
                        TextInputLayout extraFieldLayout = (TextInputLayout) findViewById(viewId);
                        TextInputEditText numberView = (TextInputEditText) extraFieldLayout.findViewById(R.id.edit_value);
                        numberView.setText(id);
                    } catch (Exception e) {

                    }
                }
            }
        } else if (requestCode == 902) {
            if (resultCode == RESULT_OK && data != null) {
                String id = data.getStringExtra("item");
                int viewId = data.getIntExtra("id", 0);
                int position = data.getIntExtra("position", 0);
                ArrayList<CurrencyModel> options = data.getParcelableArrayListExtra("list");
                // The currency is taken by the returned position in the same list passed to the
                // picker at launch, not by the returned item.
                CurrencyModel currency = currencies.get(position);
                getTransaction().setCurrencyModel(currency);

                if (viewId == R.id.edit_currency) {
                    currencyEdit.setText(currency.getName());
                    updateConversionVisibility();
                }
            }
        }
    }

    /**
     * A field in an ExtraFieldsFragment changed; dependent expression views are updated from it.
     */
    @Override
    public void onFieldValueChanged(String key, String id, String previousValue) {
        updateDependentFields(key, id);
    }

    /**
     * Leaves directly unless the transaction is editable and something was changed, in which case
     * the confirmation dialog with code 0 decides. With a null transaction nothing but hiding the
     * keyboard happens.
     */
    @Override
    public void onBackPressed() {
        if (transaction != null) {
            if (transaction.isEditable() && expenseChanged)
                new ActionDialog(this, 0, getString(R.string.message_expense_not_saved), null);
            else
                super.onBackPressed();
        }

        MelrodexUtils.hideKeyboard(this, amountEdit);
    }

    /**
     * Binds the views and reads the editable flag. On first launch it takes the transaction from
     * the intent, requests its fresh copy (code 119) and marks its bill URLs as synced bills.
     * After recreation the transaction and bills come from the saved bundle and no new request is
     * sent. It then shows the approval status with a coloured dot and wires the currency, date,
     * category and multi-day controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_expense);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        billPager = (ViewPager) findViewById(R.id.viewpager_bills);
        addBillButton = (ImageView) findViewById(R.id.image_add_bill);
        fieldIdToKey = new HashMap<>();

        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);

        amountEdit = (TextInputEditText) findViewById(R.id.edit_amount);
        amountLayout = (TextInputLayout) findViewById(R.id.til_amount);
        TextInputLayout merchantLayout = (TextInputLayout) findViewById(R.id.til_merchant);
        merchantView = (AutoCompleteTextView) findViewById(R.id.edit_merchant);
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
        cityView = (AutoCompleteTextView) findViewById(R.id.autocomplete_city);
        billsLayout = (FrameLayout) findViewById(R.id.fl_bills);
        conversionLayout = (TextInputLayout) findViewById(R.id.til_conversion_amount);
        conversionEdit = (TextInputEditText) findViewById(R.id.edit_conversion_amount);
        multiDayCheckBox = (CheckBox) findViewById(R.id.check_multiday);
        final LinearLayout multiDayLayout = (LinearLayout) findViewById(R.id.ll_multi_day);
        fromDateEdit = (TextInputEditText) findViewById(R.id.edit_from);
        toDateEdit = (TextInputEditText) findViewById(R.id.edit_to);

        statusText = (TextView) findViewById(R.id.text_status);

        if (getIntent().hasExtra("editable"))
            editable = getIntent().getBooleanExtra("editable", false);

        getSupportActionBar().setTitle("Expense");

        if (savedInstanceState == null) {
            bills = new ArrayList<>();
            if (getIntent().hasExtra("transaction")) {
                transaction = getIntent().getParcelableExtra("transaction");
                this.takeAction = transaction.isTakeAction();
                approvedAmountText = transaction.getApproved_amount();
                TransactionByIdRequest transactionByIdRequest = new TransactionByIdRequest(this, 119, transaction.getTxn_id());

                try {
                    JSONArray billUrlsArray = new JSONArray(transaction.getBill_urls());
                    if (billUrlsArray.length() > 0) {
                        for (int i = 0; i < billUrlsArray.length(); i++) {
                            BillModel billModel = new BillModel();
                            billModel.setSync(true);
                            billModel.setUrl(billUrlsArray.getString(i));
                            bills.add(billModel);
                        }
                    }
                } catch (JSONException e) {

                }
            } else {
                finish();
            }

        } else {
            transaction = savedInstanceState.getParcelable("transaction");
            approvedAmountText = transaction.getApproved_amount();
            bills = savedInstanceState.getParcelableArrayList("bills");
        }

        try {
            // Any failure reading the status JSON skips the rest of this block. A bad color code
            // still leaves the status text visible, but without its dot.
            JSONObject statusObject = new JSONObject(transaction.getApproval_status());
            statusText.setText("" + statusObject.getString("name"));
            statusText.setVisibility(View.VISIBLE);
            String colorCode = MelrodexUtils.jsonStringOrNull(statusObject, "color_code");

            if (colorCode != null && !colorCode.isEmpty()) {
                int color = Color.parseColor(colorCode);
                ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
                circleDrawable.setIntrinsicHeight(10);
                circleDrawable.setIntrinsicWidth(10);
                circleDrawable.getPaint().setColor(color);
                statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(circleDrawable, null, null, null);
            } else {
                ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
                circleDrawable.setIntrinsicHeight(10);
                circleDrawable.setIntrinsicWidth(10);
                circleDrawable.getPaint().setColor(getResources().getColor(R.color.hint_grey));
                statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(circleDrawable, null, null, null);
            }

            statusText.setCompoundDrawablePadding(5);
        } catch (Exception e) {

        }

        // Currencies and extra-field definitions come from application-wide caches.
        currencies = ((MelrodexApplication) getApplication()).getOrgCurrencies();
        extraFields = ((MelrodexApplication) getApplication()).getExtraFields();
        currencyEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditExpensePrivillegedActivity.this, SelectParcelableActivity.class);
                intent.putParcelableArrayListExtra("list", currencies);
                intent.putExtra("value", currencyEdit.getText().toString());
                intent.putExtra("id", R.id.edit_currency);


                startActivityForResult(intent, 902);
            }
        });
        dateEdit.setOnClickListener(this);
        categoryEdit.setOnClickListener(this);

        jexlEngine = new JexlEngine();
        amountEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        conversionEdit.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});

        // Unchecking hides the range and clears both dates, so later pickers and submissions see
        // no range.
        multiDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    multiDayLayout.setVisibility(View.VISIBLE);
                else {
                    multiDayLayout.setVisibility(View.GONE);
                    fromDateEdit.setText("");
                    toDateEdit.setText("");

                    fromDate = null;
                    toDate = null;
                }
            }
        });

        fromDateEdit.setOnClickListener(this);
        toDateEdit.setOnClickListener(this);
    }

    /**
     * Handles taps on the category box, the bill nav arrows and the three date boxes. The category
     * picker sends the current category, the wallet when known and the type id, with request code
     * 116, so a type must be set first. The arrows step one page and stop at either end.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_category: {
                Intent intent = new Intent(activity, SelectCategoryActivity.class);
                intent.putExtra("position", getTransaction().getCategory());

                if (transaction.getWalletModel() != null)
                    intent.putExtra("wallet_id", transaction.getWalletModel().getWallet_id());

                intent.putExtra("expense_type", transaction.getExpenseType().getId());

                activity.startActivityForResult(intent, 116);
                break;
            }
            case R.id.button_left_nav: {
                int position = billPager.getCurrentItem();
                if (position != 0)
                    billPager.setCurrentItem(position - 1, true);
                break;
            }
            case R.id.button_right_nav: {
                int position = billPager.getCurrentItem();
                if (position != bills.size() - 1)
                    billPager.setCurrentItem(position + 1, true);
                break;
            }
            case R.id.edit_date:
            case R.id.edit_from:
            case R.id.edit_to:
                showDatePicker(v.getId());
                break;
        }
    }

    /**
     * Done is visible only in editable mode, and delete and split are always hidden here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_cash_expense, menu);

        MenuItem done = menu.findItem(R.id.action_done);
        MenuItem delete = menu.findItem(R.id.action_delete);
        MenuItem split = menu.findItem(R.id.action_split);

        if (editable) {
            done.setVisible(true);
        } else {
            done.setVisible(false);
        }

        delete.setVisible(false);
        split.setVisible(false);

        return true;
    }

    @Override
    public void onExpenseChanged(View v) {
        this.expenseChanged = true;
    }

    /**
     * Done validates and submits, delete asks for confirmation (code 89) and split opens the split
     * screen (code 83).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_done: {
                submitExpense();
                break;
            }
            case R.id.action_delete: {
                new ActionDialog(this, 89, getResources().getString(R.string.hint_delete_confirm), false);
                break;
            }
            case R.id.action_split: {
                Intent intent = new Intent(this, SplitTransactionActivity.class);
                intent.putExtra("transaction", transaction);
                startActivityForResult(intent, 83);
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(EditExpensePrivillegedActivity.class.getSimpleName());
    }

    /**
     * Only the transaction and bills are kept across recreation; billCount, the multi-day bounds
     * and the expression state start again from their defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("transaction", transaction);
        outState.putParcelableArrayList("bills", bills);
    }

    public TransactionModelNew getTransaction() {
        return transaction;
    }

    /**
     * The text is stored even when compiling fails, in which case the previous compiled expression
     * stays in place.
     */
    public void compileExpression(String exp) {
        try {
            expressionText = exp;
            expression = jexlEngine.createExpression(exp);
        } catch (Exception e) {

        }
    }

    /**
     * Opens the date picker for the given view id. The from box is capped by toDate, and the to
     * box starts at fromDate and doesn't open at all until fromDate is set. Every other box is
     * capped at the current time. Bounds not computed stay 0.
     */
    public void showDatePicker(int id) {
        long minDate = 0L;
        long maxDate = 0L;
        DialogFragment newFragment = null;

        if (id == R.id.edit_from) {
            if (toDate == null)
                maxDate = 0L;
            else
                maxDate = MelrodexUtils.parseDateToMillisSafe(toDate, "yyyy-MM-dd");

            newFragment = DatePickerFragment.newInstance(id, minDate, maxDate);
        } else if (id == R.id.edit_to) {
            if (fromDate == null)
                return;
            else
                minDate = MelrodexUtils.parseDateToMillisSafe(fromDate, "yyyy-MM-dd");

            newFragment = DatePickerFragment.newInstance(id, minDate, maxDate);
        } else {
            maxDate = MelrodexUtils.nowMillis();
            newFragment = DatePickerFragment.newInstance(id, minDate, maxDate);
        }

        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Opened by onTagRemoved right after a new transaction date is picked.
     */
    public void showTimePicker(int id) {
        DialogFragment newFragment = new TimePickerFragment(this, id);
        newFragment.show(getFragmentManager(), "timePicker");
    }
}
