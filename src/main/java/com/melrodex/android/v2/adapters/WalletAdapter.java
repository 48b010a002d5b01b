/*
 * Lists the user's wallets with name, balance, icon and a radio button, and a tap chooses the
 * selected wallet. Selection lives in each WalletModel's selected flag. A tap clears every flag,
 * sets the tapped one and rebinds the list, and both the tap and the bind of the selected row copy
 * its wallet id into the host DashBoardActivity's employeeId. selectedWalletId only decides which
 * row shows the default label. The host must be both an EverythingDotMe, for prefs, and a
 * DashBoardActivity.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

public class WalletAdapter extends RecyclerView.Adapter {

    Activity activity;
    ArrayList<WalletModel> wallets;
    String selectedWalletId;

    public WalletAdapter(Activity activity, ArrayList<WalletModel> wallets, String selectedWalletId) {
        this.activity = activity;
        this.wallets = wallets;
        this.selectedWalletId = selectedWalletId;
    }

    @Override
    public int getItemViewType(int position) {
        // A distinct view type for each position means a holder is only reused for the same row,
        // never moved to another one.
        return position;
    }

    @Override
    public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallets_new, parent, false);
        return new WalletViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        WalletViewHolder walletViewHolder = (WalletViewHolder) holder;
        WalletModel walletModel = wallets.get(position);

        walletViewHolder.walletNameView.setText(walletModel.getWallet_name());
        // The balance is prefixed by the defaultCurrency preference and a space, so currency "USD"
        // and balance 500 give "USD 500".
        walletViewHolder.walletAmountView.setText(((EverythingDotMe)activity).prefs.getString("defaultCurrency","") + " " + walletModel.getBalance());

        // Binding the selected row also writes its id to the host, so employeeId follows the
        // selected flag even without a tap.
        if (walletModel.isSelected()) {
            walletViewHolder.selectedRadio.setChecked(true);
            ((DashBoardActivity)activity).employeeId = wallets.get(position).getWallet_id();
        }
        else
            walletViewHolder.selectedRadio.setChecked(false);

        // The comparison ignores case, so an id that differs from selectedWalletId only in letter
        // case still shows the default label.
        if (walletModel.getWallet_id().equalsIgnoreCase(selectedWalletId))
            walletViewHolder.defaultLabelView.setVisibility(View.VISIBLE);
        else
            walletViewHolder.defaultLabelView.setVisibility(View.GONE);

        // Wallet names are matched to four fixed icon keys, ignoring case.
        if(walletModel.getWallet_name().equalsIgnoreCase("food"))
            walletViewHolder.walletImageView.setImageDrawable(activity.getResources().getDrawable(UiUtils.getCategoryIcon("food")));
        else if(walletModel.getWallet_name().equalsIgnoreCase("imprest"))
            walletViewHolder.walletImageView.setImageDrawable(activity.getResources().getDrawable(UiUtils.getCategoryIcon("imprest")));
        else if(walletModel.getWallet_name().equalsIgnoreCase("reimbursement"))
            walletViewHolder.walletImageView.setImageDrawable(activity.getResources().getDrawable(UiUtils.getCategoryIcon("reimbursement")));
        else if(walletModel.getWallet_name().equalsIgnoreCase("medical"))
            walletViewHolder.walletImageView.setImageDrawable(activity.getResources().getDrawable(UiUtils.getCategoryIcon("medical")));
        else
            // any other wallet falls back to the personal icon
            walletViewHolder.walletImageView.setImageDrawable(activity.getResources().getDrawable(UiUtils.getCategoryIcon("personal")));
    }

    @Override
    public int getItemCount() {
        return wallets.size();
    }

    public class WalletViewHolder extends RecyclerView.ViewHolder implements OnClickListener {

        TextView walletNameView;
        ImageView walletImageView;
        TextView walletAmountView;
        TextView defaultLabelView;
        RadioButton selectedRadio;

        public WalletViewHolder(View itemView) {
            super(itemView);

            walletNameView = (TextView) itemView.findViewById(R.id.text_wallet_name);
            walletAmountView = (TextView) itemView.findViewById(R.id.text_wallet_amount);
            defaultLabelView = (TextView) itemView.findViewById(R.id.tv_default);
            walletImageView = (ImageView) itemView.findViewById(R.id.image_wallet);
            selectedRadio = (RadioButton) itemView.findViewById(R.id.checkbox);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clearing every flag first keeps at most one wallet selected. For example, tapping
            // row 1 of three leaves only row 1 set, and notifyDataSetChanged then rebinds all rows
            // so only its radio button ends up checked.
            for(int i=0; i<wallets.size(); i++){
                wallets.get(i).setSelected(false);
            }
            wallets.get(getLayoutPosition()).setSelected(true);
            notifyDataSetChanged();

            ((DashBoardActivity)activity).employeeId = wallets.get(getLayoutPosition()).getWallet_id();
        }
    }
}
