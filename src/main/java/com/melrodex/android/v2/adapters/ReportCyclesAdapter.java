/*
 * Shows a report's approval workflow as one row per cycle, headed by the cycle number. Each row
 * fills its container with one inflated view per state, showing the role, the state label, the
 * user and, where present, the approved amount. The last state of the last cycle is shown as
 * "Pending" while the host ReportSummaryActivity's summary is not completed. The host activity
 * must be a ReportSummaryActivity for that check.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ReportSummaryActivity;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ReportSummaryWorkFlowModel;

import java.util.ArrayList;

public class ReportCyclesAdapter extends RecyclerView.Adapter {

    Activity activity;
    ArrayList<ReportSummaryWorkFlowModel.Cycle> cycles;

    public ReportCyclesAdapter(Activity activity, ArrayList<ReportSummaryWorkFlowModel.Cycle> cycles) {
        this.activity = activity;
        this.cycles = cycles;
    }

    public class CycleViewHolder extends RecyclerView.ViewHolder {

        TextView heading;
        LinearLayout statesContainer;

        public CycleViewHolder(View itemView) {
            super(itemView);
            heading = itemView.findViewById(R.id.cycle_heading);
            statesContainer = itemView.findViewById(R.id.ll_state);
        }
    }

    public CycleViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_cycle, parent, false);
        return new CycleViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return cycles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the same position.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final CycleViewHolder holder = (CycleViewHolder) viewHolder;
        // position + 1 numbers the cycles from 1, so the first row reads as cycle 1.
        String heading = activity.getString(R.string.text_workflow_cycle, position + 1);
        holder.heading.setText(heading);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Clears the state views left from an earlier bind; without this, rebinding the same row
        // would add its states again.
        holder.statesContainer.removeAllViews();
        for (int i = 0; i < cycles.get(position).getStates().size(); i++) {
            ReportSummaryWorkFlowModel.Cycle.StateModel model = cycles.get(position).getStates().get(i);
            // Inflated with a null parent, so the layout parameters on the XML root are not
            // applied, and addView below gives the view default parameters.
            View v = layoutInflater.inflate(R.layout.item_report_state, null);
            TextView roleText = (TextView) v.findViewById(R.id.text_actor);
            TextView nameText = (TextView) v.findViewById(R.id.text_name);
            TextView requestedText = (TextView) v.findViewById(R.id.state);
            TextView amountText = (TextView) v.findViewById(R.id.amount);
            // Matches only the last state of the last cycle while the summary is not completed.
            // With two cycles and three states in the second, that is position 1 and i 2. Its role
            // is requester if it is the cycle's only state, otherwise actor, and no amount is set.
            // States with a null model or a null amount skip both branches, so their role and
            // state labels keep the layout's defaults.
            if (position == cycles.size() - 1 && i == cycles.get(position).getStates().size() - 1 && !((ReportSummaryActivity) activity).summary.isCompleted()) {
                roleText.setText(activity.getString(i == 0 ? R.string.label_requester : R.string.label_actor));
                requestedText.setText("Pending");
            } else if (model != null && model.getTotalApprovedAmount() != null) {
                // The amount is parsed as a double and shown with two decimals after the currency
                // text, for example "1500" gives "1500.00". A non-numeric value throws
                // NumberFormatException. The decimal separator follows the default locale.
                String amount = CurrencyModel.getDefaultCurrencyText(activity) + " " + String.format("%.2f", Double.parseDouble(model.getTotalApprovedAmount()));
                amountText.setText(amount);
                // These role and state labels are fixed English strings, while the pending branch
                // reads its role from string resources.
                String role = i == 0 ? "Requester" : "Actor";
                String state = i == 0 ? "Requested Amount" : "Approved Amount";
                roleText.setText(role);
                requestedText.setText(state);
            }
            // The user name is set for every non-null state, the pending one included.
            if (model != null) {
                nameText.setText(model.getUser());
            }
            holder.statesContainer.addView(v);
        }
    }
}
