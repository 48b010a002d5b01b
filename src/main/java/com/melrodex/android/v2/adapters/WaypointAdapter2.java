/*
 * Shows a route's waypoints as text-input rows and reports user actions through
 * WaypointActionListener. A waypoint with a lat-long string is shown as a numbered, fixed location
 * with a clear icon. A waypoint without one shows a prompt and a locate icon. Each icon and each
 * tap on the input is handed back to the listener with its position.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.models.WaypointModel;

import java.util.ArrayList;

public class WaypointAdapter2 extends RecyclerView.Adapter {


    Activity activity;
    ArrayList<WaypointModel> waypoints;
    WaypointActionListener listener;

    public WaypointAdapter2(Activity activity, ArrayList<WaypointModel> waypoints, WaypointActionListener listener) {
        this.activity = activity;
        this.waypoints = waypoints;
        this.listener = listener;
    }



    @Override
    public int getItemViewType(int position) {
        // A single view type means every holder can be reused for any row.
        return 0;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_waypoint, parent, false);

        return new WaypointViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        WaypointViewHolder item = (WaypointViewHolder) holder;

        //set name
        if (waypoints.get(position).getLatLongString()!=null && !waypoints.get(position).getLatLongString().isEmpty()) {

            // Rows are numbered from 1, so position 2 shows "3 : " before the address.
            String address = (position+1)+" : "+waypoints.get(position).getAddress();
            String hint = activity.getString(R.string.label_waypoint_loc);

            String timePrefix = "Time : ";
            if(position==0)
            {
                hint = activity.getString(R.string.label_source_loc);
                timePrefix = "Start Time : ";
            }
            else if(position== waypoints.size()-2)
            {
                hint = activity.getString(R.string.label_destination_loc);
                timePrefix = "Stop Time : ";
            }

            String gpsFixTme = timePrefix+waypoints.get(position).getLocationTime();

            item.locationEdit.setText(address);
            item.locationLayout.setHint(hint);
            item.locationLayout.setEndIconDrawable(R.drawable.ic_close_24_px_1);
            item.gpsTimeText.setVisibility(View.VISIBLE);
            item.gpsTimeText.setText(gpsFixTme);
            // The click handler keeps the position from bind time, so the list must be rebound
            // after changes that shift items.
            item.locationLayout.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onWaypointSelected(position, waypoints.get(position));
                }
            });

        } else {
            // Without a fix, the address field serves as the prompt text, and any earlier value
            // and time are cleared from the recycled holder.
            item.locationLayout.setHint(waypoints.get(position).getAddress());
            item.locationLayout.setEndIconDrawable(R.drawable.ic_my_location_24_px);
            item.locationEdit.setText("");
            item.gpsTimeText.setVisibility(View.GONE);
            item.locationLayout.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onLocationIconClicked(position);
                }
            });



        }


    }

    @Override
    public int getItemCount() {
        return waypoints.size();
    }



    public class WaypointViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        TextInputLayout locationLayout;
        TextInputEditText locationEdit;
        TextView gpsTimeText;


        public WaypointViewHolder(View itemView) {
            super(itemView);

            locationLayout = itemView.findViewById(R.id.til_location);
            locationEdit = itemView.findViewById(R.id.tie_location);
            gpsTimeText = itemView.findViewById(R.id.tv_gps_fix_time);
            // Only the edit text is wired here; the end icons get their handlers at bind time.
            locationEdit.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.tie_location:
                    try {
                        // Any exception from the position lookup or the listener is caught and
                        // ignored, for example an index of -1 while the row has no layout
                        // position.
                        listener.onWaypointInputClicked(getLayoutPosition(), waypoints.get(getLayoutPosition()));
                    }catch (Exception e){}
                    break;
            }
        }
    }

    /**
     * The position in each callback indexes the same waypoints list the adapter binds from.
     */
    public interface WaypointActionListener {
        void onLocationIconClicked(int position);
        void onWaypointSelected(int position, WaypointModel waypoint);
        void onWaypointInputClicked(int position, WaypointModel waypoint);
    }
}
