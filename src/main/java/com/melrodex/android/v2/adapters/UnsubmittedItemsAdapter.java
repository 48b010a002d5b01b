/*
 * Shows pending items as rows grouped under sticky month headers. Each row shows a title based on
 * the item count, the amount with the default currency text in front, and a status tag. Clicking a
 * row hands its position and model to Callbacks.onItemClick. Header grouping comes from
 * getHeaderId, which looks up the row's lowercased month in the callback's month key list.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.UnSubmittedItemsModel;
import com.melrodex.utils.UiUtils;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.util.ArrayList;

public class UnsubmittedItemsAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    Context context;
    ArrayList<UnSubmittedItemsModel> items;
    Callbacks callback;

    public UnsubmittedItemsAdapter(Context context,Callbacks callback, ArrayList<UnSubmittedItemsModel> items) {

        this.context=context;
        this.callback=callback;
        this.items = items;
    }

    // sticky header view holder
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_sticky_header, parent, false);
        return new HeaderViewHolder(view);
    }

    // binds the month of the item to the sticky header
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        ((HeaderViewHolder) viewholder).headerText.setText(items.get(position).getMonth());
    }

    // header id of the item, taken from its month
    @Override
    public long getHeaderId(int position) {
        // Rows share a header when their lowercased month has the same index in getMonthKeys. A
        // month missing from the list yields -1, and the month must not be null.
        return callback.getMonthKeys().indexOf(items.get(position).getMonth().toLowerCase());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            UnSubmittedItemsModel item=items.get(position);
            // A count of 1 picks the singular string and any other count the plural; both are
            // formatted with the count and the item type.
            int count=item.getCount();
            String amount=CurrencyModel.getDefaultCurrencyText(context)+" "+item.getAmount();
            String title=((count==1)?context.getString(R.string.text_pending_module_singular,count,item.getType()):context.getString(R.string.text_pending_module_plural,count,item.getType()));
            itemViewHolder.amountText.setText(amount);
            itemViewHolder.titleText.setText(title);
            String text=context.getString(R.string.text_saved);
            // Types equal to "expense", ignoring case, get the unsubmitted label and its color;
            // every other type gets the saved label.
            String color="#1d7cbf";
            if(items.get(position).getType().equalsIgnoreCase("expense")) {
                text=context.getString(R.string.text_unsubmitted);
                color="#EB9C00";
            }
            itemViewHolder.statusText.setText(text);
            UiUtils.applyTagStyle(context,itemViewHolder.statusText,text,color);
            // White text is applied last, after applyTagStyle has styled the tag.
            itemViewHolder.statusText.setTextColor(context.getResources().getColor(R.color.white));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one row type, so every row is an ItemViewHolder and the instanceof check
        // in onBindViewHolder passes for each bound row.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_pending_items, parent, false);
        return new ItemViewHolder(view);
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder{
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ItemViewHolder extends BaseViewHolder {
        RelativeLayout rootLayout;
        TextView titleText;
        TextView amountText;
        TextView statusText;
        public ItemViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rl_root);
            titleText = itemView.findViewById(R.id.tv_head);
            amountText = itemView.findViewById(R.id.tv_amount);
            statusText = itemView.findViewById(R.id.tv_status);
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION when the row is no longer tied to a
                    // list position, for example during removal; such clicks are ignored.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    callback.onItemClick(pos,items.get(pos));
                }
            });
        }
    }

    public class HeaderViewHolder extends BaseViewHolder {
        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.tv_header);
        }
    }

    /**
     * Host hooks for item clicks and for the month key list behind header ids. Keys are compared
     * against lowercased months, so only lowercase keys can match.
     */
    public  interface Callbacks {
        void onItemClick(int pos,Object object);
        ArrayList<String> getMonthKeys();
    }


}
