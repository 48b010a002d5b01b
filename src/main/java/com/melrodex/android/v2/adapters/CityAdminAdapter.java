/*
 * Lists city contacts one row per entry, showing the contact name and city, plus an email and a
 * mobile number when present. Tapping a shown mobile number opens the phone dialer with that
 * number. The layout inflater lives in a static field that each constructor call overwrites, and
 * getView uses whatever inflater that field holds.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.models.CityAdminModel;

import java.util.ArrayList;

public class CityAdminAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;
    ArrayList<CityAdminModel> cities;
    Context context;

    public CityAdminAdapter(Activity activity, ArrayList<CityAdminModel> cities) {
        this.cities = cities;
        context = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A holder and a row are built fresh for every position and convertView is ignored, so
        // nothing carries over from a previously shown row.
        final CityAdminViewHolder holder = new CityAdminViewHolder();


        View vi = inflater.inflate(R.layout.item_city_admin, null);
        holder.nameView = (TextView) vi.findViewById(R.id.text_name);
        holder.cityView = (TextView) vi.findViewById(R.id.text_city);
        holder.mobileView = (TextView) vi.findViewById(R.id.text_mobile);
        holder.emailView = (TextView) vi.findViewById(R.id.text_email);

        holder.nameView.setText("Point of contact: " + cities.get(position).getName());
        holder.cityView.setText("City: " + cities.get(position).getCity());
        // Only rows with a mobile number get a click listener; the dial URI is built from the
        // shown text, trimmed and prefixed with tel:, so " 12345 " becomes tel:12345.
        if (cities.get(position).getMobile() != null) {
            holder.mobileView.setText(cities.get(position).getMobile());
            holder.mobileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String uri = "tel:" + holder.mobileView.getText().toString().trim() ;
                    // ACTION_DIAL opens the dialer prefilled with the number and leaves placing
                    // the call to the user.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    // context is the Activity given to the constructor, so starting the dialer
                    // from it needs no new-task flag.
                    context.startActivity(intent);
                }
            });
        }
        // A null email leaves the view with whatever text its layout defines.
        if (cities.get(position).getEmail() != null)
            holder.emailView.setText(cities.get(position).getEmail());
        return vi;
    }

    /**
     * Groups the four TextViews of one row; it is only used within a single getView call.
     */
    public class CityAdminViewHolder {
        TextView nameView, cityView, mobileView, emailView;
    }

}
