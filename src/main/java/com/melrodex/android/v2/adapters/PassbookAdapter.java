/*
 * Shows wallet transactions as rows with sticky headers and routes taps and long-presses to the
 * screens that own them. Which rows look and behave a certain way depends on the hosting activity
 * type and, when one is set, on state kept in an ExpenseListFragment. Taps read and write that
 * fragment's selection fields (selectionMode, selectedPosition, lastPosition) and flip flags on
 * the shared transaction models. A long-press enters selection mode for one wallet, and later taps
 * add or open rows. Opened transactions go to ExpenseActivity, in some paths for a result with
 * request code 112.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.EmployeeDetailActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.ExpensesActivity;
import com.melrodex.android.v2.activity.ReportActivity;
import com.melrodex.android.v2.fragments.ExpenseListFragment;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CurrencyFormatter;
import com.melrodex.utils.DateUtils;

import java.util.ArrayList;

public class PassbookAdapter extends RecyclerView.Adapter implements app.ui.stickyheaders.StickyHeaderAdapter<RecyclerView.ViewHolder> {

    ArrayList<TransactionModelNew> transactions;
    Activity activity;
    Fragment fragment;

    public PassbookAdapter(Activity activity, ArrayList<TransactionModelNew> transactions) {
        this.activity = activity;
        this.transactions = transactions;
    }


    @Override
    public int getItemViewType(int position) {

        // In a ReportActivity the view type is the transaction's viewTrype, so rows share holders
        // by type. Elsewhere each position gets its own type. The same layout is inflated either
        // way.
        if (activity instanceof ReportActivity) {
            return transactions.get(position).getViewTrype();
        }

        return position;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_passbook, parent, false);
        return new PassbookItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PassbookItemViewHolder) {
            PassbookItemViewHolder item = (PassbookItemViewHolder) holder;
            TransactionModelNew tmn = transactions.get(position);

            // In an ExpensesActivity rows show the submitting user; everywhere else they show the
            // payee in upper case, or "" when it is null.
            if (activity instanceof ExpensesActivity) {
                item.merchantText.setText(tmn.getUser_name());
            } else {
                item.merchantText.setText(tmn.getPayee_merchant() != null ? tmn.getPayee_merchant().toUpperCase() : "");
            }

            ArrayList<CurrencyModel> orgCurrencies = ((MelrodexApplication) activity.getApplication()).getOrgCurrencies();
            CurrencyModel currencyToShow = null;
            // The entry matching the transaction's code wins. The default currency is used only
            // when no entry matches. If the list has neither, currencyToShow stays null.
            for (CurrencyModel currencyModel : orgCurrencies) {

                if (currencyModel.isDefaultCurrency() && currencyToShow == null)
                    currencyToShow = currencyModel;

                if (currencyModel.getCode().equals(tmn.getCurrency())) {
                    currencyToShow = currencyModel;
                }
            }

            // Only identifiers starting with "C" get a plus sign; "D", any other value and null
            // all get "- ".
            String amt = tmn.getTxn_type_identifier() != null && tmn.getTxn_type_identifier().startsWith("C") ? "+ " : "- ";
            String amount = amt + activity.getString(R.string.text_amount_with_currency,
                    CurrencyFormatter.getSymbol(activity, currencyToShow), tmn.getCurrency_amount());

            item.amountText.setText(amount);

            // A non-null identifier starting with neither "C" nor "D" sets no image, so the icon
            // left by a previous binding stays.
            if (tmn.getTxn_type_identifier() != null) {
                if (tmn.getTxn_type_identifier().startsWith("C")) {
                    item.iconView.setImageResource(R.drawable.aa_wallet_credit);
                } else if (tmn.getTxn_type_identifier().startsWith("D"))
                    item.iconView.setImageResource(R.drawable.aa_wallet_debit);
            } else {
                item.iconView.setImageResource(R.drawable.aa_icon_wallet);
            }

            String dateString = "";
            if (tmn.getTxn_date() != null) {
                String date = tmn.getTxn_date();
                // Input like "yyyy-MM-dd HH:mm:ss" is shown as day, short month, year and 12-hour
                // time. A null date leaves the text empty.
                dateString = DateUtils.formatDateString(date, "yyyy-MM-dd HH:mm:ss", "d MMM yyyy, h:mm a");
            }

            item.dateText.setText(dateString);
        }
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }


    // Sticky header id: transactions of the same view type share a header.
    @Override
    public long getHeaderId(int position) {
        return transactions.get(position).getViewTrype();
    }

    // Creates the sticky header view holder.
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.header, parent, false);
        return new PassbookHeaderViewHolder(view);
    }

    // Binds the sticky header title for the given position.
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder e0, int position) {

        PassbookHeaderViewHolder vh = (PassbookHeaderViewHolder) e0;

        // Only view types 0 and 1 have titles; any other value leaves the header text as it was.
        if (transactions.get(position).getViewTrype() == 0) {
            vh.headerText.setText("Report Expenses");
        } else if (transactions.get(position).getViewTrype() == 1) {
            vh.headerText.setText("TRF Expenses");
        }

    }


    public class PassbookHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        public PassbookHeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.text_header);

        }


    }

    public class PassbookItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


        TextView merchantText, dateText, amountText;
        ImageView iconView;

        public PassbookItemViewHolder(View itemView) {
            super(itemView);

            merchantText = itemView.findViewById(R.id.text_merchant);
            dateText = itemView.findViewById(R.id.text_date);
            amountText = itemView.findViewById(R.id.text_amount);
            iconView = itemView.findViewById(R.id.image_load);

            // The fragment is read when the holder is created, so holders made before a fragment
            // is set, or while its history flag is true, never get long-press handling.
            if (fragment != null && ((ExpenseListFragment) fragment).history == false)
                itemView.setOnLongClickListener(this);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {

            // Taps in these two activities always open the expense detail and skip all fragment
            // logic below.
            if (activity != null && (activity instanceof ExpensesActivity || activity instanceof EmployeeDetailActivity)) {


                Intent intent = new Intent(activity, ExpenseActivity.class);
                intent.putExtra("transaction", transactions.get(getLayoutPosition()));
                activity.startActivity(intent);

                return;
            }

            // Every later step reads the fragment's state, so a null fragment makes the tap end
            // here.
            if (fragment == null) {
                if (activity instanceof ExpensesActivity) {

                    TransactionModelNew tmn = transactions.get(getLayoutPosition());
                    Intent intent = new Intent(activity, ExpenseActivity.class);
                    intent.putExtra("user_id", tmn.getUser());
                    intent.putExtra("transaction", tmn);
                    activity.startActivity(intent);
                }
                return;
            }

            // A fragment that is no longer attached to an activity ignores the tap.
            if (fragment.getActivity() == null)
                return;


            // Viewing another user's list opens the detail directly with that user's id and skips
            // selection handling.
            if (((ExpenseListFragment) fragment).userId != null) {
                TransactionModelNew tmn = transactions.get(getLayoutPosition());
                Intent intent = new Intent(activity, ExpenseActivity.class);
                intent.putExtra("user_id", ((ExpenseListFragment) fragment).userId);
                intent.putExtra("transaction", tmn);
                activity.startActivity(intent);

                return;
            }


            ((ExpenseListFragment) fragment).lastPosition = getLayoutPosition();
            Intent intent;
            // In selection mode, the first tap anchors the selection. Later taps toggle rows that
            // share the anchor row's wallet name and move the anchor to the tapped row. A tap on a
            // row from another wallet opens it instead.
            if (((ExpenseListFragment) fragment).selectionMode) {
                // check if first item selected is from same wallet
                if (((ExpenseListFragment) fragment).selectedPosition == -1) {
                    ((ExpenseListFragment) fragment).selectedPosition = getLayoutPosition();
                    ((ExpenseListFragment) fragment).refreshSelectionState();
                    if (!transactions.get(getLayoutPosition()).isSelected())
                        transactions.get(getLayoutPosition()).setSelected(true);
                    else
                        transactions.get(getLayoutPosition()).setSelected(false);
                    // The whole list is redrawn because selection flags on other rows may be shown
                    // differently.
                    notifyDataSetChanged();
                } else {
                    if (transactions.get(((ExpenseListFragment) fragment).selectedPosition).getWallet_name().equals(transactions.get(getLayoutPosition()).getWallet_name())) {
                        ((ExpenseListFragment) fragment).selectedPosition = getLayoutPosition();
                        if (!transactions.get(getLayoutPosition()).isSelected())
                            transactions.get(getLayoutPosition()).setSelected(true);
                        else
                            transactions.get(getLayoutPosition()).setSelected(false);
                        notifyDataSetChanged();
                    } else {
                        //do the normal thing
                        TransactionModelNew tmn = transactions.get(getLayoutPosition());
                        intent = new Intent(fragment.getActivity(), ExpenseActivity.class);
                        intent.putExtra("transaction", tmn);

                        // viewTrype 1 rows, the ones titled "TRF Expenses" in the header, are
                        // opened with the admin flag.
                        if (tmn.getViewTrype() == 1)
                            intent.putExtra("admin", true);

                        // The result goes to the hosting activity, not the fragment, under request
                        // code 112.
                        activity.startActivityForResult(intent, 112);
                    }
                }
            } else {
                TransactionModelNew tmn = transactions.get(getLayoutPosition());
                intent = new Intent(fragment.getActivity(), ExpenseActivity.class);
                intent.putExtra("transaction", tmn);

                if (tmn.getViewTrype() == 1)
                    intent.putExtra("admin", true);

                activity.startActivityForResult(intent, 112);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            ((ExpenseListFragment) fragment).selectedPosition = getLayoutPosition();
            ((ExpenseListFragment) fragment).selectionMode = true;

            for (int i = 0; i < transactions.size(); i++) {

                transactions.get(((ExpenseListFragment) fragment).selectedPosition).setSelected(true);
                String wallet_name = transactions.get(i).getWallet_name();
                if (wallet_name.equals(transactions.get(((ExpenseListFragment) fragment).selectedPosition).getWallet_name())) {
                    transactions.get(i).setShow(true);
                } else {
                    transactions.get(i).setShow(false);
                    transactions.get(i).setSelected(false);
                }
            }
            notifyDataSetChanged();
            ((ExpenseListFragment) fragment).hideCreateLayout();
            return true;
        }
    }
}
