/*
 * Lets the user attach one budget to each transaction in a list, with one expandable card per
 * transaction holding a radio button and an info block for each available budget. Radio buttons
 * and info blocks come from pools shared by all holders of this adapter. Each bind first returns
 * the holder's radio buttons to the pool and empties its containers, then fills them again.
 * Picking a budget stores it on the transaction, collapses the card, expands the next one and
 * calls onNextItem. Expanded state lives on each TransactionWithBudget, so a rebind after
 * notifyItemChanged redraws a card from its model.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.models.Budget;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.TransactionWithBudget;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class BudgetSelectAdapter extends RecyclerView.Adapter<BudgetSelectAdapter.BudgetViewHolder> {

    /**
     * Shared by every holder, so a button taken off one card can be reused on another; a
     * LinkedList keeps remove(0) cheap.
     */
    private final List<RadioButton> radioButtonPool = new LinkedList<>();
    /**
     * Pool of inflated info blocks that obtainInfoViews takes from before inflating a new one.
     */
    private final List<BudgetInfoViews> infoViewPool = new LinkedList<>();
    private BudgetSelectListener listener;
    private Context context;
    private List<TransactionWithBudget> transactions;
    /**
     * Counts transactions given a budget for the first time through a radio group. It starts at 0
     * whatever budgets are already attached, and reassigning a budget on the same transaction does
     * not raise it.
     */
    private int attachedCount;

    public BudgetSelectAdapter(List<TransactionWithBudget> transactions, Context context,
                               BudgetSelectListener listener) {
        this.transactions = transactions;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public void onBindViewHolder(@NonNull BudgetViewHolder holder, int position) {
        holder.bindTransaction(transactions.get(position));
    }

    @NonNull
    @Override
    public BudgetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_budget_recycler_single_item, parent, false);
        return new BudgetViewHolder(view);
    }

    /**
     * Hands the holder's pooled views back when RecyclerView recycles it, so other cards can reuse
     * them.
     */
    @Override
    public void onViewRecycled(@NonNull BudgetViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycleRadioButtons();
        holder.recycleInfoViews();
    }

    /**
     * The listener may be null; both calls are guarded where they are made.
     */
    public interface BudgetSelectListener {
        void onNextItem(int currentPosition);

        void onAllBudgetsSelected();
    }

    /**
     * Holds the views of one inflated single_budget_info block, so a pooled block can be refilled
     * without looking up its children again.
     */
    private class BudgetInfoViews {
        private ViewGroup container;
        private TextView budgetName;
        private TextView allocatedAmount;
        private TextView availableAmount;

        private BudgetInfoViews(ViewGroup container, TextView budgetName, TextView allocatedAmount,
                                TextView availableAmount) {
            this.container = container;
            this.budgetName = budgetName;
            this.allocatedAmount = allocatedAmount;
            this.availableAmount = availableAmount;
        }
    }

    public class BudgetViewHolder extends RecyclerView.ViewHolder {
        private final List<BudgetInfoViews> infoViews = new ArrayList<>();
        /**
         * The buttons this holder took from the pool; recycleRadioButtons hands them back.
         */
        private final List<RadioButton> radioButtons = new ArrayList<>();
        /**
         * radioGroup and budgetInfoContainer are filled in the same loop, so the button and the
         * info block at index i describe the same budget.
         */
        private RadioGroup radioGroup;
        private ViewGroup budgetInfoContainer;
        private TextView name;
        private TextView amount;
        private TextView id;
        private TextView date;
        private ViewGroup budgetListContainer;
        private TextView heading;

        public BudgetViewHolder(View view) {
            super(view);
            radioGroup = view.findViewById(R.id.radioGroup);
            name = view.findViewById(R.id.name);
            amount = view.findViewById(R.id.amount);
            id = view.findViewById(R.id.id);
            date = view.findViewById(R.id.date);
            heading = view.findViewById(R.id.heading);
            budgetListContainer = view.findViewById(R.id.budget_list_container);
            budgetInfoContainer = view.findViewById(R.id.budget_info_container);
        }

        /**
         * Recycling runs first so the previous transaction's buttons and blocks are removed rather
         * than stacked under the new ones; listeners are bound last, against this transaction.
         */
        private void bindTransaction(TransactionWithBudget budget) {
            recycleRadioButtons();
            recycleInfoViews();
            bindTransactionFields(budget);
            bindBudgets(budget);
            bindExpendedState(budget);
            bindListeners(budget);
        }


        private void bindBudgets(TransactionWithBudget budget) {
            // Child order follows getAvailableBudgets order, which the check listener relies on
            // when it maps a child index back to a budget.
            for (int i = 0; i < budget.getAvailableBudgets().size(); i++) {
                Budget availableBudget = budget.getAvailableBudgets().get(i);
                RadioButton button = obtainRadioButton();
                // Pooled buttons keep their old checked state, so each one is set explicitly; the
                // button equal to the attached budget starts checked.
                if (availableBudget.equals(budget.getAttachedBudget()))
                    button.setChecked(true);
                else
                    button.setChecked(false);

                radioButtons.add(button);
                radioGroup.addView(button);

                BudgetInfoViews infoViews = obtainInfoViews();
                infoViews.budgetName.setText(availableBudget.getBudgetName());
                // The default currency is read from the application object again for each budget.
                CurrencyModel defaultCurrency =
                        ((MelrodexApplication) context.getApplicationContext()).getDefaultCurrency();
                infoViews.allocatedAmount.setText(
                        String.format(Locale.getDefault(), "%s %d", defaultCurrency.getAlphaCode(),
                                availableBudget.getAllocationAmount()));
                infoViews.availableAmount.setText(String.format(Locale.getDefault(), "%s %d",
                        defaultCurrency.getAlphaCode(), availableBudget.getBalanceAmount()));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The first block gets an 8 dp top margin and later ones 15 dp, converted to
                // pixels by screen density.
                params.topMargin = MelrodexUtils.dpToPxByDensity(i == 0 ? 8 : 15);
                infoViews.container.setLayoutParams(params);
                budgetInfoContainer.addView(infoViews.container);
            }
        }


        private void bindTransactionFields(TransactionWithBudget budget) {
            name.setText(budget.getTransactionName());
            CurrencyModel currencyModel =
                    ((MelrodexApplication) context.getApplicationContext()).getDefaultCurrency();
            // Without a default currency the amount is shown alone, with no code in front.
            if (currencyModel != null)
                amount.setText(currencyModel.getAlphaCode() + " " + budget.getTransactionAmount());
            else
                amount.setText(budget.getTransactionAmount());

            id.setText(budget.getTransactionId());
            // Turns the stored "yyyy-MM-dd HH:mm:ss" timestamp into the shorter "dMMM, h:mm a"
            // form.
            date.setText(
                    DateUtils.reformatDate(budget.getTransactionDate(), "yyyy-MM-dd HH:mm:ss" ,
                            "dMMM, h:mm a"));
        }


        private BudgetInfoViews obtainInfoViews() {
            // A new block is inflated against budgetInfoContainer only for its layout params and
            // is not attached; bindBudgets adds it itself.
            if (infoViewPool.isEmpty()) {
                View infoView =
                        LayoutInflater.from(context).inflate(R.layout.single_budget_info,  budgetInfoContainer,
                                false);

                TextView budgetName = infoView.findViewById(R.id.text_budget_name);
                budgetName.setTextColor(Color.parseColor("#4a4a4a"));

                TextView allocatedAmount = infoView.findViewById(R.id.text_budget_amount);
                allocatedAmount.setTextColor(Color.parseColor("#16325c"));

                TextView availableAmount = infoView.findViewById(R.id.available_amount);
                availableAmount.setTextColor(Color.parseColor("#62d2a2"));

                return new BudgetInfoViews((ViewGroup) infoView   , budgetName, allocatedAmount,
                         availableAmount);

            } else {
                return infoViewPool.remove(0);
            }
        }

        private RadioButton obtainRadioButton() {
            // New buttons get 12 sp text, while pooled ones already have it and are returned as
            // they are.
            if (radioButtonPool.isEmpty()) {
                RadioButton button = new RadioButton(context);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                return button;
            } else {
                return radioButtonPool.remove(0);
            }
        }

        private void bindExpendedState(TransactionWithBudget budget) {
            // An expanded card shows the budget list under a "select one budget" heading; a
            // collapsed card hides the list and sums up its state in the heading.
            if (budget.isExpended()) {
                budgetListContainer.setVisibility(View.VISIBLE);
                heading.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_more, 0);
                heading.setText(context.getString(R.string.message_select_one_budget));
                heading.setTextColor(Color.parseColor("#237bfb"));
            } else {
                budgetListContainer.setVisibility(View.GONE);
                heading.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_less, 0);
                // Collapsed with nothing attached: a red heading with the number of budgets found,
                // so 3 available budgets fill the format with 3.
                if (budget.getAttachedBudget() == null) {
                    heading.setText(String.format(context.getString(R.string.text_budgets_identified_formatted),
                            budget.getAvailableBudgets().size()));
                    heading.setTextColor(Color.parseColor("#f44336"));
                } else {
                    // Collapsed with a budget attached: the heading joins the budget name and
                    // allocation name with a hyphen.
                    heading.setText(
                            String.format("%s-%s", budget.getAttachedBudget().getBudgetName(),
                                    budget.getAttachedBudget().getAllocationName()));
                    heading.setTextColor(Color.parseColor("#237bfb"));
                }
            }
        }

        private void recycleInfoViews() {
            // Also empties the container, so no stale blocks remain before bindBudgets adds new
            // ones.
            infoViewPool.addAll(infoViews);
            infoViews.clear();
            budgetInfoContainer.removeAllViews();
        }

        private void recycleRadioButtons() {
            // Buttons go back to the shared pool and leave the group, because a view can have only
            // one parent when another card adds it.
            radioButtonPool.addAll(radioButtons);
            radioButtons.clear();
            radioGroup.removeAllViews();
        }

        private void bindListeners(TransactionWithBudget transaction) {
            // Flips the model flag and asks for a rebind, which redraws the card through
            // bindExpendedState.
            heading.setOnClickListener(view -> {
                transaction.setExpended(!transaction.isExpended());
                notifyItemChanged(getAdapterPosition());
            });

            radioGroup.setOnCheckedChangeListener((radioGroup, i) -> {
                // i is the checked button's id; after a clearCheck it is -1, findViewById finds
                // nothing, indexOfChild gives -1 and nothing changes.
                View checkedRadioButton = radioGroup.findViewById(i);
                int index = radioGroup.indexOfChild(checkedRadioButton);
                if (index == -1)
                    return;

                // Counted only on a transaction's first attachment, so switching budgets does not
                // push the count past the list size.
                if (transaction.getAttachedBudget() == null)
                    attachedCount++;

                transaction.setAttachedBudget(transaction.getAvailableBudgets().get(index));
                // With 3 transactions, the third first-time attachment makes attachedCount 3 and
                // fires onAllBudgetsSelected.
                if (attachedCount == transactions.size() && listener != null)
                    listener.onAllBudgetsSelected();

                int currentPosition = getAdapterPosition();
                // Moves on to the next card, except on the last one, where nextPosition equals
                // currentPosition; with 3 items, a pick at 0 gives 1 and a pick at 2 stays at 2.
                int nextPosition = transactions.size() - 1 == currentPosition ? currentPosition :
                        currentPosition + 1;

                transactions.get(currentPosition).setExpended(false);

                // On the last item only the collapse happens, and both notifyItemChanged calls
                // below hit the same position.
                if (currentPosition != nextPosition)
                    transactions.get(nextPosition).setExpended(true);

                notifyItemChanged(currentPosition);
                notifyItemChanged(nextPosition);

                // Also called on the last item, with that item's own position.
                if (listener != null)
                    listener.onNextItem(nextPosition);

            });
        }

    }
}
