/*
 * Splits one expense into several rows, each with its own amount, category and extra-field values,
 * and submits them together as one split request. The transaction either arrives as a parcel in
 * the launch intent or is fetched by id. Both paths end in populateViews, which builds three
 * starting rows and wires up the list. Row edits open a category picker or an extra-field editor,
 * and each result comes back through onActivityResult to the row named by itemPos. Submitting
 * sends a JSON array of rows; a "multiple" budget error opens a budget picker, and the chosen ids
 * are attached to the next submit.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.SplitExpenseAdapter;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.Category;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.SplitExpenseItem;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.TransactionWithBudget;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.JsonModel;
import app.callbacks.PageSelectListener;
import app.category.ApiResponse;
import app.category.TransactionHolder;
import app.request.TransactionByIdRequest;
import app.request.SplitTransactionRequest;
import api.parser.TransactionParser;
import api.parser.BudgetParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All callbacks work on the same fields: network answers arrive in onItemChanged, row edits in
 * onRangeChanged, and the extra-field validator methods read extraFieldConfig and extraFields.
 */
public class SplitExpenseActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener, JsonModel,
    ExtraFieldsFragment.DependentFieldListener, PageSelectListener, ExtraFieldsFragment.FieldValidator{

    TransactionModelNew transaction;
    TextView merchantText, amountText;
    RecyclerView recyclerView;
    SplitExpenseAdapter adapter;
    /**
     * JSON of the transaction's own extra fields, built in populateViews; every new row starts
     * with it in slot 1 of its extra-field array.
     */
    String extraInfoValue;
    /**
     * Changed only through setValid; it starts false, so pressing Split shows the invalid-entries
     * message until setValid(true) has been called.
     */
    public boolean valid;
    /**
     * Stays null when no config is supplied or the supplied text fails to parse; extraFields then
     * stays null too, and isRequired returns false.
     */
    JSONObject extraFieldConfig;
    /**
     * Subset of the application's extra fields whose keys appear in the config's
     * extra_fields_pk_list.
     */
    public ArrayList<ExtraFieldModel> extraFields;
    /**
     * Rows handed to the adapter; activity results reach a row by its index in this list.
     */
    ArrayList<SplitExpenseItem> items = new ArrayList<>();
    /**
     * The transaction's currency amount as text, shown in the header and returned by
     * getTotalAmount.
     */
    String amount;
    /**
     * Null until the budget picker returns a choice; from then on it is sent with every split
     * request.
     */
    HashMap<String, String> transactionBudgetIds;

    @Override
    public String getTotalAmount(){
        return amount;
    }

    /**
     * The request is asynchronous: its answer arrives in onItemChanged with request code 119,
     * which parses the transaction and calls populateViews. A null id sends nothing and leaves the
     * screen empty.
     */
    public void fetchTransaction(String id){
        if(id != null) {
            new TransactionByIdRequest(this, 119, id);
        }
    }

    /**
     * Needs transaction and amount to be set first. Each call appends three rows to items rather
     * than replacing them, then creates a new adapter over the list.
     */
    public void populateViews(){
        String merc = transaction.getPayee_merchant();
        String merchantName;
        // An empty merchant name means there is no payee to show, so the cash-expense label is
        // used instead.
        if (merc.isEmpty()) {
            merchantName = getString(R.string.text_cash_expense);
        } else {
            merchantName = transaction.getPayee_merchant();
        }
        merchantText.setText(merchantName);
        amountText.setText(getString(R.string.inr_amount, amount));
        extraInfoValue = ExtraFieldsFragment.extraFieldsToJson(transaction.getExtra_field(), transaction.getTxn_id());

        // start with three split rows carrying the transaction's category and extra fields
        for(int i=0;i<3;i++){
            SplitExpenseItem item = new SplitExpenseItem();
            item.setCatId(transaction.getCategoryId(this));
            item.setCatName(transaction.getCategoryText(this));
            // Slot layout used throughout this class: 0 is checked when extra fields are
            // mandatory, 1 holds the extra-information JSON, 2 the attachment key and 3 the
            // file-delete JSON.
            item.setExtraFieldArray(new String[]{null, extraInfoValue, null, null});
            item.setNumber(i);
            items.add(item);
        }
        if(extraFieldConfig != null){
            JSONArray extraFKeyList = CommonUtils.jsonArrayOrNull(extraFieldConfig, "extra_fields_pk_list");
            extraFields = ExtraFieldModel.getEFSubList(((MelrodexApplication) getApplication()).getExtraFields(), extraFKeyList);
        }
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new SplitExpenseAdapter(this, items);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                LinearLayoutManager.VERTICAL
        );
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * True when the config lists at least one extra field; in that case onClick sends each row's
     * extra-field slots instead of an empty object.
     */
    @Override
    public boolean isRequired() {
        return extraFields != null && extraFields.size() > 0;
    }

    @Override
    public boolean isCategoryMandatory() {
        // Category is required unless the config explicitly sets "category" to false.
        return CommonUtils.jsonBooleanOrDefault(extraFieldConfig, "category", true);
    }

    /**
     * Returns true as soon as any selected extra field is mandatory; onClick then rejects rows
     * whose slot 0 is still null.
     */
    @Override
    public boolean isValid() {
        if(extraFields != null){
            for(ExtraFieldModel model : extraFields){
                if(model.isMandate())
                    return true;
            }
        }
        return false;
    }

    @Override
    public boolean isPercentageShown() {
        return CommonUtils.jsonBooleanOrDefault(extraFieldConfig, "show_percentage", false);
    }

    @Override
    public int getFieldCount() {
        return 0;
    }

    @Override
    public JSONObject toJson() {
        return extraFieldConfig;
    }

    @Override
    public void setValid(boolean enabled) {
        valid = enabled;
    }

    /**
     * Appends a row numbered position + 1 that carries the transaction's extra fields but no
     * category, so under a mandatory category it must be edited before Split succeeds.
     */
    @Override
    public void onPageSelected(int position) {
        SplitExpenseItem item = new SplitExpenseItem();
        item.setExtraFieldArray(new String[]{null, extraInfoValue, null, null});
        item.setNumber(position + 1);
        items.add(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked Category's value is JSON with catId and cat_name, the same keys
        // SplitTransactionActivity.flattenCategories writes. A missing itemPos falls back to row
        // 0, and an unparseable value leaves the row unchanged.
        if(requestCode == 116 && resultCode == RESULT_OK){
            Category category = data.getParcelableExtra("item");
            int index = data.getIntExtra("itemPos", 0);
            try {
                JSONObject obj = new JSONObject(category.getValue());
                items.get(index).setCatId(obj.getString("catId"));
                items.get(index).setCatName(obj.getString("cat_name"));
                adapter.notifyDataSetChanged();
            }catch (JSONException ignored){}
        }else if(requestCode == 1){
            if (resultCode == RESULT_OK) {
                String[] result = data.getStringArrayExtra("val");
                int index = data.getIntExtra("itemPos", 0);
                items.get(index).setExtraFieldArray(result);
                adapter.notifyDataSetChanged();
            }
        }else if(requestCode == 2){
            if(resultCode == RESULT_OK)
                transactionBudgetIds = (HashMap<String, String>) data.getSerializableExtra("transactions_id_with_budget_id");
        }
    }

    @Override
    public void onRangeChanged(int editId, int position) {
        if(editId == R.id.edit_category){
            Intent intent = new Intent(this, SelectCategoryActivity.class);
            intent.putExtra("position", transaction.getCategory());
            if (transaction.getWalletModel() != null)
                intent.putExtra("wallet_id", transaction.getWalletModel().getWallet_id());
            if (transaction.getExpenseType() != null)
                intent.putExtra("expense_type", transaction.getExpenseType().getId());
            intent.putExtra("selectionId", transaction.getCategory());
            intent.putExtra("itemPos", position);
            startActivityForResult(intent, 116);
        }
        else if(editId == R.id.edit_ef){
            Intent intent = new Intent(this, ExtraFieldActivity.class);
            // toString is called on extraFieldConfig here, so this branch needs a non-null config.
            intent.putExtra("extra_field_config", extraFieldConfig.toString());
            intent.putExtra("txnId", transaction.getTxn_id());
            intent.putExtra("ef_txn", transaction.getExtra_field());
            if(transaction.getExpenseType() != null)
                intent.putExtra("expenseTypeId", transaction.getExpenseType().getId());
            intent.putExtra("catId", items.get(position).getCatId());
            // Only slot 1 is passed as the prior values, so the editor opens with the row's
            // current extra-information JSON.
            if(items.get(position).getExtraFieldArray() != null && items.get(position).getExtraFieldArray()[1] != null){
                intent.putExtra("values", items.get(position).getExtraFieldArray()[1]);
            }
            intent.putExtra("amount", items.get(position).getAmount());
            intent.putExtra("itemPos", position);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onFieldValueChanged(String id, String label, String value) {

    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.button_cancel){
            finish();
        }else{
            // the split is sent only if every item except the last row passes the checks
            boolean flag = false;
            // Holds one JSON object per accepted row, in row order; it is sent only when flag is
            // still true after the loop.
            JSONArray jsonItems = new JSONArray();
            if(valid){
                try {
                    ArrayList<SplitExpenseItem> splitItems = adapter.getItems();
                    flag = true;
                    for(int i=0;i<splitItems.size() - 1;i++) {
                        SplitExpenseItem item = splitItems.get(i);
                        // The amount must parse as a float above zero. For example, "0" or ""
                        // stops the loop with the zero-amount message, while "abc" throws and the
                        // catch reports invalid entries instead.
                        if(item.getAmount() != null && !item.getAmount().isEmpty() && Float.parseFloat(item.getAmount()) > 0) {
                            if (isCategoryMandatory() && item.getCatId() == null) {
                                Snackbar.make(recyclerView, "Category is mandatory for all items.", Snackbar.LENGTH_LONG)
                                        .show();
                                flag = false;
                                break;
                            } else {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("currency_amount", item.getAmount());
                                jsonObject.put("category", item.getCatId());
                                if (isRequired()) {
                                    // Slot 0 is null for rows that still hold the initial array
                                    // from populateViews or onPageSelected.
                                    if (isValid() && (item.getExtraFieldArray() == null || item.getExtraFieldArray()[0] == null)) {
                                        Snackbar.make(recyclerView, "Extra Fields are mandatory for all items.", Snackbar.LENGTH_LONG)
                                                .show();
                                        flag = false;
                                        break;
                                    } else {
                                        jsonObject.put("extra_information_dict", item.getExtraFieldArray()[1]);
                                        jsonObject.put("attachment_key", item.getExtraFieldArray()[2]);
                                        // Missing file-delete data is sent as an empty JSON
                                        // object.
                                        jsonObject.put("file_delete", item.getExtraFieldArray()[3] != null ? item.getExtraFieldArray()[3] : "{}");
                                    }
                                } else {
                                    // Without configured extra fields, each row sends an empty
                                    // extra-information object and no attachment key.
                                    jsonObject.put("extra_information_dict", "{}");
                                }

                                jsonItems.put(jsonObject);
                            }
                        }else{
                            Snackbar.make(recyclerView, "Amount is zero for one or more items.", Snackbar.LENGTH_LONG)
                                    .show();
                            flag = false;
                            break;
                        }
                    }
                }catch (Exception e){
                    // Any failure while building a row, such as an unparseable amount, discards
                    // the whole batch.
                    flag = false;
                    Snackbar snackbar = Snackbar.make(recyclerView, "Invalid Entries for items.", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundResource(R.color.error_color);
                    snackbar.show();
                }
            }else{
                Snackbar snackbar = Snackbar.make(recyclerView, "Invalid Entries for items.", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundResource(R.color.error_color);
                snackbar.show();
            }

            if(flag) {
                if (CommonUtils.isNetworkConnected(getApplicationContext())) {
                    boolean admin = prefs.getBoolean("admin", false);
                    // The response comes back through onItemChanged with code 84;
                    // transactionBudgetIds is null on a first attempt and filled after a budget
                    // choice.
                    new SplitTransactionRequest(this, transaction.getTxn_id(), jsonItems.toString(), admin, 84, transactionBudgetIds);
                } else {
                    Snackbar snackbar = Snackbar.make(recyclerView, getString(R.string.con_unavailable), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundResource(R.color.error_color);
                    snackbar.show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_split_expense);

        merchantText = (TextView) findViewById(R.id.text_merchant);
        amountText = (TextView) findViewById(R.id.text_amount);
        Button cancelButton =  (Button) findViewById(R.id.button_cancel);
        Button splitButton = (Button) findViewById(R.id.split);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        cancelButton.setOnClickListener(this);
        splitButton.setOnClickListener(this);
        Bundle extra = getIntent().getExtras();

        // With an id, the view setup waits for the fetch; populateViews is then called from
        // onItemChanged.
        if(extra.containsKey("id")) {
            String transactionId = extra.getString("id");
            fetchTransaction(transactionId);
            if(extra.containsKey("admin"))
                extra.getBoolean("admin");
        }else {
            if (extra.containsKey("transaction")) {
                transaction = extra.getParcelable("transaction");
                amount = transaction.getCurrency_amount();
                String jsonString = extra.getString("extra_field_config");
                extra.getBoolean("admin");
                if (jsonString != null) {
                    try {
                        // A config that fails to parse leaves extraFieldConfig null, so the split
                        // proceeds without extra fields.
                        extraFieldConfig = new JSONObject(jsonString);
                    } catch (JSONException e) {
                    }
                }
            } else {
                // With neither an id nor a transaction there is nothing to split, so the activity
                // returns cancelled and stops before populateViews would read a null transaction.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            populateViews();
        }
        splitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SplitExpenseActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object result, int requestCode) {
        if(requestCode == 84){
            // The server message is always shown. On 200 the parsed transactions are returned as
            // "txns" and the screen closes; if parsing fails, txns stays null but the result is
            // still OK.
            ApiResponse response = ((TransactionHolder) result).getResult();
            Toast.makeText(this, response.getMessage(), Toast.LENGTH_LONG).show();
            if(response.getStatusCode() == 200){
                ArrayList<TransactionModelNew> txns = null;
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    JSONArray txnArray = CommonUtils.jsonArrayOrNull(jsonObject, "transaction");
                    txns = TransactionParser.parseTransactionList(txnArray.toString());
                }catch (JSONException e){}
                Intent intent = new Intent();
                intent.putExtra("txns", txns);
                setResult(RESULT_OK, intent);
                finish();
            }else {
                // several budgets apply: let the user pick one per transaction
                String type = BudgetParser.parseErrorType(response.getResponseBody());
                // Only the "multiple" error type gets a follow-up; any other error just leaves the
                // toast.
                if(type != null && type.equals("multiple")){
                    List<TransactionWithBudget> transactionsWithBudget = BudgetParser.parseBudgetTransactions(response.getResponseBody());
                    Intent intent = new Intent(this, SelectBudgetsActivity.class);
                    intent.putExtra("transactions_with_budget", (Serializable) transactionsWithBudget);
                    startActivityForResult(intent, 2);
                }
            }
        }else if(requestCode == 119){
            // Answer to fetchTransaction; non-200 responses or a missing "transaction" key leave
            // the screen without rows.
            ApiResponse response = (ApiResponse) result;
            if(response.getStatusCode() == 200){
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.getResponseBody());
                }catch (JSONException e){}
                if(jsonObject != null) {
                    String transactionString = CommonUtils.jsonStringOrNull(jsonObject, "transaction");
                    if (transactionString != null) {
                        transaction = TransactionParser.parseTransactionString(transactionString);
                        amount = transaction.getCurrency_amount();
                        ArrayList<CurrencyModel> list = ((MelrodexApplication) getApplication()).getAllCurrencies();
                        // Resolves the transaction's currency code against the application's
                        // currency list.
                        transaction.setCurrencyModel(CurrencyModel.getCurrency(transaction.getCurrency(), list));
                        transaction.isAdminTypeExpense();
                        try {
                            // The config is nested as a JSON string under extra_fields_config
                            // inside txn_type; if it is absent or unparseable, extraFieldConfig
                            // keeps its previous value.
                            JSONObject txnType = new JSONObject(transaction.getTxn_type());
                            String efConifgJsonString = CommonUtils.jsonStringOrNull(txnType, "extra_fields_config");
                            if (efConifgJsonString != null)
                                extraFieldConfig = new JSONObject(efConifgJsonString);
                        } catch (JSONException e) {
                        }

                        populateViews();
                    }
                }
            }
        }
    }
}
