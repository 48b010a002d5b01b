/*
 * Lists UPITransactionsModel entries either as shimmer loader rows or as transaction rows showing
 * merchant name and logo, an amount with a currency symbol and a colored status, and reports
 * pay-button taps through RecentUpiListener. Each model's isLoader flag picks one of two view-type
 * constants, and onCreateViewHolder and onBindViewHolder branch on that choice. The context
 * supplies the colors and the currency symbol, and the transactions list is used as the caller
 * hands it in.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.UPITransactionsModel;
import com.melrodex.utils.MelrodexUtils;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Random;

public class RecentUpiAdapter extends RecyclerView.Adapter
{
    Context context;
    ArrayList<UPITransactionsModel> transactions;

    RecentUpiListener listener;

    /**
     * Type codes from getItemViewType; onCreateViewHolder compares only against viewTypeItem, so
     * any other value gets the loader layout.
     */
    private int viewTypeLoader = 1;
    private int viewTypeItem = 2;

    public RecentUpiAdapter(Context context, ArrayList<UPITransactionsModel> transactions, RecentUpiListener listener)
    {
        this.context=context;
        this.transactions = transactions;
        this.listener = listener;
        NumberFormat.getInstance();
        new Random();
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override public int getItemViewType(int position)
    {
        if(transactions.get(position).isLoader())
        {
            return viewTypeLoader;
        }
        else
        {
            return viewTypeItem;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The holder's class decides the branch: any holder that is not a RecentUpiItemViewHolder
        // is cast to the loader type and has its shimmer started.
        if(holder instanceof RecentUpiItemViewHolder)
        {
            RecentUpiItemViewHolder upiItemViewHolder = (RecentUpiItemViewHolder)holder;



            // The merchant is optional. Without a merchant model the name is cleared and the merchant drawable is shown.
            if(transactions.get(position).getMerchantModel()!=null) {
                String name = transactions.get(position).getMerchantModel().getName();

                // Same cut as the merchant list: a 20-character name shows its first 15 characters
                // plus "...", 18 in all, and getName must not be null.
                if(name.length()>15){
                    name = name.substring(0,15) + "...";
                }

                upiItemViewHolder.nameText.setText(name);
                // The merchant drawable is the placeholder while the logo loads; if Picasso throws
                // while the request is set up, that drawable is loaded directly instead.
                try {
                    Picasso.get().load(transactions.get(position).getMerchantModel().getLogoUrl()).placeholder(R.drawable.merchant).into(upiItemViewHolder.logoView);
                } catch (Exception ex) {
                    Picasso.get().load(R.drawable.merchant).into(upiItemViewHolder.logoView);
                }
            } else {
                upiItemViewHolder.nameText.setText("");
                Picasso.get().load(R.drawable.merchant).into(upiItemViewHolder.logoView);
            }

            // The text is the symbol from getInrSymbol, one space, then String.valueOf of the
            // amount, so an amount whose string form is 250 shows as the symbol followed by "
            // 250".
            upiItemViewHolder.amountText.setText(MelrodexUtils.getInrSymbol(context)+" "+String.valueOf(transactions.get(position).getAmount()));
            // getStatus must not be null, since it is shown and then compared with no null check.
            upiItemViewHolder.statusText.setText(transactions.get(position).getStatus());

            // Matching ignores case, so "Success" gives green and "FAILED" gives red; every other
            // status, such as "pending", falls to yellow.
            if (transactions.get(position).getStatus().equalsIgnoreCase("success")) {
                upiItemViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.upi_success_green));
            } else {
                if (transactions.get(position).getStatus().equalsIgnoreCase("failed"))
                {
                    upiItemViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.upi_failed_red));
                }
                else
                {
                    upiItemViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.upi_pending_yellow));
                }
            }
        }
        else
        {
            ((RecentUpiLoaderViewHolder)holder).shimmerLoader.startShimmer();
        }
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        if(viewType == viewTypeItem)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_upi, parent, false);
            return new RecentUpiItemViewHolder(view);
        }
        else
        {
            // Loader rows reuse the merchant list's loading layout, so that layout must contain
            // shimmer_wallet_loader.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_merchant_loading, parent, false);
            return new RecentUpiLoaderViewHolder(view);
        }
    }


    public class RecentUpiBaseViewHolder extends RecyclerView.ViewHolder
    {

        public RecentUpiBaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class RecentUpiLoaderViewHolder extends RecentUpiBaseViewHolder
    {
        ShimmerFrameLayout shimmerLoader;


        public RecentUpiLoaderViewHolder(View view)
        {
            super(view);
            this.shimmerLoader = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_wallet_loader);
        }
    }

    /**
     * Extends RecyclerView.ViewHolder directly rather than RecentUpiBaseViewHolder, so the two row
     * holders share no subtype of their own.
     */
    public class RecentUpiItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ImageView logoView;
        TextView nameText;
        TextView amountText;
        TextView statusText;
        Button payButton;

        public RecentUpiItemViewHolder(View view)
        {
            super(view);
            logoView = (ImageView) view.findViewById(R.id.iv_merchant_logo);
            nameText = (TextView) view.findViewById(R.id.tv_merchant_name);
            amountText = (TextView) view.findViewById(R.id.tv_amount);
            payButton = (Button) view.findViewById(R.id.btn_pay);
            statusText = (TextView) view.findViewById(R.id.tv_status);
            // Only the pay button is wired; tapping elsewhere on the row reports nothing.
            payButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // The row's layout position at tap time is passed alone, and the listener looks up the
            // transaction itself.
            listener.onPayClicked(getLayoutPosition());
        }
    }

    public interface RecentUpiListener
    {
        void onPayClicked(int adapterPosition);
    }
}
