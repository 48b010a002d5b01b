package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melrodex.android.v2.R;
import com.melrodex.models.TRFConfigFieldModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wires one of the six MULTICITY rows of CreateTRActivity's form (view id = field id + 1000000 x
 * (index + 1)) and adds it to its parent: departure and destination cities picked through
 * SelectCityCountryTrActivity (request 903), a departure date, "Add city" that shows the next row
 * and delete that hides this one. A saved leg at this index fills the row in.
 */
class MulticityRowRunnable implements Runnable {
    private static final int ROW_STEP = 1000000;

    private final CreateTRActivity activity;
    private final View view;
    private final int rowId;
    private final TRFConfigFieldModel field;
    private final Button deleteButton;
    private final int index;
    private final JSONArray legs;
    private final LinearLayout parent;

    MulticityRowRunnable(CreateTRActivity activity, View view, int rowId, TRFConfigFieldModel field, Button deleteButton,
                         int index, JSONArray legs, int position, LinearLayout parent) {
        this.activity = activity;
        this.view = view;
        this.rowId = rowId;
        this.field = field;
        this.deleteButton = deleteButton;
        this.index = index;
        this.legs = legs;
        this.parent = parent;
    }

    @Override
    public void run() {
        final EditText fromEdit = view.findViewById(R.id.edit_city_departure);
        final EditText toEdit = view.findViewById(R.id.edit_city_destination);
        final EditText dateEdit = view.findViewById(R.id.edit_departure_date);
        fromEdit.setId(rowId + 1);
        toEdit.setId(rowId + 2);
        dateEdit.setId(rowId + 3);
        if (index < legs.length()) {
            try {
                JSONObject leg = legs.getJSONObject(index);
                fill(fromEdit, leg.getJSONObject("from"));
                fill(toEdit, leg.getJSONObject("to"));
                dateEdit.setText(leg.getString("date"));
                dateEdit.setTag(new JSONObject().put("config_id", String.valueOf(rowId + 3)).put("values", leg.getString("date")));
            } catch (JSONException ignored) {
            }
        }
        View.OnClickListener cityPicker = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectedCityField = (EditText) v;
                Intent intent = new Intent(activity, SelectCityCountryTrActivity.class);
                intent.putExtra("id", v.getId());
                intent.putExtra("type", 0);
                activity.startActivityForResult(intent, 903);
            }
        };
        fromEdit.setOnClickListener(cityPicker);
        toEdit.setOnClickListener(cityPicker);
        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showDatePicker(v.getId());
            }
        });
        view.findViewById(R.id.button_add_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View next = activity.findViewById(rowId + ROW_STEP);
                if (next != null) {
                    next.setVisibility(View.VISIBLE);
                    next.findViewById(R.id.ll_actions).setVisibility(View.VISIBLE);
                    next.findViewById(R.id.deleteCity).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.ll_actions).setVisibility(View.GONE);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.setVisibility(View.GONE);
                View previous = activity.findViewById(rowId - ROW_STEP);
                if (previous != null) {
                    previous.findViewById(R.id.ll_actions).setVisibility(View.VISIBLE);
                }
            }
        });
        parent.addView(view);
    }

    private void fill(EditText edit, JSONObject city) throws JSONException {
        Object values = city.has("values") ? city.get("values") : city;
        edit.setText(values instanceof JSONObject ? ((JSONObject) values).optString("name") : String.valueOf(values));
        edit.setTag(city);
    }
}
