/*
 * Shows UPI wallets as a RecyclerView list in which each model picks one of four row kinds: the
 * selected wallet, an available wallet, a non-applicable wallet drawn disabled under an overlay,
 * or a shimmering loading placeholder. Taps on a row or a change of its radio button go through
 * selectWallet. selectWallet either shows a toast for a non-applicable wallet or reports the
 * position to the hosting activity through WalletSelectionListener. The adapter sets no wallet
 * flags itself, so the row kind shown follows whatever flags the models carry when a row is bound.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.widget.SquareRelativeLayout;
import com.melrodex.models.UPIWalletModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class UpiWalletAdapter extends RecyclerView.Adapter {

    Context context;
    ArrayList<UPIWalletModel> wallets;

    WalletSelectionListener listener;

    /**
     * The activity itself is cast to WalletSelectionListener and kept as the listener, so it must
     * implement the interface. The application context is kept for toasts, strings and drawables.
     */
    public UpiWalletAdapter(Activity activity, ArrayList<UPIWalletModel> wallets, WalletSelectionListener listener) {
        this.context = activity.getApplicationContext();
        this.wallets = wallets;
        NumberFormat.getNumberInstance();
        this.listener = (WalletSelectionListener) activity;
    }

    /**
     * An applicable wallet is reported with its position and a checked flag of true; a
     * non-applicable one only triggers a toast.
     */
    private void selectWallet(int position, boolean isSelected) {
        if (!wallets.get(position).isApplicable()) {
            Toast.makeText(context, context.getResources().getString(R.string.msg_wallet_not_applicable), Toast.LENGTH_SHORT).show();
        } else {
            listener.onWalletSelected(position, true);
        }
    }

    @Override
    public int getItemCount() {
        return wallets.size();
    }

    // 0 = selected, 1 = available, 2 = not applicable, 3 = loading placeholder
    @Override
    public int getItemViewType(int position) {
        // Checks run in priority order. A loader entry is type 3 whatever its other flags, and a
        // wallet that is both selected and not applicable is type 0.
        if (wallets.get(position).isLoader) return 3;
        else if (wallets.get(position).isSelected()) {
            return 0;
        } else if (!wallets.get(position).isApplicable()) {
            return 2;
        } else return 1;
    }

    @Override
    public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Types 1 and 2 share UnselectedWalletViewHolder but inflate different layouts; any type
        // other than 0, 2 or 3 gets the available-wallet layout.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet_upi_selected, parent, false);
            return new SelectedWalletViewHolder(view);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet_upi_na, parent, false);
            return new UnselectedWalletViewHolder(view);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_upi_wallet_loading, parent, false);
            return new LoaderViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet_upi, parent, false);
            return new UnselectedWalletViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SelectedWalletViewHolder) {
            // In this branch the radio button's listener is detached before setChecked(true) and
            // reattached after, so the check set here does not call back into selectWallet.
            SelectedWalletViewHolder walletHolder = (SelectedWalletViewHolder) holder;
            ((SelectedWalletViewHolder) holder).walletNameText.setText(wallets.get(position).getWalletName());
            ((SelectedWalletViewHolder) holder).amountText.setText(MelrodexUtils.getInrSymbol(context) + " " + wallets.get(position).getAvailableBalance());
            // The getDrawable overload that takes a theme exists only from Lollipop on, so older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((SelectedWalletViewHolder) holder).walletIcon.setImageDrawable(context.getResources().getDrawable(UiUtils.getCategoryIcon(wallets.get(position).getWalletName()), context.getTheme()));
            } else {
                ((SelectedWalletViewHolder) holder).walletIcon.setImageDrawable(context.getResources().getDrawable(UiUtils.getCategoryIcon(wallets.get(position).getWalletName())));
            }

            ((SelectedWalletViewHolder) holder).radioButton.setOnCheckedChangeListener(null);
            ((SelectedWalletViewHolder) holder).radioButton.setChecked(true);
            ((SelectedWalletViewHolder) holder).radioButton.setOnCheckedChangeListener(walletHolder);
            Log.d("onBind", position + "--" + wallets.get(position).isInsufficientBalance());
            // An insufficient balance puts the alert icon to the right of the amount; otherwise
            // any compound drawable on the amount is cleared.
            if (wallets.get(position).isInsufficientBalance()) {
                ((SelectedWalletViewHolder) holder).amountText.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.alert_icon) , null);
                ((SelectedWalletViewHolder) holder).amountText.setCompoundDrawablePadding(5);
            } else {
                ((SelectedWalletViewHolder) holder).amountText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            }
            ((SelectedWalletViewHolder) holder).amountText.setSelected(true);

        } else if (holder instanceof UnselectedWalletViewHolder) {
            // As in the selected branch, the listener is detached around setChecked(false), so
            // binding does not report a selection.
            UnselectedWalletViewHolder walletHolder = (UnselectedWalletViewHolder) holder;
            ((UnselectedWalletViewHolder) holder).walletNameText.setText(wallets.get(position).getWalletName());
            ((UnselectedWalletViewHolder) holder).amountText.setText(MelrodexUtils.getInrSymbol(context) + " " + wallets.get(position).getAvailableBalance());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((UnselectedWalletViewHolder) holder).walletIcon.setImageDrawable(context.getResources().getDrawable(UiUtils.getCategoryIcon(wallets.get(position).getWalletName()), context.getTheme()));
            } else {
                ((UnselectedWalletViewHolder) holder).walletIcon.setImageDrawable(context.getResources().getDrawable(UiUtils.getCategoryIcon(wallets.get(position).getWalletName())));
            }
            ((UnselectedWalletViewHolder) holder).radioButton.setOnCheckedChangeListener(null);
            ((UnselectedWalletViewHolder) holder).radioButton.setChecked(false);
            ((UnselectedWalletViewHolder) holder).radioButton.setOnCheckedChangeListener(walletHolder);
            // Non-applicable rows show the overlay and disable the radio button, name, amount and
            // icon. Applicable rows reset all five, because holders of this class can be reused
            // for a different wallet.
            if (!wallets.get(position).isApplicable()) {
                ((UnselectedWalletViewHolder) holder).unavailableOverlay.setVisibility(View.VISIBLE);
                ((UnselectedWalletViewHolder) holder).radioButton.setEnabled(false);
                ((UnselectedWalletViewHolder) holder).walletNameText.setEnabled(false);
                ((UnselectedWalletViewHolder) holder).amountText.setEnabled(false);
                ((UnselectedWalletViewHolder) holder).walletIcon.setEnabled(false);
            } else {
                ((UnselectedWalletViewHolder) holder).unavailableOverlay.setVisibility(View.GONE);
                ((UnselectedWalletViewHolder) holder).radioButton.setEnabled(true);
                ((UnselectedWalletViewHolder) holder).walletNameText.setEnabled(true);
                ((UnselectedWalletViewHolder) holder).amountText.setEnabled(true);
                ((UnselectedWalletViewHolder) holder).walletIcon.setEnabled(true);
            }

        } else if (holder instanceof LoaderViewHolder) {
            ((LoaderViewHolder) holder).shimmerLayout.startShimmer();
        }
    }

    /**
     * Both the radio button and the root layout route to selectWallet, but only while the wallet
     * at the holder's current layout position is not already marked selected.
     */
    public class SelectedWalletViewHolder extends WalletViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        SquareRelativeLayout rootLayout;
        TextView walletNameText, amountText;
        RadioButton radioButton;
        ImageView walletIcon;

        public SelectedWalletViewHolder(View view) {
            super(view);
            // Keeps this holder out of RecyclerView's recycle pool, so it is not reused for
            // another row.
            setIsRecyclable(false);
            rootLayout = view.findViewById(R.id.rl_root);
            walletNameText = view.findViewById(R.id.tv_wallet_name);
            amountText = view.findViewById(R.id.tv_amount);
            radioButton = view.findViewById(R.id.rb_select);
            walletIcon = view.findViewById(R.id.iv_wallet_icon);
            radioButton.setOnCheckedChangeListener(this);
            rootLayout.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (!wallets.get(getLayoutPosition()).isSelected()) {
                selectWallet(getLayoutPosition(), radioButton.isChecked());
            }
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.rl_root) {
                if (!wallets.get(getLayoutPosition()).isSelected()) {
                    selectWallet(getLayoutPosition(), radioButton.isChecked());
                }
            }
        }
    }

    /**
     * Serves both available and non-applicable rows. A checked change, or a click on the root
     * layout or on a view with the radio button's id, calls selectWallet, which turns
     * non-applicable wallets into a toast.
     */
    public class UnselectedWalletViewHolder extends WalletViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        SquareRelativeLayout rootLayout;
        TextView walletNameText, amountText;
        RadioButton radioButton;
        ImageView walletIcon;
        FrameLayout unavailableOverlay;

        public UnselectedWalletViewHolder(View view) {
            super(view);
            rootLayout = view.findViewById(R.id.rl_root);
            walletNameText = view.findViewById(R.id.tv_wallet_name);
            amountText = view.findViewById(R.id.tv_amount);
            radioButton = view.findViewById(R.id.rb_select);
            walletIcon = view.findViewById(R.id.iv_wallet_icon);
            unavailableOverlay = view.findViewById(R.id.fl_na);
            radioButton.setOnCheckedChangeListener(this);
            rootLayout.setOnClickListener(this);
            Log.e("unselectedWallet", unavailableOverlay.toString());
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Runs on any change of the button, and the checked state read here does not change
            // what selectWallet reports.
            selectWallet(getLayoutPosition(), radioButton.isChecked());
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.rl_root || id == R.id.rb_select) {
                selectWallet(getLayoutPosition(), radioButton.isChecked());
            }
        }
    }

    /**
     * Placeholder row with no wallet data; onBindViewHolder only starts its shimmer.
     */
    public class LoaderViewHolder extends WalletViewHolder {

        ShimmerFrameLayout shimmerLayout;

        public LoaderViewHolder(View view) {
            super(view);
            shimmerLayout = view.findViewById(R.id.shimmer_wallet_loader);
        }
    }

    /**
     * Common base type so onCreateViewHolder can return any of the three holder kinds.
     */
    public class WalletViewHolder extends RecyclerView.ViewHolder {
        public WalletViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * From this adapter, index is the layout position of the tapped wallet and isChecked is always
     * true.
     */
    public interface WalletSelectionListener {
        void onWalletSelected(int index, boolean isChecked);

    }
}
