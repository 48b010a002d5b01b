/*
 * Feeds a RecyclerView with one card per draft. Each card is filled from the draft's fields and
 * from a JSON status string, which set the text, the colours, a bill thumbnail and which action
 * views are shown. The constructor builds a map from status id to colour, which onBindViewHolder
 * uses for the status pill. Each view holder wires its row and image to the caller's
 * DraftItemListener, reading the adapter position at click time. The overflow button goes through
 * showOverflowMenu, and every item in that menu ends in the same item-click callback as tapping
 * the row.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.DraftModelNew;
import com.melrodex.utils.CommonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftsAdapter extends RecyclerView.Adapter<DraftsAdapter.DraftBaseViewHolder> {

    Context context;
    /**
     * Held by reference, not copied, so getItemCount and every bind read the caller's current
     * list.
     */
    ArrayList<DraftModelNew> drafts;
    DraftItemListener listener;
    /**
     * Keys are the numeric status ids found in a draft's status JSON: 1 maps to the success
     * colour, 2 to pending and 0 to fail.
     */
    HashMap<Integer, Integer> statusColors;
    HashMap<Integer, String> statusTexts;

    public DraftsAdapter(Context context, ArrayList<DraftModelNew> drafts, DraftItemListener listener) {
        this.context = context;
        this.drafts = drafts;
        this.listener = listener;

        statusColors = new HashMap<>();
        statusColors.put(1, context.getResources().getColor(R.color.status_success));
        statusColors.put(2, context.getResources().getColor(R.color.status_pending));
        statusColors.put(0, context.getResources().getColor(R.color.status_fail));

        statusTexts = new HashMap<>();
        statusTexts.put(0, "Scan Failed");
        statusTexts.put(1, "Scan Completed");
        statusTexts.put(2, "Scan In Progress");
    }

    public class DraftBaseViewHolder extends RecyclerView.ViewHolder {
        public DraftBaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class DraftViewHolder extends DraftBaseViewHolder {

        ImageView billImage;
        TextView merchantText;
        TextView dateText;
        TextView statusText;
        TextView simExpCountText;
        TextView actionText;
        TextView txnDateText;
        TextView sourceText;
        TextView amountText;
        ImageView overflowButton;
        LinearLayout itemLayout;

        public DraftViewHolder(View itemView) {
            super(itemView);

            billImage = itemView.findViewById(R.id.iv_bill);
            merchantText = itemView.findViewById(R.id.tv_merchant);
            TextView descText = itemView.findViewById(R.id.tv_desc);
            dateText = itemView.findViewById(R.id.tv_date);
            statusText = itemView.findViewById(R.id.tv_status);
            simExpCountText = itemView.findViewById(R.id.tv_sim_exp_count);
            actionText = itemView.findViewById(R.id.tv_action);
            txnDateText = itemView.findViewById(R.id.tv_date_txn);
            sourceText = itemView.findViewById(R.id.tv_source);
            amountText = itemView.findViewById(R.id.tv_amount);
            overflowButton = itemView.findViewById(R.id.iv_overflow);
            itemLayout = itemView.findViewById(R.id.ll_draft_item);

            // getLayoutPosition is read when the row is tapped, not when the holder is built,
            // because the holder exists before it is bound to any position.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDraftItemClick(getLayoutPosition());
                }
            });

            billImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDraftBillClick(view, getLayoutPosition());
                }
            });

            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Goes to the adapter's menu builder rather than to the listener; only a
                    // chosen menu item reaches the listener.
                    showOverflowMenu(DraftViewHolder.this, getLayoutPosition());
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(DraftBaseViewHolder holder, int position) {
        if(holder instanceof DraftViewHolder){
            DraftViewHolder viewHolder = (DraftViewHolder) holder;
            try {
                // The draft's status is a JSON object string whose "id" picks the colour and what
                // the title shows; a JSONException skips the rest of the status styling for this
                // bind.
                JSONObject json = new JSONObject(drafts.get(position).getStatus());
                // Only for id "1" does the merchant name fill the title; any other id puts the
                // status "name" there instead.
                if(json.getString("id").equalsIgnoreCase("1"))
                    viewHolder.merchantText.setText(drafts.get(position).getMerchant());
                else
                     viewHolder.merchantText.setText(json.getString("name"));

                // Both gradient stops use the same colour, so the pill is a flat fill; the id
                // string is parsed to an int to look up statusColors.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                        statusColors.get(Integer.parseInt(json.getString("id"))),
                        statusColors.get(Integer.parseInt(json.getString("id"))),
                });
                gradientDrawable.setCornerRadius(40);
                // The border uses the same status colour as the fill, and the white text set below
                // sits on top of this background.
                gradientDrawable.setStroke(2, statusColors.get(Integer.parseInt(json.getString("id"))));

                viewHolder.statusText.setBackground(gradientDrawable);

                viewHolder.statusText.setText(json.getString("name"));
                viewHolder.statusText.setTextColor(context.getResources().getColor(R.color.white));


            } catch (JSONException e) {
            }

            // Only the last URL becomes the thumbnail; with no URLs the image view is left as it
            // was.
            if(drafts.get(position).getUrls().length > 0) {
                String image = drafts.get(position).getUrls()[drafts.get(position).getUrls().length - 1];
                // A URL ending in "pdf" gets the PDF placeholder and anything else a gallery icon;
                // both are sized by CommonUtils.dpToPxByXdpi(100, context) on each side and
                // centre-cropped.
                if (image.endsWith("pdf")) {
                    Picasso.get().load(image).placeholder(R.drawable.ic_pdf_200).resize(CommonUtils.dpToPxByXdpi(100, context), CommonUtils.dpToPxByXdpi(100, context)).centerCrop().into(viewHolder.billImage);
                } else {
                    Picasso.get().load(image).placeholder(android.R.drawable.ic_menu_gallery).resize(CommonUtils.dpToPxByXdpi(100, context), CommonUtils.dpToPxByXdpi(100, context)).centerCrop().into(viewHolder.billImage);
                }
            }

            // A null or empty transaction date shows "N/A".
            if(drafts.get(position).getTxnDate() != null && !drafts.get(position).getTxnDate().equalsIgnoreCase(""))
                viewHolder.txnDateText.setText("Transaction On : " + CommonUtils.utcToLocalDateTime(drafts.get(position).getTxnDate()));
            else
                viewHolder.txnDateText.setText("N/A");

            // The label is set first and the date is then appended, so every bind resets the text;
            // without this setText, a reused view would collect dates.
            viewHolder.dateText.setText("Created On : ");

            if(drafts.get(position).getCreatedOn() != null)
                viewHolder.dateText.append(CommonUtils.utcToLocalDateTime(drafts.get(position).getCreatedOn()).replace(" ", ", "));
            else
                viewHolder.dateText.append("NA");

            // With no source, this view keeps whatever text it already had.
            if(drafts.get(position).getSource() != null)
                viewHolder.sourceText.setText("Source : " + drafts.get(position).getSource());

            // Mode "create" shows only the Update Expense action. Any other mode shows the count,
            // and shows View Expenses only when the count is above zero. For example, a txnCount
            // of 3 gives "3 Expenses" with the action shown, and 0 gives "0 Expenses" with the
            // action hidden. A null mode also takes the else branch here and is hidden just below.
            if(drafts.get(position).getTxnMode() != null && drafts.get(position).getTxnMode().equalsIgnoreCase("create")){
                viewHolder.simExpCountText.setVisibility(View.GONE);
                viewHolder.actionText.setVisibility(View.VISIBLE);
                viewHolder.actionText.setText("Update Expense");
            } else {
                viewHolder.simExpCountText.setVisibility(View.VISIBLE);
                if(drafts.get(position).getTxnCount() > 0){
                    viewHolder.actionText.setVisibility(View.VISIBLE);
                    viewHolder.actionText.setText("View Expenses");
                } else {
                    viewHolder.actionText.setVisibility(View.GONE);
                }
                viewHolder.simExpCountText.setText(drafts.get(position).getTxnCount() + " Expenses");
            }

            // Reset to visible first because this bind may follow one that hid it; a null mode
            // then hides the count, the action and the overflow button together.
            viewHolder.overflowButton.setVisibility(View.VISIBLE);
            if(drafts.get(position).getTxnMode() == null){
                viewHolder.simExpCountText.setVisibility(View.GONE);
                viewHolder.actionText.setVisibility(View.GONE);
                viewHolder.overflowButton.setVisibility(View.GONE);
            }

            // The text is the currency text for the draft's alpha code, a space, then the raw
            // amount string; a null or empty amount shows "NA".
            if(drafts.get(position).getAmount() != null && !drafts.get(position).getAmount().isEmpty())
                viewHolder.amountText.setText(CurrencyModel.getCurrencyText(context, drafts.get(position).getCurrencyAlphaCode()) + " " + drafts.get(position).getAmount());
            else
                viewHolder.amountText.setText("NA");

            // Runs last so it overrides all the visibility set above: any status id other than "1"
            // hides the count, the action and the overflow button. Any exception here leaves the
            // earlier visibility in place.
            try {
                JSONObject json = new JSONObject(drafts.get(position).getStatus());
                if(!json.getString("id").equalsIgnoreCase("1")){
                    viewHolder.simExpCountText.setVisibility(View.GONE);
                    viewHolder.actionText.setVisibility(View.GONE);
                    viewHolder.overflowButton.setVisibility(View.GONE);
                }
            } catch(Exception ignored){}
        }
    }

    @Override
    public DraftBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Always builds a DraftViewHolder, whatever viewType is passed.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return new DraftViewHolder(inflater.inflate(R.layout.layout_item_draft_new, parent, false));
    }

    @Override
    public int getItemCount() {
        return drafts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only reuses a holder for the same
        // position.
        return position;
    }

    public void showOverflowMenu(DraftViewHolder holder, int position){
        
        // No menu opens for a draft without a mode; the button is hidden for such drafts at bind
        // time as well.
        if(drafts.get(position).getTxnMode() == null)
            return;

        PopupMenu popupMenu = new PopupMenu(context, holder.overflowButton);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.drafts_menu, menu);

        // Matches the row's action text: create mode offers only Update, while other modes show
        // the expense count as a title and offer View only when the count is above zero.
        if(drafts.get(position).getTxnMode().equalsIgnoreCase("create")){
            menu.findItem(R.id.action_similar_exp).setVisible(false);
            menu.findItem(R.id.action_view).setVisible(false);
            menu.findItem(R.id.action_update).setVisible(true);
        } else {
            menu.findItem(R.id.action_similar_exp).setVisible(true);
            menu.findItem(R.id.action_similar_exp).setTitle(drafts.get(position).getTxnCount() + " Expenses");
            menu.findItem(R.id.action_update).setVisible(false);
            if(drafts.get(position).getTxnCount() <= 0){
                menu.findItem(R.id.action_view).setVisible(false);
            } else {
                menu.findItem(R.id.action_view).setVisible(true);
            }
        }

        popupMenu.show();
        // Attaching the listener after show() still catches the first tap, because a menu tap is
        // delivered later on the main thread.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // All three actions lead to the same row-click callback for the position the menu
                // was opened on; returning false reports the click as not consumed.
                switch(menuItem.getItemId()){
                    case R.id.action_update:
                    case R.id.action_similar_exp:
                    case R.id.action_view:
                        listener.onDraftItemClick(position);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The positions passed in are layout positions read at click time, or the position the
     * overflow menu was opened for.
     */
    public interface DraftItemListener {
        void onDraftItemClick(int position);
        void onDraftBillClick(View imageView, int position);
    }
}
