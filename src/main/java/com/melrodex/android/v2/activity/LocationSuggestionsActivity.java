/*
 * Lets the user pick a place for one route position and hands it back to the calling screen as an
 * activity result. Typing at least three characters sends a debounced autocomplete search, and the
 * reply fills the suggestion list. Favourite and frequent places are fetched at start-up. Replies
 * from the request helpers arrive in onItemChanged and are routed by request code: 14 for the
 * favourites list or a removal, 15 for frequent places, 16 for place details and 12 for saving a
 * favourite. Saving a favourite is a chain in which Done asks for place details, that reply adds
 * coordinates and sends the save, and the save reply reloads the favourites. Tapping any
 * suggestion, favourite or frequent place returns it with the caller's position and finishes.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.CreatableListAdapter;
import com.melrodex.android.v2.adapters.FavoriteWaypointAdapter;
import com.melrodex.android.v2.adapters.LocationAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.WaypointModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.constants.SmsConstants;
import app.network.VolleySingleton;
import app.network.ApiGetRequest;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.FavoritePlacesCallback;
import app.request.PlaceDetailsRequest;
import app.request.FrequentPlacesRequest;
import app.request.FavoritePlaceRequest;
import app.core.common.logging.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import com.wooplr.spotlight.SpotlightConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationSuggestionsActivity extends EverythingDotMe implements View.OnClickListener, LocationAdapter.LocationListener, Response.Listener, Response.ErrorListener, FavoriteWaypointAdapter.FavoriteActionListener, ActionDialog.DialogActivityListener, CreatableListAdapter.CreatableListener, ItemChangeListener {
    /**
     * suggestions is cleared and refilled on each search reply, favourites is replaced or trimmed
     * by the code-14 branch, and frequentPlaces is only appended to by the code-15 branch.
     */
    ArrayList<WaypointModel> suggestions, favourites, frequentPlaces;
    RecyclerView suggestionsRecycler, favouritesRecycler, frequentRecycler;
    LocationAdapter suggestionsAdapter;
    FavoriteWaypointAdapter favouritesAdapter;
    EditText searchEditText;
    CardView suggestionsCard, frequentCard;
    /**
     * Waypoint whose edit card is open. It is set by onFavoriteToggled and read when the code-16
     * details reply arrives, so a second toggle before that reply moves the save to the newer
     * place.
     */
    WaypointModel editingPlace;
    /**
     * Size of the edit card captured by the one-shot layout listener in onCreate; both stay 0
     * until the first layout pass.
     */
    int cardHeight;
    int cardWidth;
    SpotlightConfig tutorial;
    /**
     * Limits the favourite-icon hint to one showing per activity instance.
     */
    boolean tutorialShown;
    /**
     * Bias point for searches taken from the "location" extra; when it is null, searches go out
     * without a location parameter.
     */
    Location currentLocation;
    CreatableListAdapter frequentAdapter;
    private TextView headerText;
    private EditText nameEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_location_suggestions);
        setupTutorial();
        frequentCard = findViewById(R.id.cv_freq_list);
        getSharedPreferences("pref_self_auto_mileage", MODE_PRIVATE);
        frequentPlaces = new ArrayList<>();
        frequentRecycler = findViewById(R.id.rv_freq_list);
        frequentRecycler.setLayoutManager(new LinearLayoutManager(this));
        frequentAdapter = new CreatableListAdapter(this, this, R.layout.layout_item_single_text, frequentPlaces);
        // Sends the frequent-places request (code 15) before any adapter is attached to its
        // recycler; the adapter is attached only once that reply brings entries.
        loadFrequentPlaces();
        // The extra is a "lat,lng" string, so "12.5,77.6" gives latitude 12.5 and longitude 77.6.
        // A value without a comma or with non-numeric parts throws here, before setup finishes.
        if (getIntent().hasExtra("location")) {
            String locationString = getIntent().getStringExtra("location");
            currentLocation = new Location("");
            currentLocation.setLatitude(Double.parseDouble(locationString.split(",")[0]));
            currentLocation.setLongitude(Double.parseDouble(locationString.split(",")[1]));
        } else {
            currentLocation = null;
        }
        int[] screenSize = MelrodexUtils.getScreenSize(this);
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        CardView editFavCard = findViewById(R.id.cv_fav);
        // measure the edit card once, then hide it until it is needed
        editFavCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on the first layout pass, when the card has real dimensions. Removing the
                // listener stops later layouts from hiding the card again after onFavoriteToggled
                // shows it.
                cardHeight = editFavCard.getHeight();
                cardWidth = editFavCard.getWidth();
                editFavCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                editFavCard.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(this);

        headerText = findViewById(R.id.tv_head);
        // Position 0 reads "Enter Source", and any other position n reads "Enter Destination n+1",
        // so position 1 shows "Enter Destination 2".
        headerText.setText(getIntent().getIntExtra("position", 0) == 0 ? "Enter Source" : "Enter Destination " + (getIntent().getIntExtra("position", 0) + 1));

        // region Location Suggestions Settings

        searchEditText = findViewById(R.id.et_selected_location);
        searchEditText.addTextChangedListener(new TextWatcher() {
            // The handler and the pending runnable live in the watcher, so every keystroke can
            // cancel the search queued by the previous one.
            final android.os.Handler searchHandler = new android.os.Handler();
            Runnable searchRunnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // debounce: search only after typing pauses
                searchHandler.removeCallbacks(searchRunnable);
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // s.toString() is evaluated when the runnable runs, so the text searched
                        // is whatever the field holds then, and text shorter than three characters
                        // never reaches the server.
                        if (s.toString().length() >= 3) {
                            searchPlaces(s.toString());
                        } else {
                            // before and count come from the last edit. Deleting "abc" down to
                            // "ab" gives before 1 and count 0, which clears the list, while typing
                            // "ab" from "a" gives before 0 and count 1 and leaves the current
                            // results.
                            if (before >= count && s.toString().length() < 3) {
                                suggestions.clear();
                                suggestionsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                };
                // Each change restarts the 500 ms wait, so a burst of typing sends one request for
                // the final text.
                searchHandler.postDelayed(searchRunnable, 500L);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        suggestionsRecycler = findViewById(R.id.rv_location_suggestions);
        suggestionsRecycler.setLayoutManager(new LinearLayoutManager(this));
        suggestions = new ArrayList<>();
        suggestionsCard = findViewById(R.id.cv_suggestions);
        // endregion

        // region Favourite Locations Settings
        CardView favCard = findViewById(R.id.cv_fav_list);
        favourites = new ArrayList<>();
        favouritesRecycler = findViewById(R.id.rv_fav_list);
        favouritesRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The suggestion adapter also receives the favourites list. Both adapters are attached
        // before loadFavourites runs, so they exist when the code-14 reply refreshes them.
        suggestionsAdapter = new LocationAdapter(LocationSuggestionsActivity.this, suggestions, LocationSuggestionsActivity.this, favourites);
        suggestionsRecycler.setAdapter(suggestionsAdapter);
        favouritesAdapter = new FavoriteWaypointAdapter(LocationSuggestionsActivity.this, favourites, LocationSuggestionsActivity.this);
        favouritesRecycler.setAdapter(favouritesAdapter);

        loadFavourites();
        // endregion
    }

    /**
     * Builds the autocomplete query and, when a location is known, adds "location" as "lat,lng".
     * The activity passes itself as the Volley listener, so the reply lands in onResponse or
     * onErrorResponse.
     */
    private void searchPlaces(CharSequence s) {
        HashMap<String, String> params = new HashMap<>();
        params.put("query", s.toString());
        if (currentLocation != null)
            params.put("location", currentLocation.getLatitude() + "," + currentLocation.getLongitude());
        VolleySingleton.getInstance(this).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "map/v1/place-auto-complete/", params, ((MelrodexApplication) getApplication()).getRequestHeaders()));
    }

    private void loadFavourites() {
        // Tagged 14, the code-14 branch of onItemChanged, which replaces the whole favourites list
        // when the reply body is a JSON array.
        new FavoritePlacesCallback(this, customerId, 14);
    }

    private void loadFrequentPlaces() {
        // Tagged 15, the code-15 branch, which appends the entries and shows the frequent card
        // only when there are any.
        new FrequentPlacesRequest(this, customerId, 15);
    }

    private void setupTutorial() {
        // colours, texts and timings of the map tutorial overlay
        tutorial = new SpotlightConfig();
        tutorial.setHeadingTvColor(Color.parseColor("#FFD3FD84"));
        tutorial.setSubHeadingTvColor(Color.parseColor("#FF84FDE9"));
        tutorial.setLineAndArcColor(Color.parseColor("#FFFDF484"));
        tutorial.setMaskColor(Color.parseColor("#77333333"));
        tutorial.setHeadingTvSize(18);
        tutorial.setHeadingTvText("Click on map");
        tutorial.setSubHeadingTvSize(14);
        tutorial.setSubHeadingTvText("to add a coordinate in your route");
        tutorial.setFadingTextDuration(400L);
        tutorial.setIntroAnimationDuration(400L);
        tutorial.setLineAnimationDuration(400L);
        tutorial.setDismissOnBackpress(true);
        tutorial.setDismissOnTouch(true);
        tutorial.setPerformClick(true);
        tutorial.setRevealAnimationEnabled(true);
        tutorial.setLineStroke(10);
    }

    @Override
    public void onFavoriteToggled(int position, final WaypointModel favouriteWaypoint) {
        editingPlace = favouriteWaypoint;
        final CardView editFavCard = findViewById(R.id.cv_fav);
        nameEditText = findViewById(R.id.et_name);
        final EditText addressEditText = findViewById(R.id.et_address);
        addressEditText.setText(favouriteWaypoint.getAddress());
        if (favouriteWaypoint.getName() != null) {
            nameEditText.setText(favouriteWaypoint.getName());
        } else {
            nameEditText.setText("");
        }
        editFavCard.setVisibility(View.VISIBLE);
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                nameEditText.setHint(hasFocus ? "Eg. Home, Work etc." : "");
            }
        });
        nameEditText.requestFocus();
        addressEditText.setText(favouriteWaypoint.getAddress());
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editFavCard.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done checks in order: a name is required, then a place id. Only with both does
                // it send a details request (code 16) to get coordinates before saving.
                if (nameEditText.getText().toString().isEmpty()) {
                    Toast.makeText(LocationSuggestionsActivity.this, "Please enter a name", Toast.LENGTH_SHORT).show();
                } else if (favouriteWaypoint.getPlaceId() != null && !favouriteWaypoint.getPlaceId().isEmpty()) {
                    new PlaceDetailsRequest(LocationSuggestionsActivity.this, favouriteWaypoint.getPlaceId(), "", 16);
                } else {
                    // Without a place id no coordinates can be looked up, so the save stops here
                    // and the typed name is logged.
                    Toast.makeText(LocationSuggestionsActivity.this, "PlaceId null", Toast.LENGTH_SHORT).show();
                    AppLogger.getInstance(LocationSuggestionsActivity.this).log("Place Id null for " + nameEditText.getText().toString(), AppLogger.LogLevel.ERROR, LocationSuggestionsActivity.this);
                }
            }
        });
    }

    @Override
    public void onItemClicked(int position) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("position", getIntent().getIntExtra("position", 0));
        returnIntent.putExtra("data", frequentPlaces.get(position));
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public String getItemLabel(int position) {
        // Each frequent-place row is labelled with its address.
        return frequentPlaces.get(position).getAddress();
    }

    @Override
    public void onItemClick(int position, WaypointModel data) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("position", getIntent().getIntExtra("position", 0));
        returnIntent.putExtra("data", data);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onLocationSelected(int position, WaypointModel data) {
        // Shows the chosen address and empties the suggestion list, then returns the pick like the
        // other tap paths.
        searchEditText.setText(data.getAddress());
        suggestions.clear();
        suggestionsAdapter.notifyDataSetChanged();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("position", getIntent().getIntExtra("position", 0));
        returnIntent.putExtra("data", data);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onNegativeClick(int requestFor) {
    }

    @Override
    public void onPositiveClick(int requestFor) {
    }

    @Override
    public void onPositiveClickAt(int position, int requestFor) {
    }

    @Override
    public void onDeleteClick(int position, final WaypointModel waypoint) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new FavoritePlaceRequest(LocationSuggestionsActivity.this, waypoint.getName(), waypoint.getPlaceId(), waypoint.getAddress(), waypoint.getLatLongString(), (byte) 0, waypoint.getId(), 14);
                dialog.dismiss();
            }
        });
        builder.setTitle("Are you sure?");
        builder.setMessage("Do you really want to remove this place from favourite list");
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Finishing without setResult means the caller receives RESULT_CANCELED and no data.
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public void onErrorResponse(VolleyError response) {
        // A toast appears only when the error carries a non-200 status and a message, but the
        // stack trace is logged in every case.
        ApiResponse apiResponse = NetworkUtil.buildErrorResult(response, this);
        if (apiResponse.getStatusCode() != 200 && apiResponse.getMessage() != null) {
            MelrodexUtils.showToast(this, apiResponse.getMessage());
        }
        AppLogger.getInstance(this).log("Place search error : \n" + MelrodexUtils.getExceptionStackTrace(response), AppLogger.LogLevel.ERROR, LocationSuggestionsActivity.this);
    }

    @Override
    public void onResponse(Object response) {
        // Expected reply: a "res_data" array of objects holding "place_address" and "place_id".
        try {
            JSONObject jsonObject = new JSONObject(response.toString());
            suggestionsCard.setVisibility(View.VISIBLE);
            // The list is cleared only after the body parses as JSON, so a reply that is not JSON
            // leaves the previous suggestions showing.
            suggestions.clear();
            JSONArray jsonArray = jsonObject.getJSONArray("res_data");
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    WaypointModel waypoint = new WaypointModel();
                    JSONObject singleSuggestion = jsonArray.getJSONObject(i);
                    waypoint.setAddress(MelrodexUtils.jsonStringOrEmpty(singleSuggestion, "place_address"));
                    // A missing "place_id" throws inside the inner try and drops only that entry,
                    // while the address goes through jsonStringOrEmpty.
                    waypoint.setPlaceId(singleSuggestion.getString("place_id"));
                    suggestions.add(waypoint);
                } catch (JSONException j) {
                }
            }
        } catch (JSONException e) {
            AppLogger.getInstance(this).log("Place suggestion Parse Error : \n" + response.toString(), AppLogger.LogLevel.ERROR, LocationSuggestionsActivity.this);
        }
        suggestionsAdapter.notifyDataSetChanged();
        // tutorialShown keeps the hint to one showing per activity instance, and singleUse with id
        // "3" lets the library remember it across visits.
        if (!tutorialShown && suggestions.size() > 0) {
            View favTutorialView = findViewById(R.id.dummy_sug);
            MaterialShowcaseView.Builder favHint = new MaterialShowcaseView.Builder(LocationSuggestionsActivity.this);
            favHint.setTarget(favTutorialView);
            favHint.setTitleText("Click Fav icon");
            favHint.setContentText("to save this place to your favourites");
            favHint.setDismissText("Got it");
            favHint.setDismissOnTouch(true);
            favHint.setShapePadding(70);
            favHint.setContentTextColor(Color.parseColor("#FF84FDE9"));
            favHint.setTitleTextColor(Color.parseColor("#FFD3FD84"));
            favHint.setMaskColour(Color.parseColor("#77333333"));
            favHint.setDelay(300);
            favHint.singleUse("3");
            View tutorialView = favHint.show();
            tutorialView.setTag("3");
            tutorialShown = true;
        }
        // This view is visible only when the search returned no usable suggestions.
        findViewById(R.id.tv_suggestion_head).setVisibility(suggestions.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(LocationSuggestionsActivity.class.getSimpleName());
    }

    /**
     * Switches between the list with its heading and the empty-state view. The adapters are
     * notified, and the suggestion adapter receives the favourites, only in the non-empty branch.
     */
    private void updateFavouritesVisibility() {
        if (favourites.size() == 0) {
            favouritesRecycler.setVisibility(View.GONE);
            findViewById(R.id.tv_fav_head).setVisibility(View.GONE);
            findViewById(R.id.ll_empty).setVisibility(View.VISIBLE);
        } else {
            favouritesRecycler.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_fav_head).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_empty).setVisibility(View.GONE);
            favouritesAdapter.notifyDataSetChanged();
            suggestionsAdapter.updateFavorites(favourites);
        }
    }

    @Override
    public void onEditClick(int position, WaypointModel data) {
        // Editing a favourite reuses the same edit card and save chain as marking a new place.
        onFavoriteToggled(position, data);
    }

    @Override
    public void onItemChanged(Object response, int request) {
        // Code 12 is the save reply. On 200 the favourites are reloaded (code 14) and the edit
        // card closes, and the server message is shown whatever the status.
        if (request == 12) {
            ApiResponse apiResponse = (ApiResponse) response;
            if (apiResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseJson = new JSONObject(apiResponse.getResponseBody());
                    loadFavourites();
                    findViewById(R.id.cv_fav).setVisibility(View.GONE);
                } catch (Exception e) {
                    AppLogger.getInstance(this).log(MelrodexUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, this);
                    AppLogger.getInstance(this).log("Problem JSON : " + apiResponse.getResponseBody(), AppLogger.LogLevel.ERROR, this);
                }
            }
            Toast.makeText(this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
        } else if (request == 14) {
            ApiResponse apiResponse = (ApiResponse) response;
            // Favourites replies that are not 200 are dropped silently, and the current list stays
            // as it is.
            if (apiResponse.getStatusCode() != 200) {
                return;
            }
            try {
                // a single object is a removed favourite, an array is the full list
                Object json = new JSONTokener(apiResponse.getResponseBody()).nextValue();
                // An object removes the favourites whose id equals its "id", and an array replaces
                // the list, so [a, b] leaves exactly a and b. Both paths end in
                // updateFavouritesVisibility.
                if (json instanceof JSONObject) {
                    JSONObject jsonObject = new JSONObject(apiResponse.getResponseBody());
                    for (int i = 0; i < favourites.size(); i++) {
                        if (favourites.get(i).getId().equals(jsonObject.getString("id"))) {
                            favourites.remove(i);
                        }
                    }
                } else if (json instanceof JSONArray) {
                    JSONArray jsonArray = new JSONArray(apiResponse.getResponseBody());
                    favourites.clear();
                    favourites.addAll(WaypointModel.favJsonArrayToList(jsonArray));
                }
                updateFavouritesVisibility();
            } catch (Exception e) {
                AppLogger.getInstance(this).log(MelrodexUtils.getExceptionStackTrace(e), AppLogger.LogLevel.ERROR, this);
                AppLogger.getInstance(this).log("Problem JSON : " + apiResponse.getResponseBody(), AppLogger.LogLevel.ERROR, this);
            }
        } else if (request == 15) {
            // Code 15 appends to frequentPlaces instead of replacing it. The adapter is attached
            // only when the list ends up non-empty; otherwise the frequent card is hidden.
            ApiResponse apiResponse = (ApiResponse) response;
            if (apiResponse.getStatusCode() != 200) return;
            try {
                JSONArray jsonArray = new JSONArray(apiResponse.getResponseBody());
                frequentPlaces.addAll(WaypointModel.freqJsonArrayToList(jsonArray));
                if (frequentPlaces.size() > 0) {
                    frequentRecycler.setAdapter(frequentAdapter);
                    frequentCard.setVisibility(View.VISIBLE);
                } else frequentCard.setVisibility(View.GONE);

                frequentAdapter.notifyDataSetChanged();
            } catch (JSONException j) {
                AppLogger.getInstance(this).log(MelrodexUtils.getExceptionStackTrace(j), AppLogger.LogLevel.ERROR, this);
                AppLogger.getInstance(this).log("Problem JSON : " + apiResponse.getResponseBody(), AppLogger.LogLevel.ERROR, this);
            }
        } else if (request == 16) {
            // Code 16 is the place-details step of the save chain, and a reply that is not 200
            // shows its message and ends the chain.
            ApiResponse apiResponse = (ApiResponse) response;
            if (apiResponse.getStatusCode() != 200) {
                if (apiResponse.getMessage() != null)
                    MelrodexUtils.showToast(this, apiResponse.getMessage());
                return;
            }
            try {
                // Nothing happens until onFavoriteToggled has set editingPlace, and a reply
                // without "res_data" skips the save silently.
                if (editingPlace != null) {
                    JSONObject responseJson = new JSONObject(apiResponse.getResponseBody());
                    if (responseJson.has("res_data")) {
                        // Coordinates are joined as "lat,lng", so lat "12.9" and lng "77.5" give
                        // "12.9,77.5". The save uses the name field as it reads now, flag 1, and
                        // code 12 for its reply.
                        editingPlace.setLatLongString(responseJson.getJSONObject("res_data").getString("lat") + "," + responseJson.getJSONObject("res_data").getString("lng"));
                        new FavoritePlaceRequest(LocationSuggestionsActivity.this, nameEditText.getText().toString(), editingPlace.getPlaceId(), editingPlace.getAddress(), editingPlace.getLatLongString(), (byte) 1, editingPlace.getId(), 12);
                    }
                }
            } catch (JSONException j) {
                AppLogger.getInstance(this).log(MelrodexUtils.getExceptionStackTrace(j), AppLogger.LogLevel.ERROR, this);
                AppLogger.getInstance(this).log("Problem JSON : " + apiResponse.getResponseBody(), AppLogger.LogLevel.ERROR, this);
            }
        }
    }

    @Override
    public void onFavouriteClicked(int position) {
        onFavoriteToggled(position, frequentPlaces.get(position));
    }
}
