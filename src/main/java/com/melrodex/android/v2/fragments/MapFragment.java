/*
 * Shows a Google map inside an expense screen and runs a trip-recording flow by binding to
 * LocationService, which records location in the background. Tapping start sends a request through
 * TripDistanceUploader; onItemChanged takes its answer, stores the returned trip_id in the
 * "pref_location_service" preferences and then asks the bound service to start the trip. Location
 * updates arrive either as local broadcasts or as locationHandler messages, and both end in
 * moveCamera. Stopping goes through a confirm dialog: the positive choice asks the service for a
 * final snap, whose result comes back as a stop broadcast or handler message and ends in
 * handleTripStopped, while the neutral choice stops the service trip at once. onStart sets up the
 * service binding, receivers and timer, and onStop tears them down.
 */
package com.melrodex.android.v2.fragments;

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
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.services.LocationService;
import com.melrodex.services.ReverseGeocodingIntentService;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.tracking.events.Analytics;
import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.core.common.logging.AppLogger;
import app.category.ApiResponse;
import app.request.TripDistanceUploader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible to implement Google Maps functionalities
 */
public class MapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener, ItemChangeListener, LocationListener, ActionDialog.DialogFragmentListener {

    /**
     * Static reference that newInstance sets to each fragment it creates, so it holds the most
     * recent one made that way.
     */
    private static MapFragment instance;

    /**
     * MapView needs its lifecycle passed on by hand: onCreateView calls its onCreate and onResume,
     * and this fragment's onResume, onPause and onDestroy forward the matching calls.
     */
    MapView mapView;
    /**
     * Null until onMapReady runs. moveCamera, onLocationChanged, the permission result and the
     * start-response handler all call it without a null check, so they rely on the map already
     * being ready.
     */
    GoogleMap googleMap;
    /**
     * Made unclickable by bindLocationService while it waits for the service, and clickable again
     * in onServiceConnected.
     */
    public Button startButton;
    /**
     * onServiceConnected clicks this button from code when the host intent carries a "stop" extra.
     */
    public Button stopButton;
    /**
     * Shared by the start and stop flows. It is created when the start request goes out or a final
     * snap begins, and dismissed by dismissDialogReceiver, handleTripStopped or the start-response
     * handler. It stays null if neither flow has run.
     */
    ProgressDialog progressDialog;
    /**
     * Its base is the trip start time from updateChronometer. The tick listener overwrites the
     * chronometer text with its own hours, minutes and seconds string.
     */
    Chronometer tripTimer;
    /**
     * updateTripUi swaps the start and stop panels and shows the running panel together with the
     * stop panel.
     */
    RelativeLayout startLayout;
    RelativeLayout stopLayout;
    RelativeLayout runningLayout;
    /**
     * Visible from the moment bindLocationService asks for a connection until onServiceConnected
     * runs.
     */
    RelativeLayout bindingWaitLayout;
    /**
     * addressReceiver writes the received address here, or a fallback message when the address is
     * empty.
     */
    TextView currentPlaceText;

    /**
     * The host context, cast in onAttach. handleTripStopped passes every stop response to it.
     */
    TripListener tripListener;

    /**
     * Recomputed on each chronometer tick from the trip start. For example, 3725 elapsed seconds
     * give 1 hour (3725/60/60), 2 minutes ((3725/60)%60) and 5 seconds (3725%60).
     */
    long elapsedSeconds;
    long elapsedMinutes;
    long elapsedHours;
    long elapsedSecondsOfMinute;

    /**
     * Used to communicated with LocationService
     */
    protected LocationService locationService;
    /**
     * Set to true by the camera-move listener that onMapReady installs, as soon as the map camera
     * moves.
     */
    boolean cameraMoved;
    /**
     * Stays null unless onCreateView sets it. It is stored under "cid" and sent as the user field
     * with each analytics event.
     */
    String userId;
    /**
     * The "pref_location_service" file. This fragment writes trip_id, cid and stopReceivedByFrag,
     * and only reads stopSentToFrag, resp_data and resp_str.
     */
    SharedPreferences prefs;

    /**
     * The host must implement this interface. onAttach casts the context to it, so a host that
     * does not implement it fails with a ClassCastException when the fragment attaches.
     */
    public interface TripListener {
        /**
         * Receives the same ApiResponse that handleTripStopped got, passed on as an Object.
         */
        void onTripResponse(Object response);
    }

    /**
     * A callback to get the LocationService's Binder(LocalBinder) which enables the communication
     * between this fragment and the service.
     */
    public ServiceConnection locationServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocationService, cast the IBinder and get LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            // The rest of the fragment checks this field for null to decide whether it is bound,
            // so it must be set before anything below runs.
            locationService = binder.getService();
            // Registers locationHandler with the service. That handler reads arg1 1 as a location
            // update and arg1 0 as a stop response.
            locationService.setHandler(locationHandler);

            // The binder receives the host only when it is an AddExpenseActivity. Other hosts
            // still bind, but the binder never gets an activity.
            if (getActivity() instanceof AddExpenseActivity) {
                binder.setExpenseActivity((AddExpenseActivity) getActivity());
            }

            // Stop the trip when the activity was opened with the "stop" extra.
            if (getActivity().getIntent().hasExtra("stop")) {
                // performClick runs onClick for the stop button, which shows either the
                // no-internet dialog or the stop confirmation. handleTripStopped later removes the
                // "stop" extra, so a later connection does not click stop again.
                stopButton.performClick();
            }

            // Runs once the service is known, so the panels follow the service's tripStarted flag,
            // including a trip that was already running before this fragment bound.
            updateTripUi();

            if(locationService != null) {
                // Undoes what bindLocationService did while waiting: hides the waiting panel and
                // lets the user tap start again.
                bindingWaitLayout.setVisibility(View.GONE);
                startButton.setClickable(true);

                HashMap<String,String> analyticMap = new HashMap<>();
                analyticMap.put("userId",userId);
                analyticMap.put("tripId",prefs.getString("trip_id",""));
                analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                analyticMap.put("eventMsg","service connected");
                Analytics.logEvent("ServiceConnected",analyticMap);
                // Once bound, asks the service to check the device's location settings.
                locationService.checkLocationSettings();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field sends later start, stop and UI calls down their not-bound
            // branches until bindLocationService connects again.
            locationService = null;
        }

    };

    /**
     * This receiver gets the address for the current location
     */
    BroadcastReceiver addressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String startOrEnd = intent.getStringExtra(SmsConstants.startOrEndKey);
            Location startLocation = (Location) intent.getParcelableExtra(SmsConstants.startLocationKey);
            String address = intent.getStringExtra(SmsConstants.addressKey);

            // An address that is exactly a comma followed by a space counts as no address, and the
            // fallback text is shown instead.
            if (!address.equals("" + ", ")) {
                currentPlaceText.setText(address);
            } else {
                currentPlaceText.setText("Couldn't fetch current address");
            }
        }
    };

    /**
     * This Broadcast receiver get lat-long data update from LocationService
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls moveCamera with isFirst false, so the map follows the new position but keeps
            // the user's current zoom.
            Location location = (Location) intent.getParcelableExtra("location");
            moveCamera(location, false);
        }
    };

    /**
     * This receiver is used for hiding the progress dialog
     */
    BroadcastReceiver dismissDialogReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any failure while dismissing, for example a dialog whose window is already gone, is
            // swallowed so the receiver never throws.
            try {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }catch (Exception e){}
        }
    };

    /**
     * This receiver gets the stop trip response and finishes the trip
     */
    BroadcastReceiver stopTripReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries the stop response as two strings, which are rebuilt into an
            // ApiResponse for handleTripStopped. onStart sends the same shape when it replays a
            // stored response.
            String respData = intent.getStringExtra("resp_data");
            String respStr = intent.getStringExtra("resp_str");

            ApiResponse response = new ApiResponse();
            response.setMessage(respStr);
            response.setResponseBody(respData.toString());

            handleTripStopped(response);

            if (locationService != null) {
                MelrodexUtils.appendLineToFile(locationService.logFile,"StopReceiver called");
            }
            // Written synchronously with commit, so the check in onStart sees the stop as handled
            // and does not replay it again.
            prefs.edit().putBoolean("stopReceivedByFrag",true).commit();

        }
    };

    BroadcastReceiver providersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Binds only when GPS or network location is on after a provider change.
            // bindLocationService itself does nothing if a service instance is already held.
            if(isLocationEnabled()){
                bindLocationService();
            }
        }
    };

    /**
     * It receives data from LocationService using Messenger
     */
    public Handler locationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // arg1 tells which type obj holds: 1 means a Location and 0 means an ApiResponse. Any
            // other value is ignored.
            switch (msg.arg1) {
                case 1:
                    Location location = (Location) msg.obj;
                    moveCamera(location, false);
                    break;

                case 0:
                    ApiResponse response = (ApiResponse) msg.obj;
                    // Same end point as stopTripReceiver, but here the response arrives as an
                    // object instead of two strings.
                    handleTripStopped(response);
                    break;
            }
        }

    };

    /**
     * Besides building the fragment, records it in the static instance field.
     */
    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        instance = fragment;
        return fragment;
    }

    /**
     * Cannot be cancelled, so only OK closes it. It does not stop the trip; the user has to tap
     * stop again once online.
     */
    private void showNoInternetDialog(){
        new AlertDialog.Builder(getActivity()).setTitle("Internet connectivity required!")
                .setMessage("We noticed you don't have internet connection. Please stop the trip once internet is available")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The host activity must be an ExpenseActivity, since it is cast below. userId, the
     * "melrodex-cid" value, is set only when the host is also an EverythingDotMe.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_fragment_map, container, false);

        mapView = (MapView) view.findViewById(R.id.mapView);
        // Passing savedInstanceState lets the MapView restore its state, and calling onResume
        // right away starts it rendering before the fragment's own onResume.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        startButton = (Button) view.findViewById(R.id.button_start);
        stopButton = (Button) view.findViewById(R.id.button_stop);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        tripTimer = (Chronometer) view.findViewById(R.id.chronometer);
        startLayout = (RelativeLayout) view.findViewById(R.id.rl_start);
        stopLayout = (RelativeLayout) view.findViewById(R.id.rl_stop);
        bindingWaitLayout = (RelativeLayout) view.findViewById(R.id.rl_binding_wait);
        runningLayout = (RelativeLayout) view.findViewById(R.id.rl_running);
        TextView messageText = (TextView) view.findViewById(R.id.tv_trip_running_msg);
        currentPlaceText = (TextView) view.findViewById(R.id.tv_current_place);

        try {
            // A failure to initialize the map library is ignored, and getMapAsync is still called
            // below.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
        }

        // The map arrives later in onMapReady, so googleMap stays null until then.
        mapView.getMapAsync(this);

        tripTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed time is the current wall-clock time minus the base. For example, a base
                // 90,500 ms ago gives 90 whole seconds, shown as "00 Hrs 01 Mins 30 Secs".
                elapsedSeconds = (System.currentTimeMillis() - chronometer.getBase()) / 1000;
                long aggregatedSeconds = elapsedSeconds % 60;
                elapsedSecondsOfMinute = aggregatedSeconds;
                elapsedMinutes = (elapsedSeconds / 60) % 60;
                elapsedHours = (elapsedSeconds / 60) / 60;
                String timeStr = "Trip Time: " + String.format("%02d", elapsedHours) +" Hrs "+ String.format("%02d", elapsedMinutes)  +" Mins "+ String.format("%02d", elapsedSecondsOfMinute) + " Secs " ;
                chronometer.setText(timeStr);
            }
        });

        if (getActivity() instanceof EverythingDotMe) {
            userId = ((EverythingDotMe) getActivity()).prefs.getString("melrodex-cid","");
        }

        // Every later read of trip_id and the stop flags in this fragment goes through this file.
        prefs = getActivity().getSharedPreferences("pref_location_service",Context.MODE_PRIVATE);
        // commit writes synchronously before the view is returned, so the value is on disk before
        // the service binds.
        prefs.edit().putString("cid",userId).commit();

        // The first-use flag is read only once here. Both the auto-start snackbar and the
        // permission dialog below use this local value, so both can appear on the same first
        // launch.
        boolean isFirstUse = ((ExpenseActivity) getActivity()).prefs.getBoolean("mapFirstUse",true);

        // For a few device makers, matched case-insensitively against Build.MANUFACTURER, a
        // one-time snackbar that stays until tapped asks for auto-start permission and clears the
        // first-use flag.
        if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.MANUFACTURER.equalsIgnoreCase("Vivo") || Build.MANUFACTURER.equalsIgnoreCase("Redmi")){
            if(getActivity() != null && getActivity() instanceof EverythingDotMe){
                if(isFirstUse){
                    showSnackbar(view, "Please make sure Auto-Start permission is given to Tripwise App. Navigate to Settings -> Permissions -> Autostart.", 3, Snackbar.LENGTH_INDEFINITE);
                    ((EverythingDotMe) getActivity()).prefs.edit().putBoolean("mapFirstUse",false).commit();
                }
            }
        }

        // On Android 9 and later, first use shows a dialog that cannot be cancelled and explains
        // the background location choice. Its OK button clears the first-use flag through the
        // host's preferences.
        if(isFirstUse && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
            AlertDialog.Builder alert = new  AlertDialog.Builder(getContext());
            alert.setTitle("Select 'Allow all the time'");
            alert.setMessage("Please provide location permission with 'Allow all the time' option to allow us to capture location in the background, else this feature will not work properly");
            alert.setCancelable(false);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    ((EverythingDotMe) getActivity()).prefs.edit().putBoolean("mapFirstUse",false).commit();
                }
            });

            alert.show();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the manual mapView.onCreate call made in onCreateView.
        mapView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // addressReceiver is registered only between onResume and onPause, while the other local
        // receivers span onStart to onStop.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addressReceiver);
    }

    /**
     * Returns true only when fine location is granted and location services are on. If the grant
     * is missing, it requests it with code 5, which onRequestPermissionsResult handles, and
     * returns false so the caller stops for now. Any exception also yields false.
     */
    private boolean checkLocationPermission(){
        try {
            // Check for location permission
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // With the permission granted but location turned off, the user gets a toast and
                // the method returns false.
                if (MelrodexUtils.isLocationEnabled(getActivity())) {
                    return true;
                } else {
                    Toast.makeText(getActivity(), R.string.message_location_disabled, Toast.LENGTH_SHORT).show();
                }

            } else {

                final ArrayList<String> permissionsRequired = new ArrayList<>(4);
                permissionsRequired.add(Manifest.permission.ACCESS_FINE_LOCATION);
                // Uses the fragment's own requestPermissions, so the result comes back to this
                // fragment's onRequestPermissionsResult under code 5.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
            }
        }catch (Exception e){

        }
        return false;
    }

    /**
     * Needs both the write and the read storage grants. Otherwise it shows a toast, requests both
     * with code 99 and returns false. Any exception also yields false.
     */
    private boolean checkStoragePermission(){
        try {
            // Check for storge permission
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                Toast.makeText(getActivity(), "Please enable storage permission to save trip data.", Toast.LENGTH_LONG).show();
                // Unlike the location request, this one goes through the host activity rather than
                // the fragment.
                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},99);
            }
        }catch (Exception e){

        }

        return false;
    }

    /**
     * maxLines raises the line limit on the snackbar's text so long messages are not cut short.
     * The OK action only dismisses the snackbar.
     */
    public void showSnackbar(View v, String message, int maxLines, int length) {
        final Snackbar snackbar = Snackbar.make(v, message, length);
        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setMaxLines(maxLines);
        snackbar.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * This method update MapUI for trip states, i.e whether trip is started or stopped
     */
    private void updateTripUi() {
        if (locationService != null) {
            // When not bound, the panels are left as they are, so they only change once the
            // service connects.
            if (locationService.tripStarted) {
                startButton.setVisibility(View.GONE);
                startLayout.setVisibility(View.GONE);
                stopLayout.setVisibility(View.VISIBLE);
                runningLayout.setVisibility(View.VISIBLE);
                // Resets the timer base to the trip's start, so a trip resumed after the fragment
                // returns shows its full elapsed time.
                updateChronometer();
            } else {
                startButton.setVisibility(View.VISIBLE);
                startLayout.setVisibility(View.VISIBLE);
                stopLayout.setVisibility(View.GONE);
                runningLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateChronometer() {
        if (locationService != null) {
            // The tick listener subtracts this base from System.currentTimeMillis(); despite its
            // name, getTripDuration() returns the trip's wall-clock start time in milliseconds
            // (LocationService keeps it under "pref_key_duration").
            tripTimer.setBase(locationService.getTripDuration());
        }
    }

    /**
     * Called when the map is ready; keeps the GoogleMap object and moves the camera to the
     * current location
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Without either location grant, the map is kept but nothing else is set up. The
        // fine-location branch of onRequestPermissionsResult later turns on the location layer.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (locationService != null) {
            // When already bound, centres the map on the service's last location at zoom 16.
            Location currentLocation = locationService.getLastLocation();
            if (currentLocation != null) {
                this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16.0f));
            }
        }

        // Turns on the map's own location dot and button, which requires the grant checked above.
        this.googleMap.setMyLocationEnabled(true);
        this.googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                cameraMoved = true;
            }
        });
        LocationManager locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        // Getting the name of the best provider
        Criteria criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // Passing false lets a disabled provider be chosen, so the last known location read next
        // may be stale or null.
        String provider = locationManager.getBestProvider(criteria, false);

        // Getting Current Location
        Location location = locationManager.getLastKnownLocation(provider);

        // An address lookup starts and the camera moves only when a last known location exists.
        if (location != null) {

            // Get address for current location
            Intent intent = new Intent(getActivity(), ReverseGeocodingIntentService.class);
            intent.putExtra(SmsConstants.startLocationKey, location);
            getActivity().startService(intent);

            // Move camera to current position on Google Maps
            moveCamera(location, true);
        }
    }

    /**
     * True when either the GPS or the network provider is enabled. A failure reading one provider
     * counts it as off, so if both reads fail the result is false.
     */
    public boolean isLocationEnabled(){
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            try{
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch(Exception ex) {}

            try {
                networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch(Exception ex) {}

        } catch (Exception e) {
            // ignore
        }

        return (gpsEnabled || networkEnabled);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the current zoom, the same move that moveCamera makes when isFirst is false.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), googleMap.getCameraPosition().zoom));
    }

    /**
     * This method binds to location service
     */
    public void bindLocationService() {
        // Does nothing while a service instance is held. Otherwise it shows the waiting panel,
        // blocks start until onServiceConnected, then starts the service and binds to it.
        if (locationService == null) {
            bindingWaitLayout.setVisibility(View.VISIBLE);
            startButton.setClickable(false);
            Intent intent = new Intent(getActivity(), LocationService.class);
            if(getActivity() != null) {
                // The service is started as well as bound, so under standard Android service rules
                // it keeps running after the unbind in onStop.
                getActivity().startService(intent);
            }
            // The Messenger extra is added after startService, so only the bind intent carries it.
            intent.putExtra("MESSENGER", new Messenger(locationHandler));
            if(getActivity() != null) {
                getActivity().bindService(intent, locationServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * This method move Google Maps camera to given location
     * @param location location object
     * @param isFirst true for moving the camera for first time
     */
    public void moveCamera(Location location, boolean isFirst) {

        // The first move zooms to 16. Later moves keep whatever zoom the map has at that moment.
        if (!isFirst) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), googleMap.getCameraPosition().zoom));
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),  16.0f));
        }
    }

    /**
     * This method handles trip stopped flow
     * @param response response from LocationService
     */
    public void handleTripStopped(ApiResponse response) {

        // progressDialog is null if no start or stop dialog has been shown, as on a replayed stop
        // broadcast; the catch absorbs that.
        try{
            progressDialog.dismiss();
        }catch(Exception e){}

        try{
            // The listener call and the analytics each sit in their own try block, so a failure in
            // either does not prevent the service stop and the panel reset below.
            if (tripListener != null)
                tripListener.onTripResponse(response);
        }catch (Exception e){

        }


        try{
            HashMap<String,String> analyticMap = new HashMap<>();
            analyticMap.put("userId",userId);
            analyticMap.put("tripId",prefs.getString("trip_id",""));
            analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
            analyticMap.put("eventMsg","onTripEnd");
            analyticMap.put("response",response.getResponseBody());
            Analytics.logEvent("stopTrip", analyticMap);

            Bundle params = new Bundle();
            params.putString("cid",userId);
            params.putString("tripId",prefs.getString("trip_id",""));
            params.putString("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
            params.putString("eventMsg","onTripEnd");
            params.putString("response",response.getResponseBody());
            MelrodexApplication.analytics.logEvent("stopTrip", params);
        }catch(Exception e){}

        // When bound, stops the service trip and notes it in the service's log file. The panel
        // reset below runs whether or not the fragment is bound.
        if (locationService != null) {
            locationService.stopTrip();
            MelrodexUtils.appendLineToFile(locationService.logFile,"calling stopTrip from onTripEnd");
        }
        // Sets the panels directly rather than through updateTripUi, so the reset works even when
        // locationService is null.
        stopLayout.setVisibility(View.GONE);
        startLayout.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.VISIBLE);

        // Removing the "stop" extra keeps onServiceConnected from clicking stop again the next
        // time the service connects.
        if(getActivity() != null && getActivity().getIntent().hasExtra("stop")) {
            getActivity().getIntent().removeExtra("stop");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws a ClassCastException if the host does not implement TripListener.
        tripListener = (TripListener) context;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_start:

                SharedPreferences appPrefs = getActivity().getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE);

                // A stored waypoint list longer than two characters means another mileage trip is
                // in progress, so this start is refused. The default "[]" has length 2 and passes.
                String waypointsString = appPrefs.getString("pref_key_waypoints","[]");

                if(waypointsString.length() > 2){
                    Toast.makeText(getActivity(), "Self Auto mileage trip is already in progress. Please stop that first.", Toast.LENGTH_LONG).show();
                    return;
                }


                // Storage is checked only after location passes, because the || stops at the first
                // failure. A request raised by either check means the user must tap start again
                // after granting it.
                if(!checkLocationPermission() || !checkStoragePermission()) {
                    return;
                }

                    // Without a network connection no request is sent, but the click is still
                    // logged to analytics below.
                    if (!MelrodexUtils.isNetworkConnected(getActivity())) {
                        Toast.makeText(getActivity(), "Internet connection is required to start the trip", Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            progressDialog = ProgressDialog.show(getActivity(), "Starting trip", "Please wait...", true);
                            // Code 161 is the only code onItemChanged handles. That handler
                            // dismisses this dialog and, on status 200, starts the service trip.
                            TripDistanceUploader dataUploader = new TripDistanceUploader(getActivity(), 161, this);
                        } catch (Exception e) {
                        }
                    }

                    try {
                        Bundle params = new Bundle();
                        params.putString("cid",userId);
                        params.putString("time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        params.putBoolean("isNetAvailable",MelrodexUtils.isNetworkConnected(getActivity()));
                        params.putString("eventMsg","start trip clicked");
                        MelrodexApplication.analytics.logEvent("startTrip", params);
                    }catch(Exception e){}
                break;

            case R.id.button_stop:
                // Stopping needs a network connection. Offline, the fragment only shows a dialog
                // and logs the click, and the trip keeps running.
                if(!MelrodexUtils.isNetworkConnected(getActivity())){
                    showNoInternetDialog();
                    try {
                        Bundle params = new Bundle();
                        params.putString("cid",userId);
                        params.putString("time",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        params.putBoolean("isNetAvailable",false);
                        MelrodexApplication.analytics.logEvent("stopTripClicked", params);
                    }catch (Exception e){}
                }else {
                    // Code 21 is the code onPositiveClick and onNeutralClick check. The "Force
                    // stop" choice arrives as the neutral click.
                    new ActionDialog(getActivity(),this, 21, "Would you like to stop the trip?", "Force stop", false);
                }
                break;
        }
    }

    @Override
    public void onPositiveClick(int requestCode) {
        if (requestCode == 21) {
            // A normal stop needs at least one captured point. The service then starts its final
            // snap, and the progress dialog stays up until a stop response or a dismiss broadcast
            // arrives.
            if (locationService != null && locationService.getPointCount() > 0) {
                progressDialog = ProgressDialog.show(getActivity(), "Stopping Trip", "Please wait...", true);
                MelrodexUtils.appendLineToFile(locationService.logFile,"Clicked dialog Ok button");
                locationService.initiateFinalSnap();
                try{
                HashMap<String,String> analyticMap = new HashMap<>();
                analyticMap.put("userId",userId);
                analyticMap.put("tripId",prefs.getString("trip_id",""));
                analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                analyticMap.put("eventMsg","initiating final snap");

                Analytics.logEvent("stopTrip", analyticMap);
                }catch (Exception e){}

                try {
                    Bundle params = new Bundle();
                    params.putString("cid",userId);
                    params.putString("tripId",prefs.getString("trip_id",""));
                    params.putString("time",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                    params.putString("eventMsg","initiating final snap");
                    MelrodexApplication.analytics.logEvent("stopTrip", params);
                }catch(Exception e){}

            } else {
                try {
                    // The two toasts tell the cases apart: not bound at all, or bound but with no
                    // captured points.
                    if(locationService == null) {
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), "Unable to bind to location service, Please try later.", Toast.LENGTH_LONG).show();
                        }
                    }

                    if(locationService != null) {

                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), "No coordinates captured. Couldn't stop the trip.", Toast.LENGTH_LONG).show();
                        }
                    }
                }catch (Exception e){

                }
            }
        }
    }

    @Override
    public void onNegativeClick(int requestCode) {

    }

    @Override
    public void onNeutralClick(int requestCode) {
        // Force stop skips the final snap and the stop response. The service trip stops at once,
        // the panels are rebuilt from the service's state, and tripListener is not notified.
        if (requestCode == 21) {
            if (locationService != null) {
                MelrodexUtils.appendLineToFile(locationService.logFile,"Clicked dialog ForceStop button");
                locationService.stopTrip();
                updateTripUi();
                try{
                    HashMap<String,String> analyticMap = new HashMap<>();
                    analyticMap.put("userId",userId);
                    analyticMap.put("tripId",prefs.getString("trip_id",""));
                    analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                    analyticMap.put("eventMsg","Forced stop");

                    Analytics.logEvent("stopTrip", analyticMap);

                    Bundle params = new Bundle();
                    params.putString("cid",userId);
                    params.putString("tripId",prefs.getString("trip_id",""));
                    params.putString("time",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                    params.putString("eventMsg","force stop");
                    MelrodexApplication.analytics.logEvent("stopTrip", params);
                }catch (Exception e){}
            } else {
                Toast.makeText(getActivity(), "Unable to bind to location service, Please try later.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(MapFragment.class.getSimpleName());
        mapView.onResume();
        // Refreshes the panels each time the fragment comes back, in case the trip state changed
        // while it was paused.
        updateTripUi();
        // This action must match the one the address result is broadcast under, or
        // currentPlaceText is never updated.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(addressReceiver, new IntentFilter("com.melrodex.android.employee.location.message_location_address"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only when the permission is granted and location is on. Otherwise the permission
        // result or providersChangedReceiver binds later.
        if(checkLocationPermission()) {
            bindLocationService();
        }
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationReceiver, new IntentFilter("in.melrodex.spendex.location.message_location"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dismissDialogReceiver, new IntentFilter("in.melrodex.location.dialog.dismiss"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stopTripReceiver, new IntentFilter("com.melrodex.android.employee.location.stop_trip"));
        // Registered on the context rather than LocalBroadcastManager, because provider changes
        // are system-wide broadcasts.
        getContext().registerReceiver(providersChangedReceiver,new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Re-deliver a stop response that was sent but not yet handled by this fragment
        if (prefs.getBoolean("stopSentToFrag",false) && !prefs.getBoolean("stopReceivedByFrag",false)) {

            // Rebuilds the stored response and sends it to stopTripReceiver, registered just
            // above, which then marks it as received. For example, stopSentToFrag true with
            // stopReceivedByFrag false triggers exactly one replay.
            String respData = prefs.getString("resp_data","");
            String respStr = prefs.getString("resp_str","");
            Intent broadcast = new Intent("com.melrodex.android.employee.location.stop_trip");
            broadcast.putExtra("resp_data",respData);
            broadcast.putExtra("resp_str",respStr);
            broadcast.putExtra("status", true);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcast);
        }
        // The timer ticks only between onStart and onStop. Its base comes from updateChronometer.
        tripTimer.start();

        // Creates the log folder when storage access is already granted; otherwise
        // checkStoragePermission asks for it.
        if(checkStoragePermission() && getActivity() != null) {
            MelrodexUtils.getLogFolder(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // All teardown runs in one try block in this order, so a step that throws ends the block
        // and the steps after it do not run.
        try{
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dismissDialogReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stopTripReceiver);
            getContext().unregisterReceiver(providersChangedReceiver);
            tripTimer.stop();
            // Releases the binding made in bindLocationService. The service was also started, so
            // it keeps recording.
            getActivity().unbindService(locationServiceConnection);
        }catch (Exception e){}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 5:
                // For each granted fine-location entry, binds the service and turns on the map's
                // location layer.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults.length > 0
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            bindLocationService();
                            googleMap.setMyLocationEnabled(true);
                        }
                    }
                }
                break;

            case 99:
                // Counts as granted only when exactly two results came back and both are granted,
                // matching the write and read pair requested under code 99.
                boolean storagePermissionGranted = grantResults.length == 2
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                FragmentActivity activity = getActivity();
                if(storagePermissionGranted) {
                    if (activity != null) {
                        MelrodexUtils.getLogFolder(getActivity());
                    }
                }else{
                    if(activity != null) {
                        Toast.makeText(getActivity(), "Please provide storage permission to store GPS data", Toast.LENGTH_LONG).show();
                    }
                }
                break;

        }
    }
    @Override
    public void onItemChanged(Object response, int requestId) {

        // Only code 161, the start request, is handled. The response is cast to ApiResponse before
        // the switch, whatever the code.
        ApiResponse apiResponse = (ApiResponse) response;
        Bundle params;

        switch (requestId) {

            case 161:

                // On status 200, the body must be JSON containing trip_id. The id is stored before
                // the service starts, so the analytics below and later stop events can read it.
                if(apiResponse.getStatusCode() == 200){
                    try{
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        JSONObject rootJSONObject = new JSONObject(apiResponse.getResponseBody());
                        // apply writes asynchronously, but the value can be read back at once, as
                        // the analytics calls below do.
                        prefs.edit().putString("trip_id",rootJSONObject.getString("trip_id")).apply();
                        AppLogger.getInstance(getContext()).log("TripId: " +rootJSONObject.getString("trip_id"), AppLogger.LogLevel.INFO,MapFragment.class.getSimpleName());
                        if(locationService != null) {
                            // Stays null when the host is not an AddExpenseActivity or any link in
                            // the model chain fails, and that null is passed to startTrip.
                            String expenseTypeId = null;
                            try{
                                if(getActivity() != null){
                                    expenseTypeId = ((AddExpenseActivity) getActivity()).getTransactionModel().getExpenseType().getId();
                                }
                            }catch (Exception e){}

                            // startTrip's boolean decides between refreshing the panels with a
                            // success toast and showing a retry toast.
                            if(locationService.startTrip(expenseTypeId)){
                                updateTripUi();
                                Toast.makeText(getActivity(), apiResponse.getMessage(), Toast.LENGTH_SHORT).show();

                                HashMap<String,String> analyticMap = new HashMap<>();
                                analyticMap.put("userId",userId);
                                analyticMap.put("tripId",prefs.getString("trip_id",""));
                                analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                analyticMap.put("eventMsg","trip started");

                                Analytics.logEvent("start_trip", analyticMap);

                                try{
                                    params = new Bundle();
                                    params.putString("userId",userId);
                                    params.putString("tripId",prefs.getString("trip_id",""));
                                    params.putString("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                    params.putString("eventMsg","trip started");
                                    MelrodexApplication.analytics.logEvent("startTrip", params);
                                }catch(Exception e){}
                            }else{
                                Toast.makeText(getActivity(), "Couldn't start trip. Please try again.", Toast.LENGTH_SHORT).show();

                                HashMap<String,String> analyticMap = new HashMap<>();
                                analyticMap.put("userId",userId);
                                analyticMap.put("tripId",prefs.getString("trip_id",""));
                                analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                analyticMap.put("eventMsg","mBinder startTrip returned false");
                                Analytics.logEvent("startTrip failed", analyticMap);

                                try{
                                    params = new Bundle();
                                    params.putString("userId",userId);
                                    params.putString("tripId",prefs.getString("trip_id",""));
                                    params.putString("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                    params.putString("eventMsg","mBinder startTrip returned false");
                                    MelrodexApplication.analytics.logEvent("startTrip", params);
                                }catch(Exception e){}
                            }

                            // The camera is centred on the service's last location at zoom 16,
                            // whether or not the start succeeded.
                            if(locationService != null){
                                Location currentLocation = locationService.getLastLocation();
                                if(currentLocation != null){
                                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 16.0f));
                                }
                            }

                        } else {
                            // When not bound, the trip_id is kept but no trip starts, and the user
                            // has to tap start again.
                            Toast.makeText(getActivity(), "Background service has not been bound till now. Please give us a moment.", Toast.LENGTH_SHORT).show();
                            HashMap<String,String> analyticMap = new HashMap<>();
                            analyticMap.put("userId",userId);
                            analyticMap.put("tripId",prefs.getString("trip_id",""));
                            analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            analyticMap.put("eventMsg","mBinder null");
                            Analytics.logEvent("startTrip", analyticMap);

                            try{
                                params = new Bundle();
                                params.putString("userId",userId);
                                params.putString("tripId",prefs.getString("trip_id",""));
                                params.putString("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                params.putString("eventMsg","mBinder null");
                                MelrodexApplication.analytics.logEvent("startTrip", params);
                            }catch(Exception e){}
                        }
                    }catch(JSONException jsonException){
                        // A body that is not JSON or lacks trip_id is only logged. The dialog was
                        // already dismissed above and no trip starts.
                        try{
                            HashMap<String,String> analyticMap = new HashMap<>();
                            analyticMap.put("userId",userId);
                            analyticMap.put("tripId",prefs.getString("trip_id",""));
                            analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            analyticMap.put("eventMsg","Json exception:"+jsonException.getMessage());
                            Analytics.logEvent("startTrip failed", analyticMap);

                            params = new Bundle();
                            params.putString("userId",userId);
                            params.putString("tripId",prefs.getString("trip_id",""));
                            params.putString("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            params.putString("eventMsg","Json exception:"+jsonException.getMessage());
                            MelrodexApplication.analytics.logEvent("startTrip", params);
                        }catch(Exception e){}
                    }
                }else if(apiResponse.getStatusCode() == 401) {
                    // On 401 the dialog is closed and the failure is logged, with no toast, unlike
                    // the other error codes.
                    try {
                        if (progressDialog != null && progressDialog.isShowing() && !getActivity().isFinishing())
                            progressDialog.dismiss();
                    } catch (Exception e){

                    }
                    try{
                        HashMap<String,String> analyticMap = new HashMap<>();
                        analyticMap.put("userId",userId);
                        analyticMap.put("tripId",prefs.getString("trip_id",""));
                        analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        analyticMap.put("eventMsg","server error:" + apiResponse.getMessage());
                        Analytics.logEvent("startTrip failed", analyticMap);

                        params = new Bundle();
                        params.putString("userId",userId);
                        params.putString("tripId",prefs.getString("trip_id",""));
                        params.putString("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        params.putString("eventMsg","server error:" + apiResponse.getMessage());
                        MelrodexApplication.analytics.logEvent("startTrip", params);
                    }catch(Exception e){}
                }else{
                    try {
                        if (progressDialog != null && progressDialog.isShowing() && !getActivity().isFinishing())
                            progressDialog.dismiss();
                    } catch (Exception e){

                    }

                    // Any other status shows the server's message to the user and logs it as a
                    // failed start.
                    Toast.makeText(getActivity(), apiResponse.getMessage(), Toast.LENGTH_SHORT).show();

                    try{
                        HashMap<String,String> analyticMap = new HashMap<>();
                        analyticMap.put("userId",userId);
                        analyticMap.put("tripId",prefs.getString("trip_id",""));
                        analyticMap.put("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        analyticMap.put("eventMsg","server error:" + apiResponse.getMessage());
                        Analytics.logEvent("startTrip failed", analyticMap);

                        params = new Bundle();
                        params.putString("userId",userId);
                        params.putString("tripId",prefs.getString("trip_id",""));
                        params.putString("eventTime",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        params.putString("eventMsg","server error:" + apiResponse.getMessage());
                        MelrodexApplication.analytics.logEvent("startTrip", params);
                    }catch(Exception e){}
                }
                break;
        }

    }

}
