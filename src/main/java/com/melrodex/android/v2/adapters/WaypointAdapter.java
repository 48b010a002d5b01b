/*
 * Lists route waypoints, one layout_item_route_detail row each. A row shows the address, the
 * location time reformatted for display and, when enabled, the device coordinates from the
 * waypoint's metadata JSON. Times are parsed with SmsConstants.dateTimeFormat and shown as day,
 * short month and 24-hour time. showDeviceLocation is applied once per holder, so every row of one
 * adapter either shows or hides the device location line.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.WaypointModel;

import app.constants.SmsConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WaypointAdapter extends RecyclerView.Adapter<WaypointAdapter.WaypointBaseViewHolder>
{
    ArrayList<WaypointModel> waypoints;
    /**
     * Both formats are built once per adapter with the default locale and are reused for every
     * bind.
     */
    SimpleDateFormat locationTimeFormat, displayFormat;
    boolean showDeviceLocation;

    public WaypointAdapter(Context context, ArrayList<WaypointModel> waypoints, WaypointListener listener, boolean showDeviceLocation)
    {
        this.waypoints = waypoints;
        locationTimeFormat = new SimpleDateFormat(SmsConstants.dateTimeFormat);
        displayFormat = new SimpleDateFormat("d MMM, HH:mm");
        this.showDeviceLocation = showDeviceLocation;
    }

    @Override
    public void onBindViewHolder(WaypointBaseViewHolder holder, int position)
    {
        // Every holder made by onCreateViewHolder is a WaypointViewHolder, so this check passes
        // for the adapter's own rows.
        if (holder instanceof WaypointViewHolder)
        {
            WaypointViewHolder viewHolder = (WaypointViewHolder) holder;
            viewHolder.placeText.setText(waypoints.get(position).getAddress());
            // If the time is missing or can't be parsed, the time text is cleared.
            try
            {
                Date date = locationTimeFormat.parse(waypoints.get(position).getLocationTime());
                viewHolder.timeText.setText(displayFormat.format(date));
            } catch (Exception e)
            {
                viewHolder.timeText.setText("");
            }
            // Metadata must be a JSON object holding a device_lat_long string. Otherwise the
            // device location text is cleared.
            try
            {
                JSONObject metaObject = new JSONObject(waypoints.get(position).getMetadata());
                // The coordinates string is shown as stored, after a fixed label.
                viewHolder.deviceLocationText.setText("Actual device location : " + metaObject.getString("device_lat_long"));
            } catch (JSONException e)
            {
                viewHolder.deviceLocationText.setText("");
            }
        }
    }

    @Override
    public WaypointBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_item_route_detail, parent, false);
        return new WaypointViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
        return waypoints.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // One row type for all positions.
        return 0;
    }

    public class WaypointViewHolder extends WaypointBaseViewHolder
    {
        TextView placeText;
        TextView timeText;
        TextView deviceLocationText;

        public WaypointViewHolder(View view)
        {
            super(view);
            placeText = (TextView) view.findViewById(R.id.tv_place);
            timeText = (TextView) view.findViewById(R.id.tv_time);
            deviceLocationText = (TextView) view.findViewById(R.id.tv_device_loc);
            // Visibility is set when the holder is built, not on each bind, because it depends
            // only on the adapter's flag and not on the row.
            deviceLocationText.setVisibility(showDeviceLocation ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Base type the adapter is declared over. It adds nothing to RecyclerView.ViewHolder.
     */
    public class WaypointBaseViewHolder extends RecyclerView.ViewHolder
    {

        public WaypointBaseViewHolder(View view)
        {
            super(view);
        }
    }

    public interface WaypointListener
    {

    }
}
