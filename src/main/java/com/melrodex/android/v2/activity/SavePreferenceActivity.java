/*
 * Shows the saved flight preferences of one request, split into onward and return options, and
 * lets the user tick one per direction and save that choice. onCreate reads the intent extras,
 * seeds searchData with a passenger object and asks for the preference list. onItemChanged
 * receives the responses, told apart by tag: 1213 parses and renders the list and then asks for
 * current prices, 335 merges those prices in, and 333 reports the save. The flags failed, isNew,
 * editable and bookingId decide which buttons and controls appear. Add, book-again and
 * manage-booking open another app's activity, and its results trigger a reload.
 */
package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.AirLineModel;
import com.melrodex.models.FareModel;
import com.melrodex.models.FlightModel;
import com.melrodex.models.FlightPrefModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.UiUtils;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.request.TrfPreferenceRequest;
import app.request.PreferenceRequest;
import app.request.UpdatedPriceRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives asynchronous responses through ItemChangeListener.onItemChanged, button clicks through
 * onClick, and dialog setup through the CustomDialogBuilder callbacks, so all flow runs through
 * these overrides.
 */
public class SavePreferenceActivity extends EverythingDotMe implements ItemChangeListener, View.OnClickListener, CustomDialogBuilder.DialogShowCallback, CustomDialogBuilder.PositionedDialogShowCallback {


    /**
     * Set while parsing whenever an entry reports is_selected; if it stays false, default
     * selections are applied after sorting.
     */
    boolean hasSelected = false;

    /**
     * Positions of the ticked card in onwardPrefs and returnPrefs after sorting; -1 means the user
     * unticked it, and submitSelection then refuses to save; the initial 0 makes the
     * lowest-numbered preference the default.
     */
    int selectedOnwardIndex = 0;
    int selectedReturnIndex = 0;

    /**
     * Inputs to updateButtons: failed shows book-again, editable shows save and enables
     * checkboxes, isNew shows add; onCreate and the departure check can clear them.
     */
    boolean failed = false;
    boolean isNew = false;
    boolean editable = true;


    /**
     * Number of the previously approved preference per direction, used only to build the header
     * title; -1 until such an entry is parsed.
     */
    int onwardPrefNumber = -1;
    int returnPrefNumber = -1;


    Button saveButton;
    Button addButton;
    Button bookAgainButton;
    Button manageBookingButton;
    TextView onwardApproverView;
    TextView returnApproverView;
    TextView lowerFareView;
    TextView lowerFareReturnView;
    ArrayList<FlightPrefModel> onwardPrefs;
    ArrayList<FlightPrefModel> returnPrefs;
    LinearLayout onwardsLayout;
    LinearLayout returnLayout;
    RelativeLayout returnTripLayout;
    /**
     * Id of the preference set sent with every request; comes from the "pref" extra and can be
     * replaced by the "id" returned from the add-preference flow.
     */
    String prefId;
    /**
     * Data handed to the other app as the "data" extra: index 0 is the passenger object from
     * onCreate, then FROMDATE, TODATE and one FROMCITY/TOCITY pair per onward preference; each
     * reload trims it back to index 0.
     */
    JSONArray searchData;
    String trvId;
    String trfId;
    /**
     * Non-null means booking mode: only selected preferences are listed, only the manage-booking
     * button shows, and the current-fare section is hidden.
     */
    String bookingId = null;
    /**
     * False until the price response (type 335) arrives; while false, save is blocked and cards
     * show "Fetching...".
     */
    boolean fareFetched = false;
    int adultCount = 1;


    /**
     * Returns the first segment's airline name, or "Multi-carrier" as soon as any later segment
     * has a different airline code (compared ignoring case); e.g. codes XX, XX, YY give
     * "Multi-carrier". Any exception, such as an empty list or a later segment without an airline,
     * yields "".
     */
    private String getCarrierName(ArrayList<FlightModel> flights) {

        try {

            String carrierName;

            AirLineModel logoCarrier = flights.get(0).getAirLine();

            // A missing first airline gives "" and, because of the null check below, skips every
            // comparison.
            carrierName = ((logoCarrier != null) ? logoCarrier.getName() : "");

            for (int i = 1; i < flights.size(); i++) {

                if (logoCarrier != null && !logoCarrier.getCode().equalsIgnoreCase(flights.get(i).getAirLine().getCode())) {

                    carrierName = "Multi-carrier";
                }

            }

            return carrierName;

        } catch (Exception eee) {

            return "";

        }

    }


    /**
     * Builds the stop label from the segment count, naming the departure airport of each
     * connecting segment: 1 segment gives "Direct", 2 give "Via A", 3 give "Via A,B", 4 give "Via
     * A,B,C" (A, B, C being departures of segments 2 to 4), more than 4 give "<segment count>
     * Stops", and an empty list gives "".
     */
    private String getStopsText(ArrayList<FlightModel> flightModels) {

        String stopText;
        if (flightModels.size() == 1) {

            stopText = "Direct";

        } else if (flightModels.size() == 2) {


            // With two segments the second one departs from the only connecting airport.
            stopText = "Via " + flightModels.get(1).getDeparture_airport().getIata();

        } else if (flightModels.size() > 1 && flightModels.size() <= 4) {

            // The size-2 case is caught above, so this branch only runs for 3 or 4 segments.
            stopText = "Via " + flightModels.get(1).getDeparture_airport().getIata() + "," + flightModels.get(2).getDeparture_airport().getIata();

            if (flightModels.size() >= 4) {

                stopText += "," + flightModels.get(3).getDeparture_airport().getIata();
            }

        } else if (flightModels.size() > 4) {

            // The number shown is the segment count, e.g. 5 segments give "5 Stops".
            stopText = flightModels.size() + " Stops";

        } else {

            stopText = "";
        }

        return stopText;

    }


    /**
     * Hides all four buttons first so each call starts from a clean state; booking mode returns
     * early with only manage-booking visible, otherwise the three flags act independently, so
     * several buttons may show together.
     */
    private void updateButtons() {

        bookAgainButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
        manageBookingButton.setVisibility(View.GONE);

        if (bookingId != null) {

            manageBookingButton.setVisibility(View.VISIBLE);
            return;
        }

        if (failed) bookAgainButton.setVisibility(View.VISIBLE);
        if (editable)
            saveButton.setVisibility(View.VISIBLE);
        if (isNew) addButton.setVisibility(View.VISIBLE);
    }


    /**
     * Rebuilds both card lists from scratch on every call; this is how a changed selection or
     * fetched price becomes visible, and each card is bound with its list position, which its
     * checkbox listener keeps.
     */
    private void renderPrefLists() {

        LayoutInflater inflater = LayoutInflater.from(this);

        onwardsLayout.removeAllViews();

        for (int i = 0; i < onwardPrefs.size(); i++) {

            FlightPrefModel model = onwardPrefs.get(i);
            // Inflating with a null parent drops the layout params of the XML root, so full-width
            // params with a 16-pixel bottom margin are set by hand.
            View v = inflater.inflate(R.layout.item_pref_flight_save, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 16);
            v.setLayoutParams(layoutParams);

            bindPrefItem(v, model, true, i);
            onwardsLayout.addView(v);
        }

        // The return section is only hidden here, so a one-way request shows no return header.
        if (returnPrefs.size() == 0) {
            returnTripLayout.setVisibility(View.GONE);
        }


        returnLayout.removeAllViews();

        for (int i = 0; i < returnPrefs.size(); i++) {

            FlightPrefModel model = returnPrefs.get(i);
            View v = inflater.inflate(R.layout.item_pref_flight_save, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 16);
            v.setLayoutParams(layoutParams);

            bindPrefItem(v, model, false, i);
            returnLayout.addView(v);
        }

    }


    /**
     * Keeps at most one ticked preference in the chosen direction: every model is cleared and only
     * the one at the stored index is marked, so an index of -1 leaves all unticked; the lists are
     * then re-rendered to show it.
     */
    private void updateSelection(boolean onward) {

        if (onward) {

            for (int i = 0; i < onwardPrefs.size(); i++) {

                onwardPrefs.get(i).setSelected(false);

                if (i == selectedOnwardIndex) {

                    onwardPrefs.get(i).setSelected(true);
                }

            }

        } else {

            for (int i = 0; i < returnPrefs.size(); i++) {

                returnPrefs.get(i).setSelected(false);

                if (i == selectedReturnIndex) returnPrefs.get(i).setSelected(true);
            }

        }

        renderPrefLists();

    }


    /**
     * Builds a numbered message from each violation's "msg", e.g. two entries give "1. first\n2.
     * second\n"; entries that cannot be read are skipped but keep their number, and any exception
     * from show() is swallowed.
     */
    private void showPolicyViolations(JSONArray violations) {

        AlertDialog.Builder builder = new AlertDialog.Builder(SavePreferenceActivity.this);
        builder.setTitle("Policy Violations.");

        String message = "";

        for (int i = 0; i < violations.length(); i++) {

            try {

                JSONObject vio = violations.getJSONObject(i);

                message = message + (i + 1) + ". " + MelrodexUtils.jsonStringOrNull(vio, "msg") + "\n";

            } catch (Exception e) {
                //Ignore
            }

        }

        builder.setMessage(message);

        builder.setCancelable(false);


        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });

        try {

            builder.show();

        } catch (Exception ignored) {

        }

    }


    /**
     * Shown when the other app's activity cannot be resolved; OK opens the app's store page with
     * ACTION_VIEW, Cancel only closes.
     */
    private void showAppNotDownloadedDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(SavePreferenceActivity.this);
        builder.setTitle(getString(R.string.title_travel_app_not_downloaded));
        builder.setMessage(getString(R.string.message_travel_app_not_downloaded));

        builder.setCancelable(false);


        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.melrodex.travelhappay")));


                dialog.cancel();
            }
        });

        try {

            builder.show();

        } catch (Exception ignored) {

        }

    }


    /**
     * Request codes match the three launches in onClick: 322 is add preference, 336 manage booking
     * and 334 book again. Each reloads the list with tag 1213 and resets fareFetched, so save
     * stays blocked until fresh prices arrive.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The add flow reloads only on RESULT_OK, and may hand back a new preference set id.
        if (requestCode == 322) {

            if (resultCode == RESULT_OK) {


                if (data != null && data.hasExtra("id"))
                    prefId = data.getStringExtra("id");

                fareFetched = false;


                new PreferenceRequest(SavePreferenceActivity.this, prefId, 1213);
                showProgress();

            }
        } else if (requestCode == 336) {


            // Manage booking reloads whatever the result code, takes a returned booking id and
            // marks this screen's result as OK for its caller.
            if (data != null && data.hasExtra("id"))
                bookingId = data.getStringExtra("id");

            setResult(RESULT_OK);

            fareFetched = false;
            new PreferenceRequest(SavePreferenceActivity.this, prefId, 1213);

        } else if (requestCode == 334) {

            // Book again reloads like manage booking, whatever the result code.
            if (data != null && data.hasExtra("id"))
                bookingId = data.getStringExtra("id");

            setResult(RESULT_OK);

            fareFetched = false;
            new PreferenceRequest(SavePreferenceActivity.this, prefId, 1213);

            // Only a successful book-again clears failed, so the book-again button disappears; the
            // reload's own updateButtons call comes later.
            if (resultCode == RESULT_OK) {

                failed = false;
                updateButtons();
            }
        }
    }

    /**
     * Dispatches on the request tag: 1213 is the preference list, 333 the save, 335 the current
     * prices; other tags return at once. Only 1213 and a successful 335 reach the final
     * updateButtons call.
     */
    @Override
    public void onItemChanged(Object item, int type) {

        ApiResponse response = (ApiResponse) item;

        if (type == 1213) {
            if (response.getStatusCode() == 200) {


                // Resets the lists and trims searchData back to the passenger object so a reload
                // does not duplicate dates and cities.
                returnPrefs.clear();
                onwardPrefs.clear();
                hasSelected = false;
                while (searchData.length() > 1) searchData.remove(searchData.length() - 1);

                // A labelled block: if the top-level JSON cannot be parsed, break leaves it at
                // once, yet sorting, rendering and the price request below still run on the now
                // empty lists.
                parsing:
                {
                    JSONArray array;
                    JSONObject parentDictionary;

                    try {
                        parentDictionary = new JSONObject(response.getResponseBody());
                        array = MelrodexUtils.jsonArrayOrNull(parentDictionary, "fpref_details");

                        // Add search dates
                        JSONObject searchDetails = MelrodexUtils.jsonObjectOrNull(parentDictionary, "search_details");
                        JSONObject pObject = new JSONObject();

                        // After these two puts searchData holds [passenger, {FROMDATE}, {TODATE}],
                        // with city pairs following per onward preference.
                        pObject.put("FROMDATE", MelrodexUtils.jsonStringOrNull(searchDetails, "depart_date"));
                        searchData.put(pObject);

                        JSONObject pObject1 = new JSONObject();
                        pObject1.put("TODATE", MelrodexUtils.jsonStringOrNull(searchDetails, "return_date"));
                        searchData.put(pObject1);

                        // The onward lower-fare note is the "os" value prefixed with an asterisk.
                        lowerFareView.setText("*" + MelrodexUtils.jsonStringOrNull(parentDictionary, "os"));

                    } catch (org.json.JSONException eee) {

                        break parsing;
                    }

                    // Parsing
                    int i = 0;
                    // i lives outside the loop so the check after it can tell whether every entry
                    // was parsed or a break cut the loop short.
                    for (; i < array.length(); i++) {


                        JSONObject prefI;
                        FlightPrefModel prefModel;
                        JSONObject prefData;
                        JSONObject violations;

                        try {
                            prefI = array.getJSONObject(i);

                            // Each entry yields one FlightPrefModel holding its id, the
                            // previously-approved and selected flags, and its preference number
                            // used for sorting and labels.
                            prefModel = new FlightPrefModel();
                            prefModel.setmSPrefId(MelrodexUtils.jsonStringOrNull(prefI, "fpref_id"));
                            prefModel.setPreSeleted(MelrodexUtils.jsonBooleanOrTrue(prefI, "prev_approved_fpref"));
                            prefModel.setSelected(MelrodexUtils.jsonBooleanOrTrue(prefI, "is_selected"));
                            if (MelrodexUtils.jsonBooleanOrTrue(prefI, "is_selected")) hasSelected = true;
                            prefModel.setPrefNumber(Integer.parseInt(MelrodexUtils.jsonStringOrNull(prefI, "fpref_number")));

                            // The violations object read here feeds both the regular and corporate
                            // fare parsing further down.
                            prefData = MelrodexUtils.jsonObjectOrNull(prefI, "fpref_detail");
                            violations = MelrodexUtils.jsonObjectOrNull(prefData, "violations");
                        } catch (org.json.JSONException eee) {
                            //Unexpected behavior
                            break;
                        }

                        try {
                            // If the flight has already departed,
                            // disable all actions


                            prefModel.setArrivalTime(MelrodexUtils.jsonStringOrNull(prefData, "arrival_time").replace("T", " "));
                            // Replacing "T" with a space makes the times fit the "yyyy-MM-dd
                            // HH:mm:ss" pattern used below and in bindPrefItem; any exception in
                            // this block, for instance from a missing time, only skips the rest of
                            // the block.
                            prefModel.setDepartureTime(MelrodexUtils.jsonStringOrNull(prefData, "departure_time").replace("T", " "));

                            long current = new Date().getTime();

                            String currentFormatted = MelrodexUtils.formatDateTime(current, "yyyy-MM-dd HH:mm:ss");

                            String daysBetween = MelrodexUtils.daysBetweenStrings(currentFormatted, prefModel.getDepartureTime(), "yyyy-MM-dd HH:mm:ss");

                            // A -1 from daysBetweenStrings between now and departure is treated as
                            // departed: failed, isNew and editable are cleared, so the later
                            // updateButtons shows no buttons outside booking mode and the cards
                            // render read-only.
                            int val = Integer.parseInt(daysBetween);

                            if (val == -1) {

                                failed = false;
                                isNew = false;
                                editable = false;
                            }


                            // The GSTIN goes to the onward or return header according to
                            // fpref_type; each entry with a non-empty code overwrites the text, so
                            // the last one wins.
                            if (MelrodexUtils.jsonStringOrNull(prefI, "fpref_type").equalsIgnoreCase("ONWARD_FLIGHT")) {


                                String gstinCode = MelrodexUtils.jsonStringOrNull(prefData, "gstin_code");

                                if (gstinCode != null && !gstinCode.isEmpty()) {


                                    findViewById(R.id.text_gstin).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.text_gstin)).setText("GSTIN: " + gstinCode);
                                }

                            } else {


                                String gstinCode = MelrodexUtils.jsonStringOrNull(prefData, "gstin_code");

                                if (gstinCode != null && !gstinCode.isEmpty()) {


                                    findViewById(R.id.text_gstin_return).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.text_gstin_return)).setText("GSTIN: " + gstinCode);
                                }


                            }

                        } catch (Exception ee) {

                            //Ignore
                        }


                        // Add searchInfo Departure City
                        // Add searchInfo Arrival City
                        try {

                            // City pairs are added only for onward entries, one FROMCITY/TOCITY
                            // pair per onward preference.
                            if (MelrodexUtils.jsonStringOrNull(prefI, "fpref_type").equalsIgnoreCase("ONWARD_FLIGHT")) {

                                JSONObject dObject = new JSONObject();
                                dObject.put("FROMCITY", MelrodexUtils.jsonObjectOrNull(prefData, "departure_city"));
                                JSONObject aObject = new JSONObject();
                                aObject.put("TOCITY", MelrodexUtils.jsonObjectOrNull(prefData, "arrival_city"));

                                searchData.put(dObject);
                                searchData.put(aObject);
                            }

                        } catch (Exception ee) {

                            //Ignore
                        }


                        try {

                            // total_duration is split by 3600 and 60, e.g. 9000 becomes "2h 30m "
                            // (with a trailing space); a non-numeric value leaves the duration
                            // unset and the card keeps its layout text.
                            int totalDuration = Integer.parseInt(MelrodexUtils.jsonStringOrNull(prefData, "total_duration"));
                            prefModel.setTotalDuration(String.valueOf(totalDuration / 3600) + "h " + String.valueOf((totalDuration % 3600) / 60) + "m ");

                        } catch (Exception ee) {


                        }


                        try {


                            // The airports and airlines objects under "search" are handed to
                            // FlightModel.parseFlights for every segment.
                            JSONObject search = MelrodexUtils.jsonObjectOrNull(prefData, "search");
                            JSONObject airports = MelrodexUtils.jsonObjectOrNull(search, "airports");
                            JSONObject airlines = MelrodexUtils.jsonObjectOrNull(search, "airlines");

                            JSONArray flights = MelrodexUtils.jsonArrayOrNull(prefData, "flights");

                            ArrayList<FlightModel> flightModels = new ArrayList<>();

                            // Parse reg_fare
                            try {
                                JSONArray fares = MelrodexUtils.jsonArrayOrNull(prefData, "reg_fare");
                                if (fares != null) {

                                    JSONArray violationsP = null;

                                    try {
                                        if (violations != null) {

                                            // Only the first key of the violations object is read,
                                            // and only the first element of reg_fare or corp_fare
                                            // is parsed; failures leave that fare unset.
                                            String firstKey = violations.keys().next();
                                            JSONObject violationGroup = violations.getJSONObject(firstKey);

                                            violationsP = MelrodexUtils.jsonArrayOrNull(violationGroup, "reg_violations");

                                        }
                                    } catch (Exception eee) {

                                        // Ignore...
                                    }


                                    try {

                                        // The regular fare receives the reg_violations of that
                                        // first group, so bindPrefItem can flag the requested
                                        // fare.
                                        FareModel model = FareModel.parseFare(fares.getJSONObject(0), violationsP);
                                        prefModel.setRegFare(model);


                                    } catch (Exception eee) {

                                    }


                                }
                            } catch (Exception ee) {


                            }

                            // Parse Corp Fare
                            try {

                                JSONArray fares = MelrodexUtils.jsonArrayOrNull(prefData, "corp_fare");

                                JSONArray violationsP = null;

                                try {
                                    if (violations != null) {

                                        String firstKey = violations.keys().next();
                                        JSONObject violationGroup = violations.getJSONObject(firstKey);

                                        // The corporate fare is paired with corp_violations from
                                        // the same first group.
                                        violationsP = MelrodexUtils.jsonArrayOrNull(violationGroup, "corp_violations");

                                    }
                                } catch (Exception eee) {

                                    // Ignore...
                                }
                                if (fares != null) {

                                    try {

                                        FareModel model = FareModel.parseFare(fares.getJSONObject(0), violationsP);
                                        prefModel.setCorporateFare(model);
                                    } catch (Exception ee) {

                                        //Ignore
                                    }

                                }


                            } catch (Exception ee) {
                                // Ignore
                            }


                            // Segments are parsed in order and kept in that order; a JSONException
                            // here ends the loop for all remaining entries.
                            for (int j = 0; j < flights.length(); j++) {

                                JSONObject flightJson = flights.getJSONObject(j);

                                FlightModel flightModel;

                                flightModel = FlightModel.parseFlights(flightJson, airports, airlines);
                                flightModels.add(flightModel);
                            }

                            prefModel.setFlights(flightModels);

                            // In booking mode only the selected entry of each direction is kept,
                            // so the list shows just the booked flight.
                            if (MelrodexUtils.jsonStringOrNull(prefI, "fpref_type").equalsIgnoreCase("ONWARD_FLIGHT")) {

                                if (bookingId != null) {

                                    if (prefModel.isSelected()) onwardPrefs.add(prefModel);
                                } else {

                                    onwardPrefs.add(prefModel);
                                }

                                // Add preference title text
                                if (MelrodexUtils.jsonBooleanOrTrue(prefI, "prev_approved_fpref")) {


                                    // The previously approved entry's number becomes the header
                                    // title with an ordinal suffix, e.g. 2 gives "2nd Preference"
                                    // and 4 gives "4th Preference"; when several entries are
                                    // flagged, the last one parsed wins.
                                    onwardPrefNumber = Integer.parseInt(MelrodexUtils.jsonStringOrNull(prefI, "fpref_number"));

                                    if (onwardPrefNumber != -1) {

                                        String p = onwardPrefNumber + "";

                                        if (onwardPrefNumber == 2) p += "nd";
                                        else if (onwardPrefNumber == 3) p += "rd";
                                        else if (onwardPrefNumber == 1) p += "st";
                                        else p += "th";

                                        p = p + " Preference";

                                        onwardApproverView.setText(p);

                                    }

                                }

                            } else {

                                if (bookingId != null) {

                                    if (prefModel.isSelected()) returnPrefs.add(prefModel);
                                } else {

                                    returnPrefs.add(prefModel);
                                }


                                // Add preference title text
                                if (MelrodexUtils.jsonBooleanOrTrue(prefI, "prev_approved_fpref")) {
                                    // Same title rule as the onward header, written to the return
                                    // header.
                                    returnPrefNumber = Integer.parseInt(MelrodexUtils.jsonStringOrNull(prefI, "fpref_number"));

                                    if (returnPrefNumber != -1) {

                                        String p = returnPrefNumber + "";

                                        if (returnPrefNumber == 2) p += "nd";
                                        else if (returnPrefNumber == 3) p += "rd";
                                        else if (returnPrefNumber == 1) p += "st";
                                        else p += "th";

                                        p = p + " Preference";

                                        returnApproverView.setText(p);

                                    }

                                }

                            }

                        } catch (JSONException ee) {
                            break;
                        }
                    }

                    // Lower fare note for the return trip, only once every preference has been parsed
                    if (i >= array.length() && parentDictionary.has("rs") && returnPrefs != null && returnPrefs.size() > 0)
                        lowerFareReturnView.setText("*" + MelrodexUtils.jsonStringOrNull(parentDictionary, "rs"));
                }

                // Sorts ascending by preference number so the cards follow the ranking; default
                // selection below uses positions after this sort, so index 0 is the
                // lowest-numbered preference.
                Collections.sort(onwardPrefs, new Comparator<FlightPrefModel>() {
                    @Override
                    public int compare(FlightPrefModel lhs, FlightPrefModel rhs) {
                        return Integer.compare(lhs.getPrefNumber(), rhs.getPrefNumber());
                    }
                });

                if (returnPrefs.size() > 0) {


                    Collections.sort(returnPrefs, new Comparator<FlightPrefModel>() {
                        @Override
                        public int compare(FlightPrefModel lhs, FlightPrefModel rhs) {
                            return Integer.compare(lhs.getPrefNumber(), rhs.getPrefNumber());
                        }
                    });

                }


                // When the server marked nothing as selected, the card at the current index in
                // each direction is ticked; the index is 0 at first but keeps any value left by an
                // earlier tick or render.
                if (!hasSelected) {

                    // Default selections
                    updateSelection(true);
                    updateSelection(false);
                } else {

                    // Selected models set the selection indices while their cards are bound, so no
                    // explicit index update is needed here.
                    renderPrefLists();
                }


                // Current prices are requested only after the list exists, because the 335 handler
                // matches its entries against these lists by fpref_id.
                new UpdatedPriceRequest(this, 335, prefId);


            }
            // Runs on success and failure alike; the 1213 branch then continues to updateButtons.
            hideProgress();

        } else if (type == 333) {

            // Save response: a response text of "1" asks for confirmation in dialog tag 1022,
            // whose Proceed button resubmits with approve set; any other success shows the
            // message, returns the preference set id to the caller and closes.
            if (response.getStatusCode() == 200) {

                if (response.getResponseText() != null && response.getResponseText().equalsIgnoreCase("1")) {

                    new CustomDialogBuilder(this, 1022, null, null, R.layout.layout_policy_dialog_delay, "Cancel", null, "Proceed");
                } else {


                    setSearchText(response.getMessage());
                    setResult(RESULT_OK, new Intent().putExtra("id", prefId));
                    finish();
                }

            } else {


                // On failure the server message goes into the policy dialog layout with the
                // violation icon, shown with a single "OKAY" button.
                View view = getLayoutInflater().inflate(R.layout.layout_policy_dialog_delay, null);
                ((TextView) view.findViewById(R.id.title_to_journey)).setText(response.getMessage());


                Drawable voilation = getResources().getDrawable(R.drawable.policy_voilation_red);
                ((TextView) view.findViewById(R.id.heading)).setCompoundDrawablesWithIntrinsicBounds(voilation, null, null, null);


                new CustomDialogBuilder(this, 444, null, null, view, null, null, "OKAY");

            }

            // Returning here skips updateButtons, since the save changes no flags.
            return;

        } else if (type == 335) {

            // Set even when the request fails, so cards stop showing "Fetching..." and show "NA"
            // instead.
            fareFetched = true;

            if (response.getStatusCode() == 200) {


                JSONArray array = null;
                try {
                    array = new JSONArray(response.getResponseBody());

                    // Each price entry is matched by fpref_id against the onward list first;
                    // isComplete stops the return search once an onward match is handled.
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject obj = array.getJSONObject(i);

                        String prefId = MelrodexUtils.jsonStringOrNull(obj, "fpref_id");
                        boolean isComplete = false;

                        if (prefId != null) {
                            for (int j = 0; j < onwardPrefs.size(); j++) {

                                if (onwardPrefs.get(j).getmSPrefId().equalsIgnoreCase(prefId)) {

                                    // An unavailable preference gets no current fare, so its card
                                    // shows "NA" and submitSelection rejects it.
                                    if (MelrodexUtils.jsonBooleanOrTrue(obj, "is_available")) {

                                        onwardPrefs.get(j).setAvailable(true);

                                    } else {

                                        onwardPrefs.get(j).setAvailable(false);
                                        isComplete = true;
                                        break;
                                    }

                                    // The current fare holds the latest price and, when present,
                                    // the violations of its first group.
                                    JSONObject pDetail = MelrodexUtils.jsonObjectOrNull(obj, "latest_flight_details");
                                    FareModel model = new FareModel();

                                    if (pDetail != null)
                                        model.setAmount(MelrodexUtils.jsonStringOrNull(pDetail, "updated_price"));

                                    // Add policy object here

                                    JSONObject violationResponse = MelrodexUtils.jsonObjectOrNull(pDetail, "violations");

                                    if (violationResponse != null) {

                                        try {
                                            String firstKey = violationResponse.keys().next();

                                            JSONObject result = violationResponse.getJSONObject(firstKey);

                                            // Picks reg or corp violations according to whether
                                            // the requested regular fare is the selected one; if
                                            // that fare is missing, the exception is caught and
                                            // the current fare carries no policy.
                                            JSONArray voilations = onwardPrefs.get(j).getRegFare().isSelected() ? MelrodexUtils.jsonArrayOrNull(result, "reg_violations") : MelrodexUtils.jsonArrayOrNull(result, "corp_violations");
                                            model.setPolicy(voilations);

                                        } catch (Exception ee) {

                                            // Ignore here
                                        }

                                    }

                                    onwardPrefs.get(j).setCurrentFare(model);
                                    isComplete = true;
                                    break;
                                }

                            }
                            // Only entries that did not match an onward preference are searched in
                            // the return list.
                            if (!isComplete) {

                                for (int j = 0; j < returnPrefs.size(); j++) {

                                    if (returnPrefs.get(j).getmSPrefId().equalsIgnoreCase(prefId)) {

                                        if (MelrodexUtils.jsonBooleanOrTrue(obj, "is_available")) {

                                            returnPrefs.get(j).setAvailable(true);

                                        } else {

                                            returnPrefs.get(j).setAvailable(false);
                                            break;
                                        }

                                        JSONObject pDetail = MelrodexUtils.jsonObjectOrNull(obj, "latest_flight_details");
                                        FareModel model = new FareModel();
                                        if (pDetail != null)
                                            model.setAmount(MelrodexUtils.jsonStringOrNull(pDetail, "updated_price"));


                                        // Add policy object here

                                        JSONObject violationResponse = MelrodexUtils.jsonObjectOrNull(pDetail, "violations");

                                        if (violationResponse != null) {

                                            try {
                                                String firstKey = violationResponse.keys().next();

                                                JSONObject result = violationResponse.getJSONObject(firstKey);


                                                // Same rule as for onward: the selected side of the
                                                // requested fare decides which violation list
                                                // applies.
                                                JSONArray voilations = returnPrefs.get(j).getRegFare().isSelected() ? MelrodexUtils.jsonArrayOrNull(result, "reg_violations") : MelrodexUtils.jsonArrayOrNull(result, "corp_violations");
                                                model.setPolicy(voilations);
                                            } catch (Exception ee) {

                                                // Ignore here
                                            }

                                        }

                                        returnPrefs.get(j).setCurrentFare(model);
                                        break;
                                    }

                                }

                            }
                        }

                    }

                } catch (org.json.JSONException e) {
                    // Ignore
                }


                // Re-render so every card shows its fetched price or "NA".
                renderPrefLists();

            } else {

                // A failed price fetch makes the screen read-only; the cards are rendered with
                // "NA" and the method returns after refreshing the buttons itself.
                editable = false;
                updateButtons();

                renderPrefLists();

                return;

            }

        } else {
            // Unknown tags change nothing.
            return;
        }

        updateButtons();

    }


    /**
     * Save waits until prices are fetched so availability can be checked; the other three buttons
     * start the other app's login activity by explicit class name, and a missing app shows the
     * download dialog.
     */
    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.save_preference) {


            if (!fareFetched) {

                setSearchText("Fetching updated price, please wait.");
                return;

            }


            submitSelection(false);

        } else if (R.id.add_preference == v.getId()) {


            try {
                Intent intent = new Intent();
                intent.setClassName("com.melrodex.travelhappay", "com.melrodex.travelhappay.modules.loginNewModule.LoginActivity");
                intent.setFlags(0);
                // The add flow receives searchData (passengers, dates, cities), the preference set
                // id, the request id and the stored "melrodex-cid" value, empty if absent.
                intent.putExtra("data", searchData.toString());
                intent.putExtra("prefId", prefId);
                intent.putExtra("trfId", trfId);
                intent.putExtra("cid", prefs.getString("melrodex-cid", ""));

                // Code 322 brings the result back to onActivityResult, which reloads the list.
                startActivityForResult(intent, 322);

            } catch (
                    ActivityNotFoundException exp) {


                showAppNotDownloadedDialog();
            }

            return;


        } else if (R.id.book_again == v.getId()) {


            try {

                Intent intent = new Intent();
                intent.setClassName("com.melrodex.travelhappay", "com.melrodex.travelhappay.modules.loginNewModule.LoginActivity");
                intent.setFlags(0);
                intent.putExtra("data", searchData.toString());
                intent.putExtra("prefId", prefId);
                // Book again sends the same data as add plus the bookAgain flag and the traveller
                // id; its result returns under code 334.
                intent.putExtra("bookAgain", true);
                intent.putExtra("trv_id", trvId);
                intent.putExtra("trfId", trfId);
                intent.putExtra("cid", prefs.getString("melrodex-cid", ""));


                startActivityForResult(intent, 334);

            } catch (ActivityNotFoundException exp) {

                showAppNotDownloadedDialog();

            }


        } else if (R.id.manage_booking == v.getId()) {


            try {

                Intent in = new Intent();
                in.setClassName("com.melrodex.travelhappay", "com.melrodex.travelhappay.modules.loginNewModule.LoginActivity");
                in.setFlags(0);
                // Manage booking sends only the booking and request ids and the stored cid; its
                // result returns under code 336.
                in.putExtra("bookigId", bookingId);
                in.putExtra("trfId", trfId);
                in.putExtra("cid", prefs.getString("melrodex-cid", ""));


                startActivityForResult(in, 336);

            } catch (ActivityNotFoundException anf) {


                showAppNotDownloadedDialog();
            }


        }


    }


    /**
     * Builds {"selected_fpref_ids": [...], "pref_id", "trv_id"} and sends it with tag 333; e.g.
     * onward index 1 and return index 0 give the ids of those two cards, onward first. The return
     * id is required only when return preferences exist. approve is false from the save button and
     * true after confirming dialog 1022. Any exception is swallowed and nothing is sent.
     */
    void submitSelection(boolean approve) {


        try {
            JSONObject object = new JSONObject();
            JSONArray selected = new JSONArray();


            if (selectedOnwardIndex == -1) {

                setSearchText("Please select preference to be saved.");
                return;
            } else {
                // Availability is only known after the price response, which is why onClick blocks
                // saving until fareFetched is set.
                if (!onwardPrefs.get(selectedOnwardIndex).isAvailable()) {

                    setSearchText("The selected preference is not available.");
                    return;
                }

                selected.put(onwardPrefs.get(selectedOnwardIndex).getmSPrefId());
            }

            if (this.returnPrefs.size() > 0) {

                if (selectedReturnIndex == -1) {

                    setSearchText("Please select preference to be saved.");
                    return;
                } else {
                    if (!returnPrefs.get(selectedReturnIndex).isAvailable()) {

                        setSearchText("The selected preference is not available.");
                        return;
                    }
                    selected.put(returnPrefs.get(selectedReturnIndex).getmSPrefId());
                }
            }

            object.put("selected_fpref_ids", selected);

            object.put("pref_id", prefId);
            object.put("trv_id", trvId);


            new TrfPreferenceRequest(this, object.toString(), 333, approve);

        } catch (Exception eee) {


            //Ignore
        }


    }

    /**
     * Fills one card from its model and wires its checkbox. Binding a selected model also stores
     * its position as the selected index, so after a render the indices match the ticked models.
     */
    void bindPrefItem(View rootView, FlightPrefModel model, final boolean onward, final int index) {


        TextView carrierText = (TextView) rootView.findViewById(R.id.text_carrier_type);
        TextView extraDayText = (TextView) rootView.findViewById(R.id.text_extra_day);
        TextView departureTime = (TextView) rootView.findViewById(R.id.text_dep_time);
        TextView arrivalTime = (TextView) rootView.findViewById(R.id.text_arrival_time);
        TextView totalDurationText = (TextView) rootView.findViewById(R.id.text_total_time);
        TextView stopsText = (TextView) rootView.findViewById(R.id.text_stop);
        ImageView carrierImage = (ImageView) rootView.findViewById(R.id.image_carrier);


        TextView regularFareText = (TextView) rootView.findViewById(R.id.text_requested_amount);
        TextView currentFareText = (TextView) rootView.findViewById(R.id.text_current_amount);
        TextView prefNumber = (TextView) rootView.findViewById(R.id.pref_number);
        ImageView requestedPolicyVoilation = (ImageView) rootView.findViewById(R.id.policy_requested);
        ImageView currentPolicyVoilation = (ImageView) rootView.findViewById(R.id.policy_current);

        final CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.image_check);

        // A read-only screen disables the checkbox, and it is also hidden at the end of this
        // method.
        checkBox.setEnabled(editable);

        if (model.isSelected()) {
            checkBox.setChecked(true);


            if (onward) {
                selectedOnwardIndex = index;
            } else {
                selectedReturnIndex = index;
            }

        }

        // Ticking stores this card's position; unticking stores -1. updateSelection then clears
        // the other models and re-renders, and the fresh views replace this one, so the listener
        // does not fire again.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    if (!onward) {
                        selectedReturnIndex = index;
                    } else {
                        selectedOnwardIndex = index;
                    }

                } else {

                    if (!onward) {
                        selectedReturnIndex = -1;
                    } else {
                        selectedOnwardIndex = -1;
                    }


                }

                updateSelection(onward);
            }
        });


        // Tapping anywhere on the card toggles the checkbox, which runs the listener above.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkBox.setChecked(!checkBox.isChecked());
            }
        });


        // Carrier name, stop label and logo need at least one segment; otherwise those views keep
        // their layout text.
        if (model.getFlights() != null && model.getFlights().size() > 0) {

            String carrierName = getCarrierName(model.getFlights());
            carrierText.setText(carrierName);
            stopsText.setText(getStopsText(model.getFlights()));


            try {


                // A logo is loaded only for a single-carrier itinerary with a non-empty URL;
                // otherwise loadImageResized gets an empty URL at the same 30 by 30 size.
                if (!carrierName.equals("Multi-carrier")) {

                    String logoUrl = model.getFlights().get(0).getAirLine().getLogo();


                    if (logoUrl != null && !logoUrl.equals("")) {

                        loadImageResized(logoUrl, carrierImage, 30, 30);

                    } else {

                        loadImageResized("", carrierImage, 30, 30);

                    }

                } else {

                    loadImageResized("", carrierImage, 30, 30);
                }
            } catch (Exception ee) {


                // This is optional data,
                //Ignore any exception here
            }

        }

        // Times stored as "yyyy-MM-dd HH:mm:ss" are shown as hours and minutes only.
        if (model.getDepartureTime() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(MelrodexUtils.parseDateStrict(model.getDepartureTime(), "yyyy-MM-dd HH:mm:ss"));
            departureTime.setText(MelrodexUtils.formatTimeOfDay(calendar.getTime(), "HH:mm"));
        } else {

            departureTime.setText("");

        }

        if (model.getArrivalTime() != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(MelrodexUtils.parseDateStrict(model.getArrivalTime(), "yyyy-MM-dd HH:mm:ss"));
            arrivalTime.setText(MelrodexUtils.formatTimeOfDay(calendar.getTime(), "HH:mm"));
        } else {
            arrivalTime.setText("");
        }

        // Arrival on a later day adds a suffix, e.g. a day difference of "1" gives "+1d"; "" or
        // "0" shows nothing.
        if (model.getDepartureTime() != null && model.getArrivalTime() != null) {
            String daysBetween = MelrodexUtils.daysBetweenStrings(model.getDepartureTime(), model.getArrivalTime(), "yyyy-MM-dd HH:mm:ss");

            if (daysBetween.equals("") || daysBetween.equals("0")) {
                extraDayText.setText("");
            } else {

                extraDayText.setText("+" + daysBetween + "d");
            }

        }

        if (model.getTotalDuration() != null) {
            totalDurationText.setText(model.getTotalDuration());
        }


        // The requested fare shows whichever of regular or corporate is selected; if both are, the
        // corporate amount wins because it is written second.
        if (model.getRegFare() != null && model.getRegFare().amount != null && model.getRegFare().isSelected()) {

            regularFareText.setText("₹ " + model.getRegFare().amount);

        }


        if (model.getCorporateFare() != null && model.getCorporateFare().amount != null && model.getCorporateFare().isSelected()) {

            regularFareText.setText("₹ " + model.getCorporateFare().amount);

        }


        // Card label with an ordinal suffix, e.g. 1 gives "1st Pref" and 3 gives "3rd Pref".
        if (model.getPrefNumber() != -1) {

            String p = model.getPrefNumber() + "";

            if (model.getPrefNumber() == 2) p += "nd";
            else if (model.getPrefNumber() == 3) p += "rd";
            else if (model.getPrefNumber() == 1) p += "st";
            else p += "th";

            p = p + " Pref";

            prefNumber.setText(p);

        }


        // "Fetching..." until the price response arrives; after that "NA" stays unless the
        // preference is available and has a current fare.
        if (fareFetched) {

            currentFareText.setText("NA");

            // May be fare has not been updated yet

            if (model.isAvailable() && model.getCurrentFare() != null)
                currentFareText.setText("₹ " + model.getCurrentFare().getAmount());

        } else {

            currentFareText.setText("Fetching...");

        }


        // Check for policy violations
        try {

            // The requested-fare icon appears when the selected fare carries a non-empty violation
            // list; corporate overrides regular as with the amount. The click handler does nothing
            // when no list was found.
            JSONArray requestedPolicy = null;
            if (model.getRegFare() != null && model.getRegFare().amount != null && model.getRegFare().isSelected() && model.getRegFare().getPolicy() != null && model.getRegFare().getPolicy().length() > 0) {

                requestedPolicyVoilation.setVisibility(View.VISIBLE);
                requestedPolicy = model.getRegFare().getPolicy();

            }


            if (model.getCorporateFare() != null && model.getCorporateFare().amount != null && model.getCorporateFare().isSelected() && model.getCorporateFare().getPolicy() != null && model.getCorporateFare().getPolicy().length() > 0) {

                requestedPolicyVoilation.setVisibility(View.VISIBLE);
                requestedPolicy = model.getCorporateFare().getPolicy();

            }


            final JSONArray rP = requestedPolicy;

            requestedPolicyVoilation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (rP != null) {

                        showPolicyViolations(rP);
                    }
                }
            });


            JSONArray currentPolicy = null;

            // The current-fare icon uses the violations attached while merging the price response.
            if (model.getCurrentFare() != null && model.getCurrentFare().amount != null && model.getCurrentFare().getPolicy() != null && model.getCurrentFare().getPolicy().length() > 0) {

                currentPolicyVoilation.setVisibility(View.VISIBLE);
                currentPolicy = model.getCurrentFare().getPolicy();

            }
            final JSONArray cP = currentPolicy;

            currentPolicyVoilation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (cP != null) {

                        showPolicyViolations(cP);
                    }
                }
            });

        } catch (Exception eee) {
            //  Ignore
        }

        // Booking mode hides the current fare, since only the booked flight is shown.
        if (bookingId != null) {

            rootView.findViewById(R.id.ll_current_fare).setVisibility(View.GONE);
        }

        // Read-only mode hides both lower-fare notes and makes the checkbox invisible, which keeps
        // its space in the layout.
        if (!editable) {

            lowerFareView.setVisibility(View.GONE);
            lowerFareReturnView.setVisibility(View.GONE);

            checkBox.setVisibility(View.INVISIBLE);

        }


    }

    /**
     * Shows the progress bar during loading; onItemChanged hides it after the list response.
     */
    void showProgress() {
        findViewById(R.id.pb).setVisibility(View.VISIBLE);
    }

    void hideProgress() {

        findViewById(R.id.pb).setVisibility(View.GONE);

    }

    /**
     * Order matters: the extras set the flags, every view is bound before the first request is
     * sent because its response handler writes to them, and trfId is read here for the button
     * launches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_preference);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        searchData = new JSONArray();
        prefId = getIntent().getStringExtra("pref");

        trvId = getIntent().getStringExtra("trv_id");
        failed = getIntent().getBooleanExtra("failed", false);
        isNew = getIntent().getBooleanExtra("new", false);
        adultCount = getIntent().getIntExtra("adult", 1);
        // Editing starts allowed only for a new request; a failed request or a user without the
        // "admin" preference then turns editing and adding off.
        editable = isNew;

        try {
            JSONObject passObject = new JSONObject();
            JSONObject p = new JSONObject();
            // Index 0 of searchData: the adult count from the "adult" extra (1 by default) with
            // zero children and infants.
            p.put("adult", adultCount);
            p.put("child", 0);
            p.put("infants", 0);

            passObject.put("passenger", p);

            searchData.put(passObject);
        } catch (Exception ee) {

            // Ignore
        }
        if (getIntent().hasExtra("bookingId")) {
            bookingId = getIntent().getStringExtra("bookingId");
        }

        if (failed) {
            editable = false;
            isNew = false;
        }
        if (getIntent().hasExtra("actor")) {
            getIntent().getBooleanExtra("actor", false);
        }

        if (!prefs.getBoolean("admin", false)) {

            editable = false;
            isNew = false;
        }

        saveButton = (Button) findViewById(R.id.save_preference);
        addButton = (Button) findViewById(R.id.add_preference);
        bookAgainButton = (Button) findViewById(R.id.book_again);
        manageBookingButton = (Button) findViewById(R.id.manage_booking);

        onwardApproverView = (TextView) findViewById(R.id.onward_previous_approver);
        returnApproverView = (TextView) findViewById(R.id.return_previous_approver);

        lowerFareView = (TextView) findViewById(R.id.text_lower_fare);
        lowerFareReturnView = (TextView) findViewById(R.id.text_lower_fare_return);
        onwardPrefs = new ArrayList<>();
        returnPrefs = new ArrayList<>();

        onwardsLayout = (LinearLayout) findViewById(R.id.ll_onwards);
        returnLayout = (LinearLayout) findViewById(R.id.ll_return);

        returnTripLayout = (RelativeLayout) findViewById(R.id.text_return_trip);


        // First load of the preference list; its response arrives with tag 1213.
        showProgress();
        new PreferenceRequest(this, prefId, 1213);


        saveButton.setOnClickListener(this);
        bookAgainButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        manageBookingButton.setOnClickListener(this);


        trfId = getIntent().getStringExtra("trf_id");


    }


    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(SavePreferenceActivity.class.getSimpleName());
    }


    /**
     * For dialog 1022 the default button handling is replaced: Proceed dismisses and resubmits the
     * selection with approve set, Cancel only dismisses; other tags, such as the failure dialog
     * 444, keep default behaviour.
     */
    @Override
    public void onDialogShow(AlertDialog dialog, View view, int tag) {


        if (tag == 1022) {

            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                    submitSelection(true);
                }
            });


            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    dialog.dismiss();
                }
            });

        }

    }

    /**
     * Positioned dialogs need no setup on this screen.
     */
    @Override
    public void onDialogShowAt(AlertDialog alertDialog, View view, int tag, int position) {
        // Nothing to do here
    }
}
