/*
 * Shows trip timeline entries in a RecyclerView through data binding. The item_trip_timeline
 * layout receives each DATripTimeline and the listener as its handler. submitList replaces the
 * whole list and redraws every row. Whether a row's action view is shown is fixed by showActions
 * at construction and applied as each holder is created.
 */
package com.melrodex.android.v2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.databinding.TripTimelineBindingBase;
import com.melrodex.models.DATripTimeline;

import java.util.ArrayList;
import java.util.List;

public class TripTimelineAdapter extends RecyclerView.Adapter<TripTimelineAdapter.TripTimelineViewHolder> {

    /**
     * Owned by the adapter. submitList copies the caller's entries into it, so later changes to
     * the caller's list are not seen.
     */
    private List<DATripTimeline> timelines = new ArrayList<>();

    private TimelineListener listener;

    /**
     * Applied only in onCreateViewHolder, so it holds for every row of this adapter.
     */
    private boolean showActions;

    public TripTimelineAdapter(TimelineListener listener, boolean showActions) {
        this.listener = listener;
        this.showActions = showActions;
    }

    @Override
    public void onBindViewHolder(@NonNull TripTimelineViewHolder holder, int position) {
        holder.bind(timelines.get(position), listener);
    }

    @NonNull
    @Override
    public TripTimelineViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return TripTimelineViewHolder.create(parent, showActions);
    }

    @Override
    public int getItemCount() {
        return timelines.size();
    }

    public static class TripTimelineViewHolder extends RecyclerView.ViewHolder {

        private TripTimelineBindingBase binding;

        private TripTimelineViewHolder(TripTimelineBindingBase binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        private void bind(DATripTimeline timeline, TimelineListener listener) {
            binding.setTimeline(timeline);
            // The listener is handed to the binding as its handler variable, not attached here to
            // a view.
            binding.setHandler(listener);
        }

        private static TripTimelineViewHolder create(ViewGroup parent,
                                                     boolean timelineWithAction) {
            TripTimelineBindingBase binding =
                    DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()),
                            R.layout.item_trip_timeline,
                            parent,
                            false);
            // GONE hides the action view so that it takes no space when actions are off.
            binding.actionView.setVisibility(timelineWithAction ? View.VISIBLE : View.GONE);
            return new TripTimelineViewHolder(binding);
        }
    }

    /**
     * Passed unchanged to every row's binding as its handler.
     */
    public interface TimelineListener {
        void onTripSelected(DATripTimeline tripTimeline);
        void onTripAction(DATripTimeline tripTimeline);
    }

    public void submitList(List<DATripTimeline> sessions) {
        timelines.clear();
        // Null or empty input leaves the list empty. notifyDataSetChanged then redraws all rows,
        // because no per-item change is computed.
        if (sessions != null && sessions.size() !=0) {
            timelines.addAll(sessions);
        }
        notifyDataSetChanged();
    }
}
