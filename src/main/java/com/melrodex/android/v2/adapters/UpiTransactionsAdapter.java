/*
 * Lists UPI transactions, showing merchant name, VPA, logo, amount, date and time, and a status
 * badge. The badge's text and outline color follow the status. Each bind reads the transaction at
 * that position from the shared list. statusColor picks one color resource, which is used for both
 * the badge text and its stroke. Tapping a row's root layout reports its position to the listener.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.UPITransactionsModel;
import com.melrodex.utils.MelrodexUtils;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;

public class UpiTransactionsAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<UPITransactionsModel> transactions;
    UpiTransactionClickListener listener;

    /**
     * The listener must be non-null, because onClick calls it without a check.
     */
    public UpiTransactionsAdapter(Context context, ArrayList<UPITransactionsModel> transactions, UpiTransactionClickListener listener) {
        this.context = context;
        this.transactions = transactions;
        this.listener=listener;
       NumberFormat.getInstance();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public UpiTransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View constructionView = layoutInflater.inflate(R.layout.layout_item_upi_transaction, parent, false);
        return new UpiTransactionViewHolder(constructionView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        UpiTransactionViewHolder ourViewHolder = (UpiTransactionViewHolder) holder;
        // Without a merchant, the name, VPA and logo views are not set and keep whatever an
        // earlier bind of this position left.
        if (transactions.get(i).getMerchantModel() != null) {
            String name = transactions.get(i).getMerchantModel().getName();
            String truncatedName = name;
            // Names over 15 characters keep their first 15 plus "...", so a 20-character name
            // shows as 18 characters.
            if (name.length() > 15) {
                truncatedName = name.substring(0, 15) +"...";
            }
            ourViewHolder.merchantName.setText(truncatedName);
            ourViewHolder.vpa.setText(transactions.get(i).getMerchantModel().getVpa());
            // Picasso shows the merchant drawable while the logo loads; if building the request
            // throws, that drawable is loaded on its own instead.
            try {
                Picasso.get().load(transactions.get(i).getMerchantModel().getLogoUrl()).placeholder(R.drawable.merchant).into(ourViewHolder.logo);
            }catch (Exception e){
                Picasso.get().load(R.drawable.merchant).into(ourViewHolder.logo);
            }

        }
        // The amount is shown after the currency symbol from MelrodexUtils.getInrSymbol and a
        // space.
        ourViewHolder.amount.setText(MelrodexUtils.getInrSymbol(context)+" "+transactions.get(i).getAmount());
        String time=transactions.get(i).getDate()+" | "+transactions.get(i).getTime();
        ourViewHolder.time.setText(time);
        // Both gradient colors have zero alpha, so the badge has no fill, only a 2-pixel outline
        // in the status color with corners rounded by 5 pixels.
        GradientDrawable shape =  new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {Color.parseColor("#00000000"),Color.parseColor("#00000000")});
        shape.setCornerRadius(5);
        shape.setStroke(2, context.getResources().getColor(statusColor(transactions.get(i).getStatus())));
        ourViewHolder.status.setTextColor(context.getResources().getColor(statusColor(transactions.get(i).getStatus())));
        ourViewHolder.status.setBackground(shape);
        ourViewHolder.status.setText(transactions.get(i).getStatus());

    }

    private int statusColor(String status){
        // Matching ignores case, so "SUCCESS" and "success" give the same color; any other text
        // gives the grey color, and a null status throws on this call.
        if(status.equalsIgnoreCase("failed"))
            return R.color.upi_failed_red;
        else if(status.equalsIgnoreCase("pending"))
            return R.color.upi_pending_yellow;
        else if(status.equalsIgnoreCase("success"))
            return R.color.upi_success_green;
        else return R.color.grey_text;

    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public class UpiTransactionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView logo;
        TextView merchantName;
        TextView amount;
        TextView status;
        TextView time;
        TextView vpa;

        public UpiTransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            logo = (ImageView) itemView.findViewById(R.id.iv_merchant_logo);
            merchantName = (TextView) itemView.findViewById(R.id.tv_merchant_name);
            amount = (TextView) itemView.findViewById(R.id.tv_amount);
            status = (TextView) itemView.findViewById(R.id.tv_status);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            vpa=(TextView)itemView.findViewById(R.id.tv_merchant_vpa) ;
            // Only the rl_root view listens for clicks, so taps elsewhere in the item that do not
            // reach it are not reported.
            itemView.findViewById(R.id.rl_root).setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row's position as of the last layout pass, and that is
            // what the listener receives.
            listener.onTransactionClick(getLayoutPosition());
        }
    }

    public interface UpiTransactionClickListener{
        void onTransactionClick(int position);
    }
}
