/*
 * Lists the trips of one request under a single sticky Trips header, labelling each trip by its
 * index and id and marking modified, cancelled and linked trips. onBindViewHolder reads the host
 * activity's controller and isEmployeeView to decide whether the comment icon shows, so the
 * adapter must be built with a TRFNEWGENERICWORKFLOWActivity. Taps on a row, its count view or its
 * comment icon are routed by view id to a TripActionListener along with the current adapter
 * position.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.TRFNEWGENERICWORKFLOWActivity;
import com.melrodex.models.TripModel;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class TripListAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {
    TRFNEWGENERICWORKFLOWActivity activity;
    ArrayList<TripModel> trips;

    TripActionListener listener;

    public TripListAdapter(Activity activity, TripActionListener listener, ArrayList<TripModel> trips) {
        // The cast throws ClassCastException for any other Activity, even though the parameter
        // type allows one.
        this.activity = (TRFNEWGENERICWORKFLOWActivity) activity;
        this.trips = trips;
        this.listener = listener;
    }

    // Sticky header: creates the header view
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_sticky_header, parent, false);
        return new StickyHeaderHolder(view);
    }

    // Sticky header: binds the header title
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        StickyHeaderHolder headerHolder = (StickyHeaderHolder) holder;
        headerHolder.headerView.setText(activity.getString(R.string.text_trips));
    }

    // Sticky header id: all trips share one header
    @Override
    public long getHeaderId(int position) {
        // A constant id puts every trip under the same header.
        return 0;
    }


    public class StickyHeaderHolder extends RecyclerView.ViewHolder {
        TextView headerView;

        public StickyHeaderHolder(@NonNull View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.tv_header);
        }
    }

    @NonNull
    @Override
    public TripViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trip_workflow, parent, false);
        return new TripViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position keeps each holder bound to a single trip.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TripModel trip = trips.get(position);
        TripViewHolder tripHolder = (TripViewHolder) holder;
        // INVISIBLE rather than GONE keeps the icon's space in the row when commenting is not
        // allowed.
        if (activity.controller.canComment() || activity.isEmployeeView)
            tripHolder.commentIcon.setVisibility(View.VISIBLE);
        else
            tripHolder.commentIcon.setVisibility(View.INVISIBLE);
        String cancellation = null, modification = null, tripId = null, tripXref = null;
        // Request type 1 marks a modified trip and 2 a cancelled one, and any other value leaves
        // both null; a null request type throws here, outside the try block below.
        if (trip.getRequestType().equals("1"))
            modification = activity.getString(R.string.text_modified);
        else if (trip.getRequestType().equals("2"))
            cancellation = activity.getString(R.string.text_cancelled);
        String cancelReason = null, modifyReason = null;
        // A reason counts only when non-empty; if both exist, the cancel reason is the one shown
        // further down.
        if (trip.getModifyReason() != null && !trip.getModifyReason().isEmpty())
            modifyReason = activity.getString(R.string.text_tr_reason, trip.getModifyReason());
        if (trip.getCancelReason() != null && !trip.getCancelReason().isEmpty())
            cancelReason = activity.getString(R.string.text_tr_reason, trip.getCancelReason());
        // The trip label from getFlexText feeds the id, index and status strings below.
        String trip_id = MelrodexUtils.getFlexText("110", "Trip");
        tripId = activity.getString(R.string.text_tr_trip_id, trip_id, trip.getTr_id());
        // The index is one-based, so position 0 shows as trip 1.
        String tr = activity.getString(R.string.text_trip_index, trip_id, position + 1);

        if (trip.getTripFromDate() != null && trip.getTripToDate() != null) {
            Long from = MelrodexUtils.daysBetweenDates(trip.getTripFromDate(), trip.getTripToDate(), "yyyy-MM-dd");
            // One is added so both end dates count: a difference of 2 from daysBetweenDates is
            // shown as 3 days.
            long days = from + 1;
            tripHolder.durationView.setText(activity.getString(R.string.text_tr_trip_duration, trip.getTripFromDate(), trip.getTripToDate(), String.valueOf(days)));
        } else
            tripHolder.durationView.setText("");

        // Searches trips for the one named by this trip's tripLinked JSON tr_id; the linked trip's
        // request type, not this trip's, picks the status. Any exception, such as malformed JSON,
        // a missing tr_id or a trip with a null id, ends the search and keeps the labels set
        // above.
        try {
            for (int i = 0; i < trips.size(); i++) {
                if (trip.getTripLinked() != null) {
                    TripModel candidate = trips.get(i);
                    JSONObject linkedTrip = new JSONObject(trip.getTripLinked());
                    if (candidate.getTr_id().equalsIgnoreCase(linkedTrip.getString("tr_id"))) {
                        TripModel attachedTrip = trips.get(i);
                        // For example, if trip A links to trip B of type 2, A's id line gets the
                        // cancelled suffix and the related line reads as cancelled against B; type
                        // 1 works the same way with the modified wording.
                        if (candidate.getRequestType().equals("2")) {
                            cancellation = activity.getString(R.string.text_cancelled);
                            tripXref = activity.getString(R.string.text_tr_cancelled_against, attachedTrip.getTr_id());
                            tripId = activity.getString(R.string.text_tr_trip_id_with_status, trip_id, trip.getTr_id(), cancellation);
                        } else if (candidate.getRequestType().equals("1")) {
                            modification = activity.getString(R.string.text_modified);
                            tripXref = activity.getString(R.string.text_tr_modified_against, attachedTrip.getTr_id());
                            tripId = activity.getString(R.string.text_tr_trip_id_with_status, trip_id, trip.getTr_id(), modification);
                        }
                        // Only the first trip with a matching id is used.
                        break;
                    }
                }
            }
        } catch (Exception e) {

        }

        tripHolder.tripView.setText(tr);
        tripHolder.tripIdView.setText(tripId);
        // The related line is shown only when a linked trip was found.
        if (tripXref != null) {
            tripHolder.relatedView.setVisibility(View.VISIBLE);
            tripHolder.relatedView.setText(tripXref);
        } else
            tripHolder.relatedView.setVisibility(View.GONE);

        // The reason view is hidden when neither reason exists, and when both exist it shows only
        // the cancel reason.
        tripHolder.reasonView.setVisibility(cancelReason != null || modifyReason != null ? View.VISIBLE : View.GONE);

        if (cancelReason != null)
            tripHolder.reasonView.setText(cancelReason);
        else if (modifyReason != null)
            tripHolder.reasonView.setText(modifyReason);


    }

    public class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tripView, tripIdView, countView, relatedView, reasonView, durationView;
        ImageView commentIcon;

        public TripViewHolder(@NonNull View view) {
            super(view);
            tripView = view.findViewById(R.id.text_tr);
            tripIdView = view.findViewById(R.id.text_tr_id);
            commentIcon = view.findViewById(R.id.iv_comment);
            countView = view.findViewById(R.id.text_count);
            reasonView = view.findViewById(R.id.text_reason);
            relatedView = view.findViewById(R.id.text_related);
            durationView = view.findViewById(R.id.tv_trip_duration);
            countView.setOnClickListener(this);
            commentIcon.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        /**
         * Clicks on the count view, the comment icon and the row itself all arrive here and are
         * told apart by view id, with the row's own clicks falling to default; getAdapterPosition
         * is NO_POSITION (-1) if the item is being removed, and that value is passed on as is.
         */
        @Override
        public void onClick(View view) {
            int id = view.getId();
            int position = getAdapterPosition();
            switch (id) {
                case R.id.iv_comment:
                    if (listener != null)
                        listener.onCommentClicked(position);
                    break;

                case R.id.text_count:
                    if (listener != null)
                        listener.onCountClicked(position);
                    break;

                default:
                    if (listener != null)
                        listener.onItemClicked(position);
                    break;
            }
        }
    }

    /**
     * Supplied by the caller; it may be null, since every click path checks for null before
     * calling it.
     */
    public interface TripActionListener {
        void onItemClicked(int position);

        void onCountClicked(int position);

        void onCommentClicked(int position);
    }
}
