/*
 * Shows an ordered list of labelled steps in a RecyclerView and moves a single in-progress marker
 * down it. Each StepItem carries its own status, and the adapter changes those objects in the
 * caller's list directly. It then tells RecyclerView which rows to redraw, so bind() can pick the
 * matching views. The constructor starts the first step, advance() completes the current step and
 * starts the next, and reset() returns every step to the starting state. currentIndex is the only
 * other state and must stay in line with the statuses.
 */
package com.melrodex.android.v2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;

import java.util.List;

public class VerticalStepperAdapter extends RecyclerView.Adapter<VerticalStepperAdapter.StepViewHolder> {

    private List<StepItem> steps;

    // Index of the step in progress, -1 when there is none
    private int currentIndex;

    /**
     * A null or empty list leaves currentIndex at -1, so advance() and reset() both do nothing,
     * and getItemCount() reports 0 for null.
     */
    public VerticalStepperAdapter(List<StepItem> steps) {
        this.steps = steps;
        if(steps == null || steps.isEmpty()) {
            currentIndex = -1;
        } else {
            steps.get(0).status = StepStatus.IN_PROGRESS;
            currentIndex = 0;
        }
    }

    private void setStatus(int index, StepStatus statusToSet) {
        StepItem stepToUpdate = steps.get(index);
        stepToUpdate.status = statusToSet;
        // Only the changed row is rebound, not the whole list.
        notifyItemChanged(index);
    }

    @Override
    public void onBindViewHolder(@NonNull StepViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return steps == null ? 0 : steps.size();
    }

    @NonNull
    @Override
    public StepViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.vertical_stepper_single_item, parent, false);
        return new StepViewHolder(view);
    }

    public void reset() {
        if (steps != null && !steps.isEmpty()) {
            for (StepItem step : steps) {
                // Only the element found at index 0 restarts as in progress; every other step goes
                // back to not initiated.
                step.status = (steps.indexOf(step) == 0) ? StepStatus.IN_PROGRESS : StepStatus.NOT_INITIATED;
            }
            currentIndex = 0;
            // Every row may have changed, so the whole list is redrawn.
            notifyDataSetChanged();
        }
    }

    public void advance() {
        if (currentIndex == -1) {
            return;
        }
        // With three steps and currentIndex 2, step 2 is completed and the index becomes 3, which
        // is not below the size. The index then drops to -1, and later calls return at once until
        // reset().
        setStatus(currentIndex, StepStatus.COMPLETED);
        currentIndex++;
        if (currentIndex < steps.size()) {
            setStatus(currentIndex, StepStatus.IN_PROGRESS);
        } else {
            currentIndex = -1;
        }
    }

    public static class StepItem {

        private String label;
        private StepStatus status;

        public StepItem(String label) {
            this.label = label;
            this.status = StepStatus.NOT_INITIATED;
        }
    }

    private enum StepStatus {
        NOT_INITIATED, IN_PROGRESS, COMPLETED
    }

    public class StepViewHolder extends RecyclerView.ViewHolder {

        private TextView messageView;
        private View inProgressView;
        private ProgressBar progressBar;
        private ImageView completedIcon;
        public StepViewHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.text_message);
            inProgressView = itemView.findViewById(R.id.view_in_progress);
            progressBar = itemView.findViewById(R.id.progress);
            completedIcon = itemView.findViewById(R.id.image_completed);
        }

        /**
         * Both waiting states keep the in-progress view visible and differ only in the progress
         * bar; a completed step hides that view and shows completedIcon instead.
         */
        private void bind(int position) {
            StepItem model = VerticalStepperAdapter.this.steps.get(position);
            switch (model.status) {
                case NOT_INITIATED:
                    completedIcon.setVisibility(View.INVISIBLE);
                    inProgressView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case IN_PROGRESS:
                    completedIcon.setVisibility(View.INVISIBLE);
                    inProgressView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case COMPLETED:
                    completedIcon.setVisibility(View.VISIBLE);
                    inProgressView.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            messageView.setText(model.label);
        }
    }
}
