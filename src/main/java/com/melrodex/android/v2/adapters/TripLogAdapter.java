/*
 * Lists recorded trips as rows showing source and destination addresses, grouped under sticky
 * headers by trip date. Header id and header text both come from the waypoint flagged as source,
 * whose location time up to the first space is read as a dd/MM/yyyy date. getHeaderId turns that
 * date into milliseconds through DateUtils.parseToMillis, so trips on the same day get equal ids.
 * onBindHeaderViewHolder formats the same date for display. Row clicks go to the optional
 * TripLogClickListener.
 */
package com.melrodex.android.v2.adapters;

import app.ui.stickyheaders.StickyHeaderAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.RouteTrackerTripModel;
import com.melrodex.models.WaypointModel;
import com.melrodex.utils.DateUtils;

import java.util.ArrayList;

public class TripLogAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    ArrayList<RouteTrackerTripModel> trips;
    TripLogClickListener listener;

    public TripLogAdapter(Context context, TripLogClickListener listener, ArrayList<RouteTrackerTripModel> trips) {
        this.trips = trips;
        this.listener = listener;

    }

    @Override
    public TripLogHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View constructionView = layoutInflater.inflate(R.layout.aa_sticky_expense_header, parent, false);
        return new TripLogHeaderViewHolder(constructionView);

    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        TripLogHeaderViewHolder ourViewHolder = (TripLogHeaderViewHolder) holder;
        // Only the source waypoint is used; if several are flagged as source, the last one in the
        // list sets the header text.
        ArrayList<WaypointModel> waypointModels = trips.get(position).getWaypointModels();
        if (waypointModels != null && waypointModels.size() > 0) {
            for (WaypointModel waypointModel : waypointModels) {
                if (waypointModel.isSource() == 1) {
                    // Everything before the first space is taken as the date; with no space, the
                    // whole string is used.
                    String dateString = waypointModel.getLocationTime().split(" ")[0];
                    // Reformatting from "dd/MM/yyyy" to "d MMM, yyyy EEEE" drops a leading zero
                    // from the day, shortens the month name and appends the weekday name.
                    String formattedDate = DateUtils.formatDateString(dateString, "dd/MM/yyyy", "d MMM, yyyy EEEE");
                    ourViewHolder.header.setText(formattedDate);
                }
            }

        }
    }

    @Override
    public long getHeaderId(int position) {
        // Trips with no waypoints or no source waypoint keep this value, so they all get id 0.
        long headerId = 0;
        ArrayList<WaypointModel> waypointModels = trips.get(position).getWaypointModels();
        if (waypointModels != null && waypointModels.size() > 0) {
            for (WaypointModel waypointModel : waypointModels) {
                if (waypointModel.isSource() == 1) {
                    String dateString = waypointModel.getLocationTime().split(" ")[0];
                    // The same date part is parsed as for the header text, which keeps the id and
                    // the label in step; trips on one day give equal ids.
                    Long headerIdString = DateUtils.parseToMillis(dateString, "dd/MM/yyyy");
                    headerId = headerIdString;
                }
            }

        }
        return headerId;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so holders are only reused for the same position.
        return position;
    }

    @NonNull
    @Override
    public TripLogItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View constructionView = layoutInflater.inflate(R.layout.aa_layout_trip_log_item, parent, false);
        return new TripLogItemViewHolder(constructionView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        TripLogItemViewHolder ourViewHolder = (TripLogItemViewHolder) holder;
        ArrayList<WaypointModel> waypointModels = trips.get(i).getWaypointModels();
        // With no waypoints, the row's text views are not set and keep what they last showed.
        if (waypointModels != null && waypointModels.size() > 0) {
            for (WaypointModel waypointModel : waypointModels) {
                // Both checks run for every waypoint, so later matching waypoints overwrite
                // earlier ones, and one waypoint flagged as both fills both fields.
                if (waypointModel.isDestination() == 1) {
                    ourViewHolder.destination.setText(waypointModel.getAddress());
                }
                if (waypointModel.isSource() == 1) {
                    ourViewHolder.source.setText(waypointModel.getAddress());
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    public class TripLogItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView source;
        TextView destination;

        public TripLogItemViewHolder(@NonNull View itemView) {
            super(itemView);
            source = (TextView) itemView.findViewById(R.id.text_source);
            destination = (TextView) itemView.findViewById(R.id.text_destination);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            // Clicks are ignored when no listener was given; the clicked view's id is passed as
            // the long id.
            if (listener != null) {
                listener.onTripClick(view, getAdapterPosition(), view.getId());
            }
        }
    }

    public class TripLogHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView header;

        public TripLogHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            header = (TextView) itemView.findViewById(R.id.text_header);

        }
    }

    public interface TripLogClickListener {
        void onTripClick(View view, int position, long id);
    }
}
