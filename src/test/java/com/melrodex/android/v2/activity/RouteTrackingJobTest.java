package com.melrodex.android.v2.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import com.melrodex.android.v2.DraftTest;
import com.melrodex.android.v2.ExpenseListTest;
import com.melrodex.android.v2.SplitMergeTest;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.Screens;
import com.melrodex.models.WaypointModel;
import com.melrodex.services.LocationService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route tracking job from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RouteTrackingJobTest extends TravelFlows {

    /**
     * A car mileage expense tracked by GPS: the trip starts on the server, LocationService takes
     * the fixes (one too inaccurate, dropped), the stop uploads them, and the trip's first and last
     * points fill the expense's merchant and description as the type's mileage config maps them.
     */
    @Test
    public void aCarTripIsTrackedByGpsAndItsRouteFillsTheExpense() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // the system's part: the service that the map binds to
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(new Intent(app, LocationService.class)));

        DashBoardActivity home = Screens.home();
        home.getWindow().getDecorView().findViewWithTag("Add Expense").performClick();
        AddExpenseActivity form = Screens.next(home, AddExpenseActivity.class);
        Idle.until(() -> "Cash expense".equals(((TextView) form.findViewById(R.id.edit_expense_type)).getText().toString()));
        form.findViewById(R.id.edit_expense_type).performClick();
        Screens.answer(form, AASelectParcelableItemActivity.class, picker -> Screens.tapRow(picker.findViewById(R.id.rv_items), 0)); // the organisation's Car mileage, first by name
        Idle.until(() -> form.findViewById(R.id.radio_group_mileage).isShown());
        form.findViewById(R.id.radio_gps).performClick();
        Idle.until(() -> form.findViewById(R.id.button_start) != null && form.findViewById(R.id.button_start).isClickable());
        form.findViewById(R.id.button_start).performClick();
        Idle.until(() -> texts(form).contains("Stop trip"));

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        double[][] route = {{12.9716, 77.5946}, {12.9760, 77.5990}, {12.9800, 77.6050}, {12.9850, 77.6100}};
        for (int i = 0; i < route.length; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(route[i][0]);
            fix.setLongitude(route[i][1]);
            fix.setAccuracy(i == 2 ? 150 : 10);
            fix.setTime(System.currentTimeMillis() + i * 10_000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 10_000_000_000L);
            shadowOf(locations).simulateLocation(fix);
            Idle.until(() -> true);
        }
        form.findViewById(R.id.button_stop).performClick();
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> !form.findViewById(R.id.fl_map).isShown());

        JSONObject trip = server.store().list("mileage_trips").getJSONObject(0);
        assertEquals(3, trip.getJSONArray("points").length());
        assertEquals("2.24", trip.getString("trip_distance"));
        assertTrue(texts(form).containsAll(java.util.Arrays.asList("12.9716,77.5946", "12.985,77.61")));
    }
    /**
     * A self mileage expense (the organisation's type): choosing its type opens the waypoint screen, two
     * stops are found by the place search (the first also saved as a favourite, once named: unnamed it is
     * refused; the search lists it from then on), Done
     * hands the trip back, and the form shows its first and last stops as the type's config maps
     * them; the home no longer shows a trip in progress.
     */
    @Test
    public void aSelfMileageTripOfTwoStopsFillsTheExpense() throws Exception {
        AddExpenseActivity form = selfMileageForm(Screens.home());
        Screens.answer(form, SelfAutoMileageActivity.class, stops -> {
            shadowOf(stops).clickMenuItem(2);
            Screens.answer(stops, LocationSuggestionsActivity.class, search -> {
                RecyclerView found = search(search, "koramangala");
                laidOut(found).getChildAt(0).findViewById(R.id.iv_fav).performClick();
                search.findViewById(R.id.btn_done).performClick();
                assertEquals("Please enter a name", lastMessage());
                type(search, R.id.et_name, "Office");
                search.findViewById(R.id.btn_done).performClick();
                Idle.until(() -> texts(laidOut(search.findViewById(R.id.rv_fav_list))).contains("Office"));
                laidOut(found).getChildAt(0).performClick();
            });
            Idle.until(() -> texts(stops).toString().contains("1. Head office, 80 Feet Road, Koramangala"));
            shadowOf(stops).clickMenuItem(2);
            Screens.answer(stops, LocationSuggestionsActivity.class, search -> {
                Idle.until(() -> texts(laidOut(search.findViewById(R.id.rv_fav_list))).contains("Office"));
                laidOut(search(search, "indiranagar")).getChildAt(0).performClick();
            });
            Idle.until(() -> texts(stops).toString().contains("2. Client site"));
            shadowOf(stops).clickMenuItem(3);
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Idle.until(() -> texts(form).containsAll(java.util.Arrays.asList("Head office, 80 Feet Road, Koramangala", "Client site, 100 Feet Road, Indiranagar")));
        assertEquals("[]", RuntimeEnvironment.getApplication().getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE).getString("pref_key_waypoints", "[]"));
    }

    /**
     * A logged trip is picked again from the waypoint screen's "Trip logs": the list shows it by its
     * first and last stops, and its detail puts a marker on each stop and fits the map's camera to them.
     */
    @Test
    public void aLoggedTripShowsItsRouteOnTheMap() throws Exception {
        DashBoardActivity home = Screens.home();
        Screens.answer(selfMileageForm(home), SelfAutoMileageActivity.class, RouteTrackingJobTest::addTwoStopsAndFinish);
        Screens.answer(selfMileageForm(home), SelfAutoMileageActivity.class, stops -> {
            shadowOf(stops).clickMenuItem(1);
            Screens.answer(stops, RouteTrackerTripLogsActivity.class, logs -> {
                RecyclerView trips = laidOut(logs.findViewById(R.id.recycler_view_trips));
                assertEquals(1, trips.getAdapter().getItemCount());
                assertTrue(texts(trips).containsAll(java.util.Arrays.asList("Office, MG Road", "Client site, Indiranagar")));
                Screens.tapRow(trips, 0);
                Screens.answer(logs, RouteTrackerTripDetailActivity.class, detail -> {
                    Idle.until(() -> detail.markers.size() == 2);
                    assertEquals(java.util.Arrays.asList(1, 2), java.util.Arrays.asList(detail.markers.get(0).getTag(), detail.markers.get(1).getTag()));
                    LatLng centre = detail.map.getCameraPosition().target;
                    assertEquals((12.9716 + 12.9784) / 2, centre.latitude, 0.01);
                    assertEquals((77.5946 + 77.6408) / 2, centre.longitude, 0.01);
                });
            });
        });
    }

    /**
     * A saved self mileage expense's route is edited from the expense (Edit, its route button, the
     * bills kept): refused while a new trip is under way; once that trip is done, the waypoint
     * screen opens with the saved trip's two stops, a third stop lengthens the trip (and is not taken
     * for a new trip under way), and the expense
     * now ends at it, its last stop the route's one destination; the trip's distance is stored with the expense, the
     * edited route's replacing the first.
     */
    @Test
    public void aSavedSelfMileageTripGetsAThirdStop() throws Exception {
        DashBoardActivity home = Screens.home();
        AddExpenseActivity form = selfMileageForm(home);
        SelfAutoMileageActivity saved = Screens.answer(form, SelfAutoMileageActivity.class, RouteTrackingJobTest::addTwoStopsAndFinish);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Idle.until(() -> texts(form).contains("Client site, Indiranagar"));
        type(form, R.id.edit_amount, "180");
        ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
        shadowOf(form).clickMenuItem(R.id.action_done);
        Idle.until(form::isFinishing);
        JSONObject stored = server.store().list("expenses").getJSONObject(server.store().list("expenses").length() - 1);
        String before = new JSONObject(shadowOf(saved).getResultIntent().getStringExtra("values")).getString("trip_distance");
        assertEquals(before, distance(stored));
        Screens.answer(selfMileageForm(home), SelfAutoMileageActivity.class, stops -> addStop(stops, "Depot, Hebbal", "13.0358,77.5970"));

        TransactionsNewActivity screen = SplitMergeTest.pending(home, 1);
        Screens.tapRow(ExpenseListTest.list(screen, "mobile_employee_expenses_pending").getView().findViewById(R.id.recycler_expenses), 0);
        ExpenseActivity expense = Screens.next(screen, ExpenseActivity.class);
        Screens.waitFor(() -> texts(expense).containsAll(java.util.Arrays.asList("Client site, Indiranagar", before))); // the saved distance filled in
        shadowOf(expense).clickMenuItem(R.id.action_edit);
        expense.findViewById(R.id.btn_edit_location).performClick();
        assertEquals("Another Route tracker in progress. Please try editing after it's finished.", lastMessage());
        while (shadowOf(home).getNextStartedActivityForResult() != null) ; // the screens opened on the way
        Screens.answer(selfMileageForm(home), SelfAutoMileageActivity.class, stops -> {
            addStop(stops, "Office, MG Road", "12.9716,77.5946");
            shadowOf(stops).clickMenuItem(3);
        });
        expense.findViewById(R.id.btn_edit_location).performClick();
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DraftTest.awaitOpened(expense, SelfAutoMileageActivity.class);
        SelfAutoMileageActivity edited = Screens.answer(expense, SelfAutoMileageActivity.class, stops -> {
            assertTrue(texts(stops).toString(), texts(stops).contains("1. Office, MG Road\n2. Client site, Indiranagar\n"));
            addStop(stops, "Customer, Whitefield", "12.9698,77.7500");
            assertEquals("[]", stops.getSharedPreferences("pref_self_auto_mileage", Context.MODE_PRIVATE).getString("pref_key_waypoints", "[]")); // no new trip under way
            shadowOf(stops).clickMenuItem(3);
        });
        String after = new JSONObject(shadowOf(edited).getResultIntent().getStringExtra("values")).getString("trip_distance");
        assertTrue(before + " then " + after, Double.parseDouble(after) > Double.parseDouble(before) + 10);
        Screens.waitFor(() -> texts(expense).contains("Customer, Whitefield"));
        JSONArray route = new JSONObject(shadowOf(edited).getResultIntent().getStringExtra("metaData")).getJSONArray("location_info");
        assertEquals("[0,0,1]", "[" + route.getJSONObject(0).getInt("isDestination") + "," + route.getJSONObject(1).getInt("isDestination") + "," + route.getJSONObject(2).getInt("isDestination") + "]");
        // the type's config puts the trip's distance in its Distance field, kept with the expense
        assertEquals(after, ((TextView) expense.findViewById(R.id.ll_ef_txn).findViewById(R.id.edit_number)).getText().toString());
        shadowOf(expense).clickMenuItem(R.id.action_done);
        Screens.waitFor(expense::isFinishing);
        assertEquals(after, distance(stored));
    }

    /** The expense's Distance (km) field (114), as the server keeps it. */
    private static String distance(JSONObject expense) throws Exception {
        return new JSONObject(expense.getString("extra_field")).getJSONObject("extra_fields").getJSONObject(expense.getString("txn_id")).getJSONObject("114").getString("field_value");
    }

    private AddExpenseActivity selfMileageForm(DashBoardActivity home) throws Exception {
        home.getWindow().getDecorView().findViewWithTag("Add Expense").performClick();
        AddExpenseActivity form = Screens.next(home, AddExpenseActivity.class);
        Idle.until(() -> "Cash expense".equals(((TextView) form.findViewById(R.id.edit_expense_type)).getText().toString()));
        form.findViewById(R.id.edit_expense_type).performClick();
        Screens.answer(form, AASelectParcelableItemActivity.class, picker -> Screens.tapRow(picker.findViewById(R.id.rv_items), 2)); // by name: Car mileage, Cash expense, Self mileage, Travel card
        Idle.until(() -> shadowOf(form).peekNextStartedActivityForResult() != null
                && SelfAutoMileageActivity.class.getName().equals(shadowOf(form).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        return form;
    }

    /** The place search's answers to {@code text}, once it has one. */
    private static RecyclerView search(LocationSuggestionsActivity search, String text) {
        type(search, R.id.et_selected_location, text);
        RecyclerView found = search.findViewById(R.id.rv_location_suggestions);
        Screens.waitFor(() -> found.getAdapter().getItemCount() == 1);
        return found;
    }

    /** Adds two stops as the place search answers them, then Done. */
    private static void addTwoStopsAndFinish(SelfAutoMileageActivity stops) {
        addStop(stops, "Office, MG Road", "12.9716,77.5946");
        addStop(stops, "Client site, Indiranagar", "12.9784,77.6408");
        shadowOf(stops).clickMenuItem(3);
        assertTrue(stops.isFinishing());
    }

    /** Add stop, and the place search answers the place at those coordinates. */
    private static void addStop(SelfAutoMileageActivity stops, String address, String latLong) {
        shadowOf(stops).clickMenuItem(2);
        WaypointModel stop = new WaypointModel();
        stop.setAddress(address);
        stop.setLatLongString(latLong);
        shadowOf(stops).receiveResult(shadowOf(stops).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", stop));
    }
}
