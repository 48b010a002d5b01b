/*
 * Shows WaypointModel rows, each with its address and a filled or outlined favorite icon, and
 * reports taps through LocationListener. Favorites are held as place ids taken from the favorite
 * models, so a row counts as favorite when its place id is in that list. updateFavorites swaps the
 * ids but redraws nothing, so the caller must notify the adapter afterwards for icons to change.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.WaypointModel;

import java.util.ArrayList;

public class LocationAdapter extends RecyclerView.Adapter
{
    /**
     * The caller's own list, not a copy, read by position both when binding and when a tap
     * arrives, so changes to it must be followed by a notify call.
     */
    ArrayList<WaypointModel> locations;

    LocationListener listener;

    /**
     * Ids are matched with equals, so two models with the same place id count as the same
     * favorite; duplicate ids are kept as given.
     */
    ArrayList<String> favoritePlaceIds;


    public LocationAdapter(Activity activity, ArrayList<WaypointModel> locations, LocationListener listener, ArrayList<WaypointModel> favoriteLocations)
    {
        this.locations = locations;
        this.listener = listener;

        this.favoritePlaceIds = new ArrayList<>();

        for(int i=0;i<favoriteLocations.size();i++)
        {
            favoritePlaceIds.add(favoriteLocations.get(i).getPlaceId());
        }
    }

    /**
     * Clears and refills the id list in place; an empty favoriteLocations leaves no row marked as
     * favorite.
     */
    public void updateFavorites(ArrayList<WaypointModel> favoriteLocations)
    {
        favoritePlaceIds.clear();

        for(int i=0;i<favoriteLocations.size();i++)
        {
            favoritePlaceIds.add(favoriteLocations.get(i).getPlaceId());
        }
    }



    @Override
    public int getItemCount() {
        return locations.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        LocationViewHolder viewHolder = (LocationViewHolder) holder;

        viewHolder.addressText.setText(locations.get(position).getAddress());

        // Example: favorites with place ids X and Y mark a row whose id is Y as favorite and a row
        // whose id is Z as not; a null row id matches only if a favorite also had a null id.
        boolean isFavorite = favoritePlaceIds.contains(locations.get(position).getPlaceId());

        viewHolder.favoriteIcon.setImageResource(isFavorite ? R.drawable.ic_favorite_24_px : R.drawable.ic_favorite_border_24_px);

    }

    @NonNull @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_location_suggestion, parent, false);
            return new LocationViewHolder(view);
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView addressText;
        RelativeLayout rootLayout;
        ImageView favoriteIcon;

        public LocationViewHolder(@NonNull View itemView) {
            super(itemView);

            addressText = (TextView) itemView.findViewById(R.id.tv_main);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.rl_root);
            favoriteIcon = (ImageView) itemView.findViewById(R.id.iv_fav);

            // The icon and the root layout share this one handler, and onClick tells them apart by
            // view id.
            favoriteIcon.setOnClickListener(this);

            rootLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position is read at tap time, and any view other than the favorite icon
            // counts as selecting the location.
            if(v.getId() == R.id.iv_fav)
            {
                listener.onFavoriteToggled(getLayoutPosition(), locations.get(getLayoutPosition()));
            }
            else
            {
                listener.onLocationSelected(getLayoutPosition(), locations.get(getLayoutPosition()));
            }


        }
    }

    public interface LocationListener
    {
        void onLocationSelected(int adapterPosition, WaypointModel location);
        void onFavoriteToggled(int adapterPosition, WaypointModel location);
    }
}
