/*
 * Lists UPIMerchantModel entries either as shimmer placeholder rows or as merchant rows with logo,
 * shortened name and vpa text, and reports pay-button taps through MerchantSelectListener. Each
 * model's isLoader flag sets the row type, and onCreateViewHolder and onBindViewHolder both branch
 * on that choice. The merchants list is held by reference, so the caller edits it and then
 * notifies the adapter.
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
import com.melrodex.models.UPIMerchantModel;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Random;

public class MerchantAdapter  extends RecyclerView.Adapter
{
    /**
     * Read by position for counting, typing and binding; it may mix loader and merchant models in
     * any order.
     */
    ArrayList<UPIMerchantModel> merchants;

    MerchantSelectListener listener;

    public MerchantAdapter(Context context, ArrayList<UPIMerchantModel> merchants, MerchantSelectListener listener)
    {
        this.merchants = merchants;
        this.listener = listener;
        NumberFormat.getInstance();
        new Random();

    }

    @Override
    public int getItemCount() {
        return merchants.size();
    }

    // 1 = loader row, 2 = merchant row
    @Override public int getItemViewType(int position)
    {
        if(merchants.get(position).isLoader())
        {
            return 1;
        }
        else
        {
            return 2;
        }
    }



    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        // The holder's class picks the branch here, not the model flag, and a loader holder only
        // has its shimmer restarted on each bind.
        if(holder instanceof MerchantLoaderViewHolder)


        {
            ((MerchantLoaderViewHolder)holder).shimmerLoader.startShimmer();
        }
        else if(holder instanceof MerchantItemViewHolder)
        {
            MerchantItemViewHolder itemViewHolder = (MerchantItemViewHolder)holder;
            String name = merchants.get(position).getName();

            // Names over 15 characters keep their first 15 and gain "...", so a 20-character name
            // shows as 18 characters; names of 15 or fewer show whole. getName must not return
            // null here.
            if(name.length()>15){
                name = name.substring(0,15) + "...";
            }

            itemViewHolder.nameText.setText(name);
            itemViewHolder.vpaText.setText(merchants.get(position).getVpa());
            // The merchant drawable is the placeholder while the logo loads; if Picasso throws
            // while the request is set up, the catch loads that drawable directly instead.
            try
            {
                Picasso.get().load(merchants.get(position).getLogoUrl()).placeholder(R.drawable.merchant).into(itemViewHolder.logoView);
            }
            catch (Exception ex)
            {
                Picasso.get().load(R.drawable.merchant).into(itemViewHolder.logoView);
            }
        }
    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Only type 2 gets the merchant layout; every other value, including an unexpected one,
        // inflates the loading layout.
        if(viewType == 2)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_merchant_search, parent, false);
            return new MerchantItemViewHolder(view);
        }
        else
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_merchant_loading, parent, false);
            return new MerchantLoaderViewHolder(view);
        }
    }


    /**
     * Common parent of the two row holders; it adds nothing to RecyclerView.ViewHolder.
     */
    public class MerchantBaseViewHolder extends RecyclerView.ViewHolder
    {

        public MerchantBaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class MerchantLoaderViewHolder extends MerchantBaseViewHolder
    {
        ShimmerFrameLayout shimmerLoader;


        public MerchantLoaderViewHolder(View view)
        {
            super(view);
            this.shimmerLoader = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_wallet_loader);
        }




    }

    public class MerchantItemViewHolder extends MerchantBaseViewHolder implements View.OnClickListener
    {
        ImageView logoView;
        TextView nameText;
        TextView vpaText;
        Button payButton;

        public MerchantItemViewHolder(View view)
        {
            super(view);
            logoView = (ImageView) view.findViewById(R.id.iv_merchant_logo);
            nameText = (TextView) view.findViewById(R.id.tv_merchant_name);
            vpaText = (TextView) view.findViewById(R.id.tv_merchant_vpa);
            payButton = (Button) view.findViewById(R.id.btn_pay);
            // Only the pay button is wired, so taps elsewhere on the row report nothing.
            payButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // Only the row's position at tap time is passed; the listener looks up the merchant
            // itself.
            listener.onMerchantSelected(getLayoutPosition());
        }
    }

    public interface MerchantSelectListener
    {
        void onMerchantSelected(int adapterPosition);
    }
}
