/*
 * Runs a trip-tracking map screen on top of a bound LocationService. The service reports route
 * points, geocoded addresses and stop results through three local broadcasts, and the receivers
 * turn these into markers, distance text and button changes. Pressing start builds a
 * TripDistanceUploader with call id 161, whose response reaches onItemChanged; that saves the
 * returned trip id and starts the service's trip. Pressing stop asks the service for a final snap,
 * and a location broadcast flagged finalSnapDone then drives showTripSummary. That method fits the
 * camera to the route, waits for the end address, and takes a map snapshot, which onSnapshotReady
 * saves as a JPEG before finishing.
 */
package com.melrodex.android.v2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.ui.IconGenerator;
import com.melrodex.android.v2.R;
import com.melrodex.models.ImageModel;
import com.melrodex.models.TransactionModel;
import com.melrodex.services.LocationService;
import com.melrodex.services.ReverseGeocodingIntentService;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.AnalyticsUtils;

import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.TripDistanceUploader;
import app.tracking.events.Analytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity
        implements OnMapReadyCallback, View.OnClickListener, GoogleMap.SnapshotReadyCallback, ItemChangeListener {

    /**
     * Stays null until onMapReady delivers the map from the fragment's asynchronous load.
     */
    private GoogleMap googleMap;
    /**
     * Last "trip" float extra from a location broadcast, defaulting to 0. It is shown as text and
     * becomes the transaction name in onSnapshotReady.
     */
    private float distanceKm;
    /**
     * Set by the camera-move listener; in showTripSummary it lets the bounds animation and
     * end-address polling run even when no network is available.
     */
    private boolean userMovedCamera;
    Bitmap startIcon, endIcon;
    IconGenerator startIconGenerator, endIconGenerator;
    /**
     * Set only by onAddressResult. startAddressFound stops repeated start-address requests, and
     * endAddressFound ends the polling loop in showTripSummary early.
     */
    private boolean startAddressFound = false, endAddressFound = false;
    protected LocationService locationService;
    /**
     * Last intent from onNewIntent; the service connection checks it for a "stop" extra that
     * arrived before the service was bound.
     */
    Intent latestIntent;
    private PolylineOptions routeOptions, shadowRouteOptions;
    Marker startMarker, endMarker;
    Button startButton;

    Button stopButton;
    TextView distanceText;
    ProgressDialog progressDialog, loadingDialog;
    Handler handler;
    String duration;
    /**
     * Makes a trip's stop be handled once: it blocks a second showTripSummary and makes the stop
     * receiver ignore later broadcasts.
     */
    private boolean tripStopHandled;
    /**
     * Replaced by the final snapped route just before showTripSummary reads it.
     */
    private ArrayList<Location> tripRoute = new ArrayList<>();
    /**
     * Sent as "userId" in every analytics event built here.
     */
    String userId = "";

    BroadcastReceiver locationReceiver, addressReceiver, stopTripReceiver;

    /**
     * Click handling for stop calls locationService.getPointCount(), so a pending "stop" request
     * from the launch intent or latestIntent is replayed here, once the service exists.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            locationService = binder.getService();
            if (getIntent().hasExtra("stop")) {
                stopButton.performClick();
            } else if (latestIntent != null && latestIntent.hasExtra("stop")) {
                stopButton.performClick();
            }
            // Restores the ongoing-trip buttons when the screen binds to a service whose trip is
            // already running.
            if (locationService.tripStarted) {
                stopButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                distanceText.setText("Trip Ongoing");
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Nulling the field makes the null checks in onNewIntent, onResume and onMapReady
            // treat the service as unavailable.
            locationService = null;
        }
    };

    /**
     * Passed to the service inside a Messenger; handleMessage is empty, so any message it sends is
     * dropped.
     */
    public Handler messengerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        }
    };

    /**
     * startService before bindService keeps the service running as a started service after
     * onDestroy unbinds it.
     */
    public void bindLocationService() {
        Intent serviceIntent = new Intent(MapsActivity.this, LocationService.class);
        startService(serviceIntent);
        // The MESSENGER extra is added after startService, so only the bind intent carries it.
        serviceIntent.putExtra("MESSENGER", new Messenger(messengerHandler));
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Main route: blue, width 10, z-index 3. The thinner, lighter shadow line has z-index 6, so it
     * draws above the main line.
     */
    private void initRoutePolylines(){

        routeOptions = new PolylineOptions();
        shadowRouteOptions = new PolylineOptions();
        PolylineOptions options = routeOptions;

        options.color(Color.parseColor("#2A75F6"));
        options.width(10f);
        options.geodesic(true);
        options.zIndex(3);

        PolylineOptions shadowOptions = shadowRouteOptions;

        shadowOptions.color(Color.parseColor("#6497F0"));
        shadowOptions.width(4f);
        shadowOptions.geodesic(true);
        shadowOptions.zIndex(6);
    }

    /**
     * Removes any earlier start marker so only one is shown. It uses whatever startIcon holds at
     * call time, so calling it again after the address resolves swaps the label icon for the
     * address icon. googleMap must already be set.
     */
    private void placeStartMarker(Location location){

        if (startMarker != null) {
            startMarker.remove();
        }
        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
        GoogleMap map = googleMap;

        MarkerOptions startMarkerOptions = new MarkerOptions();
        startMarkerOptions.position(loc);
        startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(startIcon));
        startMarkerOptions.alpha(0.7f);

        startMarker = map.addMarker(startMarkerOptions);

    }

    /**
     * The green start and red end icons begin with fixed labels from SmsConstants; onAddressResult
     * regenerates them with address text.
     */
    private void createIconGenerators() {

        startIconGenerator = new IconGenerator(this);
        endIconGenerator = new IconGenerator(this);

        startIconGenerator.setStyle(IconGenerator.STYLE_GREEN);

        endIconGenerator.setStyle(IconGenerator.STYLE_RED);

        endIcon = endIconGenerator.makeIcon(SmsConstants.endLabel);
        startIcon = startIconGenerator.makeIcon(SmsConstants.startLabel);
    }

    /**
     * Icons are created before the receivers are registered, because a broadcast can place a
     * marker straight away. A launch intent with a "trip" extra shows the stop button even before
     * the service connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        handler = new Handler();
        distanceText = findViewById(R.id.text_distance);

        createIconGenerators();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        startButton = findViewById(R.id.button_start);
        stopButton = findViewById(R.id.button_stop);

        bindLocationService();

        // Each broadcast carries the whole route so far under "locations". A list of exactly one
        // point is the first fix, which places the start marker.
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final ArrayList<Location> route = intent.getParcelableArrayListExtra("locations");
                if (route.size() == 1) {
                    placeStartMarker(route.get(0));
                }

                distanceKm = intent.getFloatExtra("trip", 0f);

                //Start the reverse geocoding service as soon as we fetch location for the first time
                if (!startAddressFound && route.size() > 0) {
                    // This runs on every broadcast until the address comes back, because only
                    // onAddressResult sets startAddressFound. Three broadcasts before the reply
                    // therefore start three geocoding requests.
                    Intent addressIntent = new Intent(context, ReverseGeocodingIntentService.class);
                    addressIntent.putExtra(SmsConstants.startLocationKey, route.get(0));
                    addressIntent.putExtra(SmsConstants.startOrEndKey, SmsConstants.startValue);
                    startService(addressIntent);
                }

                distanceText.setText("Distance travelled (km) : " + distanceKm);

                // "snapped" marks a broadcast whose route has been snapped by the service;
                // anything missing counts as false.
                final boolean snap = intent.getBooleanExtra("snapped", false);

                //Clear the map once the route has been snapped.
                if (snap) {
                    // clear() also removes the start marker, so from here only the summary's end
                    // marker is added back.
                    googleMap.clear();
                    // Only a final snapped broadcast ends the trip. The flag keeps later
                    // broadcasts from rerunning the summary.
                    if (intent.getBooleanExtra("finalSnapDone", false) && !tripStopHandled) {
                        tripRoute = route;
                        showTripSummary();
                        tripStopHandled = true;
                    }
                }
            }
        };
        // Unpacks the address broadcast and hands it to onAddressResult on the main thread.
        addressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String startOrEnd = intent.getStringExtra(SmsConstants.startOrEndKey);
                Location loc = intent.getParcelableExtra(SmsConstants.startLocationKey);
                String address = intent.getStringExtra(SmsConstants.addressKey);
                onAddressResult(startOrEnd, loc, address);
            }
        };
        // The flag is set only when a stop-trip broadcast reports success, so a failed stop can
        // be retried.
        stopTripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Once the trip stop has been handled, whether here or by the final-snap path,
                // later stop broadcasts are ignored.
                if (!tripStopHandled) {
                    boolean tripStopped = intent.getBooleanExtra("status", false);
                    if (tripStopped) {
                        tripStopHandled = true;
                        onTripStopped();
                        stopButton.setVisibility(View.GONE);
                        startButton.setVisibility(View.VISIBLE);
                    } else {
                        // On failure the progress dialog is dismissed and the stop button is shown
                        // again, so the user can press it again.
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        startButton.setVisibility(View.GONE);
                        stopButton.setVisibility(View.VISIBLE);
                        Snackbar.make(startButton, "Couldn't stop the trip right now. Please try again.", 5000).show();
                    }
                }
            }
        };
        // These action strings must match what the service broadcasts. LocalBroadcastManager
        // delivers only within this app's process.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("in.melrodex.spendex.location.message_location"));
        LocalBroadcastManager.getInstance(this).registerReceiver(addressReceiver, new IntentFilter("com.melrodex.android.employee.location.message_location_address"));
        LocalBroadcastManager.getInstance(this).registerReceiver(stopTripReceiver, new IntentFilter("com.melrodex.android.employee.location.stop_trip"));
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        if (getIntent().hasExtra("trip")) {
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            distanceText.setText("Trip Ongoing");
        }
    }

    /**
     * Any startOrEnd other than startValue counts as the end. For the start, the marker is redrawn
     * at loc with the address icon; for the end, only the icon changes, and the polling runnable
     * in showTripSummary draws it later.
     */
    public void onAddressResult(String startOrEnd, Location loc, String address) {

        if (startOrEnd.equals(SmsConstants.startValue)) {

            startIcon = startIconGenerator.makeIcon(address);

            startAddressFound = true;
            Log.w("LocationService", "startLocationAddrFound:" + startAddressFound);

            //placing start marker with address
            placeStartMarker(loc);

        } else {
            endIcon = endIconGenerator.makeIcon(address);
            endAddressFound = true;
        }
    }


    /**
     * Unregisters all three receivers and unbinds. The service was also started, so it keeps
     * running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(addressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopTripReceiver);
        unbindService(serviceConnection);
    }

    /**
     * When the service is not yet connected, a "stop" extra is not lost: latestIntent keeps it,
     * and onServiceConnected clicks stop later.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        latestIntent = intent;
        if (intent.hasExtra("stop") && locationService != null)
            stopButton.performClick();
        else
            distanceText.setText("Trip Ongoing");
    }

    /**
     * Reapplies the ongoing-trip buttons when returning to a screen whose service trip is still
     * running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackScreen(MapsActivity.class.getSimpleName());
        if (locationService != null && locationService.tripStarted) {
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Creates the hidden ".temp" folder at the external storage root if needed. createTempFile
     * inserts a generated number between prefix and suffix, for example screenshot<digits>.jpg,
     * and the absolute path is returned.
     */
    private String createTempImageFile(String imageFileName, String ext) throws IOException {
        File myDir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
        if (!myDir.exists()) {
            myDir.mkdir();
        }
        File image = File.createTempFile(imageFileName, ext, myDir);
        String mCurrentPhotoPath = image.getAbsolutePath();
        return mCurrentPhotoPath;
    }

    /**
     * Clearing the flag and the map means that after returning, the next location broadcast
     * requests the start address again and redraws the start marker.
     */
    @Override
    protected void onStop() {
        super.onStop();
        startAddressFound = false;
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    /**
     * Dismisses any stop dialog, ends the service trip and closes the screen.
     */
    private void onTripStopped() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        locationService.stopTrip();
        finish();

        distanceText.setText("Trip Finished");
    }

    /**
     * Not cancelable, so the user must press OK; the trip stays running.
     */
    private void showNoInternetDialog() {
        new AlertDialog.Builder(this).setTitle("Internet connectivity required!")
                .setMessage("We noticed you don't have internet connection. Please stop the trip once internet is available")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).setCancelable(false).show();
    }

    /**
     * With an empty route, no markers are drawn and the snapshot is taken at once. Otherwise it
     * requests the end address (and the start address if still missing), drops an end marker, and
     * fits the camera to every point. It then polls for the end address before the snapshot, or
     * shows an offline warning and takes the snapshot when OK is pressed. stopTrip at the end runs
     * immediately, before any of the delayed snapshot work.
     */
    private void showTripSummary() {
        final ArrayList<Location> route = tripRoute;
        duration = locationService.getElapsedTime();
        distanceText.setText("Distance travelled (km) : " + distanceKm);

        if (route.size() == 0) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                }
            }
            googleMap.snapshot(MapsActivity.this);
        } else {
            if (!startAddressFound) {
                //Start address not resolved yet, so reverse geocode the first location.
                Intent addressIntent = new Intent(this, ReverseGeocodingIntentService.class);
                addressIntent.putExtra(SmsConstants.startLocationKey, route.get(0));
                addressIntent.putExtra(SmsConstants.startOrEndKey, SmsConstants.startValue);
                startService(addressIntent);
            }

            //Start the reverse geocoding service for end location and address.
            Intent addressIntent = new Intent(this, ReverseGeocodingIntentService.class);
            addressIntent.putExtra(SmsConstants.startLocationKey, route.get(route.size() - 1));
            addressIntent.putExtra(SmsConstants.startOrEndKey, SmsConstants.endValue);
            startService(addressIntent);

            // The first point is the start and the last is the destination used for the end
            // marker.
            final int lastIndex = route.size() - 1;
            Location src = route.get(0);
            final Location dst = route.get(lastIndex);
            //Place end marker on the map
            final GoogleMap map = googleMap;

            // The first end marker uses the label icon; the polling runnable may replace it with
            // an address icon.
            MarkerOptions endMarkerOptions = new MarkerOptions();
            endMarkerOptions.position(new LatLng(dst.getLatitude(), dst.getLongitude()));
            endMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(endIcon));
            endMarkerOptions.alpha(0.7f);
            endMarker = map.addMarker(endMarkerOptions);

            // Collects every route point so the camera can frame the whole trip with 100 px
            // padding.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < route.size(); i++) {
                builder.include(new LatLng(route.get(i).getLatitude(), route.get(i).getLongitude()));
            }
            // The bounds animation runs when there is network, or when the user has panned the
            // map.
            if (userMovedCamera || AppUtils.isNetworkAvailable(MapsActivity.this)) {
                CameraUpdate cu;
                cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFinish() {
                        // The first run comes 2 s after the animation finishes, then one run per
                        // second. count goes up on every run, and the wait is abandoned once count
                        // exceeds 5. So without an address the seventh run, about 8 s after the
                        // animation, proceeds anyway.
                        final Runnable end = new Runnable() {
                            int count = 0;

                            @Override
                            public void run() {
                                if (endAddressFound || count > 5) {
                                    // Hides the old end marker and adds a new one with the current
                                    // endIcon, which shows the address if it has arrived.
                                    endMarker.setVisible(false);

                                    //Place end marker on the map
                                    final GoogleMap map = googleMap;
                                    MarkerOptions endMarkerOptions = new MarkerOptions();
                                    endMarkerOptions.position(new LatLng(dst.getLatitude(), dst.getLongitude()));
                                    endMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(endIcon));
                                    endMarkerOptions.alpha(0.7f);
                                    endMarker = map.addMarker(endMarkerOptions);
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        try {
                                            loadingDialog.dismiss();
                                        } catch (Exception e) {
                                            try {
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("userId", userId);
                                                params.put("eventTime", AppUtils.formatDate(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                                Analytics.track("progress_dialog_exception", params);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                    // The snapshot is delayed 1000 ms after the new marker is
                                    // added.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.removeCallbacks(this);
                                            googleMap.snapshot(MapsActivity.this);
                                        }
                                    }, 1000);
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                                count++;
                            }
                        };
                        handler.postDelayed(end, 2000);
                    }
                });
            } else {
                // Offline and the camera untouched: the user is warned that the snapshot may be
                // inaccurate, and the snapshot is taken only when OK is pressed.
                try {
                    new AlertDialog.Builder(this).setTitle("Important!")
                            .setMessage("We noticed you don't have internet connection. Trip snapshot and distance may not be accurate.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        try {
                                            loadingDialog.dismiss();
                                        } catch (Exception e) {
                                            try {
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("userId", userId);
                                                params.put("eventTime", AppUtils.formatDate(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                                Analytics.track("progress_dialog_exception", params);
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                    try {
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("userId", userId);
                                        params.put("eventTime", AppUtils.formatDate(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                        Analytics.track("map_not_loaded", params);
                                    } catch (Exception e) {

                                    }
                                    googleMap.snapshot(MapsActivity.this);
                                    dialogInterface.cancel();
                                }
                            }).setCancelable(false).show();
                } catch (Exception e) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        try {
                            loadingDialog.dismiss();
                        } catch (Exception ex) {
                            try {
                                HashMap<String, String> params = new HashMap<>();
                                params.put("userId", userId);
                                params.put("eventTime", AppUtils.formatDate(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                Analytics.track("progress_dialog_exception", params);
                            } catch (Exception exception) {
                            }
                        }

                    }
                    try {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("userId", userId);
                        params.put("eventTime", AppUtils.formatDate(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        Analytics.track("map_not_loaded", params);
                    } catch (Exception ex) {
                    }

                    googleMap.snapshot(MapsActivity.this);
                }
            }
        }
        // Runs at once, before the asynchronous snapshot completes.
        locationService.stopTrip();

    }

    /**
     * Both buttons check the network first. Start needs it to request a trip, and stop needs it
     * for the final snap.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.button_start:

                if (AppUtils.isNetworkAvailable(this)) {
                    // 161 is the call id matched in onItemChanged, which dismisses this progress
                    // dialog on a 200 response.
                    TripDistanceUploader tripDistanceUploader = new TripDistanceUploader(MapsActivity.this, 161);
                    progressDialog = ProgressDialog.show(this, "Starting trip", "Please wait...", true);
                } else {
                    Snackbar.make(startButton, "Internet connection is required to start the trip", 5000).show();
                }
                break;

            case R.id.button_stop:
                if (AppUtils.isNetworkAvailable(this)) {
                    // Stopping needs at least one captured point. The result comes back through
                    // the final-snap location broadcast or the stop-trip broadcast.
                    if (locationService.getPointCount() > 0) {
                        progressDialog = ProgressDialog.show(this, "Stopping Trip", "Please wait...", true);
                        locationService.initiateFinalSnap();
                        distanceText.setText("Stopping Trip...");
                    } else {
                        Snackbar.make(startButton, "No coordinates captured. Couldn't stop the trip.", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    showNoInternetDialog();
                }
                break;
        }
    }

    /**
     * If the service is connected, the camera centers on its last location at zoom 16, or stays
     * put when that is null. If it is not connected, the camera centers on 0,0. The camera-move
     * listener is installed only when a location permission is granted.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        initRoutePolylines();

        Location loc;
        if (locationService != null) {
            loc = locationService.getLastLocation();
            if (loc != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 16));
            }
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 16));
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
            googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    userMovedCamera = true;
                }
            });
        }
    }

    /**
     * Builds a transaction with cash type 2, a local id of "HPCTU", the millisecond timestamp and
     * "AMT", and the distance as its name (12.5 km gives "12.5"). It then draws the duration text
     * and saves the bitmap as a quality-100 JPEG in a temp file. The linked ImageModel refers to
     * the transaction by id. The screen finishes only after the write succeeds; on an I/O error it
     * logs an analytics event and stays open.
     */
    @Override
    public void onSnapshotReady(Bitmap bitmap) {

        long timeStamp = new Date().getTime();
        TransactionModel transaction = new TransactionModel();
        transaction.setCashType(2);
        transaction.setLocalId("HPCTU" + timeStamp + "AMT");
        transaction.setTransactionid(transaction.getLocalId());

        transaction.setName(String.valueOf(distanceKm));
        transaction.setTimestamp(timeStamp + "");
        ImageModel imageModel;

        OutputStream out = null;
        String currentPhotoPath = null;

        try {
            currentPhotoPath = createTempImageFile("screenshot", ".jpg");
            File file = new File(currentPhotoPath);
            out = new FileOutputStream(file);
            Canvas canvas = null;
            Paint paint = null;

            // Drawing errors are ignored, so the image is still saved, just without the duration
            // text.
            try {
                // Use the bitmap to create a canvas object
                canvas = new Canvas(bitmap);

                // Prepare a paint object
                paint = new Paint();
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(32);
                paint.setTextSize(32);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                // Draw bitmap on canvas
                canvas.drawBitmap(bitmap, 0, 0, paint);

                // Black 32 px text at (40, 40), near the top-left corner.
                canvas.drawText("Duration (hh:mm): " + duration, 40, 40, paint);
            } catch (Exception e) {
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            imageModel = new ImageModel();
            imageModel.setLocalId("IMG" + AppUtils.generateUniqueId() + "AMB");
            imageModel.setId(imageModel.getLocalId());
            imageModel.setUrl(currentPhotoPath);
            imageModel.setLocalUrl(currentPhotoPath);
            imageModel.setShowSelected(true);
            imageModel.setSelected(true);
            imageModel.setStatus("0");
            imageModel.setTransactionId(transaction.getTransactionid());

            finish();

        }
        catch (FileNotFoundException e) {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("userId", userId);
                params.put("eventTime", AppUtils.formatDate(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                Analytics.track("onSnapshotReadyFileNotFound", params);
            } catch (Exception ex) {

            }
        } catch (IOException e) {
            try{
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", userId);
            params.put("eventTime", AppUtils.formatDate(System.currentTimeMillis(),SmsConstants.dateTimeFormat));
            Analytics.track("onSnapshotReadyIOException", params);
        } catch (Exception ex){

            }
        } finally {
            // Closes the stream on every path, including after a failed write.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }


    }

    /**
     * Handles only call id 161. On a 200 status it saves "trip_id" from the JSON body in
     * "pref_location_service", starts the service trip, switches to the stop button and recenters
     * the map. The server message is shown as a snackbar whatever the status.
     */
    @Override
    public void onItemChanged(Object result, int callId) {
        ApiResponse response = (ApiResponse) result;
        switch (callId) {
            case 161:
                if (response.getStatusCode() == 200) {
                    try {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // If the body is not JSON or has no "trip_id", the remaining steps are
                        // skipped and the trip does not start, but the snackbar is still shown.
                        JSONObject jsonObject = new JSONObject(response.getResponseBody());
                        SharedPreferences preferences = getSharedPreferences("pref_location_service", MODE_PRIVATE);
                        preferences.edit().putString("trip_id", jsonObject.getString("trip_id")).apply();

                        locationService.startTrip(null);
                        startButton.setVisibility(View.GONE);
                        findViewById(R.id.button_stop).setVisibility(View.VISIBLE);
                        distanceText.setText("Trip Ongoing");
                        Location loc = locationService.getLastLocation();
                        if (loc != null) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 16));
                        }
                        HashMap<String, String> params = new HashMap<>();
                        params.put("userId", userId);
                        params.put("tripId", preferences.getString("trip_id", ""));
                        params.put("eventTime", AppUtils.formatDate(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        Analytics.track("start_trip", params);

                    } catch (JSONException e) {
                    }
                }
                Snackbar.make(startButton, response.getMessage(), Snackbar.LENGTH_SHORT).show();
                break;
        }
    }

}
