/*
 * Lets the user enter an overall journey (start and end city with times) and an ordered list of
 * trips, then sends them to the server as JSON. In edit mode the report's stored JSON is parsed
 * before any view is bound; otherwise a request with code 188 fetches grouped transaction data,
 * and onItemChanged fills the header and trips from it. Trip views are inflated into
 * tripsContainer and bound by their 1-based position, which ties each view to the matching entry
 * of travelDetails.getTrips(). Picking splits over two callbacks: onTagRemoved takes the date and
 * opens the time picker, and onTagAdded joins that date with the time, using the flags and target
 * fields set beforehand by showDatePicker and the click handlers. Submission validates the trip
 * chain, builds the payload and handles the reply under code 2111.
 */
package com.melrodex.android.v2.activity;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CityAutocompleteAdapter;
import com.melrodex.android.v2.fragments.DatePickerFragment;
import com.melrodex.android.v2.fragments.TimePickerFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CityModel;
import com.melrodex.models.ReportDetailModel;
import com.melrodex.models.TravelDetailsModel;
import com.melrodex.models.Trips;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.TagListener;
import app.category.ApiResponse;
import app.request.CityTypeaheadCallback;
import app.request.ReportSubmitter;
import app.request.RequestTypeRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click listener for the header time fields and the add button, as the TagListener that
 * receives picked dates and times, and as the ItemChangeListener that receives replies for codes
 * 188 and 2111.
 */
public class CreateTravelDetailActivity extends EverythingDotMe implements View.OnClickListener, TagListener, ItemChangeListener {


    /**
     * Header fields for the overall journey, looked up in bindViews; bindTripView finds same-id
     * fields inside each trip view as locals instead of using these.
     */
    AutoCompleteTextView startLocationInput;
    TextInputEditText startTimeInput;
    AutoCompleteTextView endLocationInput;
    TextInputEditText endTimeInput;
    /**
     * Holds one inflated item_trip view per entry of travelDetails.getTrips(), in the same order;
     * its child count doubles as the 1-based position given to bindTripView.
     */
    LinearLayout tripsContainer;
    Button addButton;
    ScrollView scrollView;
    /**
     * Read from the intent in onCreate; in edit mode its trip details string is parsed into
     * travelDetails, and it is passed to ReportSubmitter on submit.
     */
    ReportDetailModel report;
    /**
     * Field that the next picked date and time is written to; set by the trip field listeners and
     * by onClick before a picker opens.
     */
    TextInputEditText activeDateField;
    /**
     * True when the picker was opened for a header start or end time, false when it was opened for
     * a trip field; decides whether picked values go to travelDetails or to activeTrip.
     */
    private boolean isDatePicker;
    /**
     * Header start and end in yyyy-MM-dd HH:mm:ss form, used to bound the date pickers and to keep
     * start from passing end; startTimeValue stays null after a fresh bindViews until a start date
     * is picked.
     */
    private String startTimeValue;
    private String endTimeValue;
    /**
     * Date in dd/MM/yyyy form, stored by onTagRemoved and prefixed to the time in onTagAdded, so a
     * date must arrive before its time.
     */
    private String selectedDate;
    /**
     * Whether the open picker targets a start time (true) or an end time (false).
     */
    private boolean isStartField;
    /*to check whether it is edit mode or not*/
    boolean isEditMode;
    /**
     * Header end field while a header picker is open; onTagAdded writes end values here and start
     * values to activeDateField.
     */
    TextInputEditText otherDateField;
    //this array helps in recording which trips are being deleted
    JSONArray deletedJourneys;
    /**
     * Model behind the whole screen: header cities and times plus the trip list that bindTripView
     * and the validators read and write.
     */
    TravelDetailsModel travelDetails;

    /**
     * Trip that receives the next picked value when a trip field opened the picker.
     */
    Trips activeTrip;
    /**
     * Value of the trf_id intent extra, sent with request code 188 when not editing.
     */
    private String travelId;

    /**
     * Inflates and binds one view per trip in list order. It expects tripsContainer to be empty,
     * because each view's position is the child count right after adding it; with a view already
     * present, the first trip would be numbered and defaulted as a later one.
     */
    private void addTripViews() {
        LayoutInflater inflater = getLayoutInflater();

        for (int x = 0; x < travelDetails.getTrips().size(); x++) {
            View tripView = inflater.inflate(R.layout.item_trip, null);
            LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Left, top, right and bottom margins of 8, 24, 8 and 16 dp, passed through
            // CommonUtils.dpToPx.
            lpView.setMargins(CommonUtils.dpToPx(8, this), CommonUtils.dpToPx(24, this), CommonUtils.dpToPx(8, this), CommonUtils.dpToPx(16, this));
            tripView.setLayoutParams(lpView);

            tripsContainer.addView(tripView);
            // After addView the child count here equals x + 1, the 1-based position that
            // bindTripView and removeTrip rely on.
            bindTripView(tripsContainer.getChildCount(), tripView, travelDetails.getTrips().get(x));
        }
    }


    /**
     * True only when there is at least one trip, every trip is complete and starts where the one
     * before ended, both header cities are set, and the first trip starts at the header start city
     * and the last ends at the header end city, all compared by city id. For example, header A to
     * C with trips A to B and B to C passes, while A to B and C to D fails on continuity.
     */
    private boolean isTripsValid() {
        if (travelDetails.getTrips().size() == 0) {
            return false;
        }
        ArrayList<Trips> tripsList = travelDetails.getTrips();

        if (!areAllTripsValid()) {
            return false;
        }

        // Checked before the comparisons below because they dereference both header cities.
        if (travelDetails.getStartCity() == null || travelDetails.getEndCity() == null) {
            return false;
        }

        return travelDetails.getStartCity().getCityId().equals(tripsList.get(0).getStartLocation().getCityId()) &&
                travelDetails.getEndCity().getCityId().equals(tripsList.get(tripsList.size() - 1).getEndLoaction().getCityId());

    }


    /**
     * Serialises the form and sends it only when connected; a null payload means buildTravelJson
     * threw, and the user sees a generic message instead.
     */
    private void submitTravelDetails() {
        String dataJsonString = buildTravelJson();
        if (dataJsonString == null)
            showSnackbar(addButton, "something went wrong", Snackbar.LENGTH_LONG);
        else {
            if (NetworkUtil.isConnected(this)) {
                // 2111 is the code onItemChanged matches to handle the submit reply.
                new ReportSubmitter(this, report, 2111, null, dataJsonString);
            } else {
                showSnackbarWithAction(addButton, getString(R.string.con_unavailable),
                        Snackbar.LENGTH_LONG, R.color.error_color, R.string.hint_settings);
            }
        }
    }


    /**
     * Builds the submit payload: trip_meta with header city ids and times, journey_details with
     * one object per trip in list order, and deleted_journeys when edit mode recorded removals.
     * Stored times have the form yyyy-MM-dd HH:mm:ss and are rewritten by splitting at the space
     * and joining with T, so "D 09:30:00" becomes "DT09:30:00". Any exception, such as a missing
     * city or a time without a space, leaves the result null.
     */
    private String buildTravelJson() {
        JSONObject trJsonObject = new JSONObject();
        String reqData = null;
        try {

            JSONObject tripMetaOBJ = new JSONObject();
            tripMetaOBJ.put("start_location", travelDetails.getStartCity().getCityId());
            tripMetaOBJ.put("end_location", travelDetails.getEndCity().getCityId());
            tripMetaOBJ.put("start_time", travelDetails.getStartTime().split(" ")[0] + "T" + travelDetails.getStartTime().split(" ")[1]);
            tripMetaOBJ.put("end_time", travelDetails.getEndTime().split(" ")[0] + "T" + travelDetails.getEndTime().split(" ")[1]);


            trJsonObject.put("trip_meta", tripMetaOBJ);

            JSONArray journeysArray = new JSONArray();
            for (int i = 0; i < travelDetails.getTrips().size(); i++) {
                Trips trip = travelDetails.getTrips().get(i);
                JSONObject singlejourneyObj = new JSONObject();
                singlejourneyObj.put("departure_time", trip.getTripStartTime().split(" ")[0] + "T" + trip.getTripStartTime().split(" ")[1]);
                singlejourneyObj.put("arrival_time", trip.getTripEndTime().split(" ")[0] + "T" + trip.getTripEndTime().split(" ")[1]);
                singlejourneyObj.put("from_city", trip.getStartLocation().getCityId());
                singlejourneyObj.put("to_city", trip.getEndLoaction().getCityId());
                // Only trips parsed from stored data carry an id, so trips added on this screen
                // are sent without journey_id.
                if (trip.getId() != null)
                    singlejourneyObj.put("journey_id", trip.getId());

                journeysArray.put(singlejourneyObj);
            }

            trJsonObject.put("journey_details", journeysArray);

            // Left out when nothing was deleted, and whenever not in edit mode, where
            // deletedJourneys stays null.
            if (deletedJourneys != null && deletedJourneys.length() > 0) {
                trJsonObject.put("deleted_journeys", deletedJourneys);
            }
            reqData = trJsonObject.toString();
        } catch (Exception e) {

        }
        return reqData;
    }

    /**
     * itemPostion is 1-based, so trip 1 removes index 0. Every view is rebuilt instead of just one
     * being removed, because each trip view captured its position when bound, and later trips need
     * new numbers, headings and neighbours.
     */
    private void removeTrip(int itemPostion) {
        //the itemPosition corresponds to the list position + 1

        travelDetails.getTrips().remove(itemPostion - 1);
        tripsContainer.removeAllViews();
        addTripViews();

    }

    /**
     * Turns grouped transaction data into trips. Each key maps to an object whose SOURCE and
     * DESTINATION hold text like Name (Country), and whose DEPARTURE_DATE and DEPARTURE_TIME form
     * the trip start; entries lacking either city are skipped. The first accepted entry also sets
     * the header start city and time, and the entry read when no keys remain sets the header end,
     * so the header follows the key iteration order.
     */
    private void loadTripsFromJson(JSONObject jsonObject) {
        // Counts accepted entries; zero marks the first one, and a positive count at the end
        // triggers view creation.
        int len = 0;
        Iterator key = jsonObject.keys();

        while (key.hasNext()) {
            String keyVal = (String) key.next();
            try {
                JSONObject tripJS = jsonObject.getJSONObject(keyVal);
                String startLocString = CommonUtils.getJsonString(tripJS, "SOURCE");
                String endLocString = CommonUtils.getJsonString(tripJS, "DESTINATION");
                String startDateStr = CommonUtils.getJsonString(tripJS, "DEPARTURE_DATE");
                String startTimeStr = CommonUtils.getJsonString(tripJS, "DEPARTURE_TIME");


                // Date and time joined by one space, with the time dropped when missing; a date D
                // and time T give "D T", and a missing date leaves " T".
                String dateTime = (startDateStr == null ? "" : startDateStr) + (startTimeStr == null ? "" : (" " + startTimeStr));
                if (startLocString != null && endLocString != null) {
                    Trips tripmodel = new Trips();
                    travelDetails.getTrips().add(tripmodel);
                    CityModel startLoc = new CityModel();
                    tripmodel.setStartLocation(startLoc);
                    // Splitting at the opening bracket gives the name before it and the country
                    // inside it, with the closing bracket stripped; text without a bracket leaves
                    // the model's name and country unset.
                    if (startLocString.contains("(")) {
                        String[] list = startLocString.split("\\(");
                        startLoc.setCityName(  list[0].trim());
                        if (list.length > 1) {
                            startLoc.setCountry(list[1].trim().replace(")", ""));
                        }

                        if (len == 0) {
                            travelDetails.setStartTime(dateTime);
                            // The new model has a name and country but no id here; it is passed to
                            // CityTypeaheadCallback with this activity before becoming the header
                            // start city.
                            new CityTypeaheadCallback(this,startLoc);
                            travelDetails.setStartCity(startLoc);

                            startTimeInput.setText(travelDetails.getStartTime());
                            String startLocStr = travelDetails.getStartCity().getCityName() + " (" + travelDetails.getStartCity().getCountry() + ")";
                            startLocationInput.setText(startLocStr);
                        }
                    }

                    CityModel endLoc = new CityModel();

                    if (endLocString.contains("(")) {
                        String[] list = endLocString.split("\\(");
                        endLoc.setCityName(  list[0].trim());

                        if (list.length > 1) {
                            endLoc.setCountry(list[1].trim().replace(")", ""));
                        }

                        // A destination read when no keys remain becomes the header end; if that
                        // last entry is skipped for a missing city, the header end is not set from
                        // this data.
                        if (!key.hasNext()) {//if last then this is the end trip
                            travelDetails.setEndTime(dateTime);
                            new CityTypeaheadCallback(this,endLoc);
                            travelDetails.setEndCity(endLoc);
                            endTimeInput.setText(travelDetails.getEndTime()   );
                            String endLocStr = travelDetails.getEndCity().getCityName() + " (" + travelDetails.getEndCity().getCountry() + ")";
                            endLocationInput.setText(endLocStr);
                        }
                    }

                    tripmodel.setEndLoaction(endLoc);
                    // Only a start time comes from this data; the trip end time is left for the
                    // user to pick.
                    tripmodel.setTripStartTime(dateTime);
                    len++;
                }
            } catch (JSONException | NullPointerException e) {
            }
        }
        // Views are added only when at least one entry was accepted.
        if (len > 0)
            addTripViews();
    }


    /**
     * Builds a city from an object with id, name and country; the result is null only if reading
     * those fields throws.
     */
    private CityModel parseCity(JSONObject jsonObject) {
        String id, name, country;
        CityModel cityModel = null;
        try {
            id = CommonUtils.getJsonString(jsonObject, "id");
            name = CommonUtils.getJsonString(jsonObject, "name");
            country = CommonUtils.getJsonString(jsonObject, "country");

            cityModel = new CityModel();
            cityModel.setCityId(id);
            cityModel.setCityName(name);
            cityModel.setCountry(country);
        } catch (Exception e) {
        }
        return cityModel;
    }

    /**
     * Restores edit-mode state from the report's stored JSON, the inverse of buildTravelJson: each
     * T in a time becomes a space, and start and end locations are read as objects with id, name
     * and country. Any failure shows a message and finishes the screen, which onCreate checks with
     * isFinishing before binding views.
     */
    private void loadTravelDetailsFromReport() {
        try {
            String objectStr = report.getTripDeatils();
            JSONObject mainJsonObj = new JSONObject(objectStr);
            JSONObject tripMetaJsonObj = CommonUtils.getJsonObject(mainJsonObj, "trip_meta");
            JSONArray tripArray = CommonUtils.getJsonArray(mainJsonObj, "journey_details");
            travelDetails.setStartTime(
                    CommonUtils.getJsonString(tripMetaJsonObj, "start_time").replace("T", " ")
            );
            travelDetails.setEndTime(CommonUtils.getJsonString(tripMetaJsonObj, "end_time").replace("T", " "));

            JSONObject startLocJSON = CommonUtils.getJsonObject(tripMetaJsonObj, "start_location");
            JSONObject endCityJSON = CommonUtils.getJsonObject(tripMetaJsonObj, "end_location");

            travelDetails.setStartCity(parseCity(startLocJSON));
            travelDetails.setEndCity(parseCity(endCityJSON));

            // Trips go into a new list that is set only at the end, so a failure part way through
            // never stores a partial list.
            ArrayList<Trips> trips = new ArrayList<>();
            for (int x = 0; x < tripArray.length(); x++) {
                JSONObject tripJSON = tripArray.getJSONObject(x);
                trips.add(parseTrip(tripJSON));
            }
            travelDetails.setTrips(trips);
        } catch (Exception e) {
            setSearchText("Something went wrong");
            finish();
        }
    }

    /**
     * Reads one journey_details entry: departure and arrival times with T turned into a space,
     * from and to city objects, and journey_id, which buildTravelJson later sends back and the
     * delete icon records. If a step throws, the trip comes back with only the fields set before
     * it.
     */
    private Trips parseTrip(JSONObject jsonObject) {
        Trips trips = null;
        try {
            trips = new Trips();
            trips.setTripStartTime(CommonUtils.getJsonString(jsonObject, "departure_time").replace("T", " "));
            trips.setTripEndTime(CommonUtils.getJsonString(jsonObject, "arrival_time").replace("T", " "));


            JSONObject fromCityJSON = CommonUtils.getJsonObject(jsonObject, "from_city");
            JSONObject toCityJSON = CommonUtils.getJsonObject(jsonObject, "to_city");
            trips.setStartLocation(parseCity(fromCityJSON));
            trips.setEndLoaction(parseCity(toCityJSON));
            trips.setId(CommonUtils.getJsonString(jsonObject, "journey_id"));

        } catch (Exception e) {

        }
        return trips;
    }

    /**
     * Shows a yyyy-MM-dd HH:mm:ss value as year-month-day at HH:mm:00. Calendar months are
     * zero-based, hence the +1; month and day are not zero-padded, hour and minute are, and
     * seconds always read 00. For example month 3, day 5 and 9:07 show as YEAR-3-5 at 09:07:00.
     */
    private void setDateTimeText(String date, TextInputEditText tiet) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(CommonUtils.dateToMillis(date, "yyyy-MM-dd HH:mm:ss"));
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);

        StringBuilder dateBuilder = new StringBuilder();
        dateBuilder.append(year).append("-").append(month + 1).append("-").append(day);
        dateBuilder.append(" at ");
        dateBuilder.append(hour < 10 ? "0" + hour : hour)
                .append(":")
                .append(min < 10 ? "0" + min : min).append(":00");
        tiet.setText(dateBuilder.toString());
    }

    /**
     * Wires one trip view to its Trips entry. position is 1-based: trip 1 falls back to the header
     * cities when its own are unset, and a later trip defaults its start to the previous trip's
     * end and its end to the header end city, so a new trip continues the chain. Every listener
     * writes straight into the captured trip, so the model is current without a separate save
     * step.
     */
    private void bindTripView(final int position,
                              final View itemView, final Trips trip) {

        //this layout is for taking the error
        final TextInputLayout tilStartLoc = (TextInputLayout) itemView.findViewById(R.id.till_start_location);
        final AutoCompleteTextView startLocationInput = (AutoCompleteTextView) itemView.findViewById(R.id.start_location);

        final TextInputLayout tilStartTransit = (TextInputLayout) itemView.findViewById(R.id.till_start_time);
        final TextInputEditText startTimeInput = (TextInputEditText) itemView.findViewById(R.id.start_time);

        final TextInputLayout tilEndLoc = (TextInputLayout) itemView.findViewById(R.id.till_end_location);
        final AutoCompleteTextView endLocationInput = (AutoCompleteTextView) itemView.findViewById(R.id.end_location);

        final TextInputLayout tilEndTime = (TextInputLayout) itemView.findViewById(R.id.till_end_time);
        final TextInputEditText endTimeInput = (TextInputEditText) itemView.findViewById(R.id.end_time);

        final TextView headingText = (TextView) itemView.findViewById(R.id.text_heading);

        final LinearLayout llContainer = (LinearLayout) itemView.findViewById(R.id.ll_item);
        ImageView deleteIcon = (ImageView) itemView.findViewById(R.id.image_delete);

        // Suggestions appear only after three characters are typed.
        startLocationInput.setThreshold(3);
        endLocationInput.setThreshold(3);

        if (position == 1) {
            if (trip.getStartLocation() != null&&!trip.getStartLocation().equals("null")) {
                String startLoc = String.valueOf(trip.getStartLocation().getCityName());
                if (trip.getStartLocation().getCountry() != null)
                    startLoc += (" (" + trip.getStartLocation().getCountry() + ")");
                if(!startLoc.equals("null"))
                    startLocationInput.setText(startLoc);
            } else {
                // Only the model is defaulted; the text field stays empty even though the trip now
                // carries the header start city.
                trip.setStartLocation(travelDetails.getStartCity());

            }
            if (trip.getEndLoaction() != null&&!trip.getEndLoaction().equals("null")) {
                String endLoc = String.valueOf(trip.getEndLoaction().getCityName());
                if (trip.getEndLoaction().getCountry() != null)
                    endLoc += (" (" + trip.getEndLoaction().getCountry() + ")");
                if(!endLoc.equals("null"))
                    endLocationInput.setText(endLoc);
            } else
                trip.setEndLoaction(travelDetails.getEndCity());

        } else {
            //preselect the locations here

            Trips preTrip = travelDetails.getTrips().get(position - 2);
            // Defaults apply only when the previous trip (index position - 2) has a start city;
            // this trip's start then defaults to that trip's end city.
            if (preTrip.getStartLocation() != null) {
                if (trip.getStartLocation() == null) {
                    trip.setStartLocation(preTrip.getEndLoaction());
                }
                if (trip.getStartLocation() != null) {
                    String startStr = trip.getStartLocation().getCityName() + (trip.getStartLocation().getCountry() != null ? (" (" + trip.getStartLocation().getCountry() + ")") : "");
                    startLocationInput.setText(startStr);
                }
            }
            // When the previous trip has an end city, this trip's end defaults to the header end
            // city, not to anything of the previous trip.
            if (preTrip.getEndLoaction() != null) {
                if (trip.getEndLoaction() == null) {
                    trip.setEndLoaction(travelDetails.getEndCity());
                }

                if (trip.getEndLoaction() != null) {
                    String endStr = trip.getEndLoaction().getCityName() + (trip.getEndLoaction().getCountry() != null ? (" (" + trip.getEndLoaction().getCountry() + ")") : "");
                    endLocationInput.setText(endStr);
                }
            }
        }

        // Each field gets its own adapter instance, so start and end suggestions are filtered
        // independently.
        startLocationInput.setAdapter(new CityAutocompleteAdapter(this, R.layout.layout_autocomplete_item_dropdown,
                "organisation/v1/happaycitytypeahead/"));
        endLocationInput.setAdapter(new CityAutocompleteAdapter(this, R.layout.layout_autocomplete_item_dropdown,
                "organisation/v1/happaycitytypeahead/"));

        // The heading's tag holds whether the next click expands (true) or collapses (false) the
        // trip body; it starts true and flips on each click.
        headingText.setText("Trip " + position);
        headingText.setTag(true);

        headingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((boolean) headingText.getTag())//open it
                {
                    llContainer.setVisibility(View.VISIBLE);
                    headingText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.ic_arrow_drop_up_black_24dp), null);
                } else {

                    llContainer.setVisibility(View.GONE);
                    headingText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getResources().getDrawable(R.drawable.ic_arrow_drop_down_black_24dp), null);
                }
                headingText.setTag(!((Boolean) headingText.getTag()));

            }
        });


        startLocationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                tilStartLoc.setError("");
                // A picked start that matches the trip's end city id is rejected: the start is
                // cleared and an error is shown.
                CityModel model = (CityModel) adapterView.getItemAtPosition(i);
                try {
                    trip.setStartLocation(model);
                } catch (Exception e) {

                }
                if (trip.getEndLoaction() != null &&
                        trip.getStartLocation().getCityId().equals(trip.getEndLoaction().getCityId())) {
                    trip.setStartLocation(null);
                    tilStartLoc.setError("Start and end location of trip cannot be same");
                }
            }
        });

        endLocationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                tilEndLoc.setError("");
                // Same rule for the end: a pick equal to the start city clears the end and shows
                // an error.
                CityModel model = (CityModel) adapterView.getItemAtPosition(i);
                try {
                    trip.setEndLoaction(model);
                } catch (Exception e) {

                }
                if (trip.getStartLocation() != null &&
                        trip.getStartLocation().getCityId().equals(trip.getEndLoaction().getCityId())) {
                    trip.setEndLoaction(null);
                    tilEndLoc.setError("Start and end location of trip cannot be same");
                }
            }
        });

        // Trip time fields open the picker in trip mode (last argument false) after recording
        // which field and which trip the result belongs to; onTagAdded reads both.
        startTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeDateField = startTimeInput;
                activeTrip = trip;
                showDatePicker(true, activeDateField.getId(), false);
            }
        });

        endTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeDateField = endTimeInput;
                activeTrip = trip;
                showDatePicker(false, activeDateField.getId(), false);
            }
        });

        // Clearing the text clears the trip's start city, and after every edit the same-city rule
        // is checked again.
        startLocationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    trip.setStartLocation(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (trip.getEndLoaction() != null &&
                        trip.getStartLocation() != null &&
                        trip.getStartLocation().getCityId().equals(trip.getEndLoaction().getCityId())) {
                    trip.setStartLocation(null);
                    tilStartLoc.setError("Start and end location of trip cannot be same");
                }
            }
        });

        endLocationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    trip.setEndLoaction(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (trip.getEndLoaction() != null &&
                        trip.getStartLocation() != null &&
                        trip.getStartLocation().getCityId().equals(trip.getEndLoaction().getCityId())) {
                    trip.setEndLoaction(null);
                    tilEndLoc.setError("Start and end location of trip cannot be same");
                }
            }
        });

        // The literal text null is filtered out along with a missing value.
        if (trip.getTripStartTime() != null&&!trip.getTripStartTime().equals("null")) {
            startTimeInput.setText(trip.getTripStartTime());
        }
        if (trip.getTripEndTime() != null&&!trip.getTripEndTime().equals("null")) {
            endTimeInput.setText(trip.getTripEndTime());
        }

        // In edit mode, a trip with a server id is recorded in deletedJourneys so buildTravelJson
        // sends it as deleted_journeys; trips without an id just leave the list. The captured
        // position stays right because removeTrip rebinds every view.
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditMode && trip.getId() != null)
                    deletedJourneys.put(trip.getId());

                removeTrip(position);
            }
        });
    }

    /**
     * Complete means both cities and both times are set and the two cities have different ids.
     */
    private boolean isTripComplete(Trips trip) {
        if (trip.getStartLocation() != null && trip.getEndLoaction() != null &&
                trip.getTripEndTime() != null && trip.getTripStartTime() != null) {

            return !trip.getEndLoaction().getCityId().equals(trip.getStartLocation().getCityId());
        }
        return false;
    }

    /**
     * Runs on the done action: it requires the header to be created, at least one trip and a valid
     * chain, shows a message for the first check that fails, and otherwise submits.
     */
    private void validateAndSubmit() {

        if (!travelDetails.isTrfCreated())
            showSnackbar(addButton, "fill travel details", Snackbar.LENGTH_SHORT);
        else {
            //<editor-fold desc="check trip details">
            if (travelDetails.getTrips().size() == 0) {
                showSnackbar(addButton, "Create at least one trip", Snackbar.LENGTH_SHORT);
            } else {
                if (!isTripsValid()) {
                    showSnackbar(addButton, "fill valid trip data", Snackbar.LENGTH_LONG);
                } else {
                    submitTravelDetails();
                }
            }
            //</editor-fold>
        }
    }

    /**
     * Once any trip fails, the flag stays false and continuity is no longer checked, though the
     * loop runs to the end. Continuity goes from each trip to the next, so three trips compare 1
     * with 2 and 2 with 3.
     */
    private boolean areAllTripsValid() {
        boolean isTripValid = true;

        for (int x = 0; x < travelDetails.getTrips().size(); x++) {

            Trips trip = travelDetails.getTrips().get(x);
            if (!isTripComplete(trip)) {
                isTripValid = false;
            }

            if (isTripValid) {

                if (x != travelDetails.getTrips().size() - 1) {//if the trip is not the last one
                    Trips nextTrip = travelDetails.getTrips().get(x + 1);
                    if (!isTripChainContinuous(trip, nextTrip)) {
                        isTripValid = false;
                    }
                }
            }
        }
        return isTripValid;
    }

    /**
     * Two trips chain when the first one's end city id equals the next one's start city id; a
     * missing city on either side breaks the chain.
     */
    private boolean isTripChainContinuous(Trips trip, Trips nextTrip) {

        if (trip.getEndLoaction() == null || nextTrip.getStartLocation() == null)
            return false;

        if (trip.getEndLoaction().getCityId().equals(nextTrip.getStartLocation().getCityId()))
            return true;

        return false;
    }

    /**
     * Second half of a pick: added is a time in HH:mm:ss form, joined to selectedDate (dd/MM/yyyy)
     * and reformatted as yyyy-MM-dd HH:mm:ss. Header picks update travelDetails and the cached
     * start or end value; trip picks update activeTrip and return as soon as the field text is
     * set, so the ordering check below applies only to the header.
     */
    @Override
    public void onTagAdded(String added, int position) {
        // SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of
        // failing; an unparsable string returns before anything is stored.
        SimpleDateFormat dfSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        added = selectedDate + " " + added;
        String dateTimeToAdd;
        try {
            Date date = dfSDF.parse(added);
            dateTimeToAdd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            if (isDatePicker) {
                if (isStartField) {
                    travelDetails.setStartTime(dateTimeToAdd);
                    startTimeValue = dateTimeToAdd;
                } else {
                    endTimeValue = dateTimeToAdd;
                    travelDetails.setEndTime(dateTimeToAdd);
                }
            } else {
                if (isStartField) {
                    activeTrip.setTripStartTime(dateTimeToAdd);
                } else
                    activeTrip.setTripEndTime(dateTimeToAdd);
            }
            if (!isDatePicker) {
                setDateTimeText(dateTimeToAdd, activeDateField);
                return;
            } else {
                // For header picks, start values go to activeDateField and end values to
                // otherDateField, the two fields onClick set.
                setDateTimeText(dateTimeToAdd, isStartField ? activeDateField : otherDateField);
            }
        } catch (ParseException e) {
            return;
        }
        /*Keep the start time from running past the end time*/
        try {
            // If start now lies after end, the bound not being edited is moved to the same value;
            // picking a start later than the current end sets end to that start, and both fields
            // then show it.
            if (startTimeValue != null && endTimeValue != null) {
                if (CommonUtils.parseDate(startTimeValue, "yyyy-MM-dd HH:mm:ss")
                        .compareTo(CommonUtils.parseDate(endTimeValue, "yyyy-MM-dd HH:mm:ss")) > 0) {
                    if (isStartField) {
                        endTimeValue = startTimeValue;
                        travelDetails.setEndTime(endTimeValue);
                        setDateTimeText(dateTimeToAdd, otherDateField);
                    } else {
                        startTimeValue = endTimeValue;
                        travelDetails.setStartTime(startTimeValue);
                        setDateTimeText(dateTimeToAdd, activeDateField);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onTagUpdated(String oldvalue, int position, String newValue) {

    }

    /**
     * First half of a pick: removed is a date in dd/MM/yyyy form. It is kept in selectedDate and
     * the time picker opens with position as its flag, while the date at 00:00:00 is stored and
     * shown at once, so the fields reflect the date before any time is chosen.
     */
    @Override
    public void onTagRemoved(String removed, int position) {

        selectedDate = removed;
        showTimePicker(position);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        Date date;
        try {
            date = simpleDateFormat.parse(removed);
            String dateTimeToAdd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
            // A missing start becomes today's date from CommonUtils.getCurrentDate with 00:00:00,
            // so the ordering check below has a start to compare.
            if (startTimeValue == null) {
                startTimeValue = CommonUtils.getCurrentDate()+" 00:00:00";
            }
            if (isDatePicker) {
                if (isStartField) {
                    startTimeValue = dateTimeToAdd;
                    travelDetails.setStartTime(dateTimeToAdd);
                } else {
                    endTimeValue = dateTimeToAdd;
                    travelDetails.setEndTime(dateTimeToAdd);
                }
            } else {
                if (isStartField) {
                    activeTrip.setTripStartTime(dateTimeToAdd);
                } else
                    activeTrip.setTripEndTime(dateTimeToAdd);
            }
            if (!isDatePicker) {
                setDateTimeText(dateTimeToAdd, activeDateField);
            } else {
                setDateTimeText(dateTimeToAdd, isStartField ? activeDateField : otherDateField);
                // If the new start is after the end, the other bound is moved to the same value so
                // start never runs past end. The travel times are moved with the field text.
                if (startTimeValue != null && endTimeValue != null) {
                    if (CommonUtils.parseDate(startTimeValue, "yyyy-MM-dd HH:mm:ss")
                            .compareTo(CommonUtils.parseDate(endTimeValue, "yyyy-MM-dd HH:mm:ss")) > 0) {
                        if (isStartField) {
                            endTimeValue = startTimeValue;
                            travelDetails.setEndTime(endTimeValue);
                            setDateTimeText(dateTimeToAdd, otherDateField);
                        } else {
                            startTimeValue = endTimeValue;
                            travelDetails.setStartTime(startTimeValue);
                            setDateTimeText(dateTimeToAdd, activeDateField);
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Converts the public jsonArray into city models. id and name are read with getString, which
     * throws when either is missing and ends the loop with the cities read so far; country goes
     * through CommonUtils.getJsonString. A null array gives an empty list.
     */
    public ArrayList<CityModel> getCityList() {
        ArrayList<CityModel> city = new ArrayList<>();
        if (jsonArray != null)
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject cityJosn = jsonArray.getJSONObject(i);
                    CityModel model = new CityModel();
                    model.setCityId(cityJosn.getString("id"));
                    model.setCityName(cityJosn.getString("name"));
                    model.setCountry(CommonUtils.getJsonString(cityJosn, "country"));
                    city.add(model);
                }
            } catch (JSONException e) {
            }
        return city;
    }


    public JSONArray jsonArray;

    /**
     * Wires the header fields: picking a suggestion sets the header start or end city, clearing
     * the text clears it, and the time fields and add button go to onClick. It is called only
     * after the header text has been set, in onCreate and in the 188 branch of onItemChanged, so
     * that text is in place before adapters and watchers are attached.
     */
    void setupListeners() {

        startLocationInput.setThreshold(3);
        endLocationInput.setThreshold(3);
        startTimeInput.setOnClickListener(this);
        endTimeInput.setOnClickListener(this);


        startLocationInput.setAdapter(new CityAutocompleteAdapter(this, R.layout.layout_autocomplete_item_dropdown,
                "organisation/v1/happaycitytypeahead/"));
        endLocationInput.setAdapter(new CityAutocompleteAdapter(this, R.layout.layout_autocomplete_item_dropdown,
                "organisation/v1/happaycitytypeahead/"));

        startLocationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                CityModel model = (CityModel) adapterView.getItemAtPosition(i);
                try {
                    travelDetails.setStartCity(model);
                } catch (Exception e) {

                }
            }
        });

        endLocationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CityModel model = (CityModel) adapterView.getItemAtPosition(i);
                try {
                    travelDetails.setEndCity(model);
                } catch (Exception e) {

                }
            }
        });

        startLocationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    travelDetails.setStartCity(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        endLocationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty()) {
                    travelDetails.setEndCity(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addButton.setOnClickListener(this);
    }

    /**
     * Looks up the header views and fills them. A new form runs from today 00:00:00 to now with an
     * empty trip list, while startTimeValue stays null, so the date pickers get 0 for the start
     * bound until a start is picked. Edit mode shows the parsed times and cities, so travelDetails
     * must already hold them, and then builds the trip views.
     */
    void bindViews() {
        scrollView = (ScrollView) findViewById(R.id.scroll);
        final TextInputLayout tilStartLoc = (TextInputLayout) findViewById(R.id.till_start_location);
        startLocationInput = (AutoCompleteTextView) findViewById(R.id.start_location);


        final TextInputLayout tilStartTransit = (TextInputLayout) findViewById(R.id.till_start_time);
        startTimeInput = (TextInputEditText) findViewById(R.id.start_time);

        TextInputLayout tilEndLoc = (TextInputLayout) findViewById(R.id.till_end_location);
        endLocationInput = (AutoCompleteTextView) findViewById(R.id.end_location);


        final TextInputLayout tilEndTime = (TextInputLayout) findViewById(R.id.till_end_time);
        endTimeInput = (TextInputEditText) findViewById(R.id.end_time);

        tripsContainer = (LinearLayout) findViewById(R.id.ll_trips);
        addButton = (Button) findViewById(R.id.button_add);
        if (!isEditMode) {
            setDateTimeText(CommonUtils.getCurrentDate()+" 00:00:00", startTimeInput);
            //assign default date time
            startTimeValue = null;
            travelDetails.setStartTime(CommonUtils.getCurrentDate()+" 00:00:00");
            setDateTimeText(CommonUtils.getCurrentDate()+" "+CommonUtils.getCurrentTime(), endTimeInput);
            endTimeValue = CommonUtils.getCurrentDate()+" "+CommonUtils.getCurrentTime();
            travelDetails.setEndTime(endTimeValue);
            ArrayList<Trips> trips = new ArrayList<Trips>();
            travelDetails.setTrips(trips);
        } else {
            setDateTimeText(travelDetails.getStartTime(), startTimeInput);
            startTimeValue = travelDetails.getStartTime();
            setDateTimeText(travelDetails.getEndTime(), endTimeInput);
            endTimeValue = travelDetails.getEndTime();

            String startLcoStr = travelDetails.getStartCity().getCityName() + (travelDetails.getStartCity().getCountry() != null ? (" (" + travelDetails.getStartCity().getCountry() + ")") : "");
            startLocationInput.setText(startLcoStr);
            String endLocStr = travelDetails.getEndCity().getCityName() + (travelDetails.getEndCity().getCountry() != null ? (" (" + travelDetails.getEndCity().getCountry() + ")") : "");
            endLocationInput.setText(endLocStr);
        }

        if (isEditMode)
            addTripViews();
    }

    /**
     * Records which bound and which mode is being picked, then opens DatePickerFragment with
     * buttonId and two millisecond values taken from the date parts of startTimeValue and
     * endTimeValue, or 0 when unset. The header start picker passes 0 for both, the header end
     * picker only the start, and trip pickers both.
     */
    public void showDatePicker(boolean isStartDate, int buttonId, boolean isdatePicker) {
        isStartField = isStartDate;
        isDatePicker = isdatePicker;
        DialogFragment newFragment;
        if (isStartDate) {
            if (isdatePicker)
                newFragment = DatePickerFragment.newInstance(buttonId, 0, 0);
            else
                newFragment = DatePickerFragment.newInstance(buttonId,
                        startTimeValue == null ? 0 : CommonUtils.dateToMillis(startTimeValue.split(" ")[0], "yyyy-MM-dd"),
                        endTimeValue == null ? 0 : CommonUtils.parseToMillis(
                                CommonUtils.formatMillis(CommonUtils.dateToMillis(endTimeValue.split(" ")[0], "yyyy-MM-dd"), "yyyy-MM-dd")));
        } else {
            if (isdatePicker)
                newFragment = DatePickerFragment.newInstance(buttonId,
                        startTimeValue == null ? 0 : CommonUtils.dateToMillis(startTimeValue.split(" ")[0], "yyyy-MM-dd"), 0);
            else
                newFragment = DatePickerFragment.newInstance(buttonId,
                        startTimeValue == null ? 0 : CommonUtils.dateToMillis(startTimeValue.split(" ")[0], "yyyy-MM-dd"),
                        endTimeValue == null ? 0 : CommonUtils.parseToMillis(
                                CommonUtils.formatMillis(CommonUtils.dateToMillis(endTimeValue.split(" ")[0], "yyyy-MM-dd"), "yyyy-MM-dd")));
        }
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Opens the time picker with this activity and the flag passed on from onTagRemoved.
     */
    public void showTimePicker(int flag) {
        DialogFragment newFragment = new TimePickerFragment(this, flag);
        newFragment.show(getFragmentManager(), "timePicker");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // A trip can be added only once the header is created; its empty Trips is appended
            // before binding, so the position from the child count equals its index plus one.
            case R.id.button_add: {
                if (travelDetails.isTrfCreated()) {
                    View tripView = getLayoutInflater().inflate(R.layout.item_trip, null);
                    LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lpView.setMargins(0, CommonUtils.dpToPx(16, this), 0, 0);
                    tripView.setLayoutParams(lpView);
                    tripsContainer.addView(tripView);
                    Trips trip = new Trips();
                    travelDetails.getTrips().add(trip);
                    bindTripView(tripsContainer.getChildCount(), tripView, trip);
                    // Posting the scroll lets it run after the new view is laid out, so it reaches
                    // the real bottom.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else
                    showSnackbar(addButton, "please fill travel details", Snackbar.LENGTH_LONG);
                break;
            }

            // Both header time fields set activeDateField to the start field and otherDateField to
            // the end field; isStartField alone decides which one onTagAdded writes.
            case R.id.start_time: {
                activeDateField = startTimeInput;
                otherDateField = endTimeInput;
                showDatePicker(true, v.getId(), true);
                break;
            }
            case R.id.end_time: {
                activeDateField = startTimeInput;
                otherDateField = endTimeInput;
                showDatePicker(false, v.getId(), true);
                break;
            }
        }
    }

    /**
     * Picks the mode from the edit extra. In edit mode the report is parsed first, then views are
     * bound and listeners set; otherwise a request with code 188 for trf_id starts, and binding
     * waits for its reply in onItemChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_travel_detail);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        report = getIntent().getParcelableExtra("report");

        final ArrayList<CityModel> cityModels = new ArrayList<>();
        travelDetails = new TravelDetailsModel();

        if (getIntent().hasExtra("edit")) {
            loadTravelDetailsFromReport();
            // A report that could not be parsed has closed the screen, so nothing is bound.
            if (isFinishing())
                return;
            isEditMode = true;
            // Only edit mode creates deletedJourneys, and the delete icon writes to it only when
            // isEditMode is set.
            deletedJourneys = new JSONArray();
            bindViews();
            setupListeners();
        } else {
            travelId = getIntent().getStringExtra("trf_id");
            new RequestTypeRequest(this,188,travelId,null,null);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        menu.findItem(R.id.action_done);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The done action validates and submits; the super call still runs for every item.
        if (id == R.id.action_done) {
            validateAndSubmit();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(CreateTravelDetailActivity.class.getSimpleName());
    }

    /**
     * Handles replies by code. For 2111 the server message is shown, and status 200 closes the
     * screen with RESULT_OK. For 188 the header is bound even when the request failed, trips are
     * loaded from request_type_grouped_by_transaction only on 200, and listeners are attached
     * last.
     */
    @Override
    public void onItemChanged(Object item, int responseCode) {
        ApiResponse response = (ApiResponse) item;
        if (responseCode == 2111) {
            setSearchText(response.getMessage());
            if (response.getStatusCode() == 200) {
                setResult(RESULT_OK);
                finish();
            }
        }

        else if (responseCode==188)
        {
            // bindViews must run first because loadTripsFromJson writes into the header fields and
            // tripsContainer that it looks up.
            bindViews();
            if (response.getStatusCode()==200)
            {
                JSONObject jsonObject = null;
                // A body that is not valid JSON skips the trips, but setupListeners still runs.
                try {
                    jsonObject = new JSONObject(response.getResponseBody());
                    loadTripsFromJson(CommonUtils.getJsonObject(jsonObject,"request_type_grouped_by_transaction"));

                } catch (JSONException e) {

                }
            }
            setupListeners();
        }
    }
}
