/*
 * Binds a list of travel expenses into rows showing merchant, amount, date, travel label and
 * value, who added the expense, and a receipt thumbnail. Tapping a row opens ExpenseActivity with
 * extras chosen from flags on the hosting TravelExpensesActivity. The overflow icon offers a
 * delete action that hands off to an ActionDialog. On different paths the code casts the host
 * activity to TravelExpensesActivity, EverythingDotMe and ActionDialog.DialogActivityListener, so
 * it must be all three. Every click first stores the tapped position on the host activity.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.TravelExpensesActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.models.TravelExpense;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.ImageUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Expense rows carry a trip ID. The StickyHeaderAdapter methods build, bind and key the header view that shows that ID.
 */
public class TravelExpensesAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {
    ArrayList<TravelExpense> expenses;
    Activity activity;

    /**
     * Keeps the given list rather than a copy, so the host's changes to it show after the next
     * notify.
     */
    public TravelExpensesAdapter(Activity activity, ArrayList<TravelExpense> expenses){
        this.activity = activity;
        this.expenses = expenses;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.aa_sticky_header_bold, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderHolder headerHolder = (HeaderHolder) holder;

        headerHolder.titleText.setText("Trip ID : " +expenses.get(position).getTr_id());
    }

    @Override
    public long getHeaderId(int position) {
        // Expenses of the same trip return the same value, so the trip ID serves as the grouping
        // key for headers.
        return Long.valueOf(expenses.get(position).getTr_id());
    }

    @Override
    public ExpenseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.item_travel_expense, parent, false);
        return new ExpenseHolder(view);
    }

    @Override
    public int getItemCount() {
        return expenses.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position makes every row its own view type, so a holder is never reused
        // for a different position; onCreateViewHolder ignores the type and always builds an
        // ExpenseHolder.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ExpenseHolder holder = (ExpenseHolder) viewHolder;
        TravelExpense expense = expenses.get(position);
        TransactionModelNew transaction = expense.getTransaction();

        holder.merchantText.setText(transaction.getPayee_merchant());

        String amount="";
        // The last currency flagged as default wins, and the amount is then formatted with the
        // first currency whose code matches the transaction.
        ArrayList<CurrencyModel> currencies = ((MelrodexApplication)activity.getApplication()).getAllCurrencies();
        CurrencyModel defaultCurrency = null;
        for(CurrencyModel cur : currencies){
            if(cur.isDefaultCurrency()){
                defaultCurrency = cur;
            }
        }
        for(CurrencyModel cur : currencies){
            // If a default exists and differs from the transaction currency, the text is default
            // text, getAmount, then in parentheses the transaction currency text and
            // getCurrency_amount. Otherwise only the transaction currency and its amount are
            // shown, and with no matching code the text stays empty.
            if(defaultCurrency != null){
                if(cur.getCode().equals(transaction.getCurrency())){
                    if(!defaultCurrency.getAlphaCode().equals(cur.getAlphaCode())){
                        amount = CurrencyModel.getCurrencyText(activity, defaultCurrency.getAlphaCode()) + " " + transaction.getAmount() + " (" + CurrencyModel.getCurrencyText(activity, cur.getAlphaCode()) + " " + transaction.getCurrency_amount() + ")";
                    } else {
                        amount = CurrencyModel.getCurrencyText(activity, cur.getAlphaCode()) + " " + transaction.getCurrency_amount();
                    }
                    break;
                }
            } else {
                if(cur.getCode().equals(transaction.getCurrency())){
                    amount = CurrencyModel.getCurrencyText(activity, cur.getAlphaCode()) + " " + transaction.getCurrency_amount();
                    break;
                }
            }
        }

        holder.amountText.setText(amount);
        String date = "";
        // The stored date must match yyyy-MM-dd HH:mm:ss; a null date leaves the field blank.
        if(transaction.getTxn_date() != null) {
            date = DateUtils.formatDateString(transaction.getTxn_date(), "yyyy-MM-dd HH:mm:ss", "d MMM yyyy, h:mm a");
        }
        holder.dateText.setText(date);
        holder.travelNameText.setText(expense.getTravel_name());
        holder.travelValueText.setText(expense.getTravel_value());
        // The whole added-by block is hidden when no name is set.
        if(transaction.getAddedBy()!= null){
            holder.addedByView.setVisibility(View.VISIBLE);
            holder.addedByText.setText(transaction.getAddedBy());
        } else {
            holder.addedByView.setVisibility(View.GONE);
        }

        // Bill URLs arrive as a JSON array string, and only the first entry is loaded, resized to
        // 60 by 60. An empty array or no value shows the placeholder, while unparseable JSON
        // leaves the image unchanged.
        if (transaction.getBill_urls() != null) {
            try {
                JSONArray array = new JSONArray(transaction.getBill_urls());
                if (array.length() > 0) {
                    ((EverythingDotMe) activity).loadImageResized(array.getString(0), holder.transactionImage, 60, 60);
                } else {
                    ImageUtils.loadResourceImage(activity, R.drawable.aa_expense_attachment_thumbnail, holder.transactionImage);
                }
            } catch (JSONException e) {

            }
        } else {
            ImageUtils.loadResourceImage(activity, R.drawable.aa_expense_attachment_thumbnail, holder.transactionImage);
        }
    }
    /**
     * Handles clicks on the whole row and on its overflow icon, told apart by view id; any view
     * other than the overflow opens the expense.
     */
    public class ExpenseHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView amountText, merchantText, dateText, travelNameText, travelValueText, addedByText;
        ImageView transactionImage, overflowImage;
        View addedByView;

        public ExpenseHolder(View itemView) {
            super(itemView);

            transactionImage = (ImageView) itemView.findViewById(R.id.image_transaction);
            overflowImage = (ImageView) itemView.findViewById(R.id.iv_overflow);
            amountText = (TextView) itemView.findViewById(R.id.text_amount);
            travelNameText = (TextView) itemView.findViewById(R.id.text_travel_name);
            travelValueText = (TextView) itemView.findViewById(R.id.text_travel_value);
            merchantText = (TextView) itemView.findViewById(R.id.text_merchant);
            addedByText = (TextView) itemView.findViewById(R.id.text_added_by);
            addedByView = itemView.findViewById(R.id.view_added_by);
            dateText = (TextView) itemView.findViewById(R.id.text_date);

            overflowImage.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            ((TravelExpensesActivity) activity).position = getLayoutPosition();
            switch (view.getId()) {
                case R.id.iv_overflow:
                    showOverflowMenu(getLayoutPosition(), view);
                    break;

                default:
                    Intent intent = new Intent(activity, ExpenseActivity.class);
                    try {
                        // A null trfModel throws here; the catch swallows it, so user_id is simply
                        // left out.
                        if (((TravelExpensesActivity)activity).trfModel.getRequestor_id() != null)
                            intent.putExtra("user_id", ((TravelExpensesActivity)activity).trfModel.getRequestor_id());
                    }catch (Exception e){

                    }
                    // Without a trfModel, parent_id and container are skipped; the transaction
                    // extra is still added.
                    try {
                        if (((TravelExpensesActivity)activity).trfModel != null && ((TravelExpensesActivity)activity).trfModel.getTrfId() != null) {
                            intent.putExtra("parent_id", ((TravelExpensesActivity)activity).trfModel.getTrfId());
                            intent.putExtra("container", "2");
                        }
                        intent.putExtra("transaction", expenses.get(getLayoutPosition()).getTransaction());
                    }catch (Exception e){

                    }
                    // Exactly one of admin or EditALL is set. History mode always uses admin. In
                    // behalf mode, EditALL goes only to expenses added by the current melrodex_id
                    // user.
                    if(!((TravelExpensesActivity)activity).historyMode)
                    {
                        if(!((TravelExpensesActivity) activity).editBehalf) {
                            if (!((TravelExpensesActivity) activity).editMode)
                                intent.putExtra("admin", true);
                            else
                                intent.putExtra("EditALL", true);
                        }
                        if(((TravelExpensesActivity) activity).editBehalf) {
                            if (expenses.get(getLayoutPosition()).getTransaction().getAddedById().equals(((EverythingDotMe) activity).prefs.getString("melrodex_id", "")))
                                intent.putExtra("EditALL", true);
                            else
                                intent.putExtra("admin", true);
                        }
                    } else {
                        intent.putExtra("admin", true);
                    }
                    // Request code 112 lets the host match the result of this screen.
                    activity.startActivityForResult(intent, 112);
                    break;
            }
        }
    }

    /**
     * Reuses the shared transaction overflow menu but shows only delete, tinted with the failure
     * color.
     */
    private void showOverflowMenu(final int position, View selectedView) {
        PopupMenu popup = new PopupMenu(activity, selectedView);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.aa_tansaction_overflow_menu, popup.getMenu());

        Menu menu = popup.getMenu();
        final MenuItem deleteItem = menu.findItem(R.id.action_delete);
        MenuItem editRequestItem = menu.findItem(R.id.action_edit_request);
        MenuItem removeItem = menu.findItem(R.id.action_remove);
        editRequestItem.setVisible(false);
        removeItem.setVisible(false);
        deleteItem.setVisible(true);

        int color = ContextCompat.getColor(activity, R.color.status_fail);
        UiUtils.tintMenuItem(activity, deleteItem, color);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_delete) {
                    // The confirmation dialog reports back to the host with the position captured
                    // when the menu opened and code 135.
                    new ActionDialog(activity, (ActionDialog.DialogActivityListener) activity, position, activity.getString(R.string.hint_delete_confirm), 135);
                }
                // Returning true marks every menu click as handled, including items that do
                // nothing here.
                return true;
            }
        });

        popup.show();
    }

    public class HeaderHolder extends RecyclerView.ViewHolder{
        TextView titleText;

        public HeaderHolder(View view){
            super(view);
            titleText = (TextView) view.findViewById(R.id.tv_header);
        }
    }
}
