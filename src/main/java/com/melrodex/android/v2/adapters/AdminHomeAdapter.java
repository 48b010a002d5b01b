/*
 * Feeds the admin home RecyclerView from a list of ItemModel entries, and each item's getType()
 * value is used directly as its view type. onCreateViewHolder maps type 13 to a wallet balance
 * card, 12 to a KYC card and every other type to a grid card. onBindViewHolder then fills each
 * holder by type, reading the organisation balance and currency from the prefs of the hosting
 * EverythingDotMe activity. Grid card taps open an admin screen through the fragment's
 * startActivityForResult, so results return to that fragment, while KYC taps go to the listener
 * given to setListener. The host's isEnabled() decides whether balance data is shown on the
 * balance card.
 */
package com.melrodex.android.v2.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CardLoadAdminNewActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.EmployeesActivity;
import com.melrodex.android.v2.activity.ExpensesActivity;
import com.melrodex.android.v2.activity.MoneyRequestsAdminNewActivity;
import com.melrodex.android.v2.activity.ReportsNewActivity;
import com.melrodex.android.v2.activity.TRFsNewActivity;
import com.melrodex.android.v2.fragments.EmployeeHomeFragment;
import com.melrodex.android.v2.fragments.HomeFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.ItemModel;
import com.melrodex.utils.MelrodexUtils;

import app.callbacks.EnabledCheck;

import java.util.ArrayList;

public class AdminHomeAdapter extends RecyclerView.Adapter {

    /**
     * The constructor stores its HomeFragment argument here as an EnabledCheck. It is queried on
     * every bind of a balance card, so a change in its isEnabled() result shows only after the
     * card is rebound.
     */
    private EnabledCheck host;
    /**
     * Supplies the activity used for resources, prefs and launching screens. Binds and clicks stop
     * early when the fragment is detached and getActivity() returns null.
     */
    private Fragment fragment;
    /**
     * Held by reference, not copied. Changes the caller later makes to this list reach the
     * adapter, but the RecyclerView redraws only after a notify call.
     */
    ArrayList<ItemModel> items;
    /**
     * Stays null until setListener is called, and KYC card taps are ignored while it is null.
     */
    EmployeeHomeFragment.HomeListener listener;

    public void setListener(EmployeeHomeFragment.HomeListener listener) {
        this.listener = listener;
    }

    /**
     * The host passed here is kept in the host field and is queried through isEnabled() when a wallet or
     * placeholder card is bound.
     */
    public AdminHomeAdapter(Fragment fragment, ArrayList<ItemModel> items, HomeFragment host) {
        this.items = items;
        this.fragment = fragment;
        this.host = host;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Because the type doubles as the view type, every type value the list may carry must be
        // handled by onCreateViewHolder. Unknown values fall through to the grid card.
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GridItemViewHolder) {
            try {
                GridItemViewHolder viewHolder = (GridItemViewHolder) holder;

                ItemModel item = items.get(position);

                // Type 7 shows the bare history count, type 1 shows the saved count as a total,
                // and every other grid type shows the saved count as pending. For example, a type
                // 4 item with saved 3 shows "Pending: 3".
                if (item.getType() == 7) {
                    viewHolder.savedText.setText(Integer.toString(item.getHistory()));
                } else if (item.getType() == 1) {
                    viewHolder.savedText.setText("Total: " + Integer.toString(item.getSaved()));
                } else {
                    viewHolder.savedText.setText("Pending: " + Integer.toString(item.getSaved()));
                }
                viewHolder.headerText.setText(item.getHeading());
                viewHolder.rootLayout.setTag(item.getTag());
                viewHolder.iconView.setTag(item.getTag());
                // Each branch checks for a null activity on its own. When the fragment is
                // detached, the method returns after the texts are set, and the recycled view
                // keeps whatever icon it held before. Types 4 and 6 share the advance requests
                // logo, and a type with no branch here also keeps its previous icon.
                if (item.getType() == 7) {
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    viewHolder.iconView.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_module_users));
                } else if (item.getType() == 4) {
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    viewHolder.iconView.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_advance_requests_logo));
                } else if (item.getType() == 2) {
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    viewHolder.iconView.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_reports_logo));
                } else if (item.getType() == 1) {
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    viewHolder.iconView.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_expense_logo));
                } else if (item.getType() == 3) {
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    viewHolder.iconView.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_travel_logo));
                } else if (item.getType() == 6) {
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    viewHolder.iconView.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_advance_requests_logo));
                }
            } catch (Exception ex) {
                // Any failure while binding a grid card is logged with its stack trace under the
                // tag "admin grid", and the card is left partly bound instead of the list
                // crashing.
                Log.e("admin grid", Log.getStackTraceString(ex));
            }

        } else {
            if (holder instanceof WalletBalanceViewHolder) {
                WalletBalanceViewHolder viewHolder = (WalletBalanceViewHolder) holder;
                viewHolder.toggleLayout.setTag("Wallet Load");
                // When host.isEnabled() is false, the card keeps only its toggle tag and its balance
                // is not touched.
                if (!host.isEnabled()) {
                    return;
                }
                // orgBal holds the balance as text, and "-1" marks that no balance is known. The
                // hosting activity must be an EverythingDotMe, or this cast throws.
                String balance = ((EverythingDotMe) fragment.getActivity()).prefs.getString("orgBal", "-1");
                if (balance.equalsIgnoreCase("-1")) {
                    // INVISIBLE keeps the balance row's space in the card layout, where GONE would
                    // collapse it.
                    viewHolder.balanceLayout.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.balanceLayout.setVisibility(View.VISIBLE);
                    String currencyCode = ((EverythingDotMe) fragment.getActivity()).prefs.getString("defaultCurrency", "");
                    // Only an "inr" code, in any letter case, is replaced with the symbol from
                    // MelrodexUtils. Other codes are shown as stored; for example, "USD" with orgBal
                    // "1500" shows "USD 1500".
                    if (currencyCode.equalsIgnoreCase("inr"))
                        currencyCode = MelrodexUtils.getInrSymbol(fragment.getContext());
                    currencyCode += " " + ((EverythingDotMe) fragment.getActivity()).prefs.getString("orgBal", "0");
                    viewHolder.balanceText.setText(currencyCode);
                }
            } else if (holder instanceof KycCardViewHolder) {
                ((KycCardViewHolder) holder).text.setText(items.get(position).getHeading());
            } else {
                PlaceholderViewHolder viewHolder = (PlaceholderViewHolder) holder;
                viewHolder.rootLayout.setVisibility(View.VISIBLE);
                viewHolder.rootLayout.setTag("Wallet Load");
                viewHolder.titleText.setText("Company Pool");
                // Unlike the wallet card, the placeholder hides its toggle completely when
                // host.isEnabled() is false.
                if (!host.isEnabled()) {
                    viewHolder.toggleLayout.setVisibility(View.GONE);
                    return;
                }
                viewHolder.toggleLayout.setVisibility(View.VISIBLE);
                try {
                    // Same steps as the wallet card, except that only the balance text is hidden
                    // when orgBal is "-1", and any exception in these steps is dropped.
                    String balance = ((EverythingDotMe) fragment.getActivity()).prefs.getString("orgBal", "-1");
                    if (balance.equalsIgnoreCase("-1")) {
                        viewHolder.balanceText.setVisibility(View.INVISIBLE);
                        return;
                    }
                    viewHolder.balanceText.setVisibility(View.VISIBLE);
                    String currencyCode = ((EverythingDotMe) fragment.getActivity()).
                            prefs.getString("defaultCurrency", "");
                    if (currencyCode.equalsIgnoreCase("inr"))
                        currencyCode = MelrodexUtils.getInrSymbol(fragment.getContext());
                    currencyCode += " " + ((EverythingDotMe) fragment.getActivity())
                            .prefs.getString("orgBal", "0");
                    viewHolder.balanceText.setText(currencyCode);

                } catch (Exception ignored) {
                }
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 13: wallet balance card, 12: KYC card, anything else: grid card
        if (viewType == 13) {
            // Each layout is inflated with attachToRoot false, because the RecyclerView attaches
            // the holder's view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_layout_admin_home_balance_card, parent, false);
            return new WalletBalanceViewHolder(view);
        } else if (viewType == 12) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dashboard_card_min_kyc, parent, false);
            return new KycCardViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_item_admin_home_grid_card, parent, false);
            return new GridItemViewHolder(view);
        }
    }

    /**
     * Holds a grid card's views and opens the matching admin screen when the whole card is tapped.
     */
    public class GridItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView headerText, savedText;
        ImageView iconView;
        RelativeLayout rootLayout;

        public GridItemViewHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.header);
            savedText = itemView.findViewById(R.id.text_saved);
            iconView = itemView.findViewById(R.id.image_dummy);
            rootLayout = itemView.findViewById(R.id.rl_root);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // getLayoutPosition gives the position as currently laid out, and the tapped item is
            // read from the list at that index. This relies on the list not having shrunk since
            // the last layout.
            ItemModel item = items.get(getLayoutPosition());

            // Each type picks a screen and a request code that returns to the fragment's
            // onActivityResult: 4 and 7 use 35, 6, 3 and 2 use 111, and 1 uses 112. The "admin"
            // extra is the String "has_role" for 4 and 6 but the boolean true for 3 and 2, so each
            // receiving screen must read it with the matching type. Types 7 and 1 send no extra.
            if (item.getType() == 4) {
                if (fragment.getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(fragment.getActivity(), MoneyRequestsAdminNewActivity.class);
                intent.putExtra("admin", "has_role");
                fragment.startActivityForResult(intent, 35);
            } else if (item.getType() == 6) {
                if (fragment.getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(fragment.getActivity(), CardLoadAdminNewActivity.class);
                intent.putExtra("admin", "has_role");
                fragment.startActivityForResult(intent, 111);
            } else if (item.getType() == 3) {
                if (fragment.getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(fragment.getActivity(), TRFsNewActivity.class);
                intent.putExtra("admin", true);
                fragment.startActivityForResult(intent, 111);
            } else if (item.getType() == 2) {
                if (fragment.getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(fragment.getActivity(), ReportsNewActivity.class);
                intent.putExtra("admin", true);
                fragment.startActivityForResult(intent, 111);
            } else if (item.getType() == 7) {
                if (fragment.getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(fragment.getActivity(), EmployeesActivity.class);
                fragment.startActivityForResult(intent, 35);
            } else if (item.getType() == 1) {
                if (fragment.getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(fragment.getActivity(), ExpensesActivity.class);
                fragment.startActivityForResult(intent, 112);
            }
        }
    }

    /**
     * The organisation balance card. Its load icon opens the wallet load flow, but only when the
     * fragment sits in a DashBoardActivity.
     */
    public class WalletBalanceViewHolder extends RecyclerView.ViewHolder {

        TextView balanceText;
        LinearLayout balanceLayout;
        ImageView loadIcon;
        RelativeLayout toggleLayout;

        public WalletBalanceViewHolder(View view) {
            super(view);
            balanceText = view.findViewById(R.id.tv_balance);
            ImageView iconLoad = view.findViewById(R.id.image_wallet);
            balanceLayout = view.findViewById(R.id.ll_balance);
            loadIcon = view.findViewById(R.id.iv_load);
            toggleLayout = view.findViewById(R.id.rl_toggle_up);
            loadIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // With any other host activity the tap does nothing, and any exception
                        // thrown by openWalletLoad is discarded.
                        if (fragment != null && fragment.getActivity() != null && fragment.getActivity() instanceof DashBoardActivity) {
                            ((DashBoardActivity) fragment.getActivity()).openWalletLoad();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

    }

    public class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        TextView titleText, balanceText;
        RelativeLayout toggleLayout, rootLayout;

        protected PlaceholderViewHolder() {
            super(null);
        }
    }

    /**
     * Shows the item's heading as its message. Taps reach the listener with the value 12, which is
     * the same as this card's view type.
     */
    public class KycCardViewHolder extends RecyclerView.ViewHolder {

        TextView text;

        public KycCardViewHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.text_message);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClicked(itemView, 12);
                    }
                }
            });
        }
    }
}
