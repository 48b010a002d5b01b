/*
 * Shows the device's position on a map and lists nearby ATMs in a horizontal list. Setup runs
 * through a chain of callbacks. onCreate asks for fine location permission and requests the map.
 * onMapReady builds and connects a GoogleApiClient when permission is held, and onConnected starts
 * high-accuracy location updates. onLocationChanged places the marker, removes further updates and
 * starts a PlacesMarkerTask with a nearby-search URL. The places list is created once in onCreate
 * and the same object is handed to every adapter and to the task.
 */
package com.melrodex.android.v2.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AtmFinderAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.request.PlacesMarkerTask;

import java.util.ArrayList;
import java.util.HashMap;

public class ATMFinderActivity extends EverythingDotMe implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * Null until onMapReady runs. onConnected, onLocationChanged and the permission result handler
     * all use it.
     */
    private GoogleMap googleMap;
    RecyclerView placesRecyclerView;
    RecyclerView.LayoutManager layoutManager;
    AtmFinderAdapter placesAdapter;
    /**
     * Created in onCreate and passed to each new AtmFinderAdapter and to PlacesMarkerTask.
     */
    ArrayList<HashMap<String, String>> places;
    Location currentLocation;
    LocationRequest locationRequest;
    LinearLayoutManager horizontalLayoutManager;
    /**
     * Zero until the first location fix, so the adapter built in onCreate receives 0, 0.
     */
    double latitude, longitude;

    GoogleApiClient mGoogleApiClient;
    Marker currentMarker;


    /** Where the nearby-ATM search is sent; a setting, so that a run can point it at this machine. */
    public static String nearbySearchUrl = "https://maps.googleapis.com/maps/api/place/nearbysearch/json";

    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);

        if(resultCode != ConnectionResult.SUCCESS) {
            // A problem the user can fix shows the Play Services resolution dialog with request
            // code 0; either way the method returns false.
            if(googleAPI.isUserResolvableError(resultCode))
                googleAPI.getErrorDialog(this, resultCode, 0).show();

            return false;
        } else {
            // Google Play Services available.
            return true;
        }
    }

    /**
     * Build the complete url to fetch the nearby listing of atm locations
     * @param latitude - Current latitude.
     * @param longitude - Current longitude.
     * @param placeType - Nearby place type; not used, the url always searches for atms
     * @return - Returns the complete url
     */
    private String buildNearbyAtmUrl(double latitude, double longitude, String placeType){
        String rankby = "&rankby=distance";
        // Example: latitude 12.5 and longitude 77.25 give '&location=12.5,77.25'. The full query
        // then reads '?types=atm&rankby=distance&location=12.5,77.25&sensor=true&key=' followed by
        // the key.
        String location = "&location="+latitude+","+longitude;

        return nearbySearchUrl + "?types=atm"+rankby+location+"&sensor=true&key=YOUR_API_KEY";

    }
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        // The previous marker is removed so that only one current-position marker is on the map.
        if (currentMarker != null) {
            currentMarker.remove();
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        //Instantiate the adapter
        placesAdapter = new AtmFinderAdapter(places, ATMFinderActivity.this,latitude,longitude,placesRecyclerView);
        placesRecyclerView.setAdapter(placesAdapter);
        placesAdapter.notifyDataSetChanged();

        LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        // defaultMarker takes a hue in degrees, from 0 to 360.
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).title("Current Position").icon(BitmapDescriptorFactory.defaultMarker(300.0f));
        currentMarker = googleMap.addMarker(markerOptions);
        currentMarker.showInfoWindow();

        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        // moveCamera jumps to the fix, then animateCamera zooms to level 14 around it.
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(14f));

        // Updates are removed after a fix, so the ATM search below runs once per request instead
        // of every second.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        googleMap.getUiSettings();

        String atm = "atm";
        // Building the url to the web service
        String url = buildNearbyAtmUrl(latitude,longitude,atm);
        // The task gets its inputs by position in a single Object array, so this order must match
        // how PlacesMarkerTask reads them.
        Object[] params = new Object[5];
        params[0] = googleMap;
        params[1] = url;
        params[2] = places;
        params[3] = placesAdapter;
        params[4] = getResources();

        PlacesMarkerTask placesMarkerTask = new PlacesMarkerTask();
        placesMarkerTask.execute(params);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for a fix every 1000 ms at high accuracy; onLocationChanged removes the request
        // once a fix arrives.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000); // Update location every second
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Updates are requested only if fine location is already granted; otherwise no updates are
        // requested here.
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            if( mGoogleApiClient == null ) {
                buildGoogleApiClient();
            }
            googleMap.setMyLocationEnabled(true);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,locationRequest,this);
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Builds and connects the Google API client used for location updates.
     */
    protected synchronized void buildGoogleApiClient()
    {
        // The client reports back to this activity through onConnected and onConnectionFailed.
        // connect is asynchronous, so onConnected runs later.
        GoogleApiClient.Builder googleApiClientBuilder = new GoogleApiClient.Builder(this);
        googleApiClientBuilder.addConnectionCallbacks(this);
        googleApiClientBuilder.addOnConnectionFailedListener(this);
        googleApiClientBuilder.addApi(LocationServices.API);
        mGoogleApiClient = googleApiClientBuilder.build();
        mGoogleApiClient.connect();
    }

    public boolean requestLocationPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                String[] locationPermission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                // Both branches make the same request with code 99, which
                // onRequestPermissionsResult matches. The method returns true only when the
                // permission is already held.
                ActivityCompat.requestPermissions(this, locationPermission, 99);
            } else
            {
                String[] locationPermission = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                ActivityCompat.requestPermissions(this, locationPermission, 99);
            }
            return false;
        } else
        {
            return true;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atm_finder);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(AppUtils.getFlexText("118", "ATM Locator"));


        // Runtime permission requests exist only from Android M; on older versions the permission
        // is granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission();
        }

        if(!isPlayServicesAvailable()) { // Google Play Services are not available
            Log.d("onCreate", "Finishing test case since Google Play Services are not available");
            // finish does not end onCreate, so the setup below still runs before the activity
            // closes.
            finish();
        }
        else {
            Log.d("onCreate","Google Play Services available.");
        }
        places = new ArrayList<HashMap<String, String>>();

        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(this);

        placesRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // This vertical layout manager is replaced a few lines down by the horizontal one, which
        // is the one that takes effect.
        layoutManager =  new LinearLayoutManager(getApplicationContext());
        placesRecyclerView.setLayoutManager(layoutManager);
        placesAdapter = new AtmFinderAdapter(places, ATMFinderActivity.this,latitude,longitude,placesRecyclerView);
        horizontalLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false);
        placesRecyclerView.setLayoutManager(horizontalLayoutManager);
        placesRecyclerView.setAdapter(placesAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
    {
        // Only the location permission request is handled here
        switch (requestCode)
        {
            case 99:
            {
                // An empty grantResults means the request was interrupted and is handled as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED )
                    {
                        if (mGoogleApiClient == null)
                        {
                            buildGoogleApiClient();
                        }
                        googleMap.setMyLocationEnabled(true);
                    }
                } else
                {
                    AppUtils.showToast(this, "Location permission denied, Provide location access to the Spendly app from the location privacy.");
                    // After a denial the toast is shown, then the screen closes through the
                    // back-press path.
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UiUtils.ignore(ATMFinderActivity.class.getSimpleName());
    }

    @Override
    protected void onDestroy()
    {
        // Updates are removed only while connected. Then this activity's callbacks are
        // unregistered and the client is disconnected, all before super.onDestroy.
        if (mGoogleApiClient != null)
        {
            if (mGoogleApiClient.isConnected())
            {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        this.googleMap = map;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The map's own my-location button has the view id 2
        String mapLocationButtonResource = "2";
        View mMapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        // The parsed number is used as a view id inside the map fragment's own view hierarchy.
        ImageView locationButton = ((ImageView) mMapView.findViewById(Integer.parseInt(mapLocationButtonResource)));
        locationButton.setImageResource(R.drawable.ic_my_location_24_px);

        // On M and later the client is built only when permission is granted; before M the
        // permission is granted at install, so the client is built without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                buildGoogleApiClient();
                googleMap.setMyLocationEnabled(true);
            }
        } else
        {
            buildGoogleApiClient();
            googleMap.setMyLocationEnabled(true);
        }
    }
}
