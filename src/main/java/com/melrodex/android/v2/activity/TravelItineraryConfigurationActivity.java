package com.melrodex.android.v2.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.TravelItineraryConfigFragment;
import com.melrodex.framework.ui.EverythingDotMe;

/**
 * Adds or edits the countries and dates a card may be used in. Extras: "card_id", "edit" and,
 * when editing, "plans" (the card's current itineraries). The form is TravelItineraryConfigFragment,
 * which saves and closes the screen with RESULT_OK.
 */
public class TravelItineraryConfigurationActivity extends EverythingDotMe {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_itinerary_configuration);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container,
                    TravelItineraryConfigFragment.newInstance(getIntent().getStringExtra("card_id"),
                            getIntent().getBooleanExtra("edit", false),
                            getIntent().getParcelableArrayListExtra("plans"))).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
