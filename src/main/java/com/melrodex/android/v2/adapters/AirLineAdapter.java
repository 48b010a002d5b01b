/*
 * Supplies airline entries to a dropdown or autocomplete list. Items come straight from the list
 * passed in rather than from the ArrayAdapter's own storage, and each row is a newly inflated
 * dropdown item showing the airline's name.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.models.AirLineModel;

import java.util.ArrayList;

public class AirLineAdapter extends ArrayAdapter<AirLineModel> {
    public ArrayList<AirLineModel> airlines;
    Context context;

    public AirLineAdapter(Context context, ArrayList<AirLineModel> airlines) {
        // The superclass gets only the layout and no objects, so its own list is empty; getItem
        // and getCount are overridden to read the airlines list instead, otherwise the adapter
        // would report zero items.
        super(context, R.layout.layout_autocomplete_item_dropdown);
        this.context=context;
        this.airlines=airlines;
    }

    @Override
    public AirLineModel getItem(int position) {
        return airlines.get(position);
    }

    @Override
    public int getCount() {
        return airlines.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused.
        View v = vi.inflate(R.layout.layout_autocomplete_item_dropdown, null);

        AirLineModel airLine = getItem(position);

        TextView textView = v.findViewById(R.id.text_name);
        textView.setText(airLine.getName());

        return v;
    }
}
