/*
 * Lists cities as checkboxes and writes each checkbox's state back into its TrfCityAdminModel, so
 * the caller reads the selection from the same models it passed in. Each model's city name field
 * holds a JSON object whose name property becomes the checkbox label.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.TrfCityAdminModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrfCityAdapter extends RecyclerView.Adapter {
    ArrayList<TrfCityAdminModel> cities;

    public TrfCityAdapter(Activity activity, ArrayList<TrfCityAdminModel> cities) {
        this.cities = cities;
    }

    @NonNull
    @Override
    public CityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cities, parent, false);
        return new CityViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only rebound to the city it was
        // made for.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CityViewHolder cityHolder = (CityViewHolder) holder;
        TrfCityAdminModel city = cities.get(position);
        try {
            // The city name is parsed as JSON; if it is not valid JSON or has no name, the
            // JSONException is caught and the row keeps its layout defaults with no listener
            // attached.
            JSONObject cityObj = new JSONObject(city.getCityName());
            cityHolder.cityCheckBox.setText(cityObj.getString("name"));
            // The state is restored before this bind's listener is attached, so the restore cannot
            // trigger the new listener.
            cityHolder.cityCheckBox.setChecked(city.isSelected());

            cityHolder.cityCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Each toggle updates the model at once, so the selection survives scrolling
                    // and rebinding.
                    city.setSelected(b);
                }
            });
            cityHolder.cityCheckBox.setChecked(city.isSelected());
        } catch (JSONException e) {

        }
    }

    public class CityViewHolder extends RecyclerView.ViewHolder {
        CheckBox cityCheckBox;

        public CityViewHolder(@NonNull View itemView) {
            super(itemView);
            cityCheckBox = itemView.findViewById(R.id.check_cities);
        }
    }
}
