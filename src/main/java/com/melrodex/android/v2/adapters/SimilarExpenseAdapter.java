/*
 * Lists similar expenses from a JSONArray as single-choice rows with radio buttons, and reports
 * the chosen row's transaction id to a listener. selectedPosition records the choice so that
 * rebinding checks only that row. Clicking a row unchecks the radio buttons of every attached row,
 * checks its own and passes the txn_id stored in the merchant text's tag to onTransactionSelected.
 * Checking a radio button directly is routed through the same row click.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.utils.MelrodexUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarExpenseAdapter extends RecyclerView.Adapter<SimilarExpenseAdapter.BaseViewHolder> {

    /**
     * Each element is a JSON object read by key. If an element or its txn_id is missing, binding
     * stops at that point and the recycled view keeps its old text.
     */
    JSONArray expenses;

    OnExpenseSelectedListener listener;
    RecyclerView recyclerView;
    /**
     * Starts as NO_POSITION, so no row is checked until the user picks one.
     */
    int selectedPosition = RecyclerView.NO_POSITION;

    public SimilarExpenseAdapter(Context context, JSONArray expenses, OnExpenseSelectedListener listener, RecyclerView recyclerView) {
        this.listener = listener;
        this.expenses = expenses;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {

        if(holder instanceof SimilarExpenseViewHolder){
            SimilarExpenseViewHolder viewHolder = (SimilarExpenseViewHolder)holder;

            // The listener is detached while the checked state is set, so binding a selected row
            // does not fire onCheckedChanged, a click and the callback.
            viewHolder.radioButton.setOnCheckedChangeListener(null);
            viewHolder.radioButton.setChecked(position == selectedPosition);
            viewHolder.radioButton.setOnCheckedChangeListener(viewHolder);

            try {
                JSONObject expenseObject = expenses.getJSONObject(position);

                // The transaction id is carried on the tag, so the click handler can report it
                // without reading the array again.
                viewHolder.merchantText.setTag(expenseObject.getString("txn_id"));

                String merchant = MelrodexUtils.jsonStringOrNull(expenseObject, "payee_merchant");

                if(merchant == null) {
                    merchant = "Merchant Name";
                } else if(merchant.length() > 19) {
                    merchant = merchant.substring(0,18) + "...";
                }
                viewHolder.merchantText.setText(merchant);

                viewHolder.amountText.setText(MelrodexUtils.jsonStringOrNull(expenseObject, "amount") == null ? "" : MelrodexUtils.jsonStringOrNull(expenseObject, "amount"));
                viewHolder.dateText.setText(MelrodexUtils.jsonStringOrNull(expenseObject, "txn_date") == null ? "" : MelrodexUtils.jsonStringOrNull(expenseObject, "txn_date"));
                viewHolder.foreignCurrencyText.setVisibility(View.GONE);
                // Builds the wallet and type line: wallet "Food" with type "POS" gives "Food
                // wallet | POS". With no wallet the line starts with " | ".
                String wt = MelrodexUtils.jsonStringOrNull(expenseObject, "wallet") == null ? "" : (MelrodexUtils.jsonStringOrNull(expenseObject, "wallet") + " wallet");

                if(MelrodexUtils.jsonStringOrNull(expenseObject, "txn_type") != null) {
                    wt += " | " + MelrodexUtils.jsonStringOrNull(expenseObject, "txn_type");
                }
                viewHolder.walletTxnTypeText.setText(wt);
                viewHolder.statusText.setText(MelrodexUtils.jsonStringOrNull(expenseObject, "status") == null ? "" : MelrodexUtils.jsonStringOrNull(expenseObject, "status"));
                viewHolder.categoryText.setText(MelrodexUtils.jsonStringOrNull(expenseObject, "category") == null ? "" : MelrodexUtils.jsonStringOrNull(expenseObject, "category"));
                // Category and status are hidden when their text is empty, which covers both
                // missing keys and empty strings.
                if(viewHolder.categoryText.getText().toString().isEmpty()) {
                    viewHolder.categoryText.setVisibility(View.GONE);
                }else {
                    viewHolder.categoryText.setVisibility(View.VISIBLE);
                }

                if(viewHolder.statusText.getText().toString().isEmpty()) {
                    viewHolder.statusText.setVisibility(View.GONE);
                }else {
                    viewHolder.statusText.setVisibility(View.VISIBLE);
                }


            } catch (JSONException ignored) {

            }

        }
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_similar_expense, parent, false);
        return new SimilarExpenseViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return (expenses.length());
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so onCreateViewHolder always builds a
        // SimilarExpenseViewHolder and the instanceof check in binding always passes.
        return 0;
    }

    public interface OnExpenseSelectedListener {
        void onTransactionSelected(String cardTransactionId);
    }

    public class  BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class SimilarExpenseViewHolder extends BaseViewHolder implements CompoundButton.OnCheckedChangeListener {
        TextView merchantText, dateText, amountText, foreignCurrencyText, walletTxnTypeText, statusText, categoryText;
        RadioButton radioButton;
        RelativeLayout rootLayout;

        public SimilarExpenseViewHolder(View itemView) {
            super(itemView);

            merchantText = (TextView)itemView.findViewById(R.id.tv_merchant);
            dateText = (TextView)itemView.findViewById(R.id.tv_date_time);
            amountText = (TextView)itemView.findViewById(R.id.tv_amount);
            foreignCurrencyText = (TextView)itemView.findViewById(R.id.tv_foreign_curr);
            walletTxnTypeText = (TextView)itemView.findViewById(R.id.tv_wallet_txn_type);
            statusText = (TextView)itemView.findViewById(R.id.tv_status);
            categoryText = (TextView)itemView.findViewById(R.id.tv_category);
            radioButton = (RadioButton)itemView.findViewById(R.id.rb);
            rootLayout = (RelativeLayout)itemView.findViewById(R.id.rl);

            radioButton.setOnCheckedChangeListener(this);

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking on layout will only turn radio button on. It cannot be turned off.
                    // So, we need to make sure to turn off all other radio buttons before turning
                    // on the specific button.

                    // Remove the on checked change listener, otherwise this will throw off
                    // an stack overflow exception
                    radioButton.setOnCheckedChangeListener(null);

                    // Turn off all radio buttons
                    for (int i = 0; i < getItemCount(); i++) {
                        // findViewHolderForAdapterPosition gives null for rows not laid out, and
                        // the catch skips them. Those rows get their checked state from
                        // selectedPosition when they are next bound.
                        try {
                            ((SimilarExpenseViewHolder)recyclerView.findViewHolderForAdapterPosition(i)).radioButton.setChecked(false);
                        }catch (Exception e){

                        }
                    }

                    // Turn on the current radio button
                    selectedPosition = getAdapterPosition();
                    // This happens while the listener is detached, so checking here does not
                    // trigger another click.
                    radioButton.setChecked(true);

                    // Place the on checked listener back on
                    radioButton.setOnCheckedChangeListener(SimilarExpenseViewHolder.this);

                    // call callback
                    listener.onTransactionSelected(merchantText.getTag().toString());

                }
            });
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Only checking forwards to the row click; unchecking does nothing.
            if(isChecked)
                this.rootLayout.performClick();
        }
    }
}
