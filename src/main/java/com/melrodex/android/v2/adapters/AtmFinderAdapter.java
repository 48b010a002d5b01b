/*
 * Shows a list of ATM places as RecyclerView rows. Each row has a numbered name, an address, the
 * straight-line distance from a fixed user position and a button that opens map directions. Each
 * place is a string map read by key in onBindViewHolder. The user coordinates are fixed at
 * construction and serve both for the distance and as the start point of the directions. The
 * RecyclerView passed in is kept only so callers can scroll it through scrollToPosition.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class AtmFinderAdapter extends RecyclerView.Adapter<AtmFinderAdapter.AtmViewHolder> {

    private Context context;
    private ArrayList<HashMap<String, String>> places;
    private RecyclerView recyclerView;

    private double userLat, userLng;

    public AtmFinderAdapter(ArrayList<HashMap<String, String>> data, Context context, double userLat, double userLng, RecyclerView recyclerView) {
        this.places = data;
        this.context = context;
        this.userLat = userLat;
        this.userLng = userLng;
        this.recyclerView = recyclerView;
    }

    @Override
    public AtmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_atmfinder, parent, false);
        AtmViewHolder atm = new AtmViewHolder(view);

        return atm;
    }

    @Override
    public void onBindViewHolder(AtmViewHolder holder, int position) {

        final HashMap<String, String> atm = places.get(position);

        // Each map must hold "lat" and "lng" as decimal strings; a missing key or an unparsable
        // value throws while this row is bound.
        final double lat = Double.parseDouble(atm.get("lat"));
        final double lng = Double.parseDouble(atm.get("lng"));
        final String place_name = atm.get("place_name");
        final String vicinity = atm.get("vicinity");
        // Numbering is one-based, so the row at position 0 reads "1. " followed by the name.
        holder.nameText.setText((position + 1) + ". " + place_name);
        holder.addressText.setText("" + vicinity);
        // The distance shown is from the constructor's user position to this place, in kilometres
        // because 'K' is passed.
        holder.distanceText.setText("" + distanceKm(userLat, userLng, lat, lng, 'K') + " Km");

        holder.directionsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String source = userLat + "," + userLng;
                String destination = lat + "," + lng;

                // Source and destination go in as "lat,lng" pairs in the saddr and daddr query
                // parameters, and the system resolves the view intent to whatever app handles the
                // URL.
                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr=" + source + "&daddr=" + destination));
                context.startActivity(i);
            }
        });
    }

    public void scrollToPosition(int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    private double toRadians(double num) {
        return num * Math.PI / 180;
    }

    /**
     * Uses the spherical law of cosines. The central angle in degrees, times 60 nautical miles per
     * degree, times 1.1515 gives statute miles. 'K' then converts to kilometres and 'N' to
     * nautical miles, and any other unit keeps miles. Example: two points one degree of latitude
     * apart on the same meridian give an angle of 1, so 69.09 miles, and times 1.609344 that is
     * about 111.19 before MelrodexUtils.roundDouble(dist, 2).
     */
    private double distanceKm(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(toRadians(lat1)) * Math.sin(toRadians(lat2)) + Math.cos(toRadians(lat1)) * Math.cos(toRadians(lat2)) * Math.cos((toRadians(theta)));
        dist = Math.acos(dist);
        dist = toDegrees(dist);
        dist = dist * 60 * 1.1515;
        //kilometers
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return MelrodexUtils.roundDouble(dist, 2);
    }

    private double toDegrees(double num) {
        return num * 180 / Math.PI;
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows rather than an exception.
        return places != null ? places.size() : 0;
    }

    public class AtmViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, distanceText, addressText;
        public Button directionsButton;

        public AtmViewHolder(View view) {
            super(view);
            // The views are looked up once per inflated row, and onBindViewHolder then only sets
            // their content.
            nameText = view.findViewById(R.id.name_txt);
            distanceText = view.findViewById(R.id.distance_txt);
            addressText = view.findViewById(R.id.address_txt);
            directionsButton = view.findViewById(R.id.atm_locator_btn);
        }
    }

}
