/*
 * Lists pending UPI money requests. Each row shows merchant name, VPA, amount, validity, creation
 * time and a logo, with Decline and Pay Now buttons. The button handlers find the request at the
 * holder's current adapter position and pass it to the UpiRequestActionListener. Binding reads the
 * same shared requests list, so a caller that changes the list calls refresh to redraw every row.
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

import com.melrodex.android.v2.R;
import com.melrodex.models.UpiMoneyRequest;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.ImageUtils;

import java.util.List;

public class UpiRequestAdapter extends RecyclerView.Adapter<UpiRequestAdapter.UpiRequestViewHolder> {
    private List<UpiMoneyRequest> requests;
    private UpiRequestActionListener actionListener;

    public UpiRequestAdapter(List<UpiMoneyRequest> requests, UpiRequestActionListener actionListener) {
        this.requests = requests;
        this.actionListener = actionListener;
    }
    @Override
    public int getItemCount() {
        // The list must be non-null, because its size is read directly.
        return requests.size();
    }

    @Override
    public void onBindViewHolder(@NonNull UpiRequestViewHolder holder, int position) {
        holder.bind(position);

    }

    @NonNull
    @Override
    public UpiRequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.single_upi_payment_request_item, parent, false);
        // The parent's context is kept on the holder for the rupee symbol and for loading images
        // during bind.
        return new UpiRequestViewHolder(view, parent.getContext());
    }
    /**
     * Redraws all rows after the caller has changed the shared list; there is no update for a
     * single item.
     */
    public void refresh(){
        notifyDataSetChanged();
    }

    public interface UpiRequestActionListener {
        void onDeclineRequest(UpiMoneyRequest request);
        void onPayNowRequest(UpiMoneyRequest request);
    }


    public class UpiRequestViewHolder extends RecyclerView.ViewHolder {
        Context context;
        private TextView dateTimeText;
        private ImageView merchantImage;
        private TextView merchantNameText;
        private TextView merchantVpaText;
        private TextView amountText;
        private TextView validUptoText;

        public UpiRequestViewHolder(View itemView, Context context) {
            super(itemView);
            this.context = context;
            dateTimeText = itemView.findViewById(R.id.text_date_time_of_req);
            merchantImage = itemView.findViewById(R.id.merchant_image);
            merchantNameText = itemView.findViewById(R.id.text_merchant_name);
            merchantVpaText = itemView.findViewById(R.id.text_merchant_vpa);
            amountText  = itemView.findViewById(R.id.text_amount);
            validUptoText = itemView.findViewById(R.id.text_valid_upto);

            Button declineButton = itemView.findViewById(R.id.buttonDecline);
            Button payNowButton = itemView.findViewById(R.id.buttonPayNow);

            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A row being removed or not yet laid out reports NO_POSITION, and indexing
                    // the list with it would throw, so the tap is ignored.
                    if (position == RecyclerView.NO_POSITION) return;
                    actionListener.onDeclineRequest(requests.get(position));
                }
            });
            payNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    // The request is looked up at click time rather than at bind time, so it
                    // matches the row's current position.
                    actionListener.onPayNowRequest(requests.get(position));
                }
            });
        }

        private void bind(int position){
            UpiMoneyRequest request  = requests.get(position);
            merchantNameText.setText(request.getMerchantName());
            merchantVpaText.setText(request.getMerchantVpa());
            // The currency symbol is joined to the raw amount by a space, so an amount of 250
            // shows as the symbol, a space, then "250".
            String amount = MelrodexUtils.getInrSymbol(context) + " " + request.getAmount();
            amountText.setText(amount);
            validUptoText.setText(String.format("Valid upto %s", request.getExpirationTime()));
            dateTimeText.setText(String.format("%s", request.getCreatedOn()));
            // Loads the merchant logo scaled to 50 by 50, with the merchant drawable as the
            // resource given for the fallback.
            ImageUtils.loadResizedImage(context, request.getMerchantLogo(), merchantImage, 50, 50, R.drawable.merchant);
        }
    }
}
