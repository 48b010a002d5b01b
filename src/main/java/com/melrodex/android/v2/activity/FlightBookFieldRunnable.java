/*
 * Sets up one form row when run. The row view takes the field's numeric id, and the activity's
 * bookFlightButton points at this button. If a saved trip has a matching travel_config entry, that
 * entry becomes the button's tag, and the tag then decides what a click does. The button is
 * disabled once the request is submitted, and the row is added to the parent last.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrodex.android.v2.R;
import com.melrodex.models.TRFConfigFieldModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the FLIGHTBOOK row of CreateTRActivity's form: a button that opens the flight preferences,
 * a new search as request 212 (whose result sets the button's tag that validateAndCollect sends) and
 * a saved choice only to be looked at, which hands nothing back. The row's id is the field id, which
 * validateAndCollect reads as config_id.
 */
class FlightBookFieldRunnable implements Runnable {
    private final CreateTRActivity activity;
    private final View view;
    private final TRFConfigFieldModel field;
    private final LinearLayout parent;

    FlightBookFieldRunnable(CreateTRActivity activity, View view, TRFConfigFieldModel field, LinearLayout parent,
                            ArrayList<TRFConfigFieldModel> fields, LinearLayout container) {
        this.activity = activity;
        this.view = view;
        this.field = field;
        this.parent = parent;
    }

    @Override
    public void run() {
        // Field ids must be decimal integers; any other id throws NumberFormatException here,
        // before the row is added.
        view.setId(Integer.parseInt(field.getId()));
        final Button bookButton = view.findViewById(R.id.button_book_flight);
        // Kept on the activity so the result of request 212 can set this button's tag.
        activity.bookFlightButton = bookButton;
        if (activity.travelRequest != null && activity.travelRequest.getTravel_config() != null) {
            try {
                for (int i = 0; i < activity.travelRequest.getTravel_config().length(); i++) {
                    JSONObject config = activity.travelRequest.getTravel_config().getJSONObject(i);
                    // Each matching entry overwrites the tag, so with duplicate config_ids the
                    // last one wins. A JSONException ends the scan but keeps any tag already set.
                    if (field.getId().equals(config.getString("config_id"))) {
                        bookButton.setTag(config.getString("values"));
                        bookButton.setText("VIEW FLIGHT PREFERENCES");
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set again on each click, so with several such rows the reference points at the
                // button just tapped when its result returns.
                activity.bookFlightButton = bookButton;
                Intent intent = new Intent(activity, SavePreferenceActivity.class);
                if (bookButton.getTag() != null) {
                    // Appending "" turns the tag into a String extra.
                    intent.putExtra("pref", bookButton.getTag() + "");
                }
                intent.putExtra("trf_id", activity.trfId);
                // "new" is true exactly when no preferences are saved yet, the same condition that
                // picks startActivityForResult below.
                intent.putExtra("new", bookButton.getTag() == null);
                intent.putExtra("adult", activity.adultCount);
                if (bookButton.getTag() == null) activity.startActivityForResult(intent, 212);
                else activity.startActivity(intent);
            }
        });
        // Rows built after submission show the saved choice but cannot be tapped.
        bookButton.setEnabled(!activity.isSubmitted);
        parent.addView(view);
    }
}
