/*
 * Runs a form for entering one travel expense, submitting it and then attaching the saved
 * transaction to a travel record. onCreate starts two fetches: one for expense types (request 27)
 * and one for wallets (request 32). The wallet reply starts an extra-field load (request 31), and
 * that reply fills the form and renders the extra-field fragments. Choosing an expense type whose
 * txn type is "3" and that carries an expression builds input fields from a second load (request
 * 49); their values feed a JEXL expression that computes the amount. Done validates the form,
 * merges values from each fragment and from the expression fields, and posts them with request 39.
 * A success there triggers request 54, whose success ends the activity.
 */
package com.melrodex.android.v2.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CityAutoCompleteAdapter;
import com.melrodex.android.v2.adapters.ExpenseTypeSpinnerAdapter;
import com.melrodex.android.v2.adapters.ImageAdapter;
import com.melrodex.android.v2.adapters.WalletSpinnerAdapter;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.android.v2.fragments.TimePickerFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.Category;
import com.melrodex.models.CityModel;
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
import app.category.TransactionHolder;
import api.parser.TransactionParser;
import app.request.AddExpenseNetwork;
import app.request.ExtraFieldLoader;
import app.request.SetTravelExpenseTask;
import app.request.TransactionTypeFetcher;
import app.request.WalletListFetcher;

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
 * Acts as the callback target for every network helper it creates; their replies all arrive in
 * onItemChanged and are told apart by request code.
 */
public class CreateTaExpenseActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener, TagListener, ExpenseTextWatcher.ExpenseChangeListener, ActionDialog.DialogActivityListener,PositionHolder,ExtraFieldsFragment.DependentFieldListener {
    public TextInputEditText editCurrency;
    public LinearLayout expressionLayout;
    public ArrayList<ExpenseType> expenseTypes = new ArrayList<ExpenseType>();
    public ArrayList<CurrencyModel> currencies = new ArrayList<CurrencyModel>();
    /**
     * Rises by one for each bill file returned with request code 2 and falls in setPosition; the
     * "Add Bill" placeholder at bills index 0 is not counted.
     */
    public int billCount = 0;
    /**
     * Stays false from onCreate until the request 31 reply arrives, so the done item is hidden
     * until the form has been populated.
     */
    boolean doneVisible = true;
    public RecyclerView billsRecycler;
    ExpenseTypeSpinnerAdapter expenseTypeAdapter;
    WalletSpinnerAdapter walletAdapter;
    ImageAdapter billAdapter;
    ArrayList<ExtraFieldModel> extraFields = new ArrayList<ExtraFieldModel>();
    /**
     * Shared by validateAndSubmit and mergeFragmentValues: each check sets it false, and later
     * checks only move the scroll target while it is still true.
     */
    boolean isValid = true;
    /**
     * Maps a group tag ("txn_type", "city", "category", "extraField", "expression") to its extra
     * fields; it is built in renderExtraFields and stays null until then, which is why every
     * refresh checks it first.
     */
    HashMap<String, ArrayList<ExtraFieldModel>> dependentFields;
    private TransactionModelNew transaction;
    private TextInputEditText editAmount;
    public TextInputEditText editDescription, editCategory;
    private TextInputLayout tilAmount, tilMerchant;
    private int defaultWalletPosition = 0;
    private AutoCompleteTextView merchantView, cityView;
    public Spinner expenseTypeSpinner, walletSpinner;
    private TextInputLayout tilConversionAmount;
    public TextInputEditText editDate;
    private TextInputEditText editConversionAmount;
    private boolean expenseChanged;
    private CheckBox checkMultiday;
    public NestedScrollView scrollView;
    private String lockedWalletId;
    String userId, tvId;
    ArrayList<String> typeIds;
    /**
     * ISO date strings written by onTagRemoved from the multi-day pickers; null means not chosen,
     * and unchecking multi-day resets both.
     */
    String teId, multiDayFrom, multiDayTo;
    JexlEngine jexlEngine;
    /**
     * Holds the compiled form of expressionText; evaluateExpression may rewrite it to substitute
     * date differences, then recompiles it from expressionText afterwards.
     */
    Expression jexlExpression;
    String expressionText, expressionLabel;
    /**
     * Collects the field id of every variable named by any expense type's expression, filled by
     * collectExpressionIds.
     */
    public JSONArray expressionFieldIds;
    /**
     * Keep the two date operands across evaluateExpression calls until both have been seen; they
     * are cleared once the day difference has been substituted.
     */
    String firstDateValue, secondDateValue;
    /**
     * Maps an extra-field id to the variable key it has in the expression JSON, so
     * createExtraFieldView can tag each view with the name that JEXL reads.
     */
    private HashMap<String, String> fieldKeys;
    public ArrayList<WalletModel> wallets;
    /**
     * Index 0 is always the "Add Bill" placeholder created in onCreate, so loops over real bills
     * start at 1.
     */
    public ArrayList<BillModel> bills;
    /**
     * Stores the chosen type on the transaction and decides whether the amount is typed or
     * computed. Example: an expression JSON {"expression":"k *
     * r","k":{"id":"12","name":"Km"},"r":{"id":"15","name":"Rate"}} compiles "k * r", records
     * fieldKeys 12→k and 15→r, requests fields "12,15" for this type, and shows the amount hint
     * followed by " (Km * Rate)". A null type changes nothing.
     */
    private void applyExpenseType(ExpenseType selected) {
        if (selected == null) return;

        getTransaction().setExpenseType(selected);

        String expression = selected.getExpression();

        // Only txn type "3" with a non-empty expression switches to a computed amount; the amount
        // box is disabled and cleared so evaluateExpression becomes the only thing that fills it.
        if (selected.getTxnType().equals("3") && expression != null && !expression.isEmpty()) {
            editAmount.setEnabled(false);
            editAmount.setText("");

            try {
                JSONObject jobj = new JSONObject(expression);

                // Get the "expression" string part
                String expr = MelrodexUtils.jsonStringOrNull(jobj, "expression");
                if (expr != null) expr = expr.trim();
                if (expr == null || expr.isEmpty()) {
                    tilAmount.setHint(getString(R.string.hint_amount));
                    editAmount.setEnabled(true);
                    expressionLayout.removeAllViews();
                } else {
                    // Starts the label as the raw expression; each variable key is then replaced
                    // by its field's display name.
                    expressionLabel = new String(expr);
                    compileExpression(expr);

                    // Replace the variable keys with field names and collect the field ids
                    Iterator<String> keys = jobj.keys();
                    String ids = "";
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equals("expression")) continue;

                        JSONObject jo = jobj.getJSONObject(key);
                        String id = MelrodexUtils.jsonStringOrNull(jo, "id");
                        String name = MelrodexUtils.jsonStringOrNull(jo, "name");

                        // Must be recorded before requestDependentFields, because
                        // createExtraFieldView reads fieldKeys when the request 49 reply builds
                        // the views.
                        fieldKeys.put(id, key);

                        // Builds a comma-separated id list with no leading comma: "12", then
                        // "12,15".
                        if (ids != null && !ids.equals("")) {
                            ids = ids + "," + id;
                        } else {
                            ids = id;
                        }

                        if (name != null) {
                            expressionLabel = expressionLabel.replace(key, name);
                        }
                    }
                    // The reply arrives asynchronously as request 49 and is turned into views by
                    // addExtraFieldViews.
                    requestDependentFields(ids, selected.getId());
                    tilAmount.setHint(getString(R.string.hint_amount) + " (" + expressionLabel + ")");
                }
            }
            catch(JSONException ex) {
            }
        } else {
            // Every other type restores a typed amount and removes any expression fields left by
            // the previous type.
            tilAmount.setHint(getString(R.string.hint_amount));
            editAmount.setEnabled(true);
            editAmount.setText("");
            expressionLayout.removeAllViews();
        }
    }
    /**
     * Adds a new ExtraFieldsFragment under defaultTag; that same tag is how
     * refreshExtraFieldFragment and mergeFragmentValues find the fragment again.
     */
    private void showExtraFieldsFragment(int parentLayoutId, String defaultTag,ArrayList<ExtraFieldModel> ext)
    {
        FragmentManager fm=getSupportFragmentManager();
        ExtraFieldsFragment extraFieldsFragment=ExtraFieldsFragment.newInstance(ext,true,true,defaultTag);
        FragmentTransaction ft=fm.beginTransaction();
        ft.add(parentLayoutId,extraFieldsFragment,defaultTag);
        ft.commit();
    }
    /**
     * Inflates the extra-field cards, groups the loaded fields by what they depend on, and shows
     * the "extraField" group in its own fragment.
     */
    private void renderExtraFields() {
        LinearLayout parent = (LinearLayout) findViewById(R.id.ll_parent);
        getLayoutInflater().inflate(R.layout.layout_cards_extra_fields, parent, true);

        dependentFields = ExtraFieldModel.getNativeDependentMap(extraFields);
        // Moves txn_type fields that an expression uses into the "expression" group, so the
        // txn_type fragment does not show them as well; it uses expenseTypes as loaded at the
        // moment of the call.
        splitExtraFieldsByExpression(expenseTypes, dependentFields);


        ArrayList<ExtraFieldModel> extra = dependentFields.get("extraField");
        if (extra != null) {
            showExtraFieldsFragment(R.id.fl_parent, "extra", extra);
        }
    }
    /**
     * Recomputes the amount from the fields in ll_expressions. Each child's tag holds its
     * ExtraFieldModel; text, number and dropdown values are bound under the field's expression
     * key, and empty ones are skipped. Date fields are not bound. Instead, the date difference
     * written in the expression is replaced by a day count before evaluation.
     */
    private void evaluateExpression() {
        LinearLayout layout = findViewById(R.id.ll_expressions);
        int childs = layout.getChildCount();
        JexlContext context = new MapContext();
        for (int i=0; i<childs; i++) {
            View child = layout.getChildAt(i);
            ExtraFieldModel field = (ExtraFieldModel) child.getTag();
            String nameType = field.getNameType();
            String varId = field.getKey();
            String value;
            if (nameType.equalsIgnoreCase("text")) {
                TextInputLayout f = (TextInputLayout) child;
                TextInputEditText e = child.findViewById(R.id.edit_text);
                value = e.getText().toString();
                if (value.isEmpty()) continue;
            } else if (nameType.equalsIgnoreCase("number")) {
                TextInputLayout f = (TextInputLayout) child;
                TextInputEditText e = child.findViewById(R.id.edit_number);
                value = e.getText().toString();
                if (value.isEmpty()) continue;
            } else if (nameType.equalsIgnoreCase("dropdown")) {
                AppCompatEditText e = child.findViewById(R.id.edit_value);
                value =  e.getText().toString();
                // A dropdown value must be numeric to take part; a non-numeric one is reported
                // through setSearchText and left out.
                if (value.isEmpty())  continue;
                else if(!MelrodexUtils.isNumeric(value)){
                    setSearchText(getResources().getString(R.string.invalid_number));
                    continue;
                }
                else value = e.getText().toString();
            } else if (nameType.equalsIgnoreCase("date")) {

                // The expression holds a date difference written as "( first - second ) .days"
                String[] hold = jexlExpression.getExpression().split(" .days")[0].split(" - ");
                // Parses the operand names out of an expression shaped like "( a - b ) .days * r":
                // splitting on " .days" gives "( a - b )", splitting on " - " gives "( a" and "b
                // )", and stripping the brackets yields "a" and "b".
                String dateVar1[] = hold[0].split("\\( ");
                String dateVar2[] = hold.length > 1 ? hold[1].split(" \\)") : null;

                String dateVal1 = dateVar1.length > 1 ? dateVar1[1] : null;
                String dateVal2 = dateVar2 != null ? dateVar2[0] : null;

                if (dateVal1 != null && dateVal2 != null) {
                    // Date inputs carry their field id as the view id, set in
                    // createExtraFieldView, which is how they are found here.
                    TextInputEditText e4 = child.findViewById(Integer.valueOf(field.getFieldId()));

                    // A date field whose key matches the first operand fills firstDateValue; any
                    // other date field fills secondDateValue.
                    if (varId.equals(dateVal1))
                        firstDateValue = e4.getText().toString();
                    else
                        secondDateValue = e4.getText().toString();
                }

                // Substitution waits until both dates are present. Both are in yyyy-MM-dd form, as
                // written by onTagRemoved.
                if(firstDateValue!=null && secondDateValue!=null && !firstDateValue.isEmpty() && !secondDateValue.isEmpty()) {
                    long days = MelrodexUtils.daysBetweenDates(secondDateValue, firstDateValue, "yyyy-MM-dd");

                    String dateSubs = "( " + dateVal1 + " - " + dateVal2 + " ) .days";

                    value = Long.toString(days);

                    // Example: with a 3-day gap, "( a - b ) .days * r" becomes "3 * r", and only r
                    // still needs a bound value.
                    String exp = jexlExpression.getExpression().replace(dateSubs, value);
                    jexlExpression = jexlEngine.createExpression(exp);
                    firstDateValue = null;
                    secondDateValue = null;
                }

                continue;
            } else {
                continue;
            }

            // JEXL receives the raw string; the expression itself decides how it is combined.
            context.set(varId, value);

        }

        try {
            Object evaluated = jexlExpression.evaluate(context);

            // Shows at most two decimals: a result of 10/3 is shown as "3.33", and 7.5 * 2 as
            // "15".
            DecimalFormat df = new DecimalFormat("##.##");
            TextInputEditText e = findViewById(R.id.edit_amount);
            e.setText(df.format(Float.valueOf(evaluated.toString())));
        }
        catch (Exception evalEx) {
        }
        // Recompiles the untouched text so the next call starts again from the "( a - b ) .days"
        // form rather than from the substituted one.
        jexlExpression = jexlEngine.createExpression(expressionText);

    }
    /**
     * For every expression field whose dependentOn id equals dependentId, looks up the entry named
     * key in that field's valueS JSON. Text and number fields take that entry's string as their
     * text. Dropdowns get their value list replaced by the sorted keys of the entry's object; for
     * example, {"Car":{"Petrol":1,"Diesel":2}} with key "Car" yields the keys Petrol and Diesel.
     */
    private void fillDependentFields(String key, String dependentId) {
        LinearLayout layout = findViewById(R.id.ll_expressions);
        int childs = layout.getChildCount();
        for (int i=0; i<childs; i++) {
            View child = layout.getChildAt(i);
            ExtraFieldModel field = (ExtraFieldModel) child.getTag();
            JSONObject dependentOn = field.getDependentOn();
            String nameType = field.getNameType();
            if (dependentOn != null) {
                try {
                    String id = MelrodexUtils.jsonStringOrNull(dependentOn, "id");
                    if (id == null) continue;
                    // Check the correct ID
                    if (dependentId.equals(id)) {
                        JSONObject jobj = new JSONObject(field.getValueS());

                        Iterator<String> keys = jobj.keys();
                        while (keys.hasNext()) {
                            String itemKey = keys.next();
                            // Only the entry that matches the key is applied; all other entries in
                            // the JSON are ignored.
                            if (!itemKey.equals(key)) continue;
                            EditText e;
                            if (nameType.equalsIgnoreCase("text")) {
                                e = child.findViewById(R.id.edit_text);
                            } else if (nameType.equalsIgnoreCase("number")) {
                                e = child.findViewById(R.id.edit_number);
                            } else if (nameType.equalsIgnoreCase("dropdown")) {
                                AppCompatEditText e2 = child.findViewById(R.id.edit_value);
                                String currentValue = e2.getText().toString();
                                ArrayList<String> values = field.getValuesList();
                                // The old choices are dropped before the new ones are added, so a
                                // dropdown never mixes options from two parent values.
                                values.clear();
                                ArrayList<String> keysList = new ArrayList<>();

                                boolean dependencyChanged = false;
                                if (itemKey.equals(key)) {
                                    JSONObject jobj2 = jobj.getJSONObject(itemKey);
                                    Iterator<String> keys2 = jobj2.keys();
                                    while (keys2.hasNext()) {
                                        keysList.add(keys2.next());
                                    }
                                    dependencyChanged = true;
                                }

                                if (dependencyChanged) {
                                    MelrodexUtils.sortStrings(keysList);
                                    values.addAll(keysList);
                                }
                                field.setValuesList(values);
                                continue;
                            } else {
                                continue;
                            }
                            // Reached only for text and number fields; every other type has
                            // already continued above.
                            String value = jobj.getString(itemKey);
                            e.setText(value);
                        }
                    }
                }
                catch (JSONException ex) {

                }
            }
        }
    }
    /**
     * Adds the id of each variable field named in any expense type's expression to
     * expressionFieldIds. The "expression" entry itself, and types with an empty or unparsable
     * expression, add nothing.
     */
    private void collectExpressionIds(ArrayList<ExpenseType> expenses) {
        for (int i=0; i<expenses.size(); i++) {
            String strExpression = expenses.get(i).getExpression();
            if (strExpression == null || strExpression.isEmpty()) continue;
            try {

                JSONObject jobj = new JSONObject(strExpression);
                Iterator<String> keys = jobj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("expression")) continue;
                    JSONObject jobj1 = jobj.getJSONObject(key);
                    String id = MelrodexUtils.jsonStringOrNull(jobj1, "id");
                    expressionFieldIds.put(id);
                }
            }
            catch (JSONException ex) {

            }
        }
    }
    /**
     * Splits the "txn_type" group in place. Fields referenced by an expression move to the
     * "expression" group, which is created if absent. The rest stay in "txn_type" in their
     * original order, kept by the LinkedHashMap. Example: txn_type ids 5, 7, 9 with an expression
     * using 7 leave "expression" holding field 7 and "txn_type" holding 5 and 9.
     */
    private void splitExtraFieldsByExpression(ArrayList<ExpenseType> expenses, HashMap<String, ArrayList<ExtraFieldModel>> map) {
        ArrayList<ExtraFieldModel> source = map.get("txn_type");
        ArrayList<ExtraFieldModel> expression = map.get("expression");
        if (expression == null) {
            map.put("expression", expression = new ArrayList<ExtraFieldModel>());
        }
        if (source != null) {
            LinkedHashMap<String, ExtraFieldModel> efMap = new LinkedHashMap<>();
            for (ExtraFieldModel ef : source) {
                efMap.put(ef.getFieldId(), ef);
            }
            for (int i=0; i<expenses.size(); i++) {
                String strExpression = expenses.get(i).getExpression();
                if (strExpression == null || strExpression.isEmpty()) continue;
                try {
                    JSONObject jobj = new JSONObject(strExpression);
                    Iterator<String> keys = jobj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.equals("expression")) continue;
                        JSONObject jobj1 = jobj.getJSONObject(key);
                        String id = MelrodexUtils.jsonStringOrNull(jobj1, "id");
                        expression.add(efMap.get(id));
                        if(efMap.containsKey(id))
                            efMap.remove(id);
                    }
                }
                catch (JSONException ex) {

                }
            }
            // Refills the same list object, so the map entry for "txn_type" now holds only the
            // fields that were not moved.
            source.clear();
            for (Map.Entry<String, ExtraFieldModel> entry : efMap.entrySet()) {
                source.add(entry.getValue());
            }
        }
    }
    /**
     * Writes each expression field's value into jobj2 under its field id. It returns null at the
     * first empty text, number or date field, after showing a required-field error on it.
     * Otherwise it returns {content type of the last field, jobj2 as a JSON string}. With no
     * fields, slot 0 stays null and slot 1 is jobj2 unchanged.
     */
    private String[] collectExtraFieldValues(JSONObject jobj2) {
        LinearLayout layout = findViewById(R.id.ll_expressions);
        int childs = layout.getChildCount();
        String hold[] = new String[2];
        if (childs > 0){
            for (int i=0; i<childs; i++) {
                View child = layout.getChildAt(i);
                ExtraFieldModel field = (ExtraFieldModel) child.getTag();
                String nameType = field.getNameType();
                try {
                    String label = field.getName();
                    String value;
                    if (nameType.equalsIgnoreCase("text")) {
                        TextInputLayout f = (TextInputLayout) child;
                        TextInputEditText e = child.findViewById(R.id.edit_text);
                        value = e.getText().toString();
                        // Clears the error on success, so fixing a field removes a message left by
                        // a previous attempt.
                        if(value.isEmpty()) {
                            f.setError(getResources().getString(R.string.error_field_required));
                            return null;
                        }
                        else
                            f.setError("");
                        String cardId = field.getFieldId();
                        jobj2.put(cardId, value);
                    } else if (nameType.equalsIgnoreCase("number")) {
                        TextInputLayout f = (TextInputLayout) child;
                        TextInputEditText e = child.findViewById(R.id.edit_number);
                        value = e.getText().toString();
                        if(value.isEmpty()) {
                            f.setError(getResources().getString(R.string.error_field_required));
                            return null;
                        }
                        else
                            f.setError("");
                        String cardId = field.getFieldId();
                        jobj2.put(cardId, value);
                    }
                    else if (nameType.equalsIgnoreCase("date")) {
                        TextInputLayout fe = child.findViewById(R.id.til_date);
                        TextInputEditText e = child.findViewById(Integer.valueOf(field.getFieldId()));
                        value = e.getText().toString();
                        if(value.isEmpty()) {
                            fe.setError(getResources().getString(R.string.error_field_required));
                            return null;
                        }
                        else
                            fe.setError("");
                        SimpleDateFormat formatFrom = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat formatTo = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            value = formatTo.format(formatTo.parse(value));
                        } catch (ParseException ex) {
                        }

                        String cardId = field.getFieldId();
                        jobj2.put(cardId, value);
                    }
                    else if (nameType.equalsIgnoreCase("dropdown")) {
                        TextInputLayout f = (TextInputLayout) child;
                        AppCompatEditText e = child.findViewById(R.id.edit_value);
                        String cardId = field.getFieldId();
                        value =  e.getText().toString();
                        jobj2.put(cardId, value);
                    }
                }
                catch (JSONException ex) {
                    // Don't do anything.
                }
                // Only the last child's content type is kept, in hold[0].
                if(i==childs-1)
                    hold[0]=field.getContentType();
            }
        }

        hold[1] = jobj2.toString();



        return hold;
    }
    /**
     * Starts a request 49 load for the given field ids and expense type id; offline, only the
     * connection snackbar is shown.
     */
    private void requestDependentFields(String id, String value) {
        if(NetworkUtil.isConnected(this))
            new ExtraFieldLoader(this,id,value,49,true);
        else
            showSnackbarWithAction(merchantView, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
    }
    /**
     * Builds one input view for an expression field, chosen by its type: text, number, dropdown or
     * date. Any other type returns null. Each input re-runs evaluateExpression after every change,
     * and the root view's tag carries the field so later walks of ll_expressions can read it.
     * Hidden fields are shown disabled.
     */
    private View createExtraFieldView(final ExtraFieldModel field, String expense_type) throws JSONException {
        LayoutInflater inflater = getLayoutInflater();
        View rootView = null;
        // Uses the key recorded by applyExpenseType, which must have run first for this expense
        // type; an unknown id gets a null key.
        field.setKey(fieldKeys.get(field.getFieldId()));
        final String nameType = field.getNameType();
        if (nameType.equalsIgnoreCase("text")) {
            rootView = inflater.inflate(R.layout.edittext, null);

            TextInputLayout f = rootView.findViewById(R.id.til);
            final TextInputEditText e = rootView.findViewById(R.id.edit_text);
            f.setHint(field.getName() + (field.isMandate() ? "*" : ""));
            e.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //Do Nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //Do Nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    evaluateExpression();
                }
            });
            e.setEnabled(!field.isHidden());
        } else if (nameType.equalsIgnoreCase("number")) {
            rootView = inflater.inflate(R.layout.edittext_number, null);

            TextInputLayout f = rootView.findViewById(R.id.til);
            final EditText e = rootView.findViewById(R.id.edit_number);
            f.setHint(field.getName() + (field.isMandate() ? "*" : ""));
            e.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //Do Nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //Do Nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    evaluateExpression();
                }
            });
            e.setEnabled(!field.isHidden());
            // Uses the same input filter as the amount boxes in onCreate.
            e.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        } else if (nameType.equalsIgnoreCase("dropdown")) {
            rootView = inflater.inflate(R.layout.layout_search_dd, null);

            TextInputLayout f = rootView.findViewById(R.id.til);
            final TextInputEditText e = rootView.findViewById(R.id.edit_value);
            final int fieldViewId = Integer.valueOf(field.getFieldId());
            // The root view takes the field id so the request 901 result can find this dropdown
            // with findViewById.
            rootView.setId(fieldViewId);
            f.setHint(field.getName() + (field.isMandate() ? "*" : ""));
            // The tag holds the selected index; -1 means nothing has been chosen yet.
            e.setTag(-1);
            final ArrayList<String> values = new ArrayList<>();
            JSONObject jobj = new JSONObject(field.getValueS());
            Iterator<String> keys = jobj.keys();
            JSONObject dependentJson = field.getDependentOn();
            // An independent dropdown offers the top-level keys of valueS; a dependent one offers
            // the keys nested under the current expense type. Example: {"40":{"A":1,"B":2}} with
            // expense type "40" yields A and B.
            if (dependentJson == null)
            {
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.add(key);
                }
            }
            else {
                while (keys.hasNext()) {
                    String childId = keys.next();
                    if(childId.equals(expense_type)) {
                        Iterator<String> keys2 = jobj.getJSONObject(childId).keys();
                        while (keys2.hasNext()) {
                            String key=keys2.next();
                            values.add(key);
                        }
                    }
                }
            }
            MelrodexUtils.sortStrings(values);
            field.setValuesList(values);

            // Opens SelectItemActivity with request 901 and passes the current options, index,
            // text and view id; onActivityResult writes the pick back.
            e.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CreateTaExpenseActivity.this, SelectItemActivity.class);
                    intent.putStringArrayListExtra("list", values);
                    intent.putExtra("position", (int) e.getTag());
                    intent.putExtra("value", e.getText().toString());
                    intent.putExtra("id", fieldViewId);
                    startActivityForResult(intent, 901);
                }
            });
            e.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //Do Nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //Do Nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    evaluateExpression();
                }
            });

            String value = field.getDefaultValue();
            // A default is applied only to independent dropdowns; its tag becomes indexOf(value),
            // which is -1 when the default is not among the options.
            if(dependentJson==null&&field.getDefaultValue()!=null)
            {
                e.setText(value);
                e.setTag(values.indexOf(value));
            }
            e.setEnabled(!field.isHidden());
        }
        else if(nameType.equalsIgnoreCase("date"))
        {
            rootView = inflater.inflate(R.layout.layout_date, null);

            TextInputLayout f = rootView.findViewById(R.id.til_date);
            final TextInputEditText e = rootView.findViewById(R.id.edit_date);
            final int fieldViewId = Integer.valueOf(field.getFieldId());
            // The edit text itself takes the field id, so the date picker result and
            // evaluateExpression can find it.
            e.setId(fieldViewId);
            f.setHint(field.getName() + (field.isMandate() ? "*" : ""));
            e.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(fieldViewId);
                }
            });
            e.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //Do Nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //Do Nothing
                }

                @Override
                public void afterTextChanged(Editable s) {
                    evaluateExpression();
                }
            });
            e.setEnabled(!field.isHidden());
        }
        // Without this tag, evaluateExpression, fillDependentFields and collectExtraFieldValues
        // could not tell what the view is.
        if (rootView != null) {
            rootView.setTag(field);
        }
        return rootView;
    }
    /**
     * Validates the form, copies values onto the transaction, gathers extra-field values and, when
     * valid and online, posts with request 39. All errors are cleared first, and every check runs,
     * so several fields can show errors at once. The scroll goes to one failing field, and nothing
     * is sent if any check failed.
     */
    private void validateAndSubmit() {
        isValid = true;
        View focusView=null;
        TextInputLayout til_city=findViewById(R.id.til_city);
        TextInputLayout til_from=findViewById(R.id.til_from);
        TextInputLayout til_to=findViewById(R.id.til_to);
        // Resets errors left from the previous press of done.
        tilMerchant.setError("");
        tilAmount.setError("");
        til_city.setError(null);
        til_from.setError(null);
        til_to.setError(null);
        try {
            if (!editAmount.getText().toString().trim().isEmpty()) {
                // The text is parsed as a double and rounded to two decimals. A result of
                // zero or below is rejected.
                double currencyAmt = Double.valueOf(editAmount.getText().toString()) * 1d;
                currencyAmt = MelrodexUtils.roundTwoDecimals(currencyAmt);
                if (currencyAmt <= 0) {
                    tilAmount.setError(getResources().getString(R.string.amount_cant_be_zero));
                    focusView = tilAmount;
                    isValid = false;
                }
                transaction.setCurrency_amount(Double.toString(currencyAmt));
            } else {
                tilAmount.setError(getResources().getString(R.string.error_field_required));
                focusView = tilAmount;
                isValid = false;
            }
        }
        catch (NumberFormatException ex) {
            tilAmount.setError(getResources().getString(R.string.invalid_amount));
            focusView = tilAmount;
            isValid = false;
        }
        // The converted amount is required only while the conversion field is visible; otherwise
        // the amount equals the currency amount.
        if (updateConversionVisibility()) {
            try {
                if (!editConversionAmount.getText().toString().trim().isEmpty()) {
                    double amt = Double.valueOf(editConversionAmount.getText().toString()) * 1d;
                    amt = MelrodexUtils.roundTwoDecimals(amt);
                    if (amt <= 0) {
                        tilConversionAmount.setError(getResources().getString(R.string.amount_cant_be_zero));
                        focusView = tilConversionAmount;
                        isValid = false;
                    }
                    transaction.setAmount(Double.toString(amt));
                } else {
                    tilConversionAmount.setError(getResources().getString(R.string.error_field_required));
                    focusView = tilConversionAmount;
                    isValid = false;
                }
            } catch (NumberFormatException ex) {
                tilConversionAmount.setError(getResources().getString(R.string.invalid_amount));
                focusView = tilConversionAmount;
                isValid = false;
            }
        }
        else
            transaction.setAmount(transaction.getCurrency_amount());
        // From here on, a failure takes the scroll target only if nothing has failed before it.
        if (merchantView.getText().toString().trim().isEmpty()) {
            tilMerchant.setError(getResources().getString(R.string.error_merchant_required));
            if (isValid)
                focusView = tilMerchant;
            isValid = false;
        }
        // Position 0 is the "Select Wallet" placeholder inserted by the request 32 handler, so it
        // counts as no wallet.
        if (walletSpinner.getSelectedItemPosition() == 0) {
            setSearchText(getResources().getString(R.string.wallet_required));
            if (isValid) focusView = walletSpinner;
            isValid = false;
        }

        // Typed city text without a city picked from the suggestions leaves the transaction's city
        // null; it is flagged only when every earlier check passed.
        if (!cityView.getText().toString().isEmpty() && transaction.getCity() == null && isValid) {
            til_city.setError(getResources().getString(R.string.invalid_city));
            if (isValid) focusView = til_city;
            isValid = false;
        }
        // With multi-day unchecked, both dates are cleared on the transaction so stale values are
        // not sent.
        if(checkMultiday.isChecked())
        {
            if(multiDayFrom==null){
                til_from.setError(getResources().getString(R.string.error_field_required));
                if (isValid)
                    focusView=til_from;
                isValid=false;
            }
            else {
                transaction.setMultiDayFrom(multiDayFrom);
            }
            if(multiDayTo==null){
                til_to.setError(getResources().getString(R.string.error_field_required));
                if (isValid)
                    focusView=til_to;
                isValid=false;
            }
            else {
                transaction.setMultiDayTo(multiDayTo);
            }
        }
        else {
            transaction.setMultiDayFrom(null);
            transaction.setMultiDayTo(null);
        }
        // The scroll is posted so it runs after the errors have been laid out; the offset adds the
        // field's top to the amount section's top.
        if (focusView != null) {
            final int offset = findViewById(R.id.layout_amount).getTop() + focusView.getTop();
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, offset);
                }
            });
        }

        // Merges the fragments from the inside out: txn_type first, then category, city and extra,
        // giving one four-slot array.
        String[] extras = mergeFragmentValues("extra", mergeFragmentValues("city", mergeFragmentValues("category", mergeFragmentValues("txn_type", null))));
        try {
            // Slot 1 of the merged array is the JSON object of field values; the expression values
            // are added into it, or into a new object when there is none.
            JSONObject jobj1 = extras != null && extras[1] != null ? new JSONObject(extras[1]) : null;
            JSONObject jobj2 = jobj1 == null ? new JSONObject() : jobj1;
            String[] extraField = collectExtraFieldValues(jobj2);
            if (extraField == null) {
                isValid = false;
            }
            else {
                // If no fragment returned anything, a fresh four-slot array is made and takes its
                // content type from the expression fields.
                if (extras == null) {
                    extras = new String[4];
                    extras[0] = extraField[0];
                }
                extras[1] = extraField[1];
            }
        }
        catch (JSONException jex) {

        }
        // Returning here comes after the scroll and the field errors, so the user sees where to
        // look.
        if (!isValid)
            return;

        ArrayList<String> url_list = new ArrayList<>();
        // Sends only local bills not yet synced, skipping the placeholder at index 0.
        if (bills.size() > 0) {
            for (int i = 1; i < bills.size(); i++) {
                BillModel model = bills.get(i);
                if (!model.isSync())
                    url_list.add(model.getUrl());
            }
        }
        transaction.setPayee_merchant(merchantView.getText().toString());
        // The reply arrives as request 39 in onItemChanged.
        if (NetworkUtil.isConnected(this))
            new AddExpenseNetwork(this, transaction, url_list, extras, 39, userId, tvId);
        else
            showSnackbarWithAction(merchantView, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
    }
    /**
     * Shows the fragment's container only when the list has fields and hides it when the list is
     * empty; a null list leaves the container as it is. The fragment found under defaultTag then
     * rebuilds its fields for the selected id.
     */
    private void refreshExtraFieldFragment(int parent_id, String defaultTag, String ids, ArrayList<ExtraFieldModel> list) {
        LinearLayout parent = (LinearLayout) findViewById(parent_id);
        if (list != null) {
            if (list.size() > 0) {
                parent.setVisibility(View.VISIBLE);
            } else {
                parent.setVisibility(View.GONE);
            }
            FragmentManager fm = getSupportFragmentManager();
            ExtraFieldsFragment f = (ExtraFieldsFragment) fm.findFragmentByTag(defaultTag);
            if (f != null) {

                // The lookup above uses the real tag; only the tag passed to refreshFieldView is
                // mapped, so "expression" is refreshed as "txn_type".
                if(defaultTag.equals("expression")) defaultTag="txn_type";
                f.buildFields(list);
                f.refreshFieldView(null, ids,defaultTag,false);
            }
        }
    }
    /**
     * Shows the converted-amount field only when the expense type is not auto-amount and the
     * chosen currency is not the default one; the return value tells validateAndSubmit whether to
     * check it.
     */
    private boolean updateConversionVisibility() {

        if (transaction.getExpenseType() != null && !transaction.getExpenseType().isAutoAmount()
                && transaction.getCurrencyModel() != null && !transaction.getCurrencyModel().isDefaultCurrency()) {

            tilConversionAmount.setVisibility(View.VISIBLE);
            return true;
        } else {
            tilConversionAmount.setVisibility(View.GONE);
            return false;
        }
    }
    /**
     * Derives the transaction's date and time strings from its millisecond timestamp and shows
     * "date at time" in the date box.
     */
    private void updateDateDisplay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.valueOf(getTransaction().getTimestamp()));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Built without zero padding; day 5 of Calendar month 2 gives "5/3/" followed by the year,
        // since Calendar months start at 0.
        String date = day + "/" + (month + 1) + "/" + year;
        String time = hour + ":" + minute + ":" + "00";
        getTransaction().setTxn_date(date);
        getTransaction().setTime(time);
        try {
            // The box shows the padded form: "dd/MM/yyyy HH:mm:ss" is split at the space and
            // joined again with " at ".
            String dateTime = MelrodexUtils.formatMillis(Long.valueOf(transaction.getTimestamp()), "dd/MM/yyyy HH:mm:ss");
            String hold[] = dateTime.split(" ");
            editDate.setText(hold[0] + " at " + hold[1]);
        } catch (Exception ignored) {
        }
    }
/**
 * Fills the form from the loaded lists and the transaction. Adapters and listeners are created on
 * the first call only; later calls just notify the existing adapters. It relies on wallets already
 * holding the placeholder at index 0, as the request 32 reply leaves it.
 */
private void populateForm() {
        if (billAdapter == null) {
        billAdapter = new ImageAdapter(this, bills);
        billsRecycler.setAdapter(billAdapter);
        } else {
        billAdapter.notifyDataSetChanged();
        }
        if (expenseTypeAdapter == null) {
        expenseTypeAdapter = new ExpenseTypeSpinnerAdapter(this, expenseTypes);
        expenseTypeSpinner.setAdapter(expenseTypeAdapter);

                // Attach the expense type extra fields container.
        showExtraFieldsFragment(R.id.ll_ef_txn, "txn_type", null);

        // A change of expense type clears the expression fields, applies the new type, refreshes
        // the txn_type fragment for its id and shows multi-day only for types that allow it.
        expenseTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

@Override
public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ExpenseType expense = expenseTypes.get(position);
        expressionLayout.removeAllViews();
        applyExpenseType(expense);
        if (dependentFields != null) {
        ArrayList<ExtraFieldModel> txnTypeFields = dependentFields.get("txn_type");
        refreshExtraFieldFragment(R.id.ll_ef_txn, "txn_type", expense.getId(), txnTypeFields);
        }
        updateConversionVisibility();
        if (expense.isMultiday()) {
                checkMultiday.setVisibility(View.VISIBLE);
        }
        else
        {
                // Unchecking here also fires the checkbox listener from onCreate, which clears the
                // multi-day dates.
                checkMultiday.setChecked(false);
                checkMultiday.setVisibility(View.GONE);
        }
        }

@Override
public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
        }
        });
        // Selects the transaction's stored type in the spinner, which fires the listener above and
        // applies it.
        ExpenseType expenseType = ExpenseType.getExpenseType(getTransaction().getTxn_type(), expenseTypes);
        getTransaction().setExpenseType(expenseType);
        if (getTransaction().getExpenseType() != null) {
        for (int j = 0; j < expenseTypes.size(); j++) {
        if (getTransaction().getExpenseType().getId().equals(expenseTypes.get(j).getId())) {
        expenseTypeSpinner.setSelection(j);
        break;
        }
        }
        }
        } else {
        expenseTypeAdapter.notifyDataSetChanged();
        }

        // When several wallets are marked default, the last one wins.
        for (int i = 1; i < wallets.size(); i++) {//starts at 1 to skip the Select Wallet header
        WalletModel wallet = wallets.get(i);
        if (wallet.isDefault() != null && wallet.isDefault().equalsIgnoreCase("true"))
        defaultWalletPosition = i;
        }

        if (wallets.size() > 0) {
        if (walletAdapter == null) {
        walletAdapter = new WalletSpinnerAdapter(this, wallets);
        walletSpinner.setAdapter(walletAdapter);
        walletSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
@Override
public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        getTransaction().setWalletModel(wallets.get(position));
        }

@Override
public void onNothingSelected(AdapterView<?> parent) {

        }
        });
        // A locked wallet overrides the default choice and freezes the spinner.
        walletSpinner.setSelection(defaultWalletPosition);
        if (lockedWalletId != null) {
        for (int i = 0; i < wallets.size(); i++) {
        if (wallets.get(i).getWallet_id() != null && wallets.get(i).getWallet_id().equals(lockedWalletId)) {
        walletSpinner.setSelection(i);
        break;
        }
        }
        walletSpinner.setEnabled(false);
        }
        }
        else {
                walletAdapter.notifyDataSetChanged();
        }

        }

        // The currency shown comes from the transaction if it has one; otherwise the
        // "defaultCurrency" preference's alpha code picks it and sets it on the transaction.
        if (transaction.getCurrencyModel() != null) {
        CurrencyModel model = getTransaction().getCurrencyModel();
        for (int i = 0; i < currencies.size(); i++) {
        CurrencyModel item = currencies.get(i);
        if (model.getCode().equals(item.getCode())) {
                editCurrency.setText((model.getName()));
                break;
        }
        }
        } else {
        String code = prefs.getString("defaultCurrency", null);
        if (code != null) {
        for (int i = 0; i < currencies.size(); i++) {
        CurrencyModel model = currencies.get(i);
        if (code.equals(model.getAlphaCode())) {
                editCurrency.setText(model.getName());
        transaction.setCurrencyModel(model);
        break;
        }
        }
        }
        updateConversionVisibility();
        }
        showExtraFieldsFragment(R.id.ll_ef_city, "city", null);

        showExtraFieldsFragment(R.id.ll_ef_category, "category", null);

        // Suggestions appear only after three characters have been typed.
        cityView.setThreshold(3);
        cityView.setAdapter(new CityAutoCompleteAdapter(this, R.layout.layout_autocomplete_item_dropdown));
        cityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
@Override
public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        CityModel selectedCity = (CityModel) parent.getItemAtPosition(pos);
        getTransaction().setCity(selectedCity.getValue());
        if (dependentFields != null) {
        ArrayList<ExtraFieldModel> cityFields = dependentFields.get("city");
        refreshExtraFieldFragment(R.id.ll_ef_city, "city", selectedCity.getCityName(), cityFields);
        }
        }
        });

        cityView.addTextChangedListener(new TextWatcher() {
@Override
public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing the text drops the chosen city, so validateAndSubmit can tell
        // typed-but-unpicked text apart from a real choice.
        if (s.toString().isEmpty())
        getTransaction().setCity(null);
        }

@Override
public void afterTextChanged(Editable s) {

        }
        });
        // Copies the edited or new transaction into the inputs; updateDateDisplay then sets the
        // date box.
        editAmount.setText(getTransaction().getAmount());
        merchantView.setText(getTransaction().getPayee_merchant());
        editCategory.setText(getTransaction().getCategoryText(activity));
        updateDateDisplay();
        }
    @Override
    public int getAttachmentCount() {
        return billCount;
    }
    /**
     * Removes the bill at position; the caller must not pass 0, the placeholder, or billCount
     * would go out of step with the list.
     */
    @Override
    public void setPosition(int position) {
        bills.remove(position);
        billAdapter.notifyDataSetChanged();
        billCount--;
    }
@Override
public int getPosition() {
        return 5;
        }
/**
 * Receives the time picker result. The text is joined with the date chosen just before and parsed
 * as "dd/MM/yyyy HH:mm". A time in the future is refused, and so is an unparsable one, leaving the
 * timestamp unchanged.
 */
@Override
public void onTagAdded(String text, int tag) {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        transaction.setTime(text);
        try {
        Date d = f.parse(transaction.getTxn_date() + " " + transaction.getTime());
        // Example: picking a time later than the current time on today's date shows the time-error
        // message and keeps the earlier timestamp.
        if (d.getTime() > MelrodexUtils.nowMillis()) {
        setSearchText(getResources().getString(R.string.time_cannot_be_greater_than_current));
        return;
        }
        transaction.setTimestamp(d.getTime()+"");
        }
        catch (ParseException e)
        {
        return;
        }
        try {
        String dateTime = MelrodexUtils.formatMillis(Long.valueOf(transaction.getTimestamp()), "dd/MM/yyyy HH:mm:ss");
        String hold[] = dateTime.split(" ");
        editDate.setText(hold[0] + " at " + hold[1]);
        } catch (Exception e) {
        }
        }

/**
 * Receives date picker results and routes them by the view id in tag: the main date, the multi-day
 * bounds, or, for any other id, an expression date field.
 */
@Override
public void onTagRemoved(String text, int tag) {
        if (tag == R.id.edit_date) {
        // The time picker opens first; its result arrives later in onTagAdded, which uses the
        // txn_date stored here.
        showTimePicker(tag);
        transaction.setTxn_date(text);
        editDate.setText(text);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        Date date;
        try {
        date = format.parse(text);
        transaction.setTimestamp(date.getTime()+"");
        }
        catch (ParseException e)
        {
        return;
        }
        try {
        String dateTime = MelrodexUtils.formatMillis(Long.valueOf(transaction.getTimestamp()), "dd/MM/yyyy HH:mm:ss");
        String hold[] = dateTime.split(" ");
        editDate.setText(hold[0] + " at " + hold[1]);
        } catch (Exception e) {

        }
        } else if (tag == R.id.edit_from) {
        // The from date and the to date go through different conversions before they are stored.
        multiDayFrom=MelrodexUtils.toIsoDateWithTime(text);
        ((TextInputEditText) findViewById(R.id.edit_from)).setText(text);
        }
        else if (tag == R.id.edit_to) {
        multiDayTo=MelrodexUtils.toIsoDateWithTimeNow(text);
        ((TextInputEditText) findViewById(R.id.edit_to)).setText(text);
        }
        else {
        // Expression dates are stored as yyyy-MM-dd, the pattern evaluateExpression passes to
        // daysBetweenDates; a parse failure writes an empty string.
        String dateStr = "";
        SimpleDateFormat formatFrom = new SimpleDateFormat("dd/MM/yyyy");
        Date date;
        try {
        date = formatFrom.parse(text);
        SimpleDateFormat formatTo = new SimpleDateFormat("yyyy-MM-dd");
        dateStr = formatTo.format(date);

        }
        catch (ParseException e)
        {

        }
        LinearLayout layout = findViewById(R.id.ll_expressions);
        // The id is the field id that createExtraFieldView set on the date input; setting its text
        // triggers evaluateExpression through the input's watcher.
        TextInputEditText te = layout.findViewById(tag);
        te.setText(dateStr);
        }
        }

@Override
public void onTagUpdated(String text, int tag, String id) {

        }
public TransactionModelNew getTransaction() {
        return transaction;
        }
/**
 * Passes the fragment's card id as the key to look up and its key as the parent id to match.
 */
@Override
public void onFieldValueChanged(String cardId, String key, String value) {
        fillDependentFields(cardId, key);
        }
/**
 * Keeps the source text so evaluateExpression can recompile after each substitution; if compiling
 * fails, the previous jexlExpression stays in place.
 */
public void compileExpression(String text) {
        try {
        expressionText = text;
        jexlExpression = jexlEngine.createExpression(text);
        }
        catch (Exception ex) {
        }
        }
/**
 * With unsaved edits, a confirm dialog with tag 0 is shown; onPositiveClick then leaves without
 * asking again.
 */
@Override
public void onBackPressed() {
        if (expenseChanged)
        new ActionDialog(this, 0, getString(R.string.message_expense_not_saved), null);
        else
        super.onBackPressed();
        }
/**
 * Date inputs open the picker for their own id. Category selection needs both an expense type and
 * a wallet first, because the picker is scoped to them; its result arrives with request code 116.
 */
@Override
public void onClick(View v) {
        switch (v.getId()) {
        case R.id.edit_date:
        case R.id.edit_from:
        case R.id.edit_to:
            showDatePicker(v.getId());
            break;
        case R.id.edit_category:
            String error = null;
            if (transaction.getExpenseType() == null) error = "No Expense type selected";
            else if (transaction.getWalletModel() == null) error = "No wallet selected";
            else {
                Intent categoryIntent = new Intent(activity, SelectCategoryActivity.class);
                categoryIntent.putExtra("position", transaction.getCategory());
                if (transaction.getWalletModel() != null)
                    categoryIntent.putExtra("wallet_id", transaction.getWalletModel().getWallet_id());
                categoryIntent.putExtra("expense_type", transaction.getExpenseType().getId());
                activity.startActivityForResult(categoryIntent, 116);
            }

            if (error != null) {
                setSearchText(error);
            }
            break;
        }
        }

/**
 * Starts both fetches, binds views and restores or creates the transaction and bill list. The
 * fetch replies arrive later in onItemChanged, after these fields are set.
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_expense);
        Toolbar toolbar = findViewById(R.id.toolbar_expenses);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        userId = getIntent().getStringExtra("user_id");
        tvId=getIntent().getStringExtra("tv_id");
        typeIds=getIntent().getStringArrayListExtra("type_ids");
        teId=getIntent().getStringExtra("te_id");
        wallets = new ArrayList<>();

        // Hides done until the request 31 reply has populated the form.
        doneVisible=false;
        new TransactionTypeFetcher(this,27,Boolean.TRUE);
        new WalletListFetcher(this, userId, 32);
        scrollView = findViewById(R.id.scrollView);
        billsRecycler = findViewById(R.id.recycler_bills);
        editAmount = findViewById(R.id.edit_amount);
        tilAmount = findViewById(R.id.til_amount);
        merchantView = findViewById(R.id.edit_merchant);
        tilMerchant = findViewById(R.id.til_merchant);
        expenseTypeSpinner = findViewById(R.id.spinner_cash_type);
        walletSpinner = findViewById(R.id.spinner_wallet);
        TextInputLayout f = findViewById(R.id.til_currency);
        editCurrency = findViewById(R.id.edit_currency);
        TextInputLayout f2 = findViewById(R.id.til_date);
        editDate = findViewById(R.id.edit_date);
        expressionLayout = findViewById(R.id.ll_expressions);
        TextInputLayout f3 = findViewById(R.id.til_category);
        editCategory = findViewById(R.id.edit_category);
        editDescription = findViewById(R.id.edit_description);
        cityView = findViewById(R.id.autocomplete_city);
        tilConversionAmount = findViewById(R.id.til_conversion_amount);
        editConversionAmount = findViewById(R.id.edit_conversion_amount);
        checkMultiday= findViewById(R.id.check_multiday);
        final LinearLayout layout_multiday = findViewById(R.id.ll_multi_day);
        final TextInputEditText e_from = findViewById(R.id.edit_from);
        final TextInputEditText e_to = findViewById(R.id.edit_to);
        // A fresh start seeds bills with the placeholder and takes the transaction from the intent
        // or creates a new one; a restart restores transaction, bills and wallets from the bundle.
        if (savedInstanceState == null) {
        bills = new ArrayList<>();
        BillModel billModel = new BillModel();
        billModel.setType(1);
        billModel.setName("Add Bill");
        bills.add(billModel);
        if (getIntent().hasExtra("transaction")) {
        transaction = getIntent().getParcelableExtra("transaction");
        // A transaction without an id is new, so it is stamped with the current time.
        if(transaction.getTxn_id()==null)
        {
        long now=new Date().getTime();
        transaction.setTimestamp(now+"");
        }
        if (transaction.getBill_urls()!=null)
        try {
            JSONArray arr=new JSONArray(transaction.getBill_urls());
            for(int i=0;i<arr.length();i++);
        }
        catch (JSONException ex)
        {

        }
        } else {
        long now = new Date().getTime();
        transaction = new TransactionModelNew();
        transaction.setTimestamp(now+"");

        }
        }
        else
        {
        transaction = savedInstanceState.getParcelable("transaction");
        bills = savedInstanceState.getParcelableArrayList("bills");
        wallets = savedInstanceState.getParcelableArrayList("wallets");
        }
        expressionFieldIds = new JSONArray();
        fieldKeys = new HashMap<>();
        currencies = ((MelrodexApplication) getApplication()).getAllCurrencies();
        editCurrency.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
        Intent intent = new Intent(CreateTaExpenseActivity.this, SelectParcelableActivity.class);
        intent.putParcelableArrayListExtra("list", currencies);
        intent.putExtra("value", editCurrency.getText().toString());
        intent.putExtra("id", R.id.edit_currency);
        startActivityForResult(intent, 902);
        }
        });
        editAmount.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        editConversionAmount.setFilters(new InputFilter[]{new DecimalDigitsFilter(8, 2)});
        // These watchers report edits to onExpenseChanged, which onBackPressed checks.
        editAmount.addTextChangedListener(new ExpenseTextWatcher(this, editAmount, getTransaction()));
        editConversionAmount.addTextChangedListener(new ExpenseTextWatcher(this, editConversionAmount, getTransaction()));
        merchantView.addTextChangedListener(new ExpenseTextWatcher(this, merchantView, getTransaction()));
        // The description watcher gets null instead of this activity as its listener.
        editDescription.addTextChangedListener(new ExpenseTextWatcher(null, editDescription, getTransaction()));
        billsRecycler.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        billsRecycler.setLayoutManager(llm);
        editDate.setOnClickListener(this);
        editCategory.setOnClickListener(this);
        jexlEngine = new JexlEngine();
        // Unchecking hides the range and clears both inputs and stored dates, so validateAndSubmit
        // does not send an old range.
        checkMultiday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
@Override
public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
        layout_multiday.setVisibility(View.VISIBLE);
        else
        {
        layout_multiday.setVisibility(View.GONE);
        e_from.setText("");
        e_to.setText("");
        multiDayFrom = null;
        multiDayTo = null;
        }
        }
        });
        e_from.setOnClickListener(this);
        e_to.setOnClickListener(this);

        }

/**
 * Shows done only once doneVisible is true; invalidateOptionsMenu in the request 31 handler
 * rebuilds the menu.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cash_expense, menu);
        MenuItem done = menu.findItem(R.id.action_done);
        if (!doneVisible)
        done.setVisible(false);
        else
        done.setVisible(true);
        return true;
        }

@Override
public void onExpenseChanged(View view) {
        expenseChanged = true;

        }

@Override
public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (item.getItemId() == R.id.action_done) {
        validateAndSubmit();
        }

        return super.onOptionsItemSelected(item);
        }

@Override
protected void onResume() {
        super.onResume();
        UiUtils.ignore(CreateTaExpenseActivity.class.getSimpleName());
        }

/**
 * Handles four results: 2 adds a bill file, 116 sets the category, 901 fills an expression
 * dropdown and 902 sets the currency.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
        if (data != null) {
        if (data.hasExtra("file")) {
        String filePath = data.getStringExtra("file");
        BillModel model = new BillModel();
        model.setUrl(filePath);
        bills.add(model);
        billAdapter.notifyDataSetChanged();
        billCount++;
        }
        }
        } else if (requestCode == 116 && resultCode == RESULT_OK) {
        // The picked category's value JSON holds catId and cat_name; the transaction stores them
        // as {"id", "name"}, and the category fragment is refreshed for that id.
        Category category = data.getParcelableExtra("item");
        try {
                JSONObject jobj_cat = new JSONObject();
        JSONObject f = new JSONObject(category.getValue());
        jobj_cat.put("id", f.getString("catId"));
        jobj_cat.put("name", f.getString("cat_name"));
        transaction.setCategory(jobj_cat.toString());
        editCategory.setText(getTransaction().getCategoryText(activity));
        if (dependentFields != null) {
        ArrayList<ExtraFieldModel> catFields = dependentFields.get("category");
        refreshExtraFieldFragment(R.id.ll_ef_category, "category", jobj_cat.getString("id"), catFields);
        }
        }
        catch (JSONException ex){

        }
        }

        else if (requestCode == 901) {
        if (resultCode == RESULT_OK && data != null) {
        String selectedValue = data.getStringExtra("item");
        int parentId = data.getIntExtra("id", 0);
        int position = data.getIntExtra("position", 0);
        final ArrayList<String> values = data.getStringArrayListExtra("list");
        if (parentId != 0) {
        try {

        // The returned id is the dropdown's root view id, which equals its field id; setting the
        // text triggers evaluateExpression.
        TextInputLayout tipLayout = findViewById(parentId);
        AppCompatEditText et = tipLayout.findViewById(R.id.edit_value);
        et.setText(selectedValue);
        et.setTag(position);

        }
        catch (Exception ex) {
        }
        }

        }
        }
        else if (requestCode == 902) {
        if (resultCode == RESULT_OK && data != null) {
        String value = data.getStringExtra("item");

        int id = data.getIntExtra("id", 0);
        int position = data.getIntExtra("position", 0);
        ArrayList<CurrencyModel> aList = data.getParcelableArrayListExtra("list");
        // The position indexes currencies, the same list sent to the picker; the conversion field
        // is then shown or hidden for the new currency.
        CurrencyModel model = currencies.get(position);
        getTransaction().setCurrencyModel(model);

        if (id == R.id.edit_currency) {
        editCurrency.setText(model.getName());
        updateConversionVisibility();
        }
        }
        }


        }
/**
 * Saves what onCreate restores when a bundle is present; the other form state is rebuilt by the
 * fetches.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("transaction", transaction);
        outState.putParcelableArrayList("bills", bills);
        outState.putParcelableArrayList("wallets", wallets);
        }
        /**
         * Opens a date picker whose result returns to onTagRemoved with this id.
         */
        public void showDatePicker(int id) {
        MelrodexUtils.hideKeyboard(this, editDate);
        DialogFragment fragment;
        // For the from field, the third argument carries the chosen to-date in millis, 0 when
        // none.
        if(id==R.id.edit_from)
        {
            long existing=multiDayTo==null?0:MelrodexUtils.parseDateToMillisSafe(multiDayTo,"yyyy-MM-dd");
            fragment = DatePickerFragment.newInstance(id, 0l, existing);
        }
        else if(id==R.id.edit_to) {
            // The to date cannot be picked before a from date; its picker gets the from-date as
            // its second argument.
            if(multiDayFrom==null) return;
            long existing = MelrodexUtils.parseDateToMillisSafe(multiDayFrom,"yyyy-MM-dd");
            fragment = DatePickerFragment.newInstance(id, existing, 0l);
        }
        else
        {
            // The main date and expression dates get the current time as their third argument.
            long max=MelrodexUtils.nowMillis();
            fragment = DatePickerFragment.newInstance(id,0l,max);
        }
        fragment.show(getFragmentManager(), "datePicker");
        }
public void showTimePicker(int id) {
        DialogFragment newFragment = new TimePickerFragment(this, id);
        newFragment.show(getFragmentManager(), "timePicker");
        }
/**
 * Routes every network reply by request code; a reply with a code not listed is ignored.
 */
@Override
public void onItemChanged(Object item, int request) {
        if(request==27)
        {
        ApiResponse response=(ApiResponse)item;
        if(response.getStatusCode()==200) {
        JSONObject jsonObject= null;
        try {
        jsonObject = new JSONObject(response.getResponseBody());

        JSONArray array = jsonObject.getJSONArray("transaction_type");
        // An empty list shows a message and closes the screen.
        if(array.length()==0)
        {
        setSearchText("No Transaction Type Set By Your Organization For Travel Booking");
        finish();
        }
        expenseTypes.clear();
        // Keeps only types whose ids the intent's type_ids allow, then records the fields their
        // expressions use.
        expenseTypes.addAll(ExpenseType.getTypeListFromJSON(array, typeIds));
        collectExpressionIds(expenseTypes);

        if(expenseTypeAdapter!=null)
        expenseTypeAdapter.notifyDataSetChanged();
        }
        catch (JSONException e) {
        }
        }
        }

        else if (request == 30) {
        ApiResponse response = (ApiResponse) item;
        if (response.getStatusCode() == 200) {
        try {
        JSONObject jobj = new JSONObject(response.getResponseBody());
        JSONArray array = jobj.getJSONArray("currency_list");
        JSONObject defaultCurrency = jobj.getJSONObject("org_currency");
        currencies.clear();
        currencies.addAll(CurrencyModel.getOrgCurrencyList(array, defaultCurrency));
        } catch (JSONException ex) {

        }

        }

        }
        else if (request == 31) {
        ApiResponse response = (ApiResponse) item;
        if (response.getStatusCode() == 200) {
        try {
        // Only this reply makes the form usable: it fills the inputs, shows done and renders extra
        // fields when any were returned.
        populateForm();
        doneVisible=true;
        invalidateOptionsMenu();
        extraFields = response.getExtraFields();
        if(extraFields !=null&& extraFields.size()>0)
        renderExtraFields();
        }
        catch (Exception e) {

        }
        }
        }
        else if (request == 39) {
        // A saved transaction is sent on as [{"transaction_id": id}] with request 54, with teId
        // when present.
        ApiResponse apiResponse = ((TransactionHolder) item).getResult();
        if (apiResponse.getStatusCode() == 200) {
        TransactionModelNew t = TransactionParser.parseTransactionString(apiResponse.getResponseBody());
        try {
        JSONArray array=new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("transaction_id",t.getTxn_id());
        array.put(jsonObject);
        if(teId!=null)
        new SetTravelExpenseTask(this,54, tvId, array.toString(), teId);
        else
        new SetTravelExpenseTask(this,54, tvId, array.toString(), null);
        }
        catch (JSONException ex)
        {

        }
        }
        else {
        setSearchText(apiResponse.getMessage());

        }
        } else if (request == 32) {
        ApiResponse response = (ApiResponse) item;
        // The extra-field load starts with request 31 before the status is checked.
        ExtraFieldLoader extraFieldLoader = new ExtraFieldLoader(this, "transaction", 31, true,false);
        if (response.getStatusCode() == 200) {
        try {

        JSONArray apiResponse = new JSONArray(response.getResponseBody());
        wallets.clear();
        wallets.addAll(WalletModel.getWalletListActive(apiResponse));
        // The placeholder is inserted at index 0, which populateForm and validateAndSubmit rely
        // on.
        wallets.add(0,new WalletModel(getString(R.string.hint_select_wallet)));
        } catch (Exception e) {
        }
        } else {
        // Without the wallet list, the screen shows the message and closes.
        setSearchText(response.getMessage());
        finish();
        }
        }
        else if(request==54)
        {
        // Shows the reply's message either way; only a 200 returns RESULT_OK and closes the
        // screen.
        ApiResponse response=(ApiResponse)item;
        setSearchText(response.getMessage());
        if(response.getStatusCode()==200)
        {
        setResult(RESULT_OK);
        finish();
        }
        }
          else if(request==49)
        {
        // The reply's detail is the expense type id, used to pick the dependent dropdown options.
        ApiResponse response=(ApiResponse)item;
        if(response.getStatusCode()==200)
        {
        try {
        addExtraFieldViews(response.getExtraFields(), response.getDetail());
        }
        catch (Exception e)
        {

        }
        }

        }

        }
        /**
         * Appends one view per field to ll_expressions, each with a top margin; a field with bad
         * JSON or an unknown type adds nothing.
         */
        public void addExtraFieldViews(ArrayList<ExtraFieldModel> list, String expense_type)
        {
        LinearLayout editFieldLayout = (LinearLayout) findViewById(R.id.ll_expressions);
        LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        etParams.setMargins(0, (int) getResources().getDimension(R.dimen.activity_horizontal_margin), 0, 0);
        for (ExtraFieldModel eField : list) {

        try {
        View eFieldView = createExtraFieldView(eField, expense_type);
        if (eFieldView != null) {
        eFieldView.setLayoutParams(etParams);
        editFieldLayout.addView(eFieldView);
        }
        }
        catch (JSONException ex)
        {

        }
        }

        }

@Override
public void onNegativeClick(int tag) {

        }

/**
 * Tag 0 is the unsaved-changes dialog from onBackPressed; confirming leaves through the
 * superclass, so the check is skipped.
 */
@Override
public void onPositiveClick(int tag) {
        if(tag==0)
        super.onBackPressed();

        }

@Override
public void onPositiveClickAt(int listPosition, int viewId) {

        }

@Override
public int getFieldCount() {
        return 0;
        }
/**
 * Merges the values of the fragment tagged tagId into the four-slot values array and returns it.
 * Slot 1 holds a JSON object and slots 2 and 3 hold JSON arrays. With no such fragment, or one
 * with no fields, values are returned unchanged; with values null, the fragment's result is
 * copied.
 */
public String[] mergeFragmentValues(String tagId, String[] values)
        {
        FragmentManager fm=getSupportFragmentManager();
        final ExtraFieldsFragment f = (ExtraFieldsFragment) fm.findFragmentByTag(tagId);
        if (f != null) {
        String[] result = f.collectFieldValues();
        if(f.hasFields()) {
        // A null slot 0 with fields present counts as a failed required check; the scroll goes to
        // this fragment only if nothing failed before it.
        if (result != null && result[0] == null) {
        if (isValid && f.rootView!=null)
        scrollView.post(new Runnable() {
@Override
public void run() {
        scrollView.smoothScrollTo(0,f.getViewOffset());

        }
        });
        isValid = false;
        }
        // Example: values[1] {"5":"x"} merged with result[1] {"6":"y"} gives {"5":"x","6":"y"}; a
        // key in both takes the fragment's value.
        if (values != null) {
        JSONObject jobj0 = null;

                JSONObject jobj1=null;
        JSONArray jarr0 = null;
        JSONArray jarr1 = null;
        try {
        if (values[1] != null) jobj0 = new JSONObject(values[1]);
        if (values[2] != null) jarr0 = new JSONArray(values[2]);
        if (values[3] != null) jarr1 = new JSONArray(values[3]);

                int j;
                        // A null result while values already exist marks the form invalid.
                        if (result != null) {
                                if (result[1] != null) {
                        jobj1 = new JSONObject(result[1]);
                        if (jobj0 != null) {
                                Iterator<String> keys = jobj1.keys();
                                while (keys.hasNext()) {
                                String key = keys.next();
                                Object value = jobj1.get(key);
                                jobj0.put(key, value);
                                }
                                } else jobj0 = jobj1;
                                values[1] = jobj0.toString();
                                }

                                if (result[2] != null) {
                                JSONArray jarr2 = new JSONArray(result[2]);
                                if (jarr0 != null) {
                                // Arrays are appended rather than merged, so items from both
                                // fragments are kept in call order.
                                for (j = 0; j < jarr2.length(); j++) {
                                jarr0.put(jarr2.get(j));
                                }
                                } else jarr0 = jarr2;
                                values[2] = jarr0.toString();
                                }

                                if (result[3] != null) {
                                JSONArray jarr3 = new JSONArray(result[3]);
                                if (jarr1 != null) {
                                for (j = 0; j < jarr3.length(); j++) {
                                jarr1.put(jarr3.get(j));
                                }
                                } else jarr1 = jarr3;
                                values[3] = jarr1.toString();
                                }
                                }
                                else
                                    isValid=false;
                                }
        catch (JSONException ex) {
        }
        } else {
        // The first fragment with values starts the array; later calls merge into it.
        values = new String[4];
        values[0] = result[0];
        values[1] = result[1];
        values[2] = result[2];
        values[3] = result[3];
        }
        }
        }
        return values;
        }
        }
