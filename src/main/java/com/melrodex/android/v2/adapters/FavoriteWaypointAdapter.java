/*
 * Shows a list of WaypointModel entries, one row per item from layout_item_fav with the waypoint's
 * name, and hands taps back to the FavoriteActionListener given at construction. Each row has
 * three tap targets: the delete icon, the edit icon and the row itself. Each handler reads the
 * holder's current adapter position at tap time, looks the waypoint up in the same list the
 * adapter displays, and passes both to the matching listener method. The adapter keeps the
 * caller's list object, so the owner changes that list and then notifies the adapter.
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
import com.melrodex.models.WaypointModel;

import java.util.ArrayList;

public class FavoriteWaypointAdapter extends RecyclerView.Adapter<FavoriteWaypointAdapter.WaypointViewHolder>{

    Context context;
    ArrayList<WaypointModel> waypoints;
    FavoriteActionListener listener;

    public FavoriteWaypointAdapter(Context context, ArrayList<WaypointModel> list, FavoriteActionListener listener){
        this.context = context;
        this.waypoints = list;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(WaypointViewHolder viewHolder, int position) {
        // onCreateViewHolder only builds FavoriteHolder, so this check holds for every row. Only
        // the name is bound here because the click handlers fetch the waypoint themselves when
        // tapped.
        if (viewHolder instanceof FavoriteHolder){
            FavoriteHolder holder = (FavoriteHolder) viewHolder;
            holder.nameText.setText(waypoints.get(position).getName());
        }
    }

    @Override
    public WaypointViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new FavoriteHolder(LayoutInflater.from(context).inflate(R.layout.layout_item_fav, null));
    }

    @Override
    public int getItemCount() {
        return waypoints.size();
    }

    public class WaypointViewHolder extends RecyclerView.ViewHolder{
        public WaypointViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class FavoriteHolder extends WaypointViewHolder{
        TextView nameText;
        ImageView deleteButton, editButton;
        public FavoriteHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_main);
            deleteButton = itemView.findViewById(R.id.iv_fav_delete);
            editButton = itemView.findViewById(R.id.iv_fav_edit);

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION is returned while the holder is detached or its position is
                    // still being updated; without this return, waypoints.get(-1) would throw.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    listener.onDeleteClick(position, waypoints.get(position));
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    listener.onEditClick(position,waypoints.get(position));
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    listener.onItemClick(position, waypoints.get(position));
                }
            });

        }
    }

    /**
     * The adapter never changes its own list, so a delete handler has to remove the item and
     * notify the adapter itself.
     */
    public interface FavoriteActionListener{
        void onDeleteClick(int position, WaypointModel waypoint);
        void onEditClick(int position, WaypointModel waypoint);
        void onItemClick(int position, WaypointModel waypoint);
    }
}
