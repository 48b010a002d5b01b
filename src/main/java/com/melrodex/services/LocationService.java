/*
 * Runs a trip-tracking Android service that collects GPS fixes from the fused location client and
 * uploads them in batches of up to 100 to be snapped to roads. onLocationChanged filters out
 * inaccurate and mock fixes, keeps accepted points in memory and mirrors them as JSON in shared
 * preferences, so that onStartCommand can rebuild them after the system restarts the service. Each
 * batch goes out through TripDistanceUploader, and onItemChanged handles its tag-160 response: it
 * drops the confirmed points, advances the snapped count and chains the next batch. startTrip
 * resets the state, starts updates, the foreground notification and a three-minute density check;
 * stopTrip clears everything and uploads the trip log to S3 before the service stops itself.
 * Updates can start only after onConnected has built the location request, and a restarted trip
 * resumes from there.
 */
package com.melrodex.services;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvingResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.AlertDialogActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.utils.MelrodexUtils;

import app.tracking.events.Analytics;
import app.core.common.logging.AppLogger;
import app.constants.SmsConstants;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.TripDistanceUploader;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own connection, location and upload-result listener, so every callback reads and
 * writes the same trip fields below.
 */
public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, ItemChangeListener {
    /**
     * JSON field names for each point persisted under pref_key_unsynced_locations; a restart reads
     * back only the latitude and longitude keys.
     */
    public static String KEY_LATITUDE = "lat";
    public static String KEY_LONGITUDE = "lon";
    public static String KEY_TIME = "time";
    public static String KEY_SPEED = "speed";
    public static String KEY_ACCURACY = "accuracy";
    HashMap<String, String> analyticsParams = new HashMap<>();
    /**
     * densityCheckPointer is the index in locations where the next density window starts, and
     * densityAlertCount counts halt alerts; both are persisted so a restarted service continues
     * from them.
     */
    int densityCheckPointer, densityAlertCount;
    /**
     * Accepted fixes that no response has confirmed yet, oldest first; the head is always the next
     * batch, and index i here matches index i in unsyncedLocations because both are appended and
     * trimmed together.
     */
    ArrayList<Location> locations = new ArrayList<>();
    /**
     * JSON copy of locations, rewritten whole into preferences on every accepted fix so it
     * survives process death.
     */
    JSONArray unsyncedLocations = new JSONArray();
    /**
     * Epoch milliseconds at trip start, stored as pref_key_duration; 0 when no trip is running.
     */
    long tripStartTime = 0;
    /**
     * Number of points confirmed by upload responses; each successful response adds 100 to it.
     */
    int snappedCount = 0;
    public boolean tripStarted = false;
    protected GoogleApiClient apiClient;
    protected Location lastLocation;
    protected LocationRequest locationRequest;
    BroadcastReceiver logoutReceiver;
    SharedPreferences locationPrefs, melrodexPrefs;
    LocalBinder binder;
    Messenger messenger;
    Handler handler;
    public File logFile;
    String userId;
    AddExpenseActivity expenseActivity;
    /**
     * Fixes accepted in this trip; after a restart it is set to the number of restored points.
     */
    int totalLocations;
    /**
     * Once set, onLocationChanged rejects new fixes and each successful response sends the
     * remaining points.
     */
    private boolean finalSnapInitiated = false;
    /**
     * Set when onStartCommand resumes a trip, so startTrip keeps the restored state and
     * onConnected calls startTrip itself; cleared when updates start.
     */
    private boolean restarted;
    /**
     * Blocks a new periodic batch until the tag-160 response for the previous one arrives.
     */
    private boolean snapInFlight = false;

    /**
     * Builds the upload body from at most the first 100 entries of locations, as four parallel
     * arrays in which the same index describes one fix, with positions as "lat,lon" strings. It
     * does not remove points; onItemChanged trims the list once the server confirms the batch. For
     * example, with 250 pending points each array holds points 0 to 99.
     */
    private JSONObject buildSnapPayload() {
        JSONObject payload = new JSONObject();
        JSONArray coords = new JSONArray();
        JSONArray timeArray = new JSONArray();
        JSONArray accuracy = new JSONArray();
        JSONArray altitude = new JSONArray();
        // Analytics events are only sent when the payload was built successfully.
        try {
            if (locations.size() > 0) {
                int lim = 0;
                // Stops at 100 entries or at the end of the list, so 37 pending points give 37
                // entries and an empty list gives four empty arrays.
                while (lim < 100 && lim < locations.size()) {
                    coords.put(locations.get(lim).getLatitude() + "," +
                            locations.get(lim).getLongitude());
                    timeArray.put(locations.get(lim).getTime());
                    accuracy.put(locations.get(lim).getAccuracy());
                    altitude.put(locations.get(lim).getAltitude());
                    lim++;
                }
            }
            // The server receives the arrays under these keys; their order must stay aligned with
            // gps_point.
            payload.put("gps_timestamp", timeArray);
            payload.put("accuracy", accuracy);
            payload.put("altitude", altitude);
            payload.put("gps_point", coords);

            // Each analytics call sits in its own try, so a failing tracker neither skips the
            // others nor stops the payload from being returned.
            try {
                HashMap eventProperties = new HashMap();
                eventProperties.put("cid", userId);
                eventProperties.put("tripId", locationPrefs.getString("trip_id", ""));
                eventProperties.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                        SmsConstants.dateTimeFormat));
                // latLongsLen is the batch size (at most 100), while unsyncLocations is the whole
                // pending list size.
                eventProperties.put("latLongsLen", "" + coords.length());
                eventProperties.put("numOfSnappedLocs", "" + snappedCount);
                eventProperties.put("unsyncLocations", "" + locations.size());

                Analytics.track("buildSnapToRoad", eventProperties);
            } catch (Exception e) {

            }

            // Sends the same counters to the application's analytics instance as typed ints rather
            // than strings.
            try {
                Bundle bundle = new Bundle();
                bundle.putString("cid", userId);
                bundle.putString("tripId", locationPrefs.getString("trip_id", ""));
                bundle.putString("time", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                        SmsConstants.dateTimeFormat));
                bundle.putInt("latLongsLen", coords.length());
                bundle.putInt("numOfSnappedLocs", snappedCount);
                bundle.putInt("locations", locations.size());
                MelrodexApplication.analytics.logEvent("buildSnapToRoad", bundle);

            } catch (Exception e) {

            }

            // Variant event that also carries the full coordinate list of the batch.
            try {
                HashMap eventProperties = new HashMap();
                eventProperties.put("cid", userId);
                eventProperties.put("tripId", locationPrefs.getString("trip_id", ""));
                eventProperties.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                        SmsConstants.dateTimeFormat));
                eventProperties.put("latLongs", coords.toString());
                eventProperties.put("numOfSnappedLocs", "" + snappedCount);
                eventProperties.put("unsyncLocations", "" + locations.size());

                Analytics.track("buildSnapToRoadWithPts", eventProperties);
            } catch (Exception e) {

            }
        } catch (Exception e) {
        }


        // The payload is logged even if building failed part way; it then holds only the keys that
        // were put before the exception.
        MelrodexUtils.appendLineToFile(logFile, "BuildSnap-->" + payload.toString() + "-->locations:"+ totalLocations + "-->snappedLocs:" +snappedCount);
        AppLogger.getInstance(this).log("BuildSnap-->" + payload.toString() + "-->locations:"+ totalLocations + "-->snappedLocs:" +snappedCount, AppLogger.LogLevel.INFO, this);
        return payload;
    }

    private void logEvent(String event, String value) {
    }

    /**
     * Listens for the in-app logout broadcast and ends the trip through stopTrip. startTrip
     * registers it only after location updates have started; stopTrip and onDestroy unregister it.
     */
    private void registerLogoutReceiver() {
        try {
            logoutReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    MelrodexUtils.appendLineToFile(logFile, "Logging out...");
                    stopTrip();
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, new IntentFilter("com.melrodex.v2.action.logout"));
        } catch (Exception e) {
        }
    }

    /**
     * Repeats every 180000 ms (three minutes) only while the stop flag in preferences is false, so
     * once stopTrip writes true the chain ends on its next run. A missing key reads as true, which
     * means no check runs.
     */
    Runnable densityCheckTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (!locationPrefs.getBoolean("pref_key_is_trip_stop", true)) {
                    checkDensity();
                    // Reposting from inside run keeps exactly one pending instance, which
                    // removeCallbacks in stopTrip and onDestroy can cancel.
                    handler.postDelayed(this, 180000);
                }
            } catch (Exception e) {

            }
        }
    };


    /**
     * Flags a possible halt for the points added since densityCheckPointer, but only once at least
     * three minutes have passed since the last confirmed upload, or since trip start if none has
     * been confirmed. Either too few new points or too few points per kilometre counts. After the
     * check the window moves to the end of the list.
     */
    private void checkDensity() {
        try {
            boolean numOfPointsLessThanExpected = false;
            boolean locPerKMLessThanExpected = false;
            long lastSyncTimeInserv = locationPrefs.getLong("lastSyncTime", 0);
            // A zero lastSyncTime means no batch was confirmed yet, so the trip start time is used
            // instead.
            if (lastSyncTimeInserv == 0)
                lastSyncTimeInserv = tripStartTime;
            // If the list is shorter than the pointer, for example after a batch was trimmed from
            // the head, the window restarts at index 0.
            if (densityCheckPointer > locations.size()) {
                densityCheckPointer = 0;
            }

            MelrodexUtils.appendLineToFile(logFile, "Algo called:pts:" + locations.size() + ",lastSyncTime:" + lastSyncTimeInserv + ",ptr:" + densityCheckPointer);
            long currentTime = System.currentTimeMillis();


            //checking for points
            if (locations.size() - densityCheckPointer < 10 && currentTime - lastSyncTimeInserv >= 3 * 60 * 1000) {
                logEvent("DensityCheck", "Less points:" + locations.size() + "," + densityCheckPointer + "," + (currentTime - lastSyncTimeInserv));
                MelrodexUtils.appendLineToFile(logFile, "DensityCheck:LessPoints,pts:" + locations.size() + ",ptr:" + densityCheckPointer + ",timeDiff:" + (currentTime - lastSyncTimeInserv));
                numOfPointsLessThanExpected = true;
            }

            //checking for density
            if (locations.size() - densityCheckPointer >= 3 && currentTime - lastSyncTimeInserv >= 3 * 60 * 1000) {
                int totalDistance = 0;
                // Sums the segment lengths between consecutive points from the pointer to the end,
                // in metres, truncating the running total to int at each step.
                for (int i = densityCheckPointer + 1; i < locations.size(); i++) {
                    totalDistance = (int) (totalDistance + locations.get(i - 1).distanceTo(locations.get(i)));
                }
                float distanceInKM = ((float) totalDistance) / 1000;
                // Example: 20 new points over 2500 m gives 2.5 km and 8 points per km, which is
                // flagged by the 15 limit; a total distance of 0 gives 0 and is flagged too.
                int locationsPerKM = distanceInKM != 0 ? (int) ((locations.size() - densityCheckPointer) / distanceInKM) : 0;

                if (locationsPerKM <= 15) {
                    logEvent("DensityCheck", "Less Density:" + locations.size() + "," + totalDistance + "," + locationsPerKM);
                    MelrodexUtils.appendLineToFile(logFile, "DensityCheck:LessDensity,pts:" + locations.size() + ",dis:" + totalDistance + ",locPerKM:" + locationsPerKM);
                    locPerKMLessThanExpected = true;
                }
            }


            // One run raises at most one alert, even when both conditions hold.
            if (numOfPointsLessThanExpected || locPerKMLessThanExpected) {
                ++densityAlertCount;
                showHaltNotification();
            }
            logEvent("DensityCheck", numOfPointsLessThanExpected + "," + locPerKMLessThanExpected + ",numOfAlerts:" + densityAlertCount);

            // Moving the pointer to the current end means the next run sees only newer points; the
            // pointer and the count are persisted so that a restart restores them.
            densityCheckPointer = locations.size();
            locationPrefs.edit().putInt("densityCheckPointer", densityCheckPointer).commit();
            locationPrefs.edit().putInt("numberOfDensityAlertsThrown", densityAlertCount).commit();


        } catch (Exception e) {
            // Guards the log write for the case where no trip log file has been set.
            if (logFile != null)
                MelrodexUtils.appendLineToFile(logFile, "DensityCheckException:" + Log.getStackTraceString(e));
        }
    }

    /**
     * Final step of stopTrip. It swaps in the stopping notification, uploads the trip log to an S3
     * bucket under the file's own name, and on completion, cancel, failure or error removes the
     * foreground notification and stops the service. Only a completed upload deletes the local
     * file. Any exception during setup also stops the service.
     */
    private void uploadLogFile() {
        try {
            MelrodexUtils.appendLineToFile(logFile, "Sending log file");
            CognitoCachingCredentialsProvider credentialsProvider;
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.AP_SOUTHEAST_1 // Region
            );
            AmazonS3Client s3
                    = new AmazonS3Client(credentialsProvider);

            s3.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));
            final TransferUtility transferUtility =
                    new TransferUtility(s3, this);
            // Size in KiB with integer division: 10,239,999 bytes gives 9999 and is uploaded,
            // while 10,240,000 bytes gives 10000 and is deleted unsent.
            long fileSize = logFile.length() / 1024;
            showStoppingNotification();
            // Keeping the service in the foreground keeps it running while the transfer is in
            // progress.
            if (fileSize < 10000) {
                TransferObserver observer = transferUtility.upload(
                        "auto-mileage-logs",     /* The bucket to upload to */
                        logFile.getName(),    /* The key for the uploaded object */
                        logFile       /* The file where the data to upload exists */
                );
                observer.setTransferListener(new TransferListener() {

                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        try {
                            // Only the completed state deletes the log; a canceled or failed
                            // upload leaves the file on disk but still stops the service.
                            if (TransferState.COMPLETED == state) {
                                // Handle a completed upload.
                                logFile.delete();
                                stopForeground(true);
                                stopSelf();
                            } else if (TransferState.CANCELED == state || TransferState.FAILED == state) {
                                stopForeground(true);
                                stopSelf();
                            }
                        } catch (Exception e) {

                        }
                    }


                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        try {
                            stopForeground(true);
                            stopSelf();
                        } catch (Exception e) {

                        }
                    }

                });
            } else {

                // An oversized log is discarded without being uploaded, and the service stops at
                // once.
                logFile.delete();
                stopForeground(true);
                stopSelf();
            }
        } catch (Exception e) {
            // Any setup failure, such as missing credentials, still ends the service so it does
            // not stay in the foreground.
            stopForeground(true);
            stopSelf();
        }


    }

    /**
     * Posts the halt warning as notification id 12; both its body and its Details action open
     * AlertDialogActivity with the heading and body text as extras. stopTrip cancels id 12.
     */
    private void showHaltNotification() {
        try {
            Intent alertIntent = new Intent(this, AlertDialogActivity.class);
            alertIntent.putExtra("trip", true);
            alertIntent.putExtra("head", "Are you on halt?");
            alertIntent.putExtra("body", "We have received less than expected number of GPS points for your trip since past few minutes. Please ignore this alert if you are not moving right now." +
                    "Otherwise please try following things :" +
                    "\n\n1. Turn on your wifi." +
                    "\n\n2. Check location settings. Location mode should be 'High Accuracy' (settings -> Location -> Location Mode)" +
                    "\n\n3. Turn off battery saver" +
                    "\n\nIf this happens frequently your GPS might be malfunctioning.");

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the dialog always shows the current text.
            PendingIntent pendingAlertIntent = PendingIntent.getActivity(this, 2, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;

            // Notification channels exist only from API 26; creating a channel that already exists
            // with the same id leaves it in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("notification_auto_mileage",
                        "Auto Mileage", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            builder = new NotificationCompat.Builder(this);
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            builder.setSmallIcon(R.drawable.ic_stat_notification_icon);
            builder.setContentTitle("Trip on halt?");
            builder.setContentText("We have not received enough GPS coordinates. Are you halting?");
            builder.addAction(R.drawable.ic_help_black_18dp, "Details", pendingAlertIntent);
            builder.setContentIntent(pendingAlertIntent);
            // Tapping clears the notification because auto-cancel is set; otherwise it stays until
            // stopTrip cancels id 12.
            builder.setOngoing(true);
            builder.setSound(defaultRingtoneUri);
            builder.setAutoCancel(true);
            builder.setChannelId("notification_auto_mileage");

            Notification notification = builder.build();
            // Reposting under id 12 replaces an earlier halt alert instead of stacking a new one.
            notificationManager.notify(12, notification);
            logEvent("notification", "sent notification");
            MelrodexUtils.appendLineToFile(logFile, "Density Alert Notification shown");
        } catch (Exception e) {
            MelrodexUtils.appendLineToFile(logFile, "AlertNotificationException:" + Log.getStackTraceString(e));
        }

    }

    private void unregisterLogoutReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        } catch (Exception e) {

        }
    }

    public void setHandler(Handler h) {
    }

    /**
     * Replaces the trip notification with a "stopping" one under the same foreground id 99 while
     * the log upload runs; tapping it opens the dashboard with the expense screen on top.
     */
    private void showStoppingNotification() {

        Intent mainIntent = new Intent(this, AddExpenseActivity.class);
        mainIntent.putExtra("trip", true);


        Intent stopIntent = new Intent(this, AddExpenseActivity.class);
        stopIntent.putExtra("trip", true);
        stopIntent.putExtra("stop", true);
        PendingIntent pendingStopIntent = PendingIntent.getActivity(this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_notification_icon);
        b.setContentTitle("Mileo Trip stopped");
        b.setContentText("We will be done in a minute...");
        b.setChannelId("notification_auto_mileage");


        // getActivities starts the dashboard in a cleared task with the expense screen above it,
        // so pressing back from the expense screen lands on the dashboard.
        Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent dashPendingIntent = PendingIntent.getActivities(getBaseContext(),
                0, new Intent[]{dashboardIntent, mainIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        b.setContentIntent(dashPendingIntent);
        Notification n = b.build();
        // Id 99 is shared with showTripNotification, so this call replaces the trip notification
        // rather than adding a second one.
        startForeground(99, n);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Rejects fixes with an accuracy radius over 60 m and every fix once the final upload has
        // started; for example, an accuracy of 75 is logged as critical and nothing is stored.
        if (location.getAccuracy() > 60 || finalSnapInitiated) {
            try {
                MelrodexUtils.appendLineToFile(logFile, "onLocationChanged Reject: accuracy: " + location.getAccuracy() + ",finalSnap:" + finalSnapInitiated);
                AppLogger.getInstance(this).log("onLocationChanged Reject: accuracy: " + location.getAccuracy() + ",finalSnap:" + finalSnapInitiated, AppLogger.LogLevel.CRITICAL, this);
            } catch (Exception e) {
            }
            return;
        }
        // isFromMockProvider exists only from API 18, so older devices skip the mock check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                if (location.isFromMockProvider()) {
                    MelrodexUtils.appendLineToFile(logFile, "onLocationChanged Reject: mock: " + location.isFromMockProvider());
                    AppLogger.getInstance(this).log("onLocationChanged Reject: mock: " + location.isFromMockProvider(), AppLogger.LogLevel.CRITICAL, this);
                    return;
                }
            } catch (Exception e) {

            }
        }
        // The point is added before the batch check, so the 100th accepted point is itself part of
        // the batch.
        lastLocation = location;
        locations.add(location);
        totalLocations++;
        // Every 100th accepted point sends the oldest 100 when online and no batch is awaiting its
        // response. The points are kept until the response confirms them.
        if (!snapInFlight && locations.size() % 100 == 0 && MelrodexUtils.isNetworkConnected(this)) {
            snapInFlight = true;
            // The false flag marks a batch that is not final; the response returns through
            // onItemChanged with tag 160. If a batch is still in flight when the size reaches 100,
            // the next chance to send comes at 200.
            new TripDistanceUploader(this, locationPrefs.getString("trip_id", ""), buildSnapPayload(), 160, false);
        }

        if (locationPrefs == null)
            locationPrefs = getSharedPreferences("pref_location_service", MODE_PRIVATE);


        if (unsyncedLocations == null)
            unsyncedLocations = new JSONArray();

        // Each stored point keeps five fields; the whole array is committed synchronously on every
        // fix, so a restart after the process is killed sees every accepted point.
        JSONObject newPoint = new JSONObject();
        try {
            newPoint.put(KEY_LATITUDE, location.getLatitude());
            newPoint.put(KEY_LONGITUDE, location.getLongitude());
            newPoint.put(KEY_ACCURACY, location.getAccuracy());
            newPoint.put(KEY_TIME, location.getTime());
            newPoint.put(KEY_SPEED, location.getSpeed());


            unsyncedLocations.put(newPoint);


        } catch (JSONException e) {
        }
        SharedPreferences.Editor editor = locationPrefs.edit();
        editor.putString("pref_key_unsynced_locations", unsyncedLocations.toString());
        editor.putInt("totalLocsCount", totalLocations);
        editor.commit();
        // Hands the accepted Location to in-process listeners of this action, for example a screen
        // that shows the trip live.
        Intent broadcastIntent = new Intent("in.melrodex.spendex.location.message_location");
        broadcastIntent.putExtra("location", location);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        MelrodexUtils.appendLineToFile(logFile, "onLocationChanged called:" + totalLocations);
        AppLogger.getInstance(this).log("onLocationChanged called:" + totalLocations, AppLogger.LogLevel.INFO, this);
    }

    /**
     * Keeps a Messenger if the binding intent carries one under MESSENGER; hasExtra is false when
     * there are no extras, so extras is never read when it is null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Bundle extras = intent.getExtras();

        if(intent.hasExtra("MESSENGER")) {
            messenger = (Messenger) extras.get("MESSENGER");
        }
        return binder;
    }

    /**
     * Gives in-process clients the running service, and lets them supply the activity that
     * checkLocationSettings uses to show the settings resolution dialog.
     */
    public class LocalBinder extends Binder{
        public LocationService getService(){
            return LocationService.this;
        }

        public void setExpenseActivity(AddExpenseActivity activity){
            expenseActivity = activity;
        }
    }
    /**
     * Registers this service for both connection callbacks and adds the location API; onCreate
     * calls it once before connect.
     */
    protected synchronized void buildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient =  builder.build();
    }

    /**
     * Without a last known fix, it needs fine or coarse location permission, and otherwise returns
     * before building the request or resuming a restarted trip. When lastLocation is already set,
     * the permission check is skipped.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (lastLocation == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                return;
            }else {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
        }
        // The request must exist before startTrip runs, because startLocationUpdates passes
        // locationRequest to the client.
        createLocationRequest();
        if (!locationPrefs.getBoolean("pref_key_is_trip_stop", true)) {
            MelrodexUtils.appendTripLog(this, locationPrefs.getString("trip_id", "") + "_" + userId, "google api client connected");
        }
        // On a resumed trip, startTrip(null) skips its reset block, so the restored points and the
        // stored expense type are kept.
        if (restarted)
            startTrip(null);

        HashMap<String, String> eventProperties = new HashMap<>();
        eventProperties.put("userId", userId);
        eventProperties.put("tripId", locationPrefs.getString("trip_id", ""));
        eventProperties.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                SmsConstants.dateTimeFormat));
        eventProperties.put("eventMsg", "google api client connected");
        Analytics.track("GoogleApiClient", eventProperties);

    }


    /**
     * Reconnects at once; onConnected then runs again and rebuilds the location request.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Builds the client before connecting it and opens both preference files; the userId read here
     * from the app-wide preferences is replaced in onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        buildGoogleApiClient();
        locationPrefs = getSharedPreferences("pref_location_service", MODE_PRIVATE);
        melrodexPrefs = getSharedPreferences("melrodex_pref", MODE_PRIVATE);
        binder = new LocalBinder();
        apiClient.connect();
        userId = melrodexPrefs.getString("melrodex-cid", "");
        handler = new Handler();
        analyticsParams = new HashMap<>();
        analyticsParams.put("userId", userId);

        Log.d("userId",userId);
    }

    /**
     * Removes location updates before disconnecting the client, because removal needs the client,
     * and cancels any pending density check.
     */
    @Override
    public void onDestroy() {
        stopLocationUpdates();
        unregisterLogoutReceiver();
        handler.removeCallbacks(densityCheckTask);
        apiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Decides whether this start resumes a trip, then makes sure the client connects. START_STICKY
     * asks the system to recreate the service after it is killed, delivering a null intent, which
     * the resume test treats as a restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (locationPrefs == null)
            locationPrefs = getSharedPreferences("pref_location_service", MODE_PRIVATE);

        // Replaces the userId read from "melrodex_pref" in onCreate.
        userId = locationPrefs.getString("cid","");
        // Resumes when a trip is running (stop flag false) and the start is a system restart or a
        // redelivery, or when the caller passes "restart". For example, if the process is killed
        // mid-trip, the sticky restart arrives with a null intent while the flag is still false,
        // so the trip resumes.
        if ((!locationPrefs.getBoolean("pref_key_is_trip_stop", true) &&
                (((flags & Service.START_FLAG_REDELIVERY) != 0) || intent == null))
                || (intent != null && intent.hasExtra("restart"))) {
            Toast.makeText(this, "Service is restarted", Toast.LENGTH_SHORT).show();
            restarted = true;
            tripStarted = true;
            // pref_key_duration holds the original start timestamp, so the elapsed time keeps
            // counting from the real trip start.
            tripStartTime = locationPrefs.getLong("pref_key_duration", 0);
            densityCheckPointer = locationPrefs.getInt("densityCheckPointer", 0);
            densityAlertCount = locationPrefs.getInt("numberOfDensityAlertsThrown", 0);
            totalLocations = locationPrefs.getInt("totalLocsCount", 0);
            // Rebuilds locations from the JSON copy. The restored Location objects carry only
            // latitude and longitude, so time, accuracy and altitude in later payloads take the
            // Location defaults. If parsing fails part way, the points parsed so far are kept.
            String unsynced = locationPrefs.getString("pref_key_unsynced_locations", "[]");
            try {
                snappedCount = locationPrefs.getInt("num_of_snapped_points", 0);
                unsyncedLocations = new JSONArray(unsynced);
                for (int p = 0; p < unsyncedLocations.length(); p++) {
                    JSONObject pt = unsyncedLocations.getJSONObject(p);
                    Location location = new Location("");
                    location.setLatitude(pt.getDouble(KEY_LATITUDE));
                    location.setLongitude(pt.getDouble(KEY_LONGITUDE));
                    locations.add(location);

                }
            } catch (JSONException e) {
            }

            // Replaces the totalLocsCount value read above with the number of points actually
            // restored.
            totalLocations = locations.size();
            SharedPreferences.Editor editor = locationPrefs.edit();
            editor.putString("pref_key_locations", "");
            editor.putInt("pref_key_distance", 0);

            editor.commit();

            HashMap eventProperties = new HashMap();
            eventProperties.put("userId", userId);
            eventProperties.put("tripId", locationPrefs.getString("trip_id", ""));
            eventProperties.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                    SmsConstants.dateTimeFormat));
            eventProperties.put("unsyncedLocations", "" + locations.size());
            eventProperties.put("eventMsg", "service restarted");
            Analytics.track("serviceRestarted", eventProperties);

            MelrodexUtils.appendTripLog(this, locationPrefs.getString("trip_id", "") + "_" + userId, "Service restarted!!");
            MelrodexUtils.appendTripLog(this, locationPrefs.getString("trip_id", "") + "_" + userId, "unSynced Size:" + locations.size());
            AppLogger.getInstance(this).log(locationPrefs.getString("trip_id", "") + "_" + userId + "-->Service restarted!!", AppLogger.LogLevel.INFO, this);
            AppLogger.getInstance(this).log("unSynced Size:" + locations.size(), AppLogger.LogLevel.INFO, this);
            try {
                Bundle bundle = new Bundle();
                bundle.putString("userId", userId);
                bundle.putString("tripId", locationPrefs.getString("trip_id", ""));
                bundle.putString("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                        SmsConstants.dateTimeFormat));
                bundle.putString("locations", "" + locations.size());
                MelrodexApplication.analytics.logEvent("serviceRestarted", bundle);
            } catch (Exception e){

            }
        }


        // Connecting triggers onConnected, which calls startTrip for a resumed trip; if the client
        // is already connected, no new resume call is made here.
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }
        return Service.START_STICKY;
    }

    /**
     * Returning false means later bindings go through onBind again rather than onRebind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Asks for high-accuracy fixes about every 4 s, no faster than every 3 s, and only after the
     * device has moved at least 30 m.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(4 * 1000);
        locationRequest.setFastestInterval(3 * 1000);
        locationRequest.setSmallestDisplacement(30f);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Checks the device location settings against the same parameters as createLocationRequest.
     * Exceptions are ignored, so a failed check leaves the trip unaffected.
     */
    public void checkLocationSettings() {
        try {
            LocationRequest mLocationRequest = new LocationRequest();

            mLocationRequest.setInterval(4*1000);
            mLocationRequest.setFastestInterval(3*1000);
            mLocationRequest.setSmallestDisplacement(30f);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(mLocationRequest);

            // ResolvingResultCallbacks starts the settings resolution on the activity set through
            // LocalBinder.setExpenseActivity, with request code 1, which that activity receives in
            // its result.
            LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(new ResolvingResultCallbacks<LocationSettingsResult>(expenseActivity,1) {

                @Override
                public void onSuccess(LocationSettingsResult locationSettingsResult) {
                }
                @Override
                public void onUnresolvableFailure(Status status) {

                }

            });
        } catch (Exception e){

        }

    }

    /**
     * Formats the time since tripStartTime as HH:MM, truncating seconds; for example, 3,725,000 ms
     * is 3725 s, which is 1 h and 2 min, giving "01:02".
     */
    public String getElapsedTime(){
        String stopWatch="";
        try{
            long time = (System.currentTimeMillis()-(tripStartTime));
            long seconds = time/1000;
            int h = (int) (seconds/3600);
            int m = (int) (seconds%3600) /60;
            DecimalFormat d = new DecimalFormat("00");
            String hrs = d.format(h);
            String mins = d.format(m);
            stopWatch=hrs+":"+mins;
        }catch(Exception e){

        }
        return stopWatch;
    }

    /**
     * Requests location updates; returns false without location permission or when the request fails.
     */
    protected boolean startLocationUpdates() {

            // Either the fine or the coarse permission is enough to request updates.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            try {
                // Needs a connected client and the locationRequest built in onConnected; any
                // exception here is written to the trip log and reported as false.
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                return true;
            }catch (Exception e){
                MelrodexUtils.appendLineToFile(logFile, "startLocationsUpdates:" +Log.getStackTraceString(e));
                return false;
            }

    }

    /**
     * Makes the service a foreground service under id 99 with a Stop action; that action opens the
     * expense screen with the trip and stop extras, and the body opens the dashboard with the
     * expense screen on top.
     */
    public void showTripNotification() {
        Intent mainIntent = new Intent(this, AddExpenseActivity.class);
        mainIntent.putExtra("trip", true);
        Intent stopIntent = new Intent(this, AddExpenseActivity.class);
        stopIntent.putExtra("trip", true);
        stopIntent.putExtra("stop", true);

        // Request code 2 with FLAG_UPDATE_CURRENT reuses and refreshes a single stop PendingIntent
        // across repeated calls.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("notification_auto_mileage", "Auto Mileage", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // This builder takes the channel id directly, matching the channel created above on API 26
        // and later.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "notification_auto_mileage");
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notification_icon);
        mBuilder.setContentTitle("You're on your way");
        mBuilder.setContentText("Mileo trip going on.");
        mBuilder.addAction(R.drawable.ic_stop_black_24dp, "Stop", pendingIntent);
        mBuilder.setSound(defaultRingtoneUri);
        mBuilder.setChannelId("notification_auto_mileage");

        Intent dashboardIntent = new Intent(this, DashBoardActivity.class);
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent dashPendingIntent = PendingIntent.getActivities(getBaseContext(),
                0, new Intent[]{dashboardIntent, mainIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(dashPendingIntent);
        Notification n = mBuilder.build();

        startForeground(99, n);
    }

    /**
     * Returns whether location updates started. A fresh trip first clears the in-memory state and
     * resets every trip key in preferences; a resumed trip skips that block. The notification,
     * logout receiver and density check start only on success, and the trip log file is opened in
     * both cases.
     */
    public boolean startTrip(String expense_type_id) {
        if (!restarted) {

            locations.clear();
            unsyncedLocations = new JSONArray();
            snappedCount = 0;
            finalSnapInitiated = false;
            totalLocations = 0;
            densityAlertCount = 0;

            tripStartTime = System.currentTimeMillis();
            // Writing the stop flag as false is what densityCheckTask and onStartCommand read as
            // "trip running".
            locationPrefs.edit().putBoolean("pref_key_is_trip_stop", false).commit();
            SharedPreferences.Editor editor = locationPrefs.edit();
            editor.putString("pref_key_locations", "");
            editor.putInt("pref_key_distance", 0);
            // Stores the start timestamp, not a length of time; getTripDuration and a restart read
            // it back.
            editor.putLong("pref_key_duration", tripStartTime);
            editor.putLong("lastSyncTime", 0);
            editor.putInt("num_of_snapped_points", 0);
            editor.putString("snapped_locations", "");
            editor.putInt("totalLocsCount", totalLocations);
            editor.putInt("densityCheckPointer", 0);
            editor.putBoolean("stopReceivedByFrag", false);
            editor.putBoolean("stopSentToFrag", false);
            editor.putString("resp_data", "");
            editor.putString("resp_str", "");
            // A null argument leaves any earlier stored expense type in place.
            if (expense_type_id != null)
                editor.putString("expense_type_id", expense_type_id);

            editor.putInt("numberOfDensityAlertsThrown", densityAlertCount);
            editor.putString("pref_key_unsynced_locations", "");
            editor.commit();
        }

        // The file name depends only on the trip id and user, so a resumed trip keeps appending to
        // the same log.
        logFile = new File(MelrodexUtils.getLogFolder(this), "MelrodexTrip_" + locationPrefs.getString("trip_id", "") + "_" + userId + ".txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                MelrodexUtils.appendLineToFile(logFile, "File created : " + locationPrefs.getString("trip_id", ""));
            } catch (IOException e) {

            }
        }
        // Needs onConnected to have run first; otherwise no request exists and the call reports
        // false.
        boolean status = startLocationUpdates();
        if (status) {
            showTripNotification();
            registerLogoutReceiver();
            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put("userId", userId);
            eventProperties.put("tripId", locationPrefs.getString("trip_id", ""));
            eventProperties.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                    SmsConstants.dateTimeFormat));
            eventProperties.put("eventMsg", "Location StartTrip return true");

            Analytics.track("startTrip", eventProperties);
            try {
                Bundle bundle = new Bundle();
                bundle.putString("cid", userId);
                bundle.putString("tripId", locationPrefs.getString("trip_id", ""));
                bundle.putString("time", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                        SmsConstants.dateTimeFormat));
                bundle.putString("eventMsg", "startLocUpdates returned true");
                MelrodexApplication.analytics.logEvent("startTrip", bundle);
            } catch (Exception e){

            }


            MelrodexUtils.appendLineToFile(logFile, "Location updates started");
            tripStarted = true;
            // restarted is cleared only on success, so a resume that fails to start updates is
            // retried on the next onConnected.
            restarted = false;
            // The first density check runs three minutes after the start and then reschedules
            // itself.
            handler.postDelayed(densityCheckTask, 3 * 60 * 1000);

        } else {
            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put("userId", userId);
            eventProperties.put("tripId", locationPrefs.getString("trip_id", ""));
            eventProperties.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                    SmsConstants.dateTimeFormat));
            eventProperties.put("eventMsg", "Location StartTrip return false");

            Analytics.track("startTrip", eventProperties);
            try {
                Bundle bundle = new Bundle();
                bundle.putString("cid", userId);
                bundle.putString("tripId", locationPrefs.getString("trip_id", ""));
                bundle.putString("time", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                        SmsConstants.dateTimeFormat));
                bundle.putString("eventMsg", "startLocUpdates returned false");
                MelrodexApplication.analytics.logEvent("startTrip", bundle);

            } catch (Exception e){

            }


            MelrodexUtils.appendLineToFile(logFile, "Location updates failed");
        }
        return status;
    }

    /**
     * Exceptions, for example from a disconnected client, are ignored so that stopTrip and
     * onDestroy carry on.
     */
    protected void stopLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }catch (Exception e){

        }
    }

    /**
     * Ends the trip in a fixed order: it clears memory and preferences, stops updates and the
     * logout receiver, writes the final log lines, then starts the log upload that finally stops
     * the service. After that it cancels the halt alert and the pending density check.
     */
    public void stopTrip() {

        snappedCount = 0;
        tripStarted = false;
        restarted = false;
        locations.clear();
        unsyncedLocations = new JSONArray();
        finalSnapInitiated = false;
        tripStartTime = 0;
        totalLocations = 0;
        densityAlertCount = 0;

        // Sets the stop flag back to true and blanks every trip key written by startTrip, so a
        // later onStartCommand does not resume this trip.
        SharedPreferences.Editor editor = locationPrefs.edit();
        editor.putBoolean("pref_key_is_trip_stop", true);
        editor.putString("pref_key_locations", "");
        editor.putInt("pref_key_distance", 0);
        editor.putLong("pref_key_duration", 0);
        editor.putLong("lastSyncTime", 0);
        editor.putInt("num_of_snapped_points", 0);
        editor.putString("snapped_locations", "");
        editor.putInt("totalLocsCount", totalLocations);
        editor.putInt("densityCheckPointer", 0);
        editor.putBoolean("stopReceivedByFrag", false);
        editor.putBoolean("stopSentToFrag", false);
        editor.putString("resp_data", "");
        editor.putString("resp_str", "");
        editor.putString("expense_type_id", "");

        editor.putInt("numberOfDensityAlertsThrown", densityAlertCount);
        editor.putString("pref_key_unsynced_locations", "");

        editor.commit();

        // Updates stop before the upload, so no new fixes arrive while the service is shutting
        // down.
        stopLocationUpdates();

        unregisterLogoutReceiver();
        try{
            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put("userId", userId);
            eventProperties.put("tripId", locationPrefs.getString("trip_id", ""));
            eventProperties.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                SmsConstants.dateTimeFormat));
            eventProperties.put("eventMsg", "All variables cleared");

            Analytics.track("stopTrip", eventProperties);
        }catch (Exception e){

        }

        MelrodexUtils.appendLineToFile(logFile, "Service stopTrip method called");
        AppLogger.getInstance(this).log("Service stopTrip method called", AppLogger.LogLevel.INFO, this);

        // The log lines above are written first so that they are included in the uploaded file.
        uploadLogFile();

        try {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Removes the halt alert (id 12); the foreground notification is handled by
            // uploadLogFile.
            notificationManager.cancel(12);


        } catch (Exception e) {

        }
        handler.removeCallbacks(densityCheckTask);
    }

    /**
     * Points confirmed so far plus those still pending; for example, 200 snapped and 37 pending
     * give 237.
     */
    public int getPointCount() {
        if (snappedCount > 0)
            return snappedCount + locations.size();
        else if (locations.size() > 0)
            return locations.size();
        else
            return 0;
    }

    /**
     * Returns the trip start timestamp stored under pref_key_duration, in epoch ms, or 0 when no
     * trip is running.
     */
    public long getTripDuration() {
        return locationPrefs.getLong("pref_key_duration", 0);
    }

    /**
     * Starts the final upload only when a network is available; after that, new fixes are
     * rejected. Without a network nothing is sent and the flag stays false, so the call can be
     * repeated.
     */
    public void initiateFinalSnap() {
        if (MelrodexUtils.isNetworkConnected(this)) {
            finalSnapInitiated = true;
            // A batch is marked final (true) only when it holds every remaining point; with more
            // than 100 points the first 100 go out as not final and onItemChanged chains the rest.
            // An empty list sends empty arrays as a final batch.
            if (locations.size() <= 100)
                new TripDistanceUploader(this, locationPrefs.getString("trip_id", ""), buildSnapPayload(), 160, true);
            else
                new TripDistanceUploader(this, locationPrefs.getString("trip_id", ""), buildSnapPayload(), 160, false);
        } else {
            // Only logged and tracked; no upload is queued for later.
            MelrodexUtils.appendLineToFile(logFile, "initiate final snap called but no internet");
            HashMap<String, String> eventProperties = new HashMap<>();
            eventProperties.put("userId", userId);
            eventProperties.put("tripId", locationPrefs.getString("trip_id", ""));
            eventProperties.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                    SmsConstants.dateTimeFormat));
            eventProperties.put("eventMsg", "initiate final snap called but no internet");
            Analytics.track("stopTrip", eventProperties);
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Handles only tag 160, the upload response. On status 200 it trims the confirmed batch and
     * chains the next one; on any other status the points stay pending and the final flag is
     * cleared.
     */
    @Override
    public void onItemChanged(Object object, int tag) {
        if (tag == 160) {
            // Cleared first so that either the chained send below or the next 100th fix can start
            // a new batch.
            snapInFlight = false;

            ApiResponse resp = (ApiResponse) object;
            if (locationPrefs == null)
                locationPrefs = getSharedPreferences("pref_location_service", MODE_PRIVATE);


            SharedPreferences.Editor editor = locationPrefs.edit();
            // Only status 200 counts as confirmation; the batch is trimmed only on this path.
            if (resp.getStatusCode() == 200) {
                try {
                    String response = resp.getResponseBody();
                    JSONObject respData = new JSONObject(response);
                    // A response with trip_distance is broadcast to the stop flow, and the body,
                    // the message and the fact that it was sent are also stored in preferences.
                    if (respData.has("trip_distance")) {
                        Intent i = new Intent("com.melrodex.android.employee.location.stop_trip");
                        i.putExtra("resp_data", resp.getResponseBody());
                        i.putExtra("resp_str", resp.getMessage());
                        i.putExtra("status", true);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                        MelrodexUtils.appendLineToFile(logFile, "sent Stop Trip Broadcast intent");
                        // Each of these edits is committed separately, so an exception between
                        // them can leave only some of the three keys written.
                        locationPrefs.edit().putBoolean("stopSentToFrag", true).commit();
                        locationPrefs.edit().putString("resp_data", resp.getResponseBody()).commit();
                        locationPrefs.edit().putString("resp_str", resp.getMessage()).commit();
                    }


                    // Always adds 100, whatever the size of the batch that was sent.
                    snappedCount = snappedCount + 100;
                    // Removing the head shifts every index, so the density window restarts at 0.
                    densityCheckPointer = 0;
                    locationPrefs.edit().putInt("densityCheckPointer", densityCheckPointer).apply();

                    // The size is captured before removal, so at most 100 points and never more
                    // than the list holds are removed from both lists together.
                    int count = locations.size();

                    // JSONArray.remove exists only from API 19; older devices rebuild the array
                    // from index 100 instead, so 130 entries keep entries 100 to 129.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        for (int s = 0; s < 100 && s < count; s++) {
                            locations.remove(0);
                            unsyncedLocations.remove(0);
                        }
                    } else {
                        for (int s = 0; s < 100 && s < count; s++) {
                            locations.remove(0);
                        }
                        // This path copies from index 100 regardless of how many points were
                        // removed from locations above.
                        int len = unsyncedLocations.length();
                        JSONArray newUnsyncedLocations = new JSONArray();

                        for (int s = 100; s < len; s++)
                            newUnsyncedLocations.put(unsyncedLocations.getJSONObject(s));
                        unsyncedLocations = newUnsyncedLocations;
                    }

                    try{
                        HashMap eventProperties = new HashMap();
                        eventProperties.put("cid", userId);
                        eventProperties.put("tripId", locationPrefs.getString("trip_id", ""));
                        eventProperties.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        eventProperties.put("countOfLocsSent", "" + snappedCount);

                        Analytics.track("LocationsSent", eventProperties);
                        Bundle bundle = new Bundle();
                        bundle.putString("cid", userId);
                        bundle.putString("tripId", locationPrefs.getString("trip_id", ""));
                        bundle.putString("time", MelrodexUtils.formatMillis(System.currentTimeMillis(),
                                SmsConstants.dateTimeFormat));
                        bundle.putString("countOfLocsSent", "" + snappedCount);

                        MelrodexApplication.analytics.logEvent("LocationsSent", bundle);
                    }catch (Exception e){}

                    // These values are what a restart reads back, so they are committed together
                    // after the trim.
                    editor.putInt("num_of_snapped_points", snappedCount);
                    editor.putString("pref_key_unsynced_locations", unsyncedLocations.toString());
                    // lastSyncTime starts the three-minute window that checkDensity waits for.
                    editor.putLong("lastSyncTime", System.currentTimeMillis());
                    editor.commit();
                    MelrodexUtils.appendLineToFile(logFile, "setResultData:" + respData.toString() +
                            ",numSnappedLoc:" + snappedCount + ",locations:" + totalLocations);
                    AppLogger.getInstance(this).log("setResultData:" + respData.toString() +
                            ",numSnappedLoc:" + snappedCount + ",locations:" + totalLocations, AppLogger.LogLevel.INFO, this);
                    // In final mode any remaining points are sent, and the last batch is marked
                    // final. Example: 230 points at the final start go out as 100 (not final); the
                    // response leaves 130, so 100 more go out (not final); that leaves 30, sent as
                    // final. After the final response nothing remains to send.
                    if (finalSnapInitiated) {
                        int remainingLocations = locations.size();
                        if (remainingLocations > 0 && MelrodexUtils.isNetworkConnected(this)) {
                            if (remainingLocations <= 100)
                                new TripDistanceUploader(this, locationPrefs.getString("trip_id", ""), buildSnapPayload(), 160, true);
                            else {
                                new TripDistanceUploader(this, locationPrefs.getString("trip_id", ""), buildSnapPayload(), 160, false);
                            }
                        }
                    } else {
                        // In normal mode another batch goes out only when a full 100 are waiting;
                        // with 60 left, the next send happens when onLocationChanged brings the
                        // size back to 100.
                        int remainingLocations = locations.size();
                        if (remainingLocations >= 100 && MelrodexUtils.isNetworkConnected(this)) {
                            snapInFlight = true;
                            new TripDistanceUploader(this, locationPrefs.getString("trip_id", ""), buildSnapPayload(), 160, false);
                        }
                    }
                } catch (Exception e) {

                    // Any exception in the success path, such as a body that is not JSON, shows
                    // the message and the error and asks listeners to dismiss their progress
                    // dialog.
                    Toast.makeText(this, resp.getMessage(), Toast.LENGTH_LONG).show();
                    Intent d = new Intent("in.melrodex.location.dialog.dismiss");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(d);
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();

                }

            } else {
                // A non-200 response leaves every point pending, so a later 100th fix or a new
                // initiateFinalSnap sends the batch again.
                MelrodexUtils.appendLineToFile(logFile, "Network error:" + resp.getMessage());
                AppLogger.getInstance(this).log("Network error:" + resp.getMessage(), AppLogger.LogLevel.ERROR, this);
                // Clearing the flag lets onLocationChanged accept fixes again and lets
                // initiateFinalSnap be called again.
                finalSnapInitiated = false;
                Toast.makeText(this, resp.getMessage(), Toast.LENGTH_LONG).show();
                Intent d = new Intent("in.melrodex.location.dialog.dismiss");
                LocalBroadcastManager.getInstance(this).sendBroadcast(d);

            }

        }
    }

}
