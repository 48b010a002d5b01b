/*
 * Lists allowance trips with data-bound rows and passes each row's actions to a listener supplied
 * by the caller. setTrips fills the adapter's own list. Each bind hands the binding both the trip
 * and the listener, so handlers wired in the row layout can call the TripActionListener methods
 * with that row's trip. All holders share the one listener given to the constructor.
 */
package com.melrodex.android.v2.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.databinding.TripReviewBinding;
import com.melrodex.models.AllowanceTripDetails;

import java.util.ArrayList;
import java.util.List;

public class AllowanceTripsAdapter extends RecyclerView.Adapter<AllowanceTripsAdapter.TripViewHolder> {
    /**
     * Callbacks the row layout can reach through the binding; each one receives the trip shown in
     * that row.
     */
    public interface TripActionListener {
        void onTripEdit(AllowanceTripDetails details);

        void onTripRemove(AllowanceTripDetails details);

        void onTripReviewed(AllowanceTripDetails details);

        void onTripSelected(AllowanceTripDetails details);
    }

    /**
     * The adapter owns this list: setTrips copies the elements in, so later changes to the
     * caller's list have no effect until setTrips runs again.
     */
    private List<AllowanceTripDetails> trips = new ArrayList<>();
    private TripActionListener listener;

    public AllowanceTripsAdapter(TripActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(TripViewHolder holder, int position) {
        holder.bind(trips.get(position));
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TripViewHolder.create(parent, listener);
    }


    @Override
    public int getItemCount() {
        return trips.size();
    }

    public void setTrips(List<AllowanceTripDetails> trips) {
        this.trips.clear();

        // A null or empty input leaves the list cleared, so the adapter shows zero rows.
        if (trips != null && trips.size() != 0)
            this.trips.addAll(trips);

        notifyDataSetChanged();
    }


    public static class TripViewHolder extends RecyclerView.ViewHolder {

        private TripReviewBinding binding;
        private AllowanceTripsAdapter.TripActionListener listener;

        private TripViewHolder(TripReviewBinding binding, AllowanceTripsAdapter.TripActionListener listener) {
            super(binding.getRoot());
            this.binding = binding;
            this.listener = listener;
        }

        private static TripViewHolder create(ViewGroup parent, TripActionListener listener) {
            TripReviewBinding binding =
                    DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.da_trips_review_recycler_single_item, parent, false);
            return new TripViewHolder(binding, listener);
        }

        public void bind(AllowanceTripDetails details) {
            binding.setDetails(details);
            binding.setListener(listener);
            // Binding right away means a recycled row shows the new trip at once instead of the
            // old one for a frame.
            binding.executePendingBindings();
        }
    }
}
