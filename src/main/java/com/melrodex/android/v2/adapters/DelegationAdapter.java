/*
 * Binds a list of delegation records into rows with sticky section headers. RecyclerView asks this
 * adapter for the row count, then creates and binds each row from the shared delegations list by
 * index. Header grouping comes from each record's type. Each row shows user, dates, reason and
 * role, plus a switch or an expired marker that depends on the record's dates. Overflow and switch
 * taps are passed to a DelegationActionListener together with the row position.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.DelegationModel;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.MelrodexUtils;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.util.ArrayList;

public class DelegationAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    Context context;

    ArrayList<DelegationModel> delegations;

    /**
     * Only the value 0 is checked: in that mode the user name is wrapped in the delegator text
     * resource, and any other value shows the bare name. The field stays 0 until setViewMode is
     * called.
     */
    int viewMode;

    DelegationActionListener clickListener;

    public DelegationAdapter(Context context, DelegationActionListener clickListener, ArrayList<DelegationModel> delegations) {
        this.context = context;
        this.delegations = delegations;
        this.clickListener = clickListener;
    }

    @Override
    public DelegationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_delegation_items, parent, false);
        DelegationViewHolder vh = new DelegationViewHolder(itemView);
        return vh;
    }


    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView only hands a recycled holder back
        // to the same position. onCreateViewHolder ignores the type and always inflates the same
        // layout.
        return position;
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so outside changes to it change the count seen here.
        return delegations.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        DelegationViewHolder vh = (DelegationViewHolder) holder;

        DelegationModel dm = delegations.get(position);

        String delegatedUser = dm.getUserName();
        // The check reads viewMode at bind time, so calling setViewMode only affects rows bound
        // after the call.
        if (viewMode == 0)
            delegatedUser = context.getString(R.string.text_delegator_with_var, delegatedUser);
        vh.userNameText.setText(delegatedUser);

        // There is no else branch, so a row with a null delegated-on date keeps whatever text its
        // holder showed before.
        if (dm.getDeligatedOn() != null) {
            vh.assignedOnText.setText(context.getString(R.string.text_assigned_on_with_var, DateUtils.reformatDate(dm.getDeligatedOn(), "yyyy-MM-dd", "d MMM yyyy")));
        }
        String reason = "";
        // Null and empty reasons both become "", which clears text left over from a recycled
        // holder.
        reason = (dm.getReason() != null && !dm.getReason().isEmpty()) ? dm.getReason() : "";
        vh.reasonText.setText(reason);

        String fromDate = "";

        // The range is shown only when both ends exist; if either is null, the text is cleared
        // rather than showing half a range.
        if (dm.getFromDate() != null && dm.getToDate() != null)
            fromDate = DateUtils.reformatDate(dm.getFromDate(), "yyyy-MM-dd", "d MMM yyyy")+" to "+DateUtils.reformatDate(dm.getToDate(), "yyyy-MM-dd", "d MMM yyyy");
        vh.fromDateText.setText(fromDate);

        String role = "";
        // A null role hides the view; setText still runs so hidden text does not carry over.
        if (dm.getRole() != null) {
            role = dm.getRole();
            vh.roleText.setVisibility(View.VISIBLE);
        } else {
            vh.roleText.setVisibility(View.GONE);
        }
        vh.roleText.setText(role);

        // Only rows with isDelegator 0 show the switch. Delegator rows hide it and the
        // expiredView.
        if (dm.getIsDelegator() == 0) {
            vh.switchView.setVisibility(View.VISIBLE);
            vh.expiredView.setVisibility(View.GONE);
            //active
            if (dm.isSwitchEnabled()) {
                vh.switchView.setEnabled(true);
            } else {
                // Both ends of the delegation are turned into day counts relative to today, using
                // the same pattern the range text reads.
                int elapsedDaysFromToDate = MelrodexUtils.daysFromToday(MelrodexUtils.parseDateToMillisSafe(dm.getToDate(), "yyyy-MM-dd"));
                int elapsedDaysFromFromDate = MelrodexUtils.daysFromToday(MelrodexUtils.parseDateToMillisSafe(dm.getFromDate(), "yyyy-MM-dd"));

                // Both counts zero or above disable the switch, and both below zero replace the
                // switch with the expired view. With one count of each sign, the switch stays
                // visible and keeps the enabled state this holder already had.
                if (elapsedDaysFromToDate >= 0 && elapsedDaysFromFromDate >= 0) {
                    vh.switchView.setEnabled(false);
                } else if (elapsedDaysFromToDate < 0 && elapsedDaysFromFromDate < 0) {
                    vh.switchView.setVisibility(View.GONE);
                    //expired, make visible
                    vh.expiredView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            vh.switchView.setVisibility(View.GONE);
            vh.expiredView.setVisibility(View.GONE);
        }
    }


    // Sticky header id: delegations of the same type share a header.
    @Override
    public long getHeaderId(int position) {
        return delegations.get(position).getType();
    }

    // Creates the sticky header view holder.
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.aa_sticky_expense_header, parent, false);
        return new DelegationHeaderViewHolder(view);
    }

    // Binds the sticky header title for the given position.
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder e0, int position) {
        DelegationHeaderViewHolder vh = (DelegationHeaderViewHolder) e0;

        // The title comes from the row the header is bound for, so a header shows that row's
        // getTypeDelegated text.
        vh.headerText.setText(delegations.get(position).getTypeDelegated());

    }


    /**
     * Caches the row's child views once per inflated layout, so binding only sets values on them.
     */
    public class DelegationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView userNameText;
        TextView assignedOnText;
        TextView fromDateText;
        TextView roleText;
        TextView reasonText;
        View switchView;
        ImageView overflowIcon;
        View expiredView;

        public DelegationViewHolder(View itemView) {
            super(itemView);

            userNameText = itemView.findViewById(R.id.userName);
            assignedOnText = itemView.findViewById(R.id.text_assignedOn);
            fromDateText = itemView.findViewById(R.id.text_from);
            roleText = itemView.findViewById(R.id.text_role);
            reasonText = itemView.findViewById(R.id.text_reason);
            switchView = itemView.findViewById(R.id.button_switch);
            overflowIcon = itemView.findViewById(R.id.iv_overflow);
            expiredView = itemView.findViewById(R.id.layout_expired);

            // The overflow icon and the switch both route to the same onClick, so the listener
            // tells them apart by the view it receives.
            overflowIcon.setOnClickListener(this);
            switchView.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            int position = getLayoutPosition();
            // A missing listener makes taps do nothing; otherwise the position passed indexes the
            // same delegations list the rows were bound from.
            if (clickListener != null)
                clickListener.onItemActionClick(v, position);
        }
    }

    public class DelegationHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        public DelegationHeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.text_header);
        }

    }

    /**
     * A single callback serves every row action; implementers switch on the clicked view's id.
     */
    public interface DelegationActionListener {
        void onItemActionClick(View v, int position);
    }
}
