/*
 * Shows a merged expense passed in the "unmerge_from_expense" extra, lists the expenses it was
 * merged from, and lets the user unmerge it. onCreate reads the transaction before the steps that
 * use it, fills the header and description, then starts a request with code 1 that loads the
 * merged expenses. onItemChanged receives both results: code 1 parses each value of the JSON
 * response into the list and builds the RecyclerView, and code 2 answers the unmerge request sent
 * by the positive button. A successful unmerge returns RESULT_OK and finishes, and onDestroy
 * releases both tasks.
 */
package com.melrodex.android.v2.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TransactionAdapter2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemActionCallback;
import app.callbacks.ItemChangeListener;
import app.callbacks.ViewStateUtils;
import app.category.ApiResponse;
import app.network.MergeType;
import app.request.MergeTransactionCallback;
import app.request.TransactionMerger;
import api.parser.TransactionParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnmergeExpensesActivity extends EverythingDotMe implements ItemChangeListener, ItemActionCallback {
    private RecyclerView expenseList;
    private TextView descriptionView;
    private Button positiveButton;
    private Button negativeButton;

    /**
     * Created only when the detail request succeeds and is parsed, so it is null before then.
     */
    private TransactionAdapter2 expenseAdapter;

    /**
     * Merged expenses from the code 1 response; empty until that response is parsed, which
     * submitUnmerge checks.
     */
    private List<TransactionModelNew> expenses = new ArrayList<>();
    /**
     * The merged transaction from the intent extra; every later step of onCreate dereferences it.
     */
    private TransactionModelNew transaction;
    private MergeTransactionCallback expenseDetailsTask;
    private TransactionMerger unmergeSubmitTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_activity_merge_unmerge_expenses);
        setupToolbar();
        // Must run before setDescription, bindTransactionDetails and fetchExpenseDetails, which
        // all read transaction.
        readTransactionExtra();
        // Views must be bound before setButtonListeners and setDescription use them.
        bindViews();
        setButtonListeners();
        setDescription();
        bindTransactionDetails();
        fetchExpenseDetails();
    }

    private void bindTransactionDetails() {
        ImageView image = findViewById(R.id.image_transaction);
        TextView merchant = findViewById(R.id.text_merchant);
        TextView amount = findViewById(R.id.text_amount);
        TextView date = findViewById(R.id.text_date);
        TextView categoryProject = findViewById(R.id.text_status);
        TextView category = findViewById(R.id.text_wallet);

        CheckBox showSelected = findViewById(R.id.checkbox_show_selected);

        TextView newView = findViewById(R.id.textMergedOrMergeable);

        // The divider, policy, image and status views are hidden whatever the transaction holds.
        findViewById(R.id.divider).setVisibility(View.GONE);
        findViewById(R.id.policy).setVisibility(View.GONE);

        image.setVisibility(View.GONE);
        categoryProject.setVisibility(View.GONE);

        // Without a wallet name the header stops here, leaving the checkbox, wallet, date,
        // merchant, merged label and amount unfilled.
        if (transaction.getWallet_name() == null) {
            return;
        }
        // The checkbox is shown checked but disabled, so it only marks the transaction as
        // selected.
        showSelected.setChecked(true);
        showSelected.setVisibility(View.VISIBLE);
        showSelected.setEnabled(false);

        if (transaction.getWallet_name() != null)
            category.setText(transaction.getWallet_name());

        // The date text comes from getTxn_date but is set only when getTime is non-null.
        if (transaction.getTime() != null)
            date.setText(transaction.getTxn_date());

        String merchantName = transaction.getPayee_merchant() != null ? transaction.getPayee_merchant() : "";
        // A null or empty payee falls back to the name of the expense type parsed from the
        // transaction type, then to an empty string.
        if (merchantName.isEmpty()) {
            merchantName = ExpenseType.getTypeFromJSON(transaction.getTxn_type()).getName();
            if (merchantName == null)
                merchantName = "";
        }


        merchant.setText(merchantName);

        newView.setText(activity.getString(R.string.exp_merged_status));
        newView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.aa_merged, 0);
        newView.setVisibility(View.VISIBLE);

        ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();
        CurrencyModel defaultCurrency = null;
        // If several currencies are flagged default, the last one in the list wins; if none is,
        // defaultCurrency stays null.
        for (CurrencyModel model : currencies) {
            if (model.isDefaultCurrency())
                defaultCurrency = model;
        }

        // Only currencies whose code equals the transaction's currency set the amount; with no
        // match the amount view keeps its layout text.
        for (CurrencyModel currency : currencies) {
            if (currency.getCode().equals(transaction.getCurrency())) {
                String currencyText = null;
                if (defaultCurrency == null) {
                    currencyText = CurrencyModel.getCurrencyText(activity, currency.getAlphaCode()) +  " " +transaction.getCurrency_amount();
                } else if (!defaultCurrency.getAlphaCode().equals(currency.getAlphaCode())) {
                    currencyText = CurrencyModel.getCurrencyText(activity, defaultCurrency.getAlphaCode()) + " " + transaction.getAmount() + " (" + CurrencyModel.getCurrencyText(activity, currency.getAlphaCode()) + " " + transaction.getCurrency_amount() + ")";
                } else {
                    currencyText = CurrencyModel.getCurrencyText(activity, currency.getAlphaCode()) + " " + transaction.getCurrency_amount();
                }
                amount.setText(currencyText);
            }

        }
    }

    private void readTransactionExtra() {
        transaction = getIntent().getParcelableExtra("unmerge_from_expense");
    }

    private void fetchExpenseDetails() {
        // Request code 1 routes the response to the parsing branch of onItemChanged; the request
        // is made for the merged transaction's id.
        expenseDetailsTask = new MergeTransactionCallback(this, this, 1, transaction.getTxn_id());
        expenseDetailsTask.execute();
    }

    private void bindViews() {
        expenseList = (RecyclerView) findViewById(R.id.recyclerExp);
        descriptionView = (TextView) findViewById(R.id.textExpDesc);
        positiveButton = (Button) findViewById(R.id.buttonPositive);
        negativeButton = (Button) findViewById(R.id.buttonNegative);

        ((TextView) findViewById(R.id.textExpTo)).setText(R.string.unmerge_to_heading);
        ((TextView) findViewById(R.id.textExpFrom)).setText(R.string.unmerge_from_heading);

        positiveButton.setText(R.string.title_unmerge_expenses);
        negativeButton.setText(R.string.action_text_cancel);
    }

    private void setButtonListeners() {
        positiveButton.setOnClickListener((v) -> {
            submitUnmerge();
        });

        negativeButton.setOnClickListener((v) -> {
            finish();
        });
    }

    private void setDescription() {
        String text1 = getString(R.string.unmerge_expense_desc_part1);
        String merchantName = (transaction.getPayee_merchant() != null) ? transaction.getPayee_merchant().toUpperCase() : "";
        // The date is reformatted from "yyyy-MM-dd HH:mm:ss" to "dMMM,yyyy h:mm a" before it goes
        // into the sentence.
        String date = DateUtils.reformatDate(transaction.getTxn_date(), "yyyy-MM-dd HH:mm:ss", "dMMM,yyyy h:mm a");

        String merchantDatedText = String.format("%s %s %s ", merchantName, getString(R.string.text_dated), date);
        String text2 = getString(R.string.unmerge_expense_desc_part2);
        String descriptionText = text1 + merchantDatedText + text2;
        Spannable spannableText = new SpannableString(descriptionText);
        // The bold span covers the merchant, the dated word and the date, located at the first
        // place that text appears in the full description.
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), descriptionText.indexOf(merchantDatedText), descriptionText.indexOf(merchantDatedText) + merchantDatedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The last character of the description is replaced by the merged icon
        spannableText.setSpan(new ImageSpan(this, R.drawable.aa_merged), spannableText.length() - 1, spannableText.length(), 0);
        descriptionView.setText(spannableText);
    }

    private void setupRecyclerView() {
        expenseList.setLayoutManager(new LinearLayoutManager(this));
        // The cast holds because expenses is created as an ArrayList; the adapter shows the same
        // list the parser filled, and this activity answers its state queries.
        expenseAdapter = new TransactionAdapter2(this, (ArrayList<TransactionModelNew>) expenses, this);
        expenseList.setAdapter(expenseAdapter);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMelrodex);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.title_unmerge_expenses));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void submitUnmerge() {
        // The list is empty until the code 1 response has been parsed, so a tap before then only
        // shows a toast.
        if (expenses.size() == 0) {
            Toast.makeText(this, getString(R.string.message_no_transaction_unmerge), Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> txnIDs = new ArrayList<>();
        // Only the merged transaction's id is sent; the listed expenses are not passed.
        txnIDs.add(transaction.getTxn_id());

        unmergeSubmitTask = new TransactionMerger(this, this, 2, txnIDs, MergeType.UNMERGE);
        unmergeSubmitTask.send();
    }

        @Override
    public boolean isItemExpanded(int position) {
        // Expansion is decided by ViewStateUtils.isSelectable for the position, while the other
        // state queries below are fixed at false.
        return ViewStateUtils.isSelectable(this, position);
    }

    @Override
    public boolean isItemSelected(int i) {
        return false;
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    @Override
    public boolean hasMoreItems() {
        return false;
    }

    @Override
    public boolean isAllSelected() {
        return false;
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        ApiResponse response = (ApiResponse) object;

        // The whole response body is written to the debug log before either branch runs.
        Log.d("UnmergeExpensesActivity", response.getResponseBody());

        switch (requestCode) {
            case 1:
                if (response.getStatusCode() == 200) {
                    try {
                        String transData = response.getResponseBody();
                        JSONObject transResponse = new JSONObject(transData);
                        // Every key of the response object yields one expense, parsed from the
                        // string stored under that key, in the order jsonKeys returns.
                        for (String key : MelrodexUtils.jsonKeys(transResponse)) {
                            TransactionModelNew model = TransactionParser.parseTransactionString(MelrodexUtils.jsonStringOrNull(transResponse, key));
                            expenses.add(model);
                        }
                        setupRecyclerView();
                    } catch (JSONException e) {
                        // On a parse error the list keeps any entries already added and the
                        // RecyclerView is not set up.
                        Log.d("UnmergeExpensesActivity", "Unable to parse json data");
                    }
                } else {
                    setSearchText(response.getMessage());
                }
                break;
            case 2:
                // The response message goes to setSearchText whether or not the unmerge succeeded;
                // only status 200 ends the screen.
                setSearchText(response.getMessage());
                if (response.getStatusCode() == 200) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onItemTap(int i, View view) {

    }

    @Override
    public void onItemLongClick(int i, View view) {

    }

    @Override
    public void onItemSwipe(int i, View view) {

    }

    @Override
    public void onItemMenuClick(int i, View view, String s) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unmergeSubmitTask stays null unless submitUnmerge got past its empty-list check, hence
        // the separate null checks.
        if (expenseDetailsTask != null) {
            expenseDetailsTask.clearReferences();
        }

        if (unmergeSubmitTask != null) {
            unmergeSubmitTask.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UnmergeExpensesActivity.class.getSimpleName());
    }
}
