/*
 * Shows one recorded trip, taken from the "route_tracker_trip_model" intent extra. It shows the
 * trip's waypoints as a vertical timeline and as labelled markers on a Google Map, plus the
 * distance read from the trip's JSON values. onCreate loads the trip, sets up the views and builds
 * the timeline. Setting up the views requests the map asynchronously, and onMapReady then waits
 * for the map-loaded callback. That callback sets mapReady and posts drawRoute. The create-expense
 * button works only after mapReady is set. It snapshots the map, saves it as a temporary JPEG, and
 * returns the file with the trip model as the activity result.
 */
package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melrodex.android.v2.R;
import com.melrodex.models.RouteTrackerTripModel;
import com.melrodex.models.WaypointModel;
import com.melrodex.utils.LocationPermissions;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.DateUtils;
import com.melrodex.utils.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteTrackerTripDetailActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, GoogleMap.SnapshotReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Null until onMapReady runs.
     */
    GoogleMap map;
    LinearLayout timelineLayout;
    Button createExpenseButton;
    /**
     * Ordered waypoints: the first is treated as the source and the last as the destination.
     */
    ArrayList<WaypointModel> waypoints;
    /**
     * Raw JSON text of the trip. When null, the create-expense button is disabled.
     */
    String tripValues;
    RouteTrackerTripModel tripModel;

    /**
     * One marker per waypoint that has coordinates; rebuilt on each drawRoute call.
     */
    ArrayList<Marker> markers;
    /**
     * Set in onMapLoaded. Until then the button shows a toast instead of taking a snapshot.
     */
    boolean mapReady;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_create_expense) {

            if (mapReady)
                loadMap();
            else {
                UiUtils.showToast(this, "Map on ready");
            }
        }
    }


    /**
     * Clearing the map and the marker list first keeps a redraw from duplicating markers.
     * Waypoints without coordinates are skipped but keep their index, so labels and tags follow
     * the waypoint order. With 4 waypoints the labels are source, "2", "3", destination, and the
     * tags are 1 to 4.
     */
    private void drawRoute() {
        map.clear();
        markers.clear();
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for(int i=0;i< waypoints.size();i++){
            String latLngStr=waypoints.get(i).getLatLongString();
            if (latLngStr!=null && !latLngStr.isEmpty()){
                String label=""+(i+1);
                if(i==0)label=getString(R.string.label_source);
                else if(i== waypoints.size()-1) label=getString(R.string.label_destination);

                // The coordinate string is split at the comma into latitude then longitude:
                // "12.5,77.6" gives LatLng(12.5, 77.6).
                LatLng destPoint=new LatLng(Double.parseDouble(latLngStr.split(",")[0]), Double.parseDouble(latLngStr.split(",")[1]));
                builder.include(destPoint);
                // The marker icon is drawn from the label, the waypoint index and the total
                // waypoint count.
                markers.add(map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(UiUtils.createProgressMarker(this,
                        label,i, waypoints.size()))).position(destPoint)
                        .draggable(false).flat(false).zIndex(5).draggable(false)));
                markers.get(markers.size()-1).setTag(i+1);
            }
        }


        // Fit the camera around all placed markers
        if(markers.size()>0) {
            // Runs only with at least one marker, because LatLngBounds.Builder.build throws when
            // no point was included. The bounds get 100 pixels of padding.
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
            map.animateCamera(update, new GoogleMap.CancelableCallback() {

                @Override
                public void onFinish() {

                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    private void loadMap() {
        // The bitmap arrives in onSnapshotReady, which saves it and ends the activity.
        map.snapshot(this);
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_tracker_trip_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadTripFromIntent();
        setupViews();
        buildTimeline();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home acts as back, and the item is still passed to super.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(RouteTrackerTripDetailActivity.class.getSimpleName());
    }

    /**
     * Adds one row per waypoint, with the time reformatted from "dd/MM/yyyy hh:mm:ss a" to "hh:mm
     * a". A connecting line goes between rows but not after the last one. The first row is always
     * styled as the start, so a single waypoint shows as the source and keeps its separator.
     */
    public void buildTimeline() {
        LayoutInflater inflater = getLayoutInflater();
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) getResources().getDimension(R.dimen.margin_8);
        params.setMargins(0, margin, 0, 0);
        // The first row gets the start icon, the last gets the stop icon with its vertical
        // separator hidden, and the rest get the waypoint icon.
        for (int i = 0; i < waypoints.size(); i++) {
            View timelineItemView = inflater.inflate(R.layout.aa_layout_trip_timeline_item, null);
            TextView textViewTime = (TextView) timelineItemView.findViewById(R.id.text_time);
            TextView textViewTitle = (TextView) timelineItemView.findViewById(R.id.text_title);
            TextView textViewLocation = (TextView) timelineItemView.findViewById(R.id.text_loc);
            ImageView imageViewOrigin = (ImageView) timelineItemView.findViewById(R.id.iv_loc_icon);
            WaypointModel waypoint = waypoints.get(i);
            textViewTime.setText(DateUtils.formatDateString(waypoint.getLocationTime(), "dd/MM/yyyy hh:mm:ss a", "hh:mm a"));
            textViewLocation.setText(waypoint.getAddress());
            int iconResId = R.drawable.aa_trip_timeline_waypoint;
            if (i == 0) {
                textViewTitle.setText(getString(R.string.label_source_loc));
                iconResId = R.drawable.aa_trip_timeline_start;
            } else if (i == waypoints.size() - 1) {
                iconResId = R.drawable.aa_trip_timeline_stop;
                textViewTitle.setText(getString(R.string.label_destination_loc));
                timelineItemView.findViewById(R.id.view_separator_vertical).setVisibility(View.GONE);
            } else {
                textViewTitle.setText(getString(R.string.label_waypoint_loc));

            }
            imageViewOrigin.setImageResource(iconResId);

            timelineLayout.addView(timelineItemView, params);
            if (i != waypoints.size() - 1) {
                View verticalLine = inflater.inflate(R.layout.aa_layout_vertical_line, null);
                timelineLayout.addView(verticalLine);
            }
        }
    }


    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        try {
            // The millisecond timestamp gives each snapshot file its own name.
            File file = new File(MelrodexUtils.createTempImagePath(this, "MelrodexTrip_" + System.currentTimeMillis(), ".jpg"));
            MelrodexUtils.saveBitmapToFile(file, bitmap, this);
            Intent intent = new Intent();
            // The File itself is passed as a serializable extra under "snapshot".
            intent.putExtra("snapshot", file.getAbsoluteFile());
            intent.putExtra("route_tracker_trip_model", tripModel);
            // On success the caller gets RESULT_OK with the file and trip model. On an IOException
            // a toast shows the message and the activity stays open.
            setResult(Activity.RESULT_OK, intent);
            finish();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public void setupViews() {
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map_frag)).getMapAsync(this);
        timelineLayout = (findViewById(R.id.vg_trip_timeline));
        createExpenseButton = findViewById(R.id.button_create_expense);
        TextView textViewDistance = findViewById(R.id.text_trip_distance);
        if (tripValues != null) {
            // A trip whose expense is already filed keeps the button disabled and relabelled. Only
            // otherwise is the click listener attached.
            if (tripModel.isExpenseFiled()) {
                createExpenseButton.setText(getString(R.string.text_expense_created));
                createExpenseButton.setEnabled(false);
            } else {
                createExpenseButton.setOnClickListener(this);
            }
            try {
                JSONObject jsonObject = new JSONObject(tripValues);
                String distance = MelrodexUtils.jsonStringOrNull(jsonObject, "trip_distance");
                // A "trip_distance" of "12.4" shows as "12.4 Km"; a missing value shows an empty
                // text.
                textViewDistance.setText(distance != null ? distance + " Km" : "");
            } catch (JSONException e) {
            }
        } else createExpenseButton.setEnabled(false);
    }

    public void loadTripFromIntent() {
        // The trip model is expected in the intent; waypoints and tripValues are read from it
        // directly.
        tripModel = getIntent().getParcelableExtra("route_tracker_trip_model");
        waypoints = tripModel.getWaypointModels();
        tripValues = tripModel.getTripValues();
        // Created here so drawRoute can clear it whenever the map finishes loading.
        markers = new ArrayList<>();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The my-location layer is enabled only when location permission is held.
        if (LocationPermissions.hasLocationPermission(this)) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setAllGesturesEnabled(true);

        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapReady = true;
                MapsInitializer.initialize(RouteTrackerTripDetailActivity.this);

                // drawRoute is posted to the current thread's looper, so it runs after this
                // callback returns rather than inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        drawRoute();

                    }
                });
            }
        });
    }
}
