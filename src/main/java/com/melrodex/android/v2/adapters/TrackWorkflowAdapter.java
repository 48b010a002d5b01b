/*
 * Shows workflow histories in a RecyclerView, one card per workflow, each listing its states as a
 * vertical chain of status views. The first card is the current workflow and is always open. The
 * others are numbered cycles that start collapsed and open or close through their expand icon.
 * Each bind clears the card's container and rebuilds every state view from the workflow's cycles,
 * choosing a start, middle or end layout by position and by the last state's text.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.TrackStateModel;
import com.melrodex.models.TrackWorkFlowModel;

import java.util.ArrayList;

public class TrackWorkflowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Workflows in display order. Index 0 is the one shown as current.
     */
    ArrayList<TrackWorkFlowModel> workflows;
    Activity activity;

    public TrackWorkflowAdapter(Activity activity, ArrayList<TrackWorkFlowModel> workflows) {
        this.activity = activity;
        this.workflows = workflows;
    }

    @Override
    public int getItemCount() {
        return workflows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the default view type is used, which the cast in onBindViewHolder depends on.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        final TrackWorkflowViewHolder workflowHolder  = (TrackWorkflowViewHolder) holder;
        // A one-element array lets the click listener flip the flag. It is created anew on each
        // bind, so a rebound card always starts collapsed.
        final boolean expanded[] = new boolean[1];
        if (position == 0) {
            workflowHolder.cyclesText.setText(activity.getString(R.string.text_current_workflow));
            workflowHolder.expandIcon.setVisibility(View.GONE);
            workflowHolder.cyclesLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Cycles are numbered down from the end of the list. With 4 workflows, position 1 is
            // cycle 3 and position 3 is cycle 1.
            String title = activity.getString(R.string.text_workflow_cycle, workflows.size()-position);
            workflowHolder.cyclesText.setText(title);
            workflowHolder.expandIcon.setVisibility(View.VISIBLE);
            workflowHolder.expandIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.expand_down));
            workflowHolder.cyclesLayout.setVisibility(View.GONE);
            workflowHolder.expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!expanded[0]) {
                        workflowHolder.expandIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.less));
                        workflowHolder.cyclesLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        workflowHolder.expandIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.expand_down));
                        workflowHolder.cyclesLayout.setVisibility(View.GONE);
                    }
                    expanded[0] =!expanded[0];
                }
            });
        }
        View v = null;
        // The container is emptied first because holders are reused, and each bind adds a full set
        // of state views again.
        workflowHolder.cyclesLayout.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        ArrayList<TrackStateModel> cycles = workflows.get(position).getCycles();
        for (int j=0;j<cycles.size();j++) {
            // A workflow with a single state gets the start layout, because j == 0 is checked
            // before the end case.
            if (j == 0) {
                // This is the starting position
                v = inflater.inflate(R.layout.layout_tack_status_start, null);
            }
            else if (j == cycles.size()-1){
                // This is the ending position
                try {
                    // The last state's text picks its layout. "action taken" reuses the middle
                    // layout, "Completed" or "Recalled" use the closing layout, and anything else
                    // uses the open end. A null state throws and falls back to the end layout.
                    if (cycles.get(cycles.size() - 1).getState().equalsIgnoreCase("action taken"))
                        v = inflater.inflate(R.layout.layout_track_middle_status, null);
                    else if (cycles.get(cycles.size() - 1).getState().equalsIgnoreCase("Completed") ||
                            cycles.get(cycles.size() - 1).getState().equalsIgnoreCase("Recalled")) {
                        v = inflater.inflate(R.layout.layout_track_last, null);
                    }
                    else
                        v = inflater.inflate(R.layout.layout_track_status_end, null);
                }
                catch (Exception e){
                    v = inflater.inflate(R.layout.layout_track_status_end, null);
                }
            }
            else {
                // This is the middle status
                v = inflater.inflate(R.layout.layout_track_middle_status, null);
            }
            // If the inflated layout has no approver view, the setText call below throws and is
            // caught, and the state's name is not shown.
            TextView approverText = null;
            try {
                approverText = (TextView) v.findViewById(R.id.text_approver);
            }
            catch (Exception e){
                approverText = null;
            }

            final TextView statusText = (TextView) v.findViewById(R.id.text_status);
            // Any failure while filling a state view is swallowed, and the view is still added
            // below, possibly only partly filled.
            try {
                final TrackStateModel model = cycles.get(j);
                try {
                    approverText.setText(model.getName());
                } catch (Exception e){}
                statusText.setText(model.getState());

                LinearLayout adhocLayout = (LinearLayout) v.findViewById(R.id.ll_adhoc);
                // Adhoc states show an extra line with the adhoc name, and the others hide it.
                if (model.isAdhoc()){
                    adhocLayout.setVisibility(View.VISIBLE);
                    TextView text = (TextView) v.findViewById(R.id.text_adhoc);
                    text.setText(model.getmAdhocName());
                }else
                    adhocLayout.setVisibility(View.GONE);
            }catch (Exception e){}

            workflowHolder.cyclesLayout.addView(v);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflated against the parent but not attached, since RecyclerView attaches item views
        // itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_track_status, parent, false);

        return new TrackWorkflowViewHolder(view);
    }

    /**
     * Holds the title, expand icon and state container, looked up once when the view is created
     * and reused on every bind.
     */
    public class TrackWorkflowViewHolder extends RecyclerView.ViewHolder {

        LinearLayout cyclesLayout;
        TextView cyclesText;
        ImageView expandIcon;

        public TrackWorkflowViewHolder(View itemView) {
            super(itemView);
            cyclesLayout = (LinearLayout) itemView.findViewById(R.id.ll_track);
            cyclesText = (TextView) itemView.findViewById(R.id.text_cycles);
            expandIcon = (ImageView) itemView.findViewById(R.id.iv_expand);
        }
    }
}
