/*
 * Shows recurring bank transfers in a RecyclerView, one card per transfer with its amount, wallet,
 * creation time, frequency, execution schedule and a coloured status tag. onCreateViewHolder
 * inflates the row, and its holder sends root-view clicks to the caller's RecurringItemListener
 * with the position read at click time. onBindViewHolder reads the transfer at that position and
 * fills every field, clearing the wallet and creation texts when they are absent so a reused row
 * keeps no old values.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.RecurringBankTransferModel;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class RecurringAdapter extends RecyclerView.Adapter<RecurringAdapter.RecurringBaseViewHolder> {
    Context context;
    /**
     * Stored by reference, so getItemCount and every bind read the caller's current list.
     */
    ArrayList<RecurringBankTransferModel> recurringTransfers;
    RecurringItemListener listener;

    public RecurringAdapter(Context context, ArrayList<RecurringBankTransferModel> recurringTransfers, RecurringItemListener listener){
        this.context = context;
        this.recurringTransfers = recurringTransfers;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecurringBaseViewHolder holder, int position) {
        if(holder instanceof RecurringViewHolder){
            RecurringViewHolder viewHolder = (RecurringViewHolder) holder;
            RecurringBankTransferModel recurringTransfer = recurringTransfers.get(position);
            //binding view with data
            String currencyAlphaCode = CurrencyModel.getDefaultCurrencyText(context);
            viewHolder.amountText.setText(context.getString(R.string.text_amount_with_currency, currencyAlphaCode, recurringTransfer.getAmount()));
            // A null wallet clears the text so a reused holder never shows another transfer's
            // wallet.
            if (recurringTransfer.getWalletName() != null) {
                viewHolder.walletText.setText(context.getString(R.string.label_wallet_name, recurringTransfer.getWalletName()));
            }
            else {
                viewHolder.walletText.setText("");
            }

            String createdDate = "";
            if (recurringTransfer.getCreatedOn() != null) {
                // Converts from yyyy-MM-dd HH:mm:ss to d MMM yyyy, h:mm a, so a time of 14:05:00
                // reads "2:05 PM"; a null creation date leaves the text empty.
                createdDate = DateUtils.formatDateString(recurringTransfer.getCreatedOn(),
                        "yyyy-MM-dd HH:mm:ss",
                        "d MMM yyyy, h:mm a");
            }
            viewHolder.createdText.setText(createdDate);

            viewHolder.frequencyText.setText(recurringTransfers.get(position).getFrequency());
            viewHolder.executesText.setText(recurringTransfers.get(position).getExecutesOn());
            String statusText = recurringTransfer.getStatus();
            String statusColor = null;
            //set status tag, coloured according to status
            if (statusText.equalsIgnoreCase("success") || statusText.equalsIgnoreCase("active")) {
                statusColor = "#00A878";
            }
            else if (statusText.equalsIgnoreCase("failed") || statusText.equalsIgnoreCase("deleted")) {
                statusColor = "#EB4646";
            }
            UiUtils.applyTagStyle(context, viewHolder.statusText, statusText, statusColor);
            // Set after applyTagStyle so that white is the final text colour.
            viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.white));
        }
    }

    @Override
    public RecurringBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_recurring,parent,false);
        return new RecurringViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return recurringTransfers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type equals the position, so a holder is reused only at its own position;
        // onCreateViewHolder ignores the type.
        return position;
    }

    public class RecurringBaseViewHolder extends RecyclerView.ViewHolder{
        public RecurringBaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class RecurringViewHolder extends RecurringBaseViewHolder{
        TextView amountText;
        TextView frequencyText;
        TextView createdText;
        TextView walletText;
        TextView executesText;
        TextView statusText;
        View rootView;

        public RecurringViewHolder(View itemView) {
            super(itemView);
            amountText = itemView.findViewById(R.id.tv_amount);
            frequencyText = itemView.findViewById(R.id.tv_frequency);
            createdText = itemView.findViewById(R.id.tv_created);
            walletText = itemView.findViewById(R.id.tv_wallet);
            executesText = itemView.findViewById(R.id.tv_executes_on);
            statusText = itemView.findViewById(R.id.tv_status);
            rootView = itemView.findViewById(R.id.rl_root);

            // getLayoutPosition is read when the row is tapped, after binding, rather than when
            // the holder is built.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onRecurringItemClick(getLayoutPosition());
                }
            });

        }

    }

    public interface RecurringItemListener {
        void onRecurringItemClick(int position);
    }
}
