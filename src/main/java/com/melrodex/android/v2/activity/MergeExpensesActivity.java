/*
 * Shows one target expense from the intent, loads the expenses that can be merged into it, lets
 * the user tick some of them, and sends a merge request. onCreate builds the header and
 * description from targetExpense and then starts a detail request with api id 1. That reply comes
 * back through onItemChanged case 1, which fills the expenses list and only then creates the
 * adapter. The positive button sends the target id plus the ticked ids as api id 2, and case 2
 * closes the screen with RESULT_OK when the status is 200. The expenses list is shared with the
 * adapter, and the selected flag on each model is the only record of what is ticked. That flag
 * drives both the merge request and the select-all/unselect-all toggle.
 */
package com.melrodex.android.v2.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.JsonUtils;
import com.melrodex.utils.AnalyticsUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemActionCallback;
import app.callbacks.ItemChangeListener;
import app.callbacks.ViewStateUtils;
import app.category.ApiResponse;
import app.network.MergeType;
import api.parser.TransactionParser;
import app.request.MergeTransactionCallback;
import app.request.TransactionMerger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MergeExpensesActivity extends EverythingDotMe implements ItemChangeListener, ItemActionCallback
{
    private TransactionModelNew targetExpense;

    private RecyclerView recyclerExpenses;

    private TextView selectAllText, descriptionText, unselectAllText;

    private Button positiveButton, negativeButton;

    private List<TransactionModelNew> expenses = new ArrayList<>();

    private TransactionAdapter2 adapter;

    private MergeTransactionCallback detailTask;

    private TransactionMerger mergeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aa_activity_merge_unmerge_expenses);

        setupToolbar();

        // We shall find views first
        findViews();

        // Must run before setDescription, bindTransactionHeader and fetchTransactionDetails, since
        // all three call methods on targetExpense.
        readIntentExtras();

        // Needs the buttons and select texts that findViews has already looked up.
        setClickListeners();

        setDescription();

        bindTransactionHeader();

        fetchTransactionDetails();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Either task can still be null here: detailTask is set in fetchTransactionDetails, and
        // mergeTask only after a merge is submitted.
        if (detailTask != null) {
            detailTask.clearReferences();
        }

        if (mergeTask != null) {
            mergeTask.release();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        AnalyticsUtils.trackScreen(MergeExpensesActivity.class.getSimpleName());
    }

    @Override
    public void onItemMenuClick(int itemId, View view, String popupMenuTag)
    {

    }

    @Override
    public boolean isEditMode() {
        return true;
    }

    @Override
    public boolean isAllSelected()
    {
        return false;
    }

    @Override
    public boolean isItemExpanded(int itemId)
    {
        return ViewStateUtils.isSelectable(this, itemId);
    }

    @Override
    public boolean isItemSelected(int itemId)
    {
        // Returns true for every id because it delegates to isEditMode, which is fixed at true;
        // the real merge choice is read from each model's isSelected in getSelectedTxnIds.
        return isEditMode();
    }

    @Override
    public void onItemChanged(Object object, int apiId)
    {
        ApiResponse response = (ApiResponse) object;

        // The api id tells the two requests apart: 1 is the detail fetch from
        // fetchTransactionDetails and 2 is the merge from submitMerge.
        switch (apiId) {
            case 1:
                if (response.getStatusCode() == 200)
                {
                    try
                    {
                        String responseJson = response.getResponseBody();

                        // The body is expected to be a JSON object whose values are transaction
                        // strings; each value is parsed and appended in the order the keys come
                        // back.
                        JSONObject jsonObject = new JSONObject(responseJson);

                        List<String> keys = JsonUtils.jsonKeys(jsonObject);

                        for (String eachKey : keys)
                        {
                            String eachTransaction = JsonUtils.jsonStringOrNull(jsonObject, eachKey);

                            TransactionModelNew transaction = TransactionParser.parseTransactionString(eachTransaction);

                            // Appends to the same list the adapter will hold, so the rows appear
                            // once setupRecycler attaches it.
                            expenses.add(transaction);
                        }

                        // After booting all the data, we shall go on to set the recycler...
                        setupRecycler();

                        // For example, 3 loaded expenses with none ticked gives 0 < 3, so "select
                        // all" is shown and "unselect all" is hidden.
                        updateSelectAllVisibility(getSelectedTxnIds());
                    }
                    catch (JSONException ignored)
                    {
                        Log.d("MergeExpensesActivity", "Unable to parse json data");
                    }
                }
                else
                {
                    setSearchText(response.getMessage());
                }
                break;
            case 2:

                // The server message is shown for every merge reply; only a 200 also returns
                // RESULT_OK and closes the screen.
                setSearchText(response.getMessage());

                if (response.getStatusCode() == 200) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean isRefreshing() {
        return false;
    }

    @Override
    public boolean hasMoreItems() {
        return false;
    }

    @Override
    public void onItemSwipe(int itemId, View view)
    {
        // Only the row checkbox triggers a refresh of the select-all/unselect-all toggle; other
        // views are ignored.
        if (view.getId() ==  R.id.checkbox_show_selected) {
            updateSelectAllVisibility(getSelectedTxnIds());
        }
    }

    @Override
    public void onItemTap(int itemId, View view)
    {
    }

    @Override
    public void onItemLongClick(int itemId, View view)
    {

    }

    /**
     * Fills the top row for targetExpense. It hides the image, status, policy icon and divider,
     * and shows the merge label disabled so it cannot be tapped.
     */
    private void bindTransactionHeader() {
        ImageView image = findViewById(R.id.image_transaction);
        TextView text_merchant = findViewById(R.id.text_merchant);
        TextView text_amount = findViewById(R.id.text_amount);
        TextView text_date = findViewById(R.id.text_date);
        TextView text_status = findViewById(R.id.text_status);
        TextView text_wallet = findViewById(R.id.text_wallet);
        CheckBox checkbox = findViewById(R.id.checkbox_show_selected);

        ImageView policy = findViewById(R.id.policy);
        policy.setVisibility(View.GONE);

        findViewById(R.id.divider).setVisibility(View.GONE);

        TextView moChargedBtn = findViewById(R.id.textMergedOrMergeable);
        moChargedBtn.setEnabled(false);
        moChargedBtn.setVisibility(View.VISIBLE);

        image.setVisibility(View.GONE);
        text_status.setVisibility(View.GONE);

        // With no wallet name it returns here, so the checkbox, wallet, date, merchant, amount and
        // label text keep their layout defaults.
        if(null == targetExpense.getWallet_name()) {
            return;
        }

        checkbox.setChecked(true);
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setEnabled(false);

            if (targetExpense.getWallet_name() != null) {
                text_wallet.setText(targetExpense.getWallet_name());
            }

            if (targetExpense.getTime() != null) {
                text_date.setText(targetExpense.getTxn_date());
            }

            String payee = "";
            if (targetExpense.getPayee_merchant() != null)
                payee = targetExpense.getPayee_merchant();

            // When the payee is null or empty, the merchant line falls back to the name of the
            // expense type from getTxn_type.
            if (payee.isEmpty()) {

                String expenseTypeName = ExpenseType.getTypeFromJSON(targetExpense.getTxn_type()).getName();

                text_merchant.setText(expenseTypeName != null ? expenseTypeName : "");

            } else
                text_merchant.setText(payee);

        moChargedBtn.setText(activity.getString(R.string.exp_mergeable_status));
        moChargedBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.aa_mergeable, 0);

        ArrayList<CurrencyModel> all_currencies = ((MelrodexApplication) activity.getApplication()).getAllCurrencies();
        CurrencyModel defaultCurrency = null;

        // The loop does not break, so if several currencies are flagged as default, the last one
        // wins.
        for (CurrencyModel each : all_currencies) {
            if (each.isDefaultCurrency()) {
                defaultCurrency = each;
            }
        }

        // The expense's currency is matched by getCode, and the default is compared by alpha code.
        // If the two differ, the text is the default currency text, a space and getAmount, then
        // the expense currency text, a space and getCurrency_amount in brackets; otherwise only
        // the second part is shown. If no code matches, text_amount is left unchanged.
        for (CurrencyModel eachCurrency : all_currencies) {

            if (defaultCurrency != null) {

                if (eachCurrency.getCode().equals(targetExpense.getCurrency())) {

                    if (!defaultCurrency.getAlphaCode().equals(eachCurrency.getAlphaCode())) {
                        text_amount.setText(CurrencyModel.getCurrencyText(activity, defaultCurrency.getAlphaCode()) + " " + targetExpense.getAmount() + " (" + CurrencyModel.getCurrencyText(activity, eachCurrency.getAlphaCode()) + " " + targetExpense.getCurrency_amount() + ")");
                    } else {
                        text_amount.setText(CurrencyModel.getCurrencyText(activity, eachCurrency.getAlphaCode()) + " " + targetExpense.getCurrency_amount());
                    }
                }
            } else {

                if (eachCurrency.getCode().equals(targetExpense.getCurrency())) {
                    text_amount.setText(CurrencyModel.getCurrencyText(activity, eachCurrency.getAlphaCode()) + " " + targetExpense.getCurrency_amount());
                }
            }

        }

    }

    private void readIntentExtras() {
        // Yields null when the extra is absent; the later onCreate steps dereference it, so
        // callers must supply "merge_to_expense".
        targetExpense = getIntent().getParcelableExtra("merge_to_expense");
    }

    private void fetchTransactionDetails() {
        // Api id 1 routes the reply into the first case of onItemChanged.
        detailTask = new MergeTransactionCallback(this, this, 1, targetExpense.getTxn_id());

        detailTask.execute();
    }

    private List<String> getSelectedTxnIds()
    {
        // Ids come back in list order, so the merge request keeps the order shown on screen.
        List<String> txnIds = new ArrayList<>();

        for (TransactionModelNew next : expenses)
        {
            if (next.isSelected()) {
                txnIds.add(next.getTxn_id());
            }
        }

        return txnIds;
    }

    private void findViews()
    {
        recyclerExpenses = findViewById(R.id.recyclerExp);

        descriptionText = findViewById(R.id.textExpDesc);

        selectAllText = findViewById(R.id.textSelectAll);

        unselectAllText = findViewById(R.id.textUnselectAll);

        positiveButton = findViewById(R.id.buttonPositive);

        negativeButton = findViewById(R.id.buttonNegative);

        TextView expTo = findViewById(R.id.textExpTo);

        expTo.setText(R.string.merge_to_heading);

        TextView expFrom = findViewById(R.id.textExpFrom);

        expFrom.setText(R.string.merge_from_heading);

        // set button texts
        positiveButton.setText(R.string.title_merge_expenses);

        negativeButton.setText(R.string.action_text_cancel);
    }

    private void submitMerge(List<String> expenseIds)
    {
        // The target id always goes first. For example, target T with A and B ticked sends [T, A,
        // B] as api id 2.
        List<String> allIds = new ArrayList<>();

        // The target expense should exist in the list
        allIds.add(targetExpense.getTxn_id());

        allIds.addAll(expenseIds);

        mergeTask = new TransactionMerger(this, this, 2, allIds, MergeType.MERGE);

        mergeTask.send();
    }

    private void updateSelectAllVisibility(List<String> selectedTxnIds)
    {
        // At most one of the two texts is visible. INVISIBLE rather than GONE keeps their space in
        // the layout.
        if (expenses == null || expenses.size() == 0) {
            selectAllText.setVisibility(View.INVISIBLE);

            unselectAllText.setVisibility(View.INVISIBLE);
        }
        else {
            // Using >= means a fully ticked list offers "unselect all".
            if (selectedTxnIds.size() >= expenses.size()) {
                unselectAllText.setVisibility(View.VISIBLE);

                selectAllText.setVisibility(View.INVISIBLE);
            }
            else {
                selectAllText.setVisibility(View.VISIBLE);

                unselectAllText.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void selectAll()
    {
        // Sets the flags on the shared list and then redraws through the adapter; callers check
        // that adapter is non-null first.
        for (TransactionModelNew next : expenses)
        {
            next.setSelected(true);
        }

        adapter.notifyDataSetChanged();
    }

    private void setClickListeners()
    {
        positiveButton.setOnClickListener(view -> {

            // adapter exists only after the detail reply is parsed, so taps before that are
            // ignored.
            if (adapter == null) return;

            if (getSelectedTxnIds().size() == 0)
            {
                Toast.makeText(this, getString(R.string.message_select_at_least_one_transaction), Toast.LENGTH_SHORT).show();
            }
            else {
                MergeExpensesActivity.this.submitMerge(getSelectedTxnIds());
            }
        });

        negativeButton.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        selectAllText.setOnClickListener(view -> {
            if (adapter != null)
            {
                selectAll();

                updateSelectAllVisibility(getSelectedTxnIds());
            }
        });

        unselectAllText.setOnClickListener(view -> {
            if (adapter != null) {
                unselectAll();

                updateSelectAllVisibility(getSelectedTxnIds());
            }
        });
    }

    private void setDescription()
    {
        String warningPart1 = getString(R.string.merge_expense_desc_part1);

        String pay_merc = targetExpense.getPayee_merchant()!=null?targetExpense.getPayee_merchant().toUpperCase():"";

        // Converts the stored "yyyy-MM-dd HH:mm:ss" date into the "dMMM,yyyy h:mm a" display form.
        String datedPart = DateUtils.reformatDate(targetExpense.getTxn_date(), "yyyy-MM-dd HH:mm:ss", "dMMM,yyyy h:mm a");

        // The middle part is built as payee in upper case, the "dated" string and the date, with a
        // trailing space. It is bolded below over its first occurrence in fullText.
        String boldPart = String.format("%s %s %s ", pay_merc, getString(R.string.text_dated), datedPart);

        String warningPart2 = getString(R.string.merge_expense_desc_part2);

        String fullText = warningPart1 + boldPart + warningPart2;

        SpannableString ss = new SpannableString(fullText);

        ss.setSpan(new StyleSpan(Typeface.BOLD), fullText.indexOf(boldPart), fullText.indexOf(boldPart) +
                boldPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ImageSpan imageSpan = new ImageSpan(this, R.drawable.aa_mergeable);

        // The last character of fullText is drawn as the mergeable icon. That is the end of part
        // 2, or the trailing space of boldPart if part 2 is empty.
        ss.setSpan(imageSpan, ss.length() - 1, ss.length(), 0);

        descriptionText.setText(ss);
    }

    private void setupRecycler()
    {
        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this);

        recyclerExpenses.setLayoutManager(recyclerLayoutManager);

        // The cast holds because the field starts as an ArrayList. The adapter gets this same
        // list, so flag changes show after notifyDataSetChanged.
        adapter = new TransactionAdapter2(this, (ArrayList<TransactionModelNew>) this.expenses, this);

        recyclerExpenses.setAdapter(adapter);
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbarMelrodex);

        setSupportActionBar(toolbar);

        // The title and up arrow are set only when setSupportActionBar produced an action bar.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(getString(R.string.title_merge_expenses));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void unselectAll()
    {
        for (TransactionModelNew next : expenses)
        {
            next.setSelected(false);
        }

        adapter.notifyDataSetChanged();
    }
}
