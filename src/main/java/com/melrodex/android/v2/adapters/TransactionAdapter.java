/*
 * Lists TransactionModelNew entries as expense rows showing merchant name, approved amount,
 * wallet, formatted date, a colored status badge and a bill thumbnail, and routes row actions
 * through TransactionActionListener. Maps built in the constructor turn status codes into badge
 * colors and labels, formatDate rewrites the stored timestamp, and bill URLs arrive as JSON array
 * text whose first entry becomes the thumbnail. Tapping the thumbnail opens MultiImageActivity
 * with the whole array and a shared-element transition, while the overflow icon opens a popup
 * whose View item calls onViewItem. The context must be an Activity, because the transition casts
 * it.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.MultiImageActivity;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.ImageUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder>
{


    /**
     * Held by reference and may be null, in which case getItemCount reports zero rows; it is read
     * by position in both binding and the popup menu.
     */
    private List<TransactionModelNew> transactions;

    TransactionActionListener listener;

    private Context context;

    /**
     * Filled once in the constructor from color resources, so the badge colors are fixed for the
     * adapter's lifetime.
     */
    HashMap<String, Integer> colorByStatus;

    HashMap<String,String> labelByStatus;

    public TransactionAdapter(Context context, List<TransactionModelNew> transactions, TransactionActionListener listener)
    {
        this.context = context;
        this.transactions = transactions;
        colorByStatus = new HashMap<>();
        labelByStatus = new HashMap<>();
        this.listener = listener;
        // Only these three status codes are mapped. A row whose status is any other code (an
        // accepted share comes back "Unsubmitted") gets the grey badge and no label.
        colorByStatus.put("A",context.getResources().getColor(R.color.status_success));
        colorByStatus.put("P",context.getResources().getColor(R.color.status_pending));
        colorByStatus.put("DE",context.getResources().getColor(R.color.color_red));
        labelByStatus.put("A","Accepted");
        labelByStatus.put("P","Pending");
        labelByStatus.put("DE","Denied");
    }

    public interface TransactionActionListener
    {
        public void onViewItem(int adapterPosition);
        public void onUpdateItem(int adapterPosition);
    }

    /**
     * Expects "Y-M-D H:M..." with one space between date and time. For example, day 7, month 3,
     * hour 14 and minute 5 give "7 Mar <year> 2:05 PM". Hours from 12 get PM, and hours 0 and 12
     * show as 12.
     */
    private String formatDate(String dbDate)
    {
        String[] datePart, tempPart, timePart;
        int year, month, day;
        String monthName = "";

        int hour, minute;
        String amPm;

        // Only the first two space-separated parts are read, and seconds are ignored. A string
        // with no space fails at tempPart[1] with ArrayIndexOutOfBoundsException, and non-numeric
        // fields throw NumberFormatException; neither is caught here or by the caller.
        tempPart = dbDate.split(" ");
        datePart = tempPart[0].split("-");
        timePart = tempPart[1].split(":");
        year = Integer.parseInt(datePart[0]);
        month = Integer.parseInt(datePart[1]);
        day = Integer.parseInt(datePart[2]);
        hour = Integer.parseInt(timePart[0]);
        minute = Integer.parseInt(timePart[1]);

        // Months outside 1 to 12 fall to default and keep the number, so day 4 of month 13 gives
        // "4 13".
        switch (month) {
            case 1:
                monthName = String.valueOf(day) + " " + "Jan";
                break;
            case 2:
                monthName = String.valueOf(day) + " " + "Feb";
                break;
            case 3:
                monthName = String.valueOf(day) + " " + "Mar";
                break;
            case 4:
                monthName = String.valueOf(day) + " " + "Apr";
                break;
            case 5:
                monthName = String.valueOf(day) + " " + "May";
                break;
            case 6:
                monthName = String.valueOf(day) + " " + "Jun";
                break;
            case 7:
                monthName = String.valueOf(day) + " " + "Jul";
                break;
            case 8:
                monthName = String.valueOf(day) + " " + "Aug";
                break;
            case 9:
                monthName = String.valueOf(day) + " " + "Sep";
                break;
            case 10:
                monthName = String.valueOf(day) + " " + "Oct";
                break;
            case 11:
                monthName = String.valueOf(day) + " " + "Nov";
                break;
            case 12:
                monthName = String.valueOf(day) + " " + "Dec";
                break;
            default:
                monthName = String.valueOf(day) + " " + month;
        }
        // For hour 23 the subtraction gives 11 with PM.
        if (hour >= 12) {
            hour = hour - 12;
            amPm = "PM";
        } else {
            amPm = "AM";
        }
        if (hour == 0) {
            hour = 12;
        }
        // Minutes under 10 gain a leading zero, so minute 5 prints as 05, while the hour is never
        // padded.
        return monthName + " " + year + " " + hour + ":" + (minute < 10 ? "0" : "") + minute + " " + amPm;
    }

    @Override
    public int getItemCount()
    {
        return transactions == null ? 0 : transactions.size();
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position)
    {
        final TransactionModelNew transaction = transactions.get(position);


        // txn_type holds a JSON object as a string, and its "name" field is the merchant text. If
        // parsing fails, the merchant text is cleared.
        try {
            JSONObject txn_type = new JSONObject(transaction.getTxn_type());
            // optString returns an empty string when "name" is absent, so a parsed object without
            // it also leaves the merchant text blank.
            holder.merchantText.setText(txn_type.optString("name"));
        }
        catch (JSONException ex)
        {
            holder.merchantText.setText("");
        }


        // The approved amount is shown, after the rupee string resource and a single space.
        String amount = context.getResources().getString(R.string.rupee) + " " + transaction.getApproved_amount();
        holder.amountText.setText(amount);
        holder.walletText.setText(transaction.getWallet_name());
        holder.dateText.setText(formatDate(transaction.getTxn_date()));



        // containsKey is checked first because get on a missing key returns null, and unboxing
        // that null into an int would throw. Example: "P" gives the pending color.
        int statusColor = colorByStatus.containsKey(transaction.getStatus()) ? colorByStatus.get(transaction.getStatus()) : context.getResources().getColor(R.color.info_grey);
        // Both gradient stops use the same color, so the badge is a flat fill, with a 2-pixel
        // stroke in that color and corners rounded by a radius of 40 pixels.
        int[] changedColors = {statusColor, statusColor};

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, changedColors);
        gradientDrawable.setCornerRadius(40);
        gradientDrawable.setStroke(2, statusColor);
        holder.statusText.setText(labelByStatus.get(transaction.getStatus()));
        holder.statusText.setBackground(gradientDrawable);
        // The label is always white, whatever the badge color.
        holder.statusText.setTextColor(context.getResources().getColor(R.color.white));


        // Only index 0 of the array is shown, loaded through loadResizedImage with 70, 70 and the
        // attachment thumbnail; null text, an empty array or text that fails to parse all load the
        // thumbnail resource instead.
        if(transaction.getBill_urls() != null)
        {
            try {
                JSONArray bills = new JSONArray(transaction.getBill_urls());
                if(bills.length() > 0)
                {
                    ImageUtils.loadResizedImage(context, bills.getString(0),holder.billImage, 70, 70, R.drawable.aa_expense_attachment_thumbnail);
                }
                else
                {
                    ImageUtils.loadResourceImage(context,R.drawable.aa_expense_attachment_thumbnail,holder.billImage);
                }
            }
            catch (JSONException ex)
            {
                ImageUtils.loadResourceImage(context,R.drawable.aa_expense_attachment_thumbnail,holder.billImage);
            }
        }
        else
        {
            ImageUtils.loadResourceImage(context,R.drawable.aa_expense_attachment_thumbnail,holder.billImage);
        }

        // A new listener is set on every bind, replacing the one from whatever row this holder
        // showed before, so a tap always uses the transaction captured in this bind.
        holder.billImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String transitionName = context.getString(R.string.transition_expense_bill);
                // The bill image is the shared element under the transition_expense_bill name, and
                // the options are built before the JSON is checked, even when no activity starts.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context,
                        view,   // Starting view
                        transitionName    // The String
                );

                // The JSON is parsed again at tap time. With at least one URL the thumbnail is
                // reloaded and MultiImageActivity starts with the full array text under "images";
                // an empty array only reloads the thumbnail resource, and null or unparseable text
                // does nothing.
                if(transaction.getBill_urls() != null)
                {
                    try {
                        JSONArray bills = new JSONArray(transaction.getBill_urls());
                        if(bills.length() > 0)
                        {
                            ImageUtils.loadResizedImage(context, bills.getString(0),holder.billImage, 70, 70, R.drawable.aa_expense_attachment_thumbnail);

                            Intent intent = new Intent(context, MultiImageActivity.class);
                            intent.putExtra("images", bills.toString());


                            ContextCompat.startActivity(context, intent, options.toBundle());
                        }
                        else
                        {
                            ImageUtils.loadResourceImage(context, R.drawable.aa_expense_attachment_thumbnail, holder.billImage);
                        }
                    }
                    catch (JSONException ex)
                    {

                    }
                }
            }
        });
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TransactionViewHolder(LayoutInflater.from(context).inflate(R.layout.aa_item_layout_transaction, parent, false));
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        TextView merchantText, dateText, statusText, amountText, walletText;
        ImageView billImage, policyIcon, overflowIcon, disputeIcon;
        CheckBox selectCheckBox;
        TextView mergedText;
        RelativeLayout sharedUserLayout,tripDeleteLayout;

        public TransactionViewHolder(final View view)
        {
            super(view);

            merchantText = (TextView)view.findViewById(R.id.text_merchant);
            TextView itemText = (TextView) view.findViewById(R.id.text_description);
            dateText = (TextView)view.findViewById(R.id.text_date);
            amountText = (TextView)view.findViewById(R.id.text_amount);
            statusText = (TextView)view.findViewById(R.id.text_status);
            walletText = (TextView)view.findViewById(R.id.text_wallet);
            billImage = (ImageView)view.findViewById(R.id.image_transaction);
            selectCheckBox = (CheckBox) view.findViewById(R.id.checkbox_show_selected);
            LinearLayout llNoImage = (LinearLayout) view.findViewById(R.id.ll_no_image);
            final TextView tranDateOnCreatedTimeZone = (TextView) view.findViewById(R.id.transactionDateOnCreatedTimeZone);
            policyIcon = (ImageView) view.findViewById(R.id.policy);
            mergedText=(TextView)view.findViewById(R.id.textMergedOrMergeable);
            ImageView tvComments = (ImageView) view.findViewById(R.id.iv_comment);
            overflowIcon = (ImageView) view.findViewById(R.id.iv_overflow);
            Spinner spinnerAction = (Spinner) view.findViewById(R.id.spinner_action);
            TextView approvedAmount = (TextView) view.findViewById(R.id.text_approved_amount);
            LinearLayout layoutEdit = (LinearLayout) view.findViewById(R.id.layout_workflow_action);
            disputeIcon = (ImageView)view.findViewById(R.id.image_dispute);
            ImageView smartAudit = (ImageView) view.findViewById(R.id.image_smart_audit);

            // These optional widgets start hidden, and onBindViewHolder does not show any of them
            // again, so each row keeps them hidden.
            disputeIcon.setVisibility(View.GONE);

            overflowIcon.setVisibility(View.VISIBLE);
            policyIcon.setVisibility(View.GONE);
            mergedText.setVisibility(View.GONE);
            selectCheckBox.setVisibility(View.GONE);

            // The layout position is read when the icon is tapped and handed to showItemMenu,
            // which keeps it for the menu's item handler.
            overflowIcon.setOnClickListener(v -> showItemMenu(TransactionViewHolder.this,getLayoutPosition()));

            TextView tripUserCount = (TextView) view.findViewById(R.id.sharedUser_count_textview);
            ImageView sharedUserImgaeview = (ImageView) view.findViewById(R.id.sharedUser_imageview);
            sharedUserLayout = (RelativeLayout)view.findViewById(R.id.sharedUser_relativelayout);
            sharedUserLayout.setVisibility(View.GONE);
            tripDeleteLayout = (RelativeLayout)view.findViewById(R.id.tripDeleteLayout);

            tripDeleteLayout.setVisibility(View.GONE);


        }

        @Override
        public void onClick(View v)
        {
            listener.onViewItem(getAdapterPosition());
        }
    }

    /**
     * Builds a fresh popup from drafts_menu, anchored to the row's overflow icon, each time it
     * opens.
     */
    public void showItemMenu(TransactionViewHolder holder, int position)
    {
        PopupMenu popupMenu = new PopupMenu(context,holder.overflowIcon);
        // Inflate the menu from xml
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater() .inflate(R.menu.drafts_menu, menu);

        // View is always visible and retitled, and the similar-expense item is always hidden.
        menu.findItem(R.id.action_view).setVisible(true);
        menu.findItem(R.id.action_view).setTitle("View");
        menu.findItem(R.id.action_similar_exp).setVisible(false);

        // getStatus must not be null here, since equals is called on it.
        if (transactions.get(position).getStatus().equals("A")) {
            menu.findItem(R.id.action_update).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.action_update).setVisible(true);
        }

        // Retitled Detailed View and hidden whatever the status check above chose, so of the two
        // handled items only View can be picked.
        menu.findItem(R.id.action_update).setTitle("Detailed View").setVisible(false);

        // The click listener is attached after show; it still takes effect, since it is looked up
        // when an item is clicked.
        popupMenu.show();
        // position is the value captured when the menu opened, so it stays fixed even if the list
        // changes while the menu is up. Returning false reports the click as not consumed.
        popupMenu .setOnMenuItemClickListener(item->{
                int itemId = item.getItemId();
                if(itemId == R.id.action_view){
                    listener.onViewItem(position);
                }
                if(itemId == R.id.action_update) {
                    listener.onUpdateItem(position);
                }
                return false;
            });
    }



}
