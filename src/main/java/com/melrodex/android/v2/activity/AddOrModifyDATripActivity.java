/*
 * The activity builds the trip model from its intent extras and binds the form to it. Each picker
 * writes its result into both the field and the model as soon as it returns. save() then copies
 * the radio button, the checkbox and the typed text into the model and asks it to save. Two
 * observed LiveData streams report what happens next: validation messages appear as toasts, and a
 * successful save closes the screen.
 */
package com.melrodex.android.v2.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.allowance.TripEntryViewModel;
import com.melrodex.android.v2.allowance.TripEntryViewModelFactory;
import com.melrodex.android.v2.databinding.AddOrModifyTripBinding;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.AllowanceTripDetails;
import com.melrodex.models.CityModel;

import app.request.LoadResult;

import java.util.Calendar;
import java.util.Locale;

/**
 * Adds a daily-allowance trip to a report, or edits one. Extras: "container" (report id),
 * "resource_id" (trip key) and, to edit, "da_trip_details" (AllowanceTripDetails). The form is
 * bound to TripEntryViewModel; cities come from SelectCityCountryTrActivity, dates and times from
 * pickers, mode of travel and stay type are typed. A saved trip closes the screen with RESULT_OK;
 * an incomplete one shows the model's validation message.
 */
public class AddOrModifyDATripActivity extends EverythingDotMe {
    private static final int CODE_FROM_CITY = 1, CODE_TO_CITY = 2;
    private AddOrModifyTripBinding binding;
    private TripEntryViewModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_add_or_modify_da_trip);
        AllowanceTripDetails trip = (AllowanceTripDetails) getIntent().getSerializableExtra("da_trip_details");
        // ViewModelProvider hands back the existing model after a configuration change, so the
        // factory and its extras are used only the first time; trip is null when a new trip is
        // being added.
        model = new ViewModelProvider(this, new TripEntryViewModelFactory(getApplication(), trip,
                getIntent().getStringExtra("container"), getIntent().getStringExtra("resource_id"))).get(TripEntryViewModel.class);
        binding.setLifecycleOwner(this);
        binding.setModel(model);
        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setTitle(model.getTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Any travel type other than "international", in any letter case and including null,
        // checks the domestic button.
        binding.travelTypeGroup.check("international".equalsIgnoreCase(model.getTravelType())
                ? R.id.international_travel_type_RB : R.id.domestic_travel_type_RB);
        binding.layoverCheckBox.setChecked(model.isLayOver());
        binding.fromCityField.setOnClickListener(v -> pickCity(CODE_FROM_CITY));
        binding.toCityField.setOnClickListener(v -> pickCity(CODE_TO_CITY));
        binding.departureDateField.setOnClickListener(v -> pickDate((EditText) v, true));
        binding.arrivalDateField.setOnClickListener(v -> pickDate((EditText) v, false));
        binding.departureTimeField.setOnClickListener(v -> pickTime((EditText) v, true));
        binding.arrivalTimeField.setOnClickListener(v -> pickTime((EditText) v, false));
        binding.saveButton.setOnClickListener(v -> save());

        model.getValidationMessage().observe(this, message -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
        model.getSaveResult().observe(this, result -> {
            // SUCCESS returns RESULT_OK and closes the screen; ERROR shows the message via
            // setSearchText; any other state is ignored.
            if (result.getState() == LoadResult.LoadState.SUCCESS) {
                setResult(RESULT_OK);
                finish();
            } else if (result.getState() == LoadResult.LoadState.ERROR) {
                setSearchText(result.getMessage());
            }
        });
    }

    private void pickCity(int requestCode) {
        Intent intent = new Intent(this, SelectCityCountryTrActivity.class);
        intent.putExtra("type", 1);
        // The request code tells onActivityResult whether the chosen city is the origin or the
        // destination.
        startActivityForResult(intent, requestCode);
    }

    private void pickDate(EditText field, boolean departure) {
        Calendar now = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, day) -> {
            // DatePickerDialog reports months from zero, hence month + 1: day 5 with month index 2
            // becomes "05/03/" followed by the four-digit year.
            String date = String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year);
            field.setText(date);
            if (departure) model.setDepDate(date);
            else model.setArrivalDate(date);
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(EditText field, boolean departure) {
        Calendar now = Calendar.getInstance();
        new TimePickerDialog(this, (view, hour, minute) -> {
            // The model receives seconds as well, while the field shows only the first five
            // characters: 9:05 is stored as "09:05:00" and shown as "09:05". The final true
            // selects the 24-hour clock.
            String time = String.format(Locale.US, "%02d:%02d:00", hour, minute);
            field.setText(time.substring(0, 5));
            if (departure) model.setDepTime(time);
            else model.setArrivalTime(time);
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }

    private void save() {
        // The model gets the capitalised names "International" and "Domestic".
        model.setTravelType(binding.travelTypeGroup.getCheckedRadioButtonId() == R.id.international_travel_type_RB ? "International" : "Domestic");
        model.setLayOver(binding.layoverCheckBox.isChecked());
        String mode = binding.modeOfTravelField.getText().toString().trim();
        String stay = binding.stayTypeField.getText().toString().trim();
        // Blank entries are passed to the model as null rather than as empty strings.
        model.setModeOfTravel(mode.isEmpty() ? null : mode);
        model.setStayType(stay.isEmpty() ? null : stay);
        // The outcome arrives through the observers set up in onCreate, not as a return value.
        model.saveTrip(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled city picker, or one that returns no data, leaves both city fields as they
        // were.
        if (resultCode != RESULT_OK || data == null) return;
        CityModel city = data.getParcelableExtra("city");
        if (requestCode == CODE_FROM_CITY) {
            model.setFromCity(city);
            binding.fromCityField.setText(city.getCityName());
        } else if (requestCode == CODE_TO_CITY) {
            model.setToCity(city);
            binding.toCityField.setText(city.getCityName());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going up acts like back, so the screen closes without calling setResult and the caller
        // gets RESULT_CANCELED.
        onBackPressed();
        return true;
    }
}
