/*
 * Shows one row per bank transfer with the amount in the default currency, wallet, created date
 * and day, account, transfer type and a status tag. Taps on a row's root view forward the row's
 * current layout position to the ItemClickListener passed in. The list is held by reference and
 * read directly by getItemCount and binding.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.BankTransferModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class TransferHistoryAdapter extends RecyclerView.Adapter<TransferHistoryAdapter.BaseTransferHolder> {

    ItemClickListener listener;
    Context context;

    ArrayList<BankTransferModel> transfers;

    public TransferHistoryAdapter(Context context, ArrayList<BankTransferModel> transfers, ItemClickListener listener) {
        this.context = context;
        this.transfers = transfers;
        this.listener = listener;
    }

    public class BaseTransferHolder extends RecyclerView.ViewHolder {
        public BaseTransferHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public class TransferHolder extends BaseTransferHolder {
        TextView walletText, amountText, statusText, accountText,
                dateText, createdText, typeText;
        View rootView;

        public TransferHolder(View itemView) {
            super(itemView);
            walletText = (TextView) itemView.findViewById(R.id.text_wallet);
            accountText = (TextView) itemView.findViewById(R.id.tv_bank_accnt);
            amountText = (TextView) itemView.findViewById(R.id.tv_amount);
            createdText = (TextView) itemView.findViewById(R.id.tv_created);
            statusText = (TextView) itemView.findViewById(R.id.tv_status);
            typeText = (TextView) itemView.findViewById(R.id.tv_type);
            dateText = (TextView) itemView.findViewById(R.id.tv_date);
            // getLayoutPosition is read at tap time, so the position matches the row as currently
            // laid out rather than when the holder was created.
            rootView = itemView.findViewById(R.id.rl_root);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(getLayoutPosition());
                }
            });
        }
    }

    @Override
    public TransferHistoryAdapter.BaseTransferHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_transfer_history, parent, false);
        return new TransferHolder(view);

    }

    @Override
    public void onBindViewHolder(TransferHistoryAdapter.BaseTransferHolder holder, final int position) {
        if (holder instanceof TransferHolder) {
            TransferHolder transferHolder = (TransferHolder) holder;
            final BankTransferModel transferModel = transfers.get(position);

            String currency = CurrencyModel.getDefaultCurrencyText(context);
            // The amount goes through a string resource that combines the default currency text
            // with the raw amount.
            transferHolder.amountText.setText(context.getString(R.string.text_amount_with_currency, currency, transferModel.getAmount()));

            // A null wallet clears the text, so the row cannot keep an earlier wallet name.
            if (transferModel.getWallet() != null) {
                transferHolder.walletText.setText(context.getString(R.string.label_wallet_name, transferModel.getWallet()));
            } else transferHolder.walletText.setText("");

            // Without a created date both date fields are empty. Otherwise the day-only field
            // takes the text before the first comma, which for the d MMM yyyy, h:mm a output is
            // the d MMM yyyy part.
            String createdDate = "";
            if (transferModel.getCreatedDate() != null) {
                createdDate = DateUtils.formatDateString(transferModel.getCreatedDate(), "yyyy-MM-dd HH:mm:ss", "d MMM yyyy, h:mm a");
            }
            transferHolder.createdText.setText(createdDate);
            transferHolder.dateText.setText(createdDate.split(",")[0]);
            transferHolder.accountText.setText(transferModel.getAccount());
            transferHolder.typeText.setText(transferModel.getTransferType());

            // Status matching ignores case; success and failed get fixed colour codes, and any
            // other status is styled with a null colour.
            String transferStatus = transferModel.getStatus();
            String colorCode = null;
            if (transferStatus.equalsIgnoreCase("success")) {
                colorCode = "#00A878";
            } else if (transferStatus.equalsIgnoreCase("failed")) {
                colorCode = "#EB4646";
            }
            UiUtils.applyTagStyle(context, transferHolder.statusText, transferStatus, colorCode);
            // Runs after applyTagStyle, so white is the last text colour set on the tag, whatever
            // the style applied.
            transferHolder.statusText.setTextColor(context.getResources().getColor(R.color.white));
        }
    }

    @Override
    public int getItemCount() {
        return transfers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView only gives a pooled holder back to
        // the same position.
        return position;
    }
}
