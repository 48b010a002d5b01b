/*
 * Submits an SMS-derived expense in the background and first tries to attach the user's city.
 * onStartCommand stores the request in fields and connects a location client. Once connected, a
 * worker thread finds a location, reverse-geocodes it to a city name and searches the server's
 * city list. Success or failure of the location, geocoding and city steps all lead to
 * submitExpense. onItemChanged handles the add result: it reports the outcome, marks the SMS as
 * filed on success and stops the service.
 */
package com.melrodex.services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.models.CityModel;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CommonUtils;

import app.constants.SmsConstants;
import api.parser.TransactionParser;
import app.provider.BankSmsDao;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.category.TransactionHolder;
import app.network.ApiGetRequest;
import app.network.VolleySingleton;
import app.request.AddExpenseNetwork;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddExpenseService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ItemChangeListener, Response.Listener, Response.ErrorListener {

    /**
     * Request state shared by the callbacks below; onStartCommand sets it, and each new start
     * overwrites it.
     */
    TransactionModelNew transaction;
    String[] extraFields;
    String cityName;
    String userId;
    SMSParseDataModel smsModel;
    Intent intent;
    /**
     * -1 means there is no notification to cancel.
     */
    int notifId = -1;

    /**
     * Built in onCreate with the location API; connecting it leads to onConnected or
     * onConnectionFailed.
     */
    GoogleApiClient apiClient;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);

        apiClient = builder.build();
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }

    /**
     * The ref_id joins user id, bank name and SMS time, so "U1", "BANK" and time 123 give
     * "U1_BANK_123". onItemChanged acts only on flag 39, the value passed here.
     */
    private void submitExpense() {

        String ref_id = userId + "_" + smsModel.getBankName() + "_" + smsModel.getTime();
        new AddExpenseNetwork(this, transaction, extraFields, 39, "sms", ref_id);
    }


    /**
     * The service implements Volley's listener interfaces: onResponse handles a reply and
     * onErrorResponse submits the expense without a city.
     */
    private void searchCity(String query) {
        HashMap<String, String> params = new HashMap<>();
        params.put("query", query);
        VolleySingleton.getInstance(this).addToRequestQueue(new ApiGetRequest(this, SmsConstants.apiBaseUrl + "organisation/v1/citytypeahead/", params, ((MelrodexApplication) getApplication()).getRequestHeaders()));
    }

    /**
     * Runs on a new thread because geocoding blocks on network I/O.
     */
    private void fetchCurrentLocation() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // A location passed in the start intent takes priority over the device's last
                // known location.
                Location currentLocation = intent
                        .getParcelableExtra(SmsConstants.startLocationKey);

                if (currentLocation == null) {

                    // Without fine or coarse location permission, the expense is sent with no
                    // city.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(AddExpenseService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(AddExpenseService.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        submitExpense();
                        return;
                    }
                    currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                }
                if (currentLocation == null) {
                    submitExpense();
                } else {
                    StringBuilder sb = new StringBuilder();
                    Geocoder g = new Geocoder(AddExpenseService.this);

                    List<Address> addresses = null;
                    int i = 0;

                    // Tries up to five times while the geocoder returns null; an IOException stops
                    // the retries and the address is treated as unavailable.
                    while (addresses == null && i < 5) {
                        try {
                            addresses = g.getFromLocation(
                                    currentLocation.getLatitude(),
                                    currentLocation.getLongitude(), 2);
                            i++;
                        } catch (IOException e) {
                            break;
                        }
                    }
                    if (addresses != null && addresses.size() > 0) {

                        Address returnedAddress = addresses.get(0);

                        // Prefers the sub-admin area and falls back to the locality when it is
                        // missing or empty; the locality may itself be null, which onCityResolved
                        // handles.
                        if (addresses.get(0).getSubAdminArea() == null || addresses
                                .get(0).getSubAdminArea()
                                .isEmpty()) {
                            onCityResolved(currentLocation,
                                    addresses.get(0).getLocality());
                        } else {
                            onCityResolved(currentLocation,
                                    addresses.get(0).getSubAdminArea());
                        }
                    } else {
                        sb.append("Couldn't fetch current address");
                        submitExpense();
                    }

                }
            }
        });

        thread.start();
    }

    /**
     * Keeps the name for matching in onResponse; a null city skips the search.
     */
    private void onCityResolved(Location location, String city) {
        cityName = city;
        if (city == null) {
            submitExpense();
            return;
        }
        searchCity(city);
    }

    @Override
    public void onConnected(Bundle arg0) {
        fetchCurrentLocation();
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult arg0) {
        // Without a location connection there is no city, so the expense is submitted without one.
        submitExpense();
    }

    @Override
    public void onConnectionSuspended(int arg0) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed city search does not block the expense.
        submitExpense();
    }

    @Override
    public void onItemChanged(Object item, int flag) {

        // Only flag 39 is handled. stopSelf follows the empty catch, so the service stops even
        // when handling throws.
        if (flag == 39) {
            try {
                String message = "";
                TransactionHolder holder = (TransactionHolder) item;
                ApiResponse res = holder.getResult();
                message = (res != null) ? res.getMessage() : message;



                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

                TransactionModelNew transaction = null;
                // A missing response, a non-200 status or a body that does not parse into a
                // transaction counts as failure.
                if (res != null && res.getResponseBody() != null) {
                    transaction = TransactionParser.parseTransactionString(res.getResponseBody());
                }
                if (res == null || res.getStatusCode() != 200 || transaction == null) {
                    Toast toast = (res != null) ? Toast.makeText(this, res.getMessage(), Toast.LENGTH_LONG) : Toast.makeText(this, "Failed to add expense. Please check default values saved.", Toast.LENGTH_SHORT);
                    toast.show();


                    // When what is 1, arg1 0 means the saved currency was not found and arg2 0
                    // means the saved wallet was not found; both toasts can show.
                    Handler h = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {

                            if (msg.what == 1) {

                                if (msg.arg1 == 0) {

                                    Toast.makeText(AddExpenseService.this, "Please set default currency again. The currency was not found in our server.", Toast.LENGTH_LONG).show();
                                }
                                if (msg.arg2 == 0) {
                                    Toast.makeText(AddExpenseService.this, "Please set default wallet again. The wallet was not found in our server.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    };
                    // Checks the submitted transaction held in the field, not the local parse
                    // result, which may be null here.
                    CommonUtils.checkCurrencyAndWallet(this.transaction, this, h);
                } else {
                    // Tells in-app listeners which SMS produced which expense id, then clears the
                    // notification and records the SMS as filed under the new transaction id.
                    SMSParseDataModel smsModel = intent.getParcelableExtra("model");

                    Intent expenseAddedIntent = new Intent();
                    expenseAddedIntent.setAction("com.melrodex.v2.action.expense_added");
                    expenseAddedIntent.putExtra("model", smsModel);
                    expenseAddedIntent.putExtra("expId", transaction.getTxn_id());
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(expenseAddedIntent);

                    Toast toast = Toast.makeText(this, res.getMessage(), Toast.LENGTH_LONG);
                    toast.show();
                    if(notifId!=-1){
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(notifId);
                    }

                    BankSmsDao smsDao = new BankSmsDao(this);
                    smsDao.markFiled(smsModel.getId(), transaction.getTxn_id());
                }
            } catch (Exception e) {

            }
            this.stopSelf();
        }

    }

    @Override
    public void onResponse(Object response) {

        try {

            JSONObject res = new JSONObject(response.toString());

            ArrayList<CityModel> cityList = new ArrayList<>();
            JSONArray array = res.getJSONArray("res_data");

            boolean cityFound = false;
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject object = array.getJSONObject(i);
                    CityModel model = new CityModel();
                    model.setCityId(object.getString("id"));
                    model.setCityName(object.getString("name"));
                    model.setValue(object.toString());
                    cityList.add(model);
                    if (model.getCityName().equalsIgnoreCase(cityName)) {

                        cityFound = true;
                        transaction.setCity(model.getValue());
                    }
                } catch (JSONException e) {

                }
            }

            // Retry with the first word of the city name before submitting without a city
            if (!cityFound) {
                // Retries once with the first word, so a miss on "North Hill" searches "North". A
                // one-word name that misses submits without a city, so there are at most two
                // searches.
                if (cityName.contains(" ")) {
                    cityName = cityName.split(" ")[0];
                    searchCity(cityName);
                } else {
                    this.submitExpense();
                }
            } else {
                this.submitExpense();
            }

        } catch (JSONException e) {
            // A reply without a res_data array still submits the expense.
            this.submitExpense();
        }

    }

    /**
     * Copies the SMS values over the saved transaction: the timestamp, the amount (trimmed, commas
     * removed) into both amount fields, and the raw SMS date. The description is always set to
     * "Auto Expense".
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        this.intent = intent;
        transaction = intent.getParcelableExtra("transaction");
        SharedPreferences prefs = this.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        userId = prefs.getString("melrodex_id", "");

        notifId = intent.getIntExtra("notif_id", -1);
        smsModel = intent.getParcelableExtra("model");
        transaction.setTimestamp(String.valueOf(smsModel.getTime()));
        transaction.setCurrency_amount(smsModel.getAmount().trim().replace(",", ""));

        transaction.setAmount(smsModel.getAmount().trim().replace(",", ""));
        transaction.setTxn_date(smsModel.getDate());
        transaction.setDescription("Auto Expense");


        // A payee of "nil", in any case, is replaced.
        if (transaction.getPayee_merchant().equalsIgnoreCase("nil")) {
            transaction.setPayee_merchant("Auto Expense");
        }

        // Without this extra, extraFields keeps its previous value, which is null on the first
        // start.
        if (intent.hasExtra("ef")) {
            extraFields = intent.getStringArrayExtra("ef");
        }

        // An already connected client will not call onConnected again, so the location step is
        // started directly.
        if (!apiClient.isConnected())
            apiClient.connect();
        else
            fetchCurrentLocation();

        // The system does not restart the service with a null intent after killing it; the code
        // above dereferences the intent.
        return START_NOT_STICKY;
    }

}
