/*
 * Shows per-diem amounts as rows of currency code and amount, greying out and disabling rows
 * already marked as created. Each bind searches the currencies list for the amount's currency type
 * to find its alphabetic code. Taps on a row are sent with the adapter position to the host
 * context, which the constructor casts to PerDiemAdapter.PerDiemListener.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.CurrencyAmount;
import com.melrodex.models.CurrencyModel;

import java.util.List;

public class PerDiemAdapter2 extends RecyclerView.Adapter<PerDiemAdapter2.PerDiemViewHolder> {

    private Context context;
    private List<CurrencyAmount> amounts;
    private List<CurrencyModel> currencies;
    PerDiemAdapter.PerDiemListener listener;

    public PerDiemAdapter2(Context context, List<CurrencyAmount> amounts, List<CurrencyModel> currencies) {
        this.context = context;
        this.amounts = amounts;
        this.currencies = currencies;
        // The context must implement PerDiemAdapter.PerDiemListener, or construction throws
        // ClassCastException.
        listener = (PerDiemAdapter.PerDiemListener) context;
    }

    @Override
    public void onBindViewHolder(@NonNull PerDiemViewHolder holder, int position) {
        CurrencyAmount amount = amounts.get(position);

        // The first matching code wins. If none matches, the code stays empty and the row shows a
        // leading space, so an amount of 500 shows as " 500".
        String currencyCode = "";
        for (CurrencyModel currency: currencies
        ) {
            if (amount.getCurrency_type().equals(currency.getCode())) {
                currencyCode = currency.getAlphaCode();
                break;
            }
        }
        holder.claimDetailText.setText(currencyCode + " " + amount.getCurrency_amount());
        // Created amounts are disabled, unclickable and grey; the rest use the accent colour.
        holder.itemLayout.setEnabled(!amount.isCreated());

        holder.itemLayout.setBackgroundColor(amount.isCreated() ? context.getResources().getColor(R.color.grey_text) : context.getResources().getColor(R.color.accent));
        holder.claimDetailText.setBackgroundColor(amount.isCreated() ? context.getResources().getColor(R.color.grey_text) : context.getResources().getColor(R.color.accent));

        holder.itemLayout.setClickable(!amount.isCreated());
    }

    @NonNull
    @Override
    public PerDiemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PerDiemViewHolder(LayoutInflater.from(context).inflate(R.layout.per_diem_item_view, parent, false));
    }

    @Override
    public int getItemCount() {
        // A null amounts list counts as zero rows, so no bind ever indexes it.
        return amounts == null ? 0 : amounts.size();
    }

    public class PerDiemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView claimDetailText;
        RelativeLayout itemLayout;

        public PerDiemViewHolder(@NonNull View itemView) {
            super(itemView);
            claimDetailText = itemView.findViewById(R.id.claim_detail_textview);
            itemLayout = itemView.findViewById(R.id.deim_item_layout);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            listener.onDiemClicked(getAdapterPosition());
        }
    }


}
