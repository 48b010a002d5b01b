/*
 * Holds an editable list of card travel itineraries, each a country plus a from and to date, and
 * submits them as a JSON array through a TravelConfigRequest. onCreate reads the arguments set by
 * newInstance, onCreateView builds the list, and onViewCreated wires the add and save buttons,
 * which need the inflated view. Rows change through callbacks: countries return through
 * onActivityResult, dates through onStateChanged and removals through removeItem, each ending in
 * refreshItineraries. Saving sends an update in edit mode or a new request otherwise, and the
 * response arrives in onItemChanged.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.SelectCountryActivity;
import com.melrodex.android.v2.adapters.CardTravelItineraryAdapter;
import com.melrodex.models.CardTravelItineraryModel;
import com.melrodex.models.CountryCodeModel;
import com.melrodex.models.DateRange;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.callbacks.StateListener;
import app.category.ApiResponse;
import app.request.TravelConfigRequest;
import app.model.types.ItemType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user configure the travel itinerary (countries and dates) of a card.
 * Use the {@link TravelItineraryConfigFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TravelItineraryConfigFragment extends Fragment implements ItemChangeListener,
        View.OnClickListener, CardTravelItineraryAdapter.ItineraryItemListener, CardTravelItineraryAdapter.PlanActionListener, StateListener {

    // the fragment initialization parameters
    private static final String ARG_CARD_ID = "card_id";
    private static final String ARG_CARD_ITINERARY_MODEL = "models";
    private static final String ARG_EDIT_MODE = "edit";
    public static TravelItineraryConfigFragment lastCreated;
    /**
     * Rebuilt by every saveItineraries call and filled by addItineraryToJson, so it holds only the
     * rows of the latest save attempt.
     */
    JSONArray itineraryJson;
    private String cardId;
    private ArrayList<CardTravelItineraryModel> itineraries;
    /**
     * Rows removed in edit mode, kept so the next save can send them flagged as deleted. It stays
     * null until the first such removal.
     */
    private ArrayList<CardTravelItineraryModel> deletedItineraries;
    private CardTravelItineraryAdapter adapter;
    private RecyclerView recyclerView;
    private TravelConfigRequest presenter;
    /**
     * Set from the arguments. It decides the type of new rows, the extra JSON fields, the button
     * labels and which request a save sends.
     */
    private boolean editMode;

    /**
     * Inserts the blank row at index 0, the only row isFormValid checks. Its range uses the same
     * two formats that showDatePicker gives a row without a range. Does nothing when the list is
     * null.
     */
    private void addEmptyItinerary() {
        if (itineraries != null) {
            CardTravelItineraryModel blankItinerary = new CardTravelItineraryModel();
            blankItinerary.cardTravelConfigType = editMode ? ItemType.EDIT : ItemType.ADD;
            blankItinerary.setDateRange(new DateRange("yyyy-MM-dd", "dd MMMM yyyy"));
            itineraries.add(0, blankItinerary);
        }
    }

    /**
     * Appends the row's object to itineraryJson even when a field is missing, and returns whether
     * the country, from date and to date were all present. In edit mode the object also carries
     * the row id and the deleted flag; for example, a complete removed row gives id, is_deleted
     * true, numeric_code and both dates, and returns true.
     */
    private boolean addItineraryToJson(CardTravelItineraryModel itinerary, boolean isDeleted) {

        boolean isValid = true;

        try {

            JSONObject itineraryJsonObject = new JSONObject();

            if (itinerary.getCountryCodeModel() == null) {
                isValid = false;
            } else {
                itineraryJsonObject.put("numeric_code", itinerary.getNumericCode());

            }


            if (itinerary.getDateRange() != null) {

                DateRange dateRange = itinerary.getDateRange();

                if (dateRange.getFromDate() == null) {
                    isValid = false;
                } else {
                    itineraryJsonObject.put("from_date",
                            itinerary.getDateRange().getFromDate());
                }

                if (dateRange.getToDate() == null) {
                    isValid = false;
                } else {
                    itineraryJsonObject.put("to_date",
                            itinerary.getDateRange().getToDate());
                }

            } else {
                isValid = false;
            }

            if (editMode) {
                itineraryJsonObject.put("id", itinerary.getId());
                itineraryJsonObject.put("is_deleted", isDeleted);
            }

            itineraryJson.put(itineraryJsonObject);

        } catch (JSONException e) {
        }

        return isValid;

    }

    /**
     * Shows the error text and disables the add button when the first row is incomplete. It reads
     * from getView, so the fragment's view must exist.
     */
    private void updateAddButtonState(boolean isValid) {

        TextView errorTextView = (TextView) getView().findViewById(R.id.text_add_plan_error);

        Button addCountry = (Button) getView().findViewById(R.id.button_add_country);
        errorTextView.setVisibility(isValid ? View.GONE : View.VISIBLE);
        addCountry.setEnabled(isValid);

    }

    private void setupRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.travel_recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new CardTravelItineraryAdapter(getContext(), itineraries);
        adapter.setItemListener(this);
        adapter.setPlanListener(this);
        recyclerView.setAdapter(adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                RecyclerView.VERTICAL);

        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Checks only the row at index 0, where new blank rows go, so an incomplete older row does not
     * block adding. A null or empty list counts as valid.
     */
    private boolean isFormValid() {

        if (itineraries != null && itineraries.size() > 0) {
            CardTravelItineraryModel firstItinerary = itineraries.get(0);
            if (firstItinerary.getCountryCodeModel() == null)
                return false;
            else if (firstItinerary.getDateRange() == null)
                return false;
            else {
                if (firstItinerary.getDateRange().getFromDate() == null)
                    return false;
                if (firstItinerary.getDateRange().getToDate() == null)
                    return false;
            }
        }

        return true;

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param cardId          id of card
     * @param isEdit          whether existing itineraries are edited
     * @param cardItineraries array of locations and dates
     * @return A new instance of fragment TravelItineraryConfigFragment.
     */
    public static TravelItineraryConfigFragment newInstance(String cardId, boolean isEdit,
                                                            ArrayList<CardTravelItineraryModel> cardItineraries) {


        Bundle bundle = new Bundle();
        bundle.putString(ARG_CARD_ID, cardId);
        bundle.putBoolean(ARG_EDIT_MODE, isEdit);
        bundle.putParcelableArrayList(ARG_CARD_ITINERARY_MODEL, cardItineraries);

        // The static field holds the most recently created instance and is replaced on every call;
        // onDestroy clears it when that instance is destroyed.
        lastCreated = new TravelItineraryConfigFragment();
        lastCreated.setArguments(bundle);
        return lastCreated;
    }

    /**
     * Every row change goes through here so the list and the add button state stay in step.
     */
    private void refreshItineraries() {
        adapter.notifyDataSetChanged();
        updateAddButtonState(isFormValid());
    }

    private void saveItineraries() {

        if (itineraries == null)
            return;

        itineraryJson = new JSONArray();

        boolean isValid = true;

        // Removed rows are written before current ones. The &= operator does not short-circuit, so
        // every row is still appended after one fails; for example, rows giving true, false, true
        // leave isValid false and show the toast instead of sending.
        if (deletedItineraries != null) {
            for (CardTravelItineraryModel oneCardTravelItinerary : deletedItineraries)
                isValid &= addItineraryToJson(oneCardTravelItinerary, true);
        }

        for (CardTravelItineraryModel oneCardTravelItinerary : itineraries) {
            isValid &= addItineraryToJson(oneCardTravelItinerary, false);
        }

        if (isValid) {

            // Edit mode passes the JSONArray itself with code 2, while a new configuration passes
            // its string form with code 1.
            if (editMode)
                presenter.updateTravelConfig(cardId, itineraryJson, 2);
            else
                presenter.requestTravelConfig(cardId, itineraryJson.toString(),
                        1);
        } else
            UiUtils.showToast(getContext(), "Please fill all the fields");

    }

    private void setupButtons() {

        Button addCountry = (Button) getView().findViewById(R.id.button_add_country);
        TextView done = (TextView) getView().findViewById(R.id.textSaveChanges);
        // Edit mode relabels the save action and hides the add button, so rows can only be changed
        // or removed there. The listeners are attached either way.
        if (editMode) {
            done.setText(R.string.action_update);
            addCountry.setVisibility(View.GONE);
        }
        addCountry.setOnClickListener(this);
        done.setOnClickListener(this);
        updateAddButtonState(isFormValid());
    }

    @Override
    public void onCountryClick(int position) {

        // Request code 2 is the one onActivityResult checks, and the row position travels as the
        // pos extra.
        Intent intent = new Intent(getContext(), SelectCountryActivity.class);
        intent.putExtra("pos", position);

        // The scene transition needs API 21, so older devices start the activity without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivityForResult(intent, 2
                    , ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
        } else {
            startActivityForResult(intent, 2);
        }
    }

    @Override
    public void onAddCountry() {
        addEmptyItinerary();
        refreshItineraries();
    }

    public void showDatePicker(String fromDate, String toDate, int viewToChange, int position) {

        DateRange dateRange = itineraries.get(position).getDateRange();
        // A row without a range yet gets a blank one, as addEmptyItinerary gives.
        if (dateRange == null) {
            dateRange = new DateRange("yyyy-MM-dd", "dd MMMM yyyy");
            itineraries.get(position).setDateRange(dateRange);
        }

        long maxDate = MelrodexUtils.getCurrentDateMillis();
        long minDate = 0;
        long defaultDate = 0;

        if (viewToChange == R.id.edit_from_date) {
            minDate = MelrodexUtils.parseDateToMillisSafe(toDate, dateRange.getFormat());
            defaultDate = MelrodexUtils.parseDateToMillisSafe(fromDate, dateRange.getFormat());
        } else if (viewToChange == R.id.edit_to_date) {
            long currentFromDate = MelrodexUtils.parseDateToMillisSafe(fromDate, dateRange.getFormat());
            maxDate = maxDate > currentFromDate ? maxDate : currentFromDate;
            defaultDate = MelrodexUtils.parseDateToMillisSafe(toDate, dateRange.getFormat());
        }

        DatePickerFragment2 datePickerFragment = DatePickerFragment2.newInstance(viewToChange,
                maxDate, minDate, position, defaultDate, dateRange.getFormat());
        datePickerFragment.setListener(TravelItineraryConfigFragment.this);

        datePickerFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    @Override
    public void onPlanClick() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful country pick is handled. The chosen country and its numeric code go to
        // the row at the returned itemPos, which defaults to 0 when absent.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

            CountryCodeModel countryCodeModel = data.getParcelableExtra("item");

            int pos = data.getIntExtra("itemPos", 0);
            CardTravelItineraryModel itinerary = itineraries.get(pos);
            itinerary.setCountryCodeModel(countryCodeModel);
            itinerary.setNumericCode(countryCodeModel.getNumericCode());

            refreshItineraries();

        }


    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_add_country:
                addEmptyItinerary();
                refreshItineraries();
                break;

            case R.id.textSaveChanges:
                saveItineraries();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Without arguments nothing is set up, so the card id, list and presenter stay unset.
            if (getArguments() != null) {
                cardId = getArguments().getString(ARG_CARD_ID);
                itineraries = getArguments().getParcelableArrayList(ARG_CARD_ITINERARY_MODEL);
                editMode = getArguments().getBoolean(ARG_EDIT_MODE);

                // With no supplied list, the form starts with one blank row. A supplied list holds
                // existing rows, so each is marked EDIT.
                if (itineraries == null) {
                    itineraries = new ArrayList<>();
                    addEmptyItinerary();
                } else {
                    for (CardTravelItineraryModel oneItinerary : itineraries) {
                        oneItinerary.cardTravelConfigType = ItemType.EDIT;
                    }
                }

                presenter = new TravelConfigRequest(this, getActivity(), 1);

            }
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_travel_itinerary_configuration, container, false);

        setupRecyclerView(view);

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(TravelItineraryConfigFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps an older instance's destruction from clearing a newer one
        // stored by a later newInstance call.
        if (lastCreated == this)
            lastCreated = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Buttons are set up here rather than in onCreateView because setupButtons finds them
        // through getView, which is only set once onCreateView returns.
        setupButtons();
    }

    @Override
    public void removeItem(int position) {
        // The row is read before removal so that, in edit mode, it can be kept for the next save.
        // Outside edit mode it is simply dropped.
        CardTravelItineraryModel itinerary = itineraries.get(position);
        itineraries.remove(position);
        refreshItineraries();
        if (editMode) {
            if (deletedItineraries == null)
                deletedItineraries = new ArrayList<>();
            deletedItineraries.add(itinerary);
        }
    }

    @Override
    public void onStateChanged(String state, int id, int position) {
        // The picked string becomes the from date only for the from-date view id; any other id
        // sets the to date. The row must already have a range, which showDatePicker gives it
        // before opening the picker.
        DateRange dateRange = itineraries.get(position).getDateRange();
        if (id == R.id.edit_from_date)
            dateRange.setFromDate(state);
        else
            dateRange.setToDate(state);

        refreshItineraries();
    }

    @Override
    public void onItemChanged(Object results, int requestCode) {
        ApiResponse apiResponse = (ApiResponse) results;
        UiUtils.showToast(getActivity(), apiResponse.getMessage());
        // Every response's message is shown. Only request code 1 with status 200 sets RESULT_OK
        // and finishes the host activity.
        if (requestCode == 1 && apiResponse.getStatusCode() == 200) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onDateClick(int position, int viewToChange, String fromDate, String toDate) {
        // Hides the keyboard before the picker dialog opens.
        MelrodexUtils.hideKeyboard(getContext(), recyclerView);
        showDatePicker(fromDate, toDate, viewToChange, position);
    }
}
