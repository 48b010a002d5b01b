/*
 * Binds a list of TransactionModelNew records to RecyclerView rows and groups them under sticky
 * headers keyed by each record's view type. It sends row taps to the ItemActionCallback, to
 * ExpenseActivity, or to selection toggling in an ExpenseListFragment. onCreateViewHolder inflates
 * a TransactionHolder, whose constructor sets the visibility of per-row controls from the
 * callback's flags once per holder. onBindViewHolder then fills the trip block, amount, status
 * tag, bill thumbnail, action spinner, dispute icon and policy icon for each position. Policy
 * messages parsed during binding go into the shared policies field when the icon is tapped;
 * onDialogShow renders them, and dismissing the dialog clears them. The transactions list is held
 * by the same reference the caller passed in, so selection and action changes made here are
 * visible to the caller.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.EmployeeDetailActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.ExpensesActivity;
import com.melrodex.android.v2.activity.MultiImageActivity;
import com.melrodex.android.v2.activity.ReportActivity;
import com.melrodex.android.v2.fragments.ExpenseListFragment;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.PolicyModel;
import com.melrodex.models.TransactionListModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.ImageUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemActionCallback;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import ru.noties.markwon.Markwon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to CustomDialogBuilder as the DialogShowCallback for the policy dialog, and
 * onDialogShow reacts only to id 1212, the id that showPolicyDialog uses.
 */
public class TransactionAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderAdapter<RecyclerView.ViewHolder>,CustomDialogBuilder.DialogShowCallback{
    /**
     * Host activity, used for resources, the application object, inflation and starting
     * activities; the fragment constructor takes it from the fragment at construction time.
     */
    Activity activity;
    /**
     * Set only by the fragment constructor and null when built from an Activity; whether it is
     * null decides which branch of the default click path runs.
     */
    Fragment fragment;

    /**
     * Rows to show, held by reference; RecyclerView positions index directly into it, and each
     * element's selection flag and chosen action are written back into it.
     */
    ArrayList<TransactionModelNew> transactions;
    /**
     * Optional; when null, the holder constructor hides the comment, overflow and workflow views
     * and registers no long-click handler.
     */
    ItemActionCallback listener;

    /**
     * Filled identically by both constructors with the keys A, Partial and DE, each mapped to a
     * resolved color int.
     */
    HashMap<String,Integer> statusTextColors;
    /**
     * Looked up by transaction status when a multi-user row is bound, to tint the shared-user
     * badge.
     */
    HashMap<String,Integer> statusBackgroundColors;
    String tag = "AAExpenseAdapter";
    /**
     * Policy messages for the dialog being built: showPolicyDialog sets them, showPolicyMessages
     * reads them, and the dialog's dismiss button resets them to null.
     */
    ArrayList<PolicyModel> policies;
    /**
     * Builds the adapter for a plain Activity host and leaves fragment null; the status colors are
     * resolved once here from resources.
     */
    public TransactionAdapter2(Activity activity, ArrayList<TransactionModelNew> transactions, ItemActionCallback listener) {
        this.activity = activity;
        this.transactions = transactions;
        this.listener = listener;
        statusTextColors = new HashMap<>();
        statusBackgroundColors = new HashMap<>();
        statusTextColors.put("A", activity.getResources().getColor(R.color.status_success));
        statusTextColors.put("Partial", activity.getResources().getColor(R.color.status_pending));
        statusTextColors.put("DE", activity.getResources().getColor(R.color.color_red));
        statusBackgroundColors.put("A", activity.getResources().getColor(R.color.alert_green));
        statusBackgroundColors.put("Partial", activity.getResources().getColor(R.color.alert_orange));
        statusBackgroundColors.put("0", activity.getResources().getColor(R.color.alert_orange));

    }
    /**
     * Builds the adapter for a fragment host. The activity comes from the fragment, so the
     * fragment must already be attached, because its activity is used for the resource lookups
     * below.
     */
    public TransactionAdapter2(Fragment fragment, ArrayList<TransactionModelNew> transactions, ItemActionCallback listener) {
        this.activity = fragment.getActivity();
        this.fragment=fragment;
        this.transactions = transactions;
        this.listener = listener;
        statusTextColors = new HashMap<>();
        statusBackgroundColors = new HashMap<>();
        statusTextColors.put("A", activity.getResources().getColor(R.color.status_success));
        statusTextColors.put("Partial", activity.getResources().getColor(R.color.status_pending));
        statusTextColors.put("DE", activity.getResources().getColor(R.color.color_red));
        statusBackgroundColors.put("A", activity.getResources().getColor(R.color.alert_green));
        statusBackgroundColors.put("Partial", activity.getResources().getColor(R.color.alert_orange));
        statusBackgroundColors.put("0", activity.getResources().getColor(R.color.alert_orange));
    }

    /**
     * Row view holder that looks up every child view once and listens for its own clicks and long
     * clicks, so onClick dispatches on the id of the clicked view.
     */
    public class TransactionHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener
    {
        TextView merchantText;
        TextView descriptionText;
        TextView dateText;
        TextView amountText;
        TextView statusText;
        TextView walletText;
        ImageView transactionImage;
        CheckBox selectCheckBox;
        ImageView policyIcon;
        TextView mergedStatusText;
        ImageView commentIcon;
        ImageView overflowIcon;
        Spinner actionSpinner;
        TextView approvedAmountText;
        LinearLayout workflowLayout;
        ImageView disputeIcon;
        ImageView smartAuditIcon;
        RelativeLayout tripDeleteLayout;
        ImageView tripDeleteButton;
        TextView tripIdText, tripNameText;
        ImageView tripIdIcon;
        RelativeLayout tripIdLayout;
        LinearLayout detailsLayout;
        View dividerLine;
        ImageView sharedUserImage;
        TextView sharedUserCountText;
        RelativeLayout sharedUserLayout;
        LinearLayout tripIdContainer;
        TextView tripIdLabel;

        /**
         * Control visibility set here depends on callback flags read once, when the holder is
         * created. Recycled holders keep these values, because binding revisits only the checkbox
         * and the smart-audit icon.
         */
        public TransactionHolder(View itemView) {
            super(itemView);
            merchantText = (TextView) itemView.findViewById(R.id.text_merchant);
            descriptionText = (TextView) itemView.findViewById(R.id.text_description);
            dateText = (TextView) itemView.findViewById(R.id.text_date);
            amountText = (TextView) itemView.findViewById(R.id.text_amount);
            statusText = (TextView) itemView.findViewById(R.id.text_status);
            walletText = (TextView) itemView.findViewById(R.id.text_wallet);
            transactionImage = (ImageView) itemView.findViewById(R.id.image_transaction);
            selectCheckBox = (CheckBox) itemView.findViewById(R.id.checkbox_show_selected);
            LinearLayout noImageLayout = (LinearLayout) itemView.findViewById(R.id.ll_no_image);
            TextView transactionDateView = (TextView) itemView.findViewById(R.id.transactionDateOnCreatedTimeZone);
            policyIcon = (ImageView) itemView.findViewById(R.id.policy);
            mergedStatusText = (TextView) itemView.findViewById(R.id.textMergedOrMergeable);
            commentIcon = (ImageView) itemView.findViewById(R.id.iv_comment);
            overflowIcon = (ImageView) itemView.findViewById(R.id.iv_overflow);
            actionSpinner = (Spinner) itemView.findViewById(R.id.spinner_action);
            approvedAmountText = (TextView) itemView.findViewById(R.id.text_approved_amount);
            workflowLayout = (LinearLayout) itemView.findViewById(R.id.layout_workflow_action);
            disputeIcon = (ImageView) itemView.findViewById(R.id.image_dispute);
            smartAuditIcon = (ImageView) itemView.findViewById(R.id.image_smart_audit);
            tripDeleteLayout = (RelativeLayout) itemView.findViewById(R.id.tripDeleteLayout);
            tripDeleteButton = (ImageView) itemView.findViewById(R.id.tripDeleteBtn);
            tripIdText = (TextView) itemView.findViewById(R.id.tripIDTextView);
            tripNameText = (TextView) itemView.findViewById(R.id.tripNameTextView);
            tripIdIcon = (ImageView) itemView.findViewById(R.id.tripIDIcon);
            tripIdLayout = (RelativeLayout) itemView.findViewById(R.id.tripIdLayout);
            detailsLayout = (LinearLayout) itemView.findViewById(R.id.details_layout);
            dividerLine = (View) itemView.findViewById(R.id.divider_line);
            sharedUserImage = (ImageView) itemView.findViewById(R.id.sharedUser_imageview);
            sharedUserCountText = (TextView) itemView.findViewById(R.id.sharedUser_count_textview);
            sharedUserLayout = (RelativeLayout) itemView.findViewById(R.id.sharedUser_relativelayout);
            tripIdContainer = itemView.findViewById(R.id.liner_layout_trip_id);
            tripIdLabel = itemView.findViewById(R.id.text_trip_id);

            // When MelrodexUtils reports flex item 91 as hidden, the category text view is hidden
            // for this holder.
            if(MelrodexUtils.isFlexHidden("91"))
                walletText.setVisibility(View.GONE);
            else
                walletText.setVisibility(View.VISIBLE);
            // All three parts of the shared-user badge go to onClick, which sends them on to
            // onItemMenuClick.
            sharedUserLayout.setOnClickListener(this);
            sharedUserImage.setOnClickListener(this);
            sharedUserCountText.setOnClickListener(this);


            // Each callback flag controls one view: hasMoreItems the comment icon, isRefreshing
            // the overflow icon, isEditMode the checkbox and isAllSelected the workflow layout.
            // The overflow icon gets a click listener only when it is shown.
            if(listener!=null){
                if(listener.hasMoreItems())
                    commentIcon.setVisibility(View.VISIBLE);
                else
                    commentIcon.setVisibility(View.GONE);
                if(listener.isRefreshing()) {
                    overflowIcon.setVisibility(View.VISIBLE);
                    overflowIcon.setOnClickListener(this);
                } else
                    overflowIcon.setVisibility(View.GONE);
                if(listener.isEditMode())
                    selectCheckBox.setVisibility(View.VISIBLE);
                else
                    selectCheckBox.setVisibility(View.GONE);
                if(listener.isAllSelected())
                    workflowLayout.setVisibility(View.VISIBLE);
                else
                    workflowLayout.setVisibility(View.GONE);
                // The long press is wired only when a callback exists, because onLongClick calls
                // the callback directly.
                itemView.setOnLongClickListener(this);
            }else{
                commentIcon.setVisibility(View.GONE);
                overflowIcon.setVisibility(View.GONE);
                workflowLayout.setVisibility(View.GONE);
            }
            // The dispute icon's visibility is set per row in onBindViewHolder, so its listener is
            // attached here whatever the callback flags are.
            commentIcon.setOnClickListener(this);
            disputeIcon.setOnClickListener(this);
            if(fragment!=null){
            }
            // Taps on the row itself land in onClick; unless the root view's id matches one of the
            // listed cases, they take the default branch that opens the expense.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the row's position in the current layout, and that position
            // is used both as the index into transactions and as the value passed to the callback.
            int id = v.getId();
            int pos= getLayoutPosition();
            switch (id){
                // Taps on the expense item area are forwarded with any exception logged; the icon
                // cases below call the callback without a try block.
                case R.id.ll_expense_item:
                    try{
                    listener.onItemSwipe(pos, v);
                    }catch (Exception e){
                        Log.e(tag, Log.getStackTraceString(e));
                    }
                    break;
                case R.id.iv_comment:
                    listener.onItemSwipe(pos, v);
                    break;
                case R.id.iv_overflow:
                    listener.onItemSwipe(pos, v);
                    break;
                case R.id.image_dispute:
                    listener.onItemSwipe(pos, v);
                    break;
                // Taps on any part of the shared-user badge pass the row's txn id to
                // onItemMenuClick, along with the position and the tapped view.
                case R.id.sharedUser_relativelayout:
                case R.id.sharedUser_imageview:
                case R.id.sharedUser_count_textview:
                    listener.onItemMenuClick(pos, v, transactions.get(pos).getTxn_id());
                    break;
                default:
                    // open transactions
                    try{
                        // Hosts of type ExpensesActivity or EmployeeDetailActivity open
                        // ExpenseActivity with the row's user id and the admin flag set. Any other
                        // host with a fragment treats it as an ExpenseListFragment.
                        if(activity!=null && (activity instanceof ExpensesActivity ||activity instanceof EmployeeDetailActivity))
                        {
                            Intent intent = new Intent(activity, ExpenseActivity.class);
                            intent.putExtra("id", transactions.get(getLayoutPosition()).getTxn_id());
                            intent.putExtra("user_id", transactions.get(getLayoutPosition()).getUser());
                            intent.putExtra("admin",true);
                            activity.startActivity(intent);
                        }
                        else if (null!=fragment){
                            // A detached fragment cannot start anything, so the tap is ignored.
                            if(null==fragment.getActivity())
                                return;
                            // A null userId on the fragment takes the selection and open path
                            // below; a non-null one goes to the else branch, which opens the
                            // expense with that user id.
                            if(null==((ExpenseListFragment)fragment).userId) {
                                ((ExpenseListFragment) fragment).lastPosition = getLayoutPosition();
                                // In selection mode the first tap records an anchor position and
                                // toggles that row. Later taps toggle only rows whose wallet name
                                // equals the anchor's; a row from another wallet opens instead.
                                // Example: with the anchor in wallet X, tapping another X row
                                // toggles it, while tapping a Y row opens ExpenseActivity.
                                if(((ExpenseListFragment)fragment).selectionMode){
                                    if(((ExpenseListFragment)fragment).selectedPosition==-1){
                                        ((ExpenseListFragment)fragment).selectedPosition=getLayoutPosition();
                                        ((ExpenseListFragment)fragment).refreshSelectionState();
                                        if(transactions.get(getLayoutPosition()).isSelected()){
                                            transactions.get(getLayoutPosition()).setSelected(false);
                                        }else {
                                            transactions.get(getLayoutPosition()).setSelected(true);
                                        }
                                        // Rebinds every row so the checkboxes show the toggled
                                        // selected flag.
                                        notifyDataSetChanged();
                                    }else{
                                        // Wallet names are compared with equals, starting from the
                                        // anchor row's name.
                                        if(transactions.get(((ExpenseListFragment)fragment).selectedPosition).getWallet_name().equals(transactions.get(getLayoutPosition()).getWallet_name())){
                                            if(transactions.get(getLayoutPosition()).isSelected()){
                                                transactions.get(getLayoutPosition()).setSelected(false);
                                            }else {
                                                transactions.get(getLayoutPosition()).setSelected(true);
                                            }
                                            notifyDataSetChanged();
                                        }else{
                                            TransactionListModel item = transactions.get(getLayoutPosition());
                                            Intent intent = new Intent(fragment.getActivity(),ExpenseActivity.class);
                                            intent.putExtra("id", transactions.get(getLayoutPosition()).getTxn_id());
                                            // The admin flag is added only for expenses that the
                                            // model marks as admin type.
                                            if(item.isAdminTypeExpense()){
                                                intent.putExtra("admin",true);
                                            }
                                            // Request code 112 lets the fragment's
                                            // onActivityResult tell this return apart from others.
                                            fragment.startActivityForResult(intent, 112);
                                        }
                                    }
                                }
                                else {
                                    TransactionListModel item = transactions.get(getLayoutPosition());
                                    Intent intent = new Intent(fragment.getActivity(), ExpenseActivity.class);
                                    intent.putExtra("id", transactions.get(getLayoutPosition()).getTxn_id());
                                    if (item.isAdminTypeExpense()) {
                                        intent.putExtra("admin", true);
                                    }
                                        fragment.startActivityForResult(intent, 112);
                                }
                            }
                        else {
                                // Viewing another user's list: the fragment's userId is passed on
                                // and no admin flag is sent.
                                TransactionListModel item = transactions.get(getLayoutPosition());
                                Intent intent = new Intent(activity, ExpenseActivity.class);
                                intent.putExtra("user_id", ((ExpenseListFragment) fragment).userId);
                                intent.putExtra("id", transactions.get(getLayoutPosition()).getTxn_id());
                                activity.startActivity(intent);
                            }
                        }
                        else if(activity instanceof ExpensesActivity )
                        {
                            TransactionListModel item = transactions.get(getLayoutPosition());
                            Intent intent = new Intent(activity, ExpenseActivity.class);
                            intent.putExtra("user_id", item.getUser());
                            intent.putExtra("id", transactions.get(getLayoutPosition()).getTxn_id());
                            activity.startActivity(intent);
                        }
                    }catch (NullPointerException | IndexOutOfBoundsException e)
                    {
                        Log.e(tag, Log.getStackTraceString(e));
                    }
                    break;
            }
        }



        /**
         * Returns true so the long press is consumed and no click is delivered after it.
         */
        @Override
        public boolean onLongClick(View view) {
            int pos= getLayoutPosition();
            listener.onItemLongClick(pos, itemView);
            return true;
        }
    }

    /**
     * Rebuilds the dialog's body from the policies field, one inflated row per PolicyModel; type B
     * rows get the hard-block icon at the start. When policies is null the layout is just emptied.
     */
    private void showPolicyMessages(LinearLayout viewPolicyLayout) {
        viewPolicyLayout.removeAllViews();
        if(policies!=null){
            for(int i=0;i<policies.size();i++) {
                // Inflated with a null parent, so the row root's XML layout params are not applied
                // before addView.
                View popup = activity.getLayoutInflater().inflate(R.layout.aa_item_policy_message, null);
                PolicyModel policy = policies.get(i);
                TextView textView = (TextView) popup.findViewById(R.id.text);
                textView.setText(policy.getMessage());
                if(policy.getType().equals("B"))
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.aa_icon_policy_hard_block_16,0,0,0);
                viewPolicyLayout.addView(popup);
            }
        }
    }

    /**
     * Starts the travel app's MainActivity by explicit package and class name and passes the trip
     * URL as trip_url. If the app is not installed, DashBoardActivity's not-downloaded dialog is
     * shown instead. An ActivityNotFoundException is swallowed, so the tap then does nothing.
     */
    private void openTripInTravelApp(Activity activity, String url) {
        DashBoardActivity dashBoardActivity = new DashBoardActivity();
        if(dashBoardActivity.isAppInstalled(activity,"com.melrodex.v2.travel")) {
            try {
                Intent intent = new Intent();
                intent.setClassName("com.melrodex.v2.travel", "com.melrodex.v2.travel.MainActivity");
                intent.setAction("com.melrodex.v2.travel.MainActivity");
                intent.putExtra("trip_url", url);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {

            }

        } else {
            dashBoardActivity.showTravelAppNotDownloadedDialog(this.activity);
        }
    }


    /**
     * Every view type gets a TransactionHolder inflated from the same layout; attachToRoot is
     * false because RecyclerView attaches rows itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (new TransactionHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.aa_item_layout_transaction, parent, false)));
    }

    /**
     * For TransactionHolder rows, fills the shared-user badge, trip block, merge label, merchant,
     * amount, description, status tag, thumbnail, category, date, selection, action spinner,
     * policy icon and dispute icon, in that order. Dummy trip cells stop after the trip block.
     * Listeners created here capture this bind's position. Other holders get the travel-request
     * label and, in a ReportActivity, the TRF id.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof TransactionHolder) {

            TransactionHolder holder = (TransactionHolder) viewHolder;
            final TransactionModelNew transaction = transactions.get(position);
            // Set visible first; the multi-user check below decides the final visibility.
            holder.sharedUserLayout.setVisibility(View.VISIBLE);
            // The trip id row shows only for a non-empty trip id, and is hidden again for recycled
            // holders whose new row has none.
            if(!TextUtils.isEmpty(transaction.getTrip_id())) {
                holder.tripIdContainer.setVisibility(View.VISIBLE);
                holder.tripIdLabel.setText(transaction.getTrip_id());
            } else {
                holder.tripIdContainer.setVisibility(View.GONE);
            }
            // The badge needs both the multi_user flag and a non-empty shared-user list; the
            // number shown comes from getSharedUserCount, not from the list size.
            if(transaction.isMulti_user() && transaction.getSharedExpenseUserModels().size() !=0){
                holder.sharedUserLayout.setVisibility(View.VISIBLE);
                // statusBackgroundColors has entries only for "A", "Partial" and "0". Other
                // statuses get no background drawable.
                Integer statusColor = statusBackgroundColors.get(transaction.getStatus());
                holder.sharedUserCountText.setText(transaction.getSharedUserCount()+"");
                if (statusColor != null) {
                    // Both gradient stops use the same color, so the badge is a flat pill with a
                    // 40 px corner radius and a 2 px stroke in that color.
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {statusColor,statusColor});
                    gradientDrawable.setCornerRadius(40F);
                    gradientDrawable.setStroke(2,statusColor);
                    holder.sharedUserLayout.setBackground(gradientDrawable);
                } else {
                    // Clearing the background matters for recycled holders that an earlier row
                    // tinted.
                    holder.sharedUserLayout.setBackground(null);
                }
            } else {
                holder.sharedUserLayout.setVisibility(View.GONE);
            }
            // A cell index type of 0 shows the trip delete area, and any other value hides it.
            if(transaction.getCellIndexTrype()==0)
                holder.tripDeleteLayout.setVisibility(View.VISIBLE);
            else
                holder.tripDeleteLayout.setVisibility(View.GONE);

            // The delete button starts hidden. It shows only if some entry in
            // reported_trip_details has a trip_id equal to this row's trip id. An entry that fails
            // to parse, or lacks trip_id, is skipped and the loop goes on.
            holder.tripDeleteButton.setVisibility(View.GONE);
            JSONArray reported_trips_details = transaction.getReported_trip_details();
            if(reported_trips_details!=null){
                for(int i=0;i<reported_trips_details.length();i++){
                    try {
                        JSONObject report_details = reported_trips_details.getJSONObject(i);
                        if(report_details.getString("trip_id").equals(transaction.getTripId())){
                            holder.tripDeleteButton.setVisibility(View.VISIBLE);
                            break;
                        }
                    } catch (JSONException e){

                    }
                }
            }
            // Each bind attaches a new lambda that captures this bind's position and holder. The
            // dialog's Yes handler receives both, and the No handler receives only the adapter.
            holder.tripDeleteButton.setOnClickListener(v->{
                AlertDialog tripDeleteDialog= new AlertDialog.Builder(activity)
                        .setTitle("Remove Trip")
                        .setMessage("Are you sure you want to remove the trip named "+transaction.getTripId()+
                                " from the report?")
                        .setPositiveButton("Yes",new DeleteTripListener(this,position,holder))
                        .setNegativeButton("No",new TripDeleteCancelListener(this))
                        .create();
                tripDeleteDialog.show();
            });
            if(transaction.getTripId()!=null){
                holder.tripIdText.setText(transaction.getTripId());
            }
            // Singular wording for 0 and 1 and plural otherwise: a count of 0 gives "0 Expense"
            // and a count of 3 gives "3 Expenses".
            String numberOfExpenseText = "";
            int numOfExp =transaction.getCountTripsExpense();
            if (numOfExp == 0 || numOfExp == 1){
                numberOfExpenseText = " Expense";
            } else {
                numberOfExpenseText = " Expenses";
            }
            holder.tripNameText.setText(""+transaction.getCountTripsExpense()+numberOfExpenseText);
            // All three trip views open the same URL. Concatenating with "" turns a null URL into
            // the text "null", so null is never passed on.
            holder.tripIdLayout.setOnClickListener(v -> {
                openTripInTravelApp(activity, "" +transaction.getTripUrl());

            });
            holder.tripIdIcon.setOnClickListener(v -> {
                openTripInTravelApp(activity, "" +transaction.getTripUrl());

            });
            holder.tripIdText.setOnClickListener(v -> {
                openTripInTravelApp(activity, "" +transaction.getTripUrl());

            });

            // Divider and details are reset to visible first because holders are recycled. A dummy
            // trip cell then hides them and returns, so none of the fields below are filled for
            // it.
            holder.dividerLine.setVisibility(View.VISIBLE);
            holder.detailsLayout.setVisibility(View.VISIBLE);
            if(transaction.isDummyTripCell()){
                holder.dividerLine.setVisibility(View.GONE);
                holder.detailsLayout.setVisibility(View.GONE);
                return;
            }

            // When both flags are set, the merged label and icon win over the mergeable ones.
            if (transaction.isMergeable() || transaction.isMerged()) {
                holder.mergedStatusText.setVisibility(View.VISIBLE);
                if (transaction.isMerged()) {
                    holder.mergedStatusText.setText(activity.getString(R.string.exp_merged_status));
                    holder.mergedStatusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.aa_merged, 0);
                }
                else {
                    holder.mergedStatusText.setText(activity.getString(R.string.exp_mergeable_status));
                    holder.mergedStatusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.aa_mergeable, 0);
                }
            } else {
                holder.mergedStatusText.setVisibility(View.GONE);
            }

            // Tapping the merge label goes to onItemSwipe with the position captured at bind time.
            holder.mergedStatusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemSwipe(position, v);
                }
            });

            // ExpensesActivity rows show the user name in the merchant slot. Elsewhere the payee
            // is shown, falling back to the name of the expense type parsed from txn_type when the
            // payee is null or empty.
            if (activity instanceof ExpensesActivity) {
                holder.merchantText.setText(transaction.getUser_name());
            }
            else {
                String merchant = (transaction.getPayee_merchant() != null) ? transaction.getPayee_merchant() : "";
                if (merchant.isEmpty()) {
                    ExpenseType type = ExpenseType.getTypeFromJSON(transaction.getTxn_type());
                    merchant = type.getName();
                    holder.merchantText.setText((merchant == null) ? "" : merchant);
                }
                else {
                    holder.merchantText.setText(merchant);
                }
            }

            // When more than one currency is flagged default, the last one wins, because the loop
            // does not break.
            MelrodexApplication app = (MelrodexApplication) activity.getApplication();
            ArrayList<CurrencyModel> currencies = app.getAllCurrencies();
            CurrencyModel defaultCurrency = null;
            for (CurrencyModel c : currencies) {
                if (c.isDefaultCurrency()) {
                    defaultCurrency = c;
                }
            }
            // The row's currency code selects the matching CurrencyModel. When a default exists
            // and its alpha code differs, the text is the default label with amount, then the
            // row's label with currency_amount in parentheses. Example: default EUR and row USD
            // gives EUR-label amount (USD-label currency_amount). A matching code, or no default,
            // shows only the currency amount, and no match leaves the text empty.
            String amountText = "";
            for (CurrencyModel currency : currencies) {
                if (defaultCurrency != null) {
                    if (currency.getCode().equals(transaction.getCurrency())) {
                        if (!defaultCurrency.getAlphaCode().equals(currency.getAlphaCode())) {
                            amountText = CurrencyModel.getCurrencyText(activity, defaultCurrency.getAlphaCode()) + " " + transaction.getAmount();
                            amountText += " (" + CurrencyModel.getCurrencyText(activity, currency.getAlphaCode()) + " " + transaction.getCurrency_amount() + ")";
                        }
                        else {
                            amountText = CurrencyModel.getCurrencyText(activity, currency.getAlphaCode()) + " " + transaction.getCurrency_amount();
                        }
                        break;
                    }
                }
                else {
                    if (currency.getCode().equals(transaction.getCurrency())) {
                        amountText = CurrencyModel.getCurrencyText(activity, currency.getAlphaCode()) + " " + transaction.getCurrency_amount();
                        break;
                    }
                }
            }
            holder.amountText.setText(amountText);

            // ExpensesActivity shows the payee here because the user name took the merchant slot.
            // Otherwise the description is rendered as Markdown through Markwon, or cleared when
            // it is null.
            if(activity != null && activity instanceof ExpensesActivity){
                holder.descriptionText.setText(transaction.getPayee_merchant());
            }
            else if(transaction.getDescription() != null)   {
                Markwon.setMarkdown(holder.descriptionText, transaction.getDescription());
            } else {
                holder.descriptionText.setText("");
            }


            // status text
            String text = "";
            String color = "";
            // approval_status is a JSON string with name and color_code. Any parse failure leaves
            // both empty, and applyTagStyle still runs with those empty values.
            try {
                JSONObject statusObject = new JSONObject(transaction.getApproval_status());
                text = statusObject.getString("name");
                color = MelrodexUtils.jsonStringOrNull(statusObject, "color_code");
            } catch (Exception e) {
            }
            UiUtils.applyTagStyle(activity, holder.statusText, text, color);
            // Applied after the tag style, so the final status text color is white whatever the
            // style call set.
            holder.statusText.setTextColor(activity.getResources().getColor(R.color.white));


            // set image
            if(transaction.getBill_urls() != null){
                // bill_urls is a JSON array string, and only its first URL is loaded, as a 70x70
                // thumbnail. An empty or unparseable array, or a null value, shows the attachment
                // placeholder drawable instead.
                try {
                    JSONArray urlArray = new JSONArray(transaction.getBill_urls());
                    if(urlArray.length() > 0)
                        ImageUtils.loadResizedImage(activity, urlArray.getString(0), holder.transactionImage, 70, 70, R.drawable.aa_expense_attachment_thumbnail);
                    else
                        ImageUtils.loadResourceImage(activity, R.drawable.aa_expense_attachment_thumbnail, holder.transactionImage);
                } catch (JSONException e) {
                    ImageUtils.loadResourceImage(activity, R.drawable.aa_expense_attachment_thumbnail, holder.transactionImage);
                }
            } else {
                ImageUtils.loadResourceImage(activity, R.drawable.aa_expense_attachment_thumbnail, holder.transactionImage);
            }
            // category text
            String category =transaction.getCategoryText(activity);
            // The category text is shown only when getCategory is non-null and the computed text
            // is non-empty; otherwise the view is cleared for recycled holders.
            if(transaction.getCategory() != null && !category.isEmpty()){
                holder.walletText.setText(category);
            } else {
                holder.walletText.setText("");
            }

            // date
            String date = (transaction.getTxn_date() != null) ? DateUtils.formatDateString(transaction.getTxn_date(), "yyyy-MM-dd HH:mm:ss", "d MMM yyyy, h:mm a") : "";
            // A null txn_date gives an empty date; otherwise the stored "yyyy-MM-dd HH:mm:ss" text
            // is reformatted as "d MMM yyyy, h:mm a".
            holder.dateText.setText(date);

            // Tapping the thumbnail reloads it and opens MultiImageActivity with the whole URL
            // array. It uses a shared-element transition named by transition_expense_bill. An
            // empty or unparseable array opens nothing.
            holder.transactionImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String strTransName = activity.getString(R.string.transition_expense_bill);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, strTransName);
                    if(transaction.getBill_urls() != null){
                        JSONArray urlArray;
                        try {
                            urlArray = new JSONArray(transaction.getBill_urls());
                            if(urlArray.length() > 0){
                                ImageUtils.loadResizedImage(activity, urlArray.getString(0), holder.transactionImage, 70, 70, R.drawable.aa_expense_attachment_thumbnail);
                                Intent i = new Intent(activity, MultiImageActivity.class);
                                i.putExtra("images", urlArray.toString());
                                ContextCompat.startActivity(activity, i, options.toBundle());
                            } else
                                ImageUtils.loadResourceImage(activity, R.drawable.aa_expense_attachment_thumbnail, holder.transactionImage);
                        } catch (JSONException e) {
                        }
                    }
                }
            });

            // select checkbox
            holder.selectCheckBox.setChecked(transaction.isSelected());
            // The checkbox flips the model's selected flag itself, then reports the tap through
            // onItemSwipe with the bind-time position.
            holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transaction.setSelected(!transaction.isSelected());
                    holder.selectCheckBox.setChecked(transaction.isSelected());
                    if (listener != null)
                        listener.onItemSwipe(position, v);
                }
            });

            // The per-row result from isItemSelected overrides the edit-mode visibility set in the
            // holder constructor.
            if (listener != null) {
                if (listener.isItemSelected(position)) {
                    holder.selectCheckBox.setVisibility(View.VISIBLE);
                    holder.selectCheckBox.setChecked(transaction.isSelected());
                }else
                    holder.selectCheckBox.setVisibility(View.GONE);

                // When isAllSelected is true, the callback receives this position's
                // approved-amount view through onItemTap. An expanded row likewise passes the
                // smart-audit icon.
                if (listener.isAllSelected()) {
                    listener.onItemTap(position, holder.approvedAmountText);
                }

                if (listener.isItemExpanded(position)){
                    holder.smartAuditIcon.setVisibility(View.VISIBLE);
                    listener.onItemTap(position, holder.smartAuditIcon);
                } else
                    holder.smartAuditIcon.setVisibility(View.GONE);
            }

            // workflow actions
            if (transaction.getActions() != null) {
                // A new SpinnerStringAdapter is created on each bind. An empty action list hides
                // the spinner with INVISIBLE, so its space stays in the layout.
                if (transaction.getActions().size() > 0) {
                    holder.actionSpinner.setVisibility(View.VISIBLE);
                    SpinnerStringAdapter adapter = new SpinnerStringAdapter(activity, transaction.getActions());
                    holder.actionSpinner.setAdapter(adapter);
                } else {
                    holder.actionSpinner.setVisibility(View.INVISIBLE);
                }

                // Choosing position 0 clears the stored action but leaves actionPos unchanged. Any
                // later position stores both the selected string and its index in the shared list.
                holder.actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        if (pos > 0) {
                            transactions.get(position).setAction((String)holder.actionSpinner.getSelectedItem());
                            transactions.get(position).setActionPos(pos);
                        }
                        else if (pos == 0) {
                            transactions.get(position).setAction(null);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Restores the saved index after the listener is attached; setSelection can
                // trigger onItemSelected, which then writes the same values back.
                holder.actionSpinner.setSelection(transactions.get(position).getActionPos());
            }
            else {
                holder.actionSpinner.setVisibility(View.INVISIBLE);
            }

            // Show all policy messages
            final ArrayList<PolicyModel> policyList = new ArrayList<>();
            if (transaction.getPolicyError()!= null) {
                try {
                    JSONArray policyJsonArray = new JSONArray(transaction.getPolicyError());
                    for (int i = 0; i < policyJsonArray.length(); i++) {
                        JSONObject policyObject = policyJsonArray.getJSONObject(i);
                        // Only the first key of each array entry is read, and any other keys in
                        // the same entry are ignored.
                        JSONObject batchOperationsObject = policyObject.getJSONObject(String.valueOf(policyObject.keys().next()));
                        Iterator<String> keys = batchOperationsObject.keys();
                        while (keys.hasNext()) {
                            JSONObject opsJsonObj = batchOperationsObject.getJSONObject(keys.next());
                            String message = MelrodexUtils.jsonStringOrNull(opsJsonObj, "msg");
                            if (message != null) {
                                PolicyModel policy = new PolicyModel();
                                policy.setMessage(message);
                                String notification = MelrodexUtils.jsonStringOrNull(opsJsonObj, "notification");
                                if (notification != null && notification.equalsIgnoreCase("B"))
                                    policy.setType("B");
                                else
                                    policy.setType("W");
                                policyList.add(policy);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (transaction.getPolicyReportLevel() != null) {

                try {
                    JSONArray policyJsonArray = new JSONArray(transaction.getPolicyReportLevel());
                    for (int i = 0; i < policyJsonArray.length(); i++) {
                        JSONObject policyObject = policyJsonArray.getJSONObject(i);
                        JSONObject batchOperationsObject = policyObject.getJSONObject(String.valueOf(policyObject.keys().next()));
                        Iterator<String> keys = batchOperationsObject.keys();
                        while (keys.hasNext()) {
                            JSONObject opsJsonObj = batchOperationsObject.getJSONObject(keys.next());
                            String message = MelrodexUtils.jsonStringOrNull(opsJsonObj, "msg");
                            if (message != null) {

                                PolicyModel policy = new PolicyModel();
                                policy.setMessage(message);
                                String notification = MelrodexUtils.jsonStringOrNull(opsJsonObj, "notification");
                                if (notification != null && notification.equalsIgnoreCase("B"))
                                    policy.setType("B");
                                else
                                    policy.setType("W");
                                policyList.add(policy);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            // The icon shows when at least one message was found, and its listener captures this
            // row's own list.
            if (policyList.size() == 0)
                holder.policyIcon.setVisibility(View.GONE);
            else {
                holder.policyIcon.setVisibility(View.VISIBLE);
                holder.policyIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPolicyDialog(policyList);
                    }
                });
            }
            String dispute = transaction.getDispute();
            // The dispute icon shows unless the dispute's status is "1"; a null value or an empty
            // object "{}" hides it.
            if (dispute != null && !dispute.equals("{}")) {
                try {
                    JSONObject disputeObject =  new JSONObject(dispute);
                    MelrodexUtils.jsonStringOrNull(disputeObject, "display_status");
                    boolean isResolved = "1".equals(MelrodexUtils.jsonStringOrNull(disputeObject, "status"));
                    if (!isResolved)
                        holder.disputeIcon.setVisibility(View.VISIBLE);
                    else holder.disputeIcon.setVisibility(View.GONE);
                } catch (JSONException e) {

                }
            } else {
                holder.disputeIcon.setVisibility(View.GONE);
            }
        }
        else {
            MelrodexUtils.getFlexText("3",this.activity.getString(R.string.title_module_travel));
            // Holders that are not TransactionHolder are cast to the holder type of
            // ReportTravelRequestAdapter. The label uses flex text 3, with the travel module title
            // as the fallback.
            ReportTravelRequestAdapter.ReportTravelRequestHolder holder = (ReportTravelRequestAdapter.ReportTravelRequestHolder) viewHolder;
            holder.labelView.setText(MelrodexUtils.getFlexText("3",this.activity.getString(R.string.title_module_travel)));

            if(activity instanceof ReportActivity) {
                // In a ReportActivity the value shows the report's TRF id through the text_trf_id
                // format, or stays empty when there is none.
                String trfId = ((ReportActivity)activity).reportDetail.getTrf_id();
                holder.valueView.setText((trfId != null) ? this.activity.getString(R.string.text_trf_id, MelrodexUtils.getFlexText("3", this.activity.getString(R.string.title_module_travel)), trfId) : "");
            }
        }

    }

    /**
     * Stores the list in the policies field before building the dialog, so that onDialogShow can
     * render it. More than one policy picks text_policy_title_plural: 3 policies passes count 3. A
     * single policy uses the singular string. A NullPointerException is swallowed, so a null list
     * shows nothing.
     */
    public void showPolicyDialog(ArrayList<PolicyModel> policies) {
        try {
            this.policies = policies;
            String module_expense = MelrodexUtils.getFlexText("1", activity.getString(R.string.title_module_expense));
            String title = (policies.size() > 1) ? activity.getString(R.string.text_policy_title_plural, policies.size(), module_expense) : activity.getString(R.string.text_policy_title_singular, policies.size(), module_expense);
            new CustomDialogBuilder(activity, this, 1212, title, null, R.layout.layout_policy, activity.getString(R.string.action_dismiss));
        } catch (NullPointerException e) {}
    }

    /**
     * Id 1212 marks the policy dialog. The positive button's listener is replaced so that it
     * clears policies before dismissing.
     */
    @Override
    public void onDialogShow(AlertDialog alert, View v, int id) {
        if (id == 1212){
            LinearLayout viewPolicyLayout = (LinearLayout) v.findViewById(R.id.view_policy_layout);
            showPolicyMessages(viewPolicyLayout);
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    policies = null;
                    alert.dismiss();
                }
            });
        }
    }

    /**
     * One row per list element, headers excluded, since headers come from the sticky header
     * adapter calls below.
     */
    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * In a ReportActivity the model's view type is returned, which also drives the header
     * grouping; elsewhere the position itself is returned. Either way onCreateViewHolder builds a
     * TransactionHolder.
     */
    @Override
    public int getItemViewType(int position) {

        if(activity instanceof ReportActivity) {
            return transactions.get(position).getViewTrype();
        }
        return position;
    }

    /**
     * Inflates the sticky header layout, which has a single title text view.
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_sticky_expense_header, parent, false);
        return new HeaderHolder(view);
    }

    // header title by view type: 0 report, 1 TRF, 2 daily allowance, higher values are trips
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        HeaderHolder headerHolder = (HeaderHolder) viewHolder;
        if(this.transactions.get(position).getViewTrype() == 0){
            headerHolder.headerText.setText(MelrodexUtils.getFlexText("27", "Report Expenses"));
        } else if(this.transactions.get(position).getViewTrype() == 1){
            headerHolder.headerText.setText(MelrodexUtils.getFlexText("117", "TRF Expenses"));
        } else if(this.transactions.get(position).getViewTrype() == 2){
            headerHolder.headerText.setText("Daily Allowance Expenses");
        } else {
            // Trip numbering starts at 1: view type 3 gives "Trip 1  Expense(s)" and type 5 gives
            // "Trip 3  Expense(s)".
            int versionType = this.transactions.get(position).getViewTrype() - 2;
            headerHolder.headerText.setText("Trip "+versionType+"  Expense(s)");
        }
    }

    /**
     * Rows with the same view type share one sticky header. An out-of-range index, or any other
     * exception, maps to header id 0, the same id as report expenses.
     */
    @Override
    public long getHeaderId(int i) {
        try{
            return this.transactions.get(i).getViewTrype();
        }catch (Exception e){
            return 0;
        }

    }

    /**
     * Holder for the sticky header; it keeps only the title view that onBindHeaderViewHolder
     * fills.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {

        TextView headerText;


        public HeaderHolder(View itemView) {

            super(itemView);

            headerText = (TextView)itemView.findViewById(R.id.text_header);
        }
    }
}
