package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The flight preferences of a trip: the admin books the flight of a new request's trip
 * from its form, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingPreferenceJobTest extends TravelFlows {

    /**
     * Two requests from the Travel list, each trip's flight booked on the travel app's own search:
     * on A, Save with no option ticked is refused, then IndiGo is saved; on B, Air India. Each choice
     * shows again when looked at from the trip form, stays after Back, is sent with the trip and is
     * what the approver's workflow of that request shows.
     */
    @Test
    public void eachRequestKeepsItsOwnFlightChoice() throws Exception {
        DashBoardActivity home = adminHome();
        TRFsNewActivity list = travelList(home);
        CreateTRActivity trip = tripForm(list, "Delhi buyer meet");
        SavePreferenceActivity booking = searchedFlights(trip, "FPREF-101");
        assertTrue(texts(booking).containsAll(java.util.Arrays.asList("IndiGo", "Air India", "₹ 5400", "₹ 5650", "*Lowest fare now: ₹ 5650")));
        LinearLayout options = booking.findViewById(R.id.ll_onwards);
        options.getChildAt(0).performClick(); // the first, ticked at first, unticked
        booking.findViewById(R.id.save_preference).performClick();
        assertEquals("Please select preference to be saved.", lastMessage());
        assertFalse(booking.isFinishing());
        options.getChildAt(0).performClick();
        String a = saveAndSubmit(trip, booking, 0);

        trip = tripForm(list, "Delhi plant visit");
        booking = searchedFlights(trip, "FPREF-102");
        options = booking.findViewById(R.id.ll_onwards);
        options.getChildAt(0).performClick();
        options.getChildAt(1).performClick();
        String b = saveAndSubmit(trip, booking, 1);

        assertTrue(tripsOf(a).contains("FPREF-101") && !tripsOf(a).contains("FPREF-102"));
        assertTrue(tripsOf(b).contains("FPREF-102") && !tripsOf(b).contains("FPREF-101"));
        assertTicked(approversFlight(home, a), 0);
        assertTicked(approversFlight(home, b), 1);
    }

    /** Book Flight, then Back without saving: the button still offers a booking and the trip is saved with no flight. */
    @Test
    public void aSearchLeftUnsavedBooksNoFlight() throws Exception {
        CreateTRActivity trip = tripForm(travelList(adminHome()), "Client visit");
        trip.findViewById(R.id.button_book_flight).performClick();
        SavePreferenceActivity booking = next(trip);
        Idle.until(() -> booking.findViewById(R.id.add_preference).isShown());
        booking.onBackPressed();
        back(trip, booking);
        assertEquals("Book Flight", String.valueOf(((TextView) trip.findViewById(R.id.button_book_flight)).getText()));
        saveTrip(trip);
        assertFalse(tripsOf(request.trf.getTrfId()).contains("\"tec_id\":\"106\""));
        assertTrue(tripsOf(request.trf.getTrfId()).contains("18500"));
    }

    /** The kept flight sells out after its price was shown: the server refuses and nothing is saved. */
    @Test
    public void aSoldOutFlightIsNotSaved() throws Exception {
        CreateTRActivity trip = tripForm(travelList(adminHome()), "Client visit");
        SavePreferenceActivity booking = searchedFlights(trip, "FPREF-100");
        JSONObject preference = server.store().find("flight_preferences", "pref_id", "FPREF-100");
        preference.getJSONArray("fpref_details").getJSONObject(0).getJSONObject("fpref_detail").getJSONArray("flights").getJSONObject(0).put("seats_left", 0);
        booking.findViewById(R.id.save_preference).performClick();
        Idle.until(() -> texts(shownDialog().getWindow().getDecorView()).contains("The selected flight is no longer available"));
        assertFalse(booking.isFinishing());
        assertFalse(preference.toString().contains("\"is_selected\":true"));
    }

    private TravelRequestsActivity request;

    /** The home of the admin (Asha) once she has chosen the admin role on its drawer. */
    private static DashBoardActivity adminHome() {
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        SignIn.opened(home, UPIMarketingBanner.class).findViewById(R.id.btn_skip).performClick(); // the UPI offer, skipped
        home.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        Idle.until(() -> texts(laidOut(home.findViewById(R.id.recycler_employee_home))).contains("Travel"));
        return home;
    }

    /** The admin home's Travel list. */
    private static TRFsNewActivity travelList(DashBoardActivity home) {
        tapCard(home, "Travel");
        return next(home);
    }

    /** The trip form of a new request, made from the Travel list's Add: the organisation's trip form has a flight booking field. */
    private CreateTRActivity tripForm(TRFsNewActivity list, String name) {
        SignIn.tapMenu(list, R.id.action_add);
        CreateTRFNew form = next(list);
        Idle.until(() -> form.findViewById(R.id.button_add_more_item) != null);
        type(form, R.id.edit_name, name);
        type(form, R.id.edit_desc, "Meet Acme in New Delhi");
        form.findViewById(R.id.button_next).performClick();
        request = next(form);
        Idle.until(() -> name.equals(request.trf.getTrfName()));
        request.findViewById(R.id.button_add_trip).performClick();
        CreateTRActivity trip = next(request);
        Idle.until(() -> trip.findViewById(R.id.button_book_flight) != null && trip.findViewById(105) != null
                && "INR".equals(String.valueOf(((TextView) trip.findViewById(R.id.edit_currency)).getText())));
        return trip;
    }

    /** Book Flight, then Add: the travel app (not on this device) hands back the id of its saved search. */
    private static SavePreferenceActivity searchedFlights(CreateTRActivity trip, String searchId) {
        trip.findViewById(R.id.button_book_flight).performClick();
        SavePreferenceActivity booking = next(trip);
        Idle.until(() -> booking.findViewById(R.id.add_preference).isShown());
        booking.findViewById(R.id.add_preference).performClick();
        Intent search = shadowOf(booking).getNextStartedActivity();
        assertTrue(search.getStringExtra("data").contains("\"adult\":1"));
        shadowOf(booking).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("id", searchId));
        LinearLayout cards = booking.findViewById(R.id.ll_onwards);
        Idle.until(() -> cards.getChildCount() == 2 && booking.fareFetched);
        return booking;
    }

    /**
     * Saves the ticked option, looks at it again from the trip form (VIEW FLIGHT PREFERENCES) and goes
     * Back; then saves the trip and submits the request; gives the request's id.
     */
    private String saveAndSubmit(CreateTRActivity trip, SavePreferenceActivity booking, int ticked) throws Exception {
        booking.findViewById(R.id.save_preference).performClick();
        back(trip, booking);
        assertEquals("Flight preference saved", lastMessage());
        TextView bookButton = trip.findViewById(R.id.button_book_flight);
        assertEquals("VIEW FLIGHT PREFERENCES", String.valueOf(bookButton.getText()));
        bookButton.performClick();
        SavePreferenceActivity saved = next(trip);
        assertTicked(saved, ticked);
        saved.onBackPressed();
        back(trip, saved);
        assertEquals("VIEW FLIGHT PREFERENCES", String.valueOf(bookButton.getText()));
        saveTrip(trip);
        submit(request);
        Idle.until(request::isFinishing);
        assertEquals("Pending approval", server.store().find("trfs", "trf_id", request.trf.getTrfId()).getString("status"));
        return request.trf.getTrfId();
    }

    /** Fills the trip, estimated at 18500, and saves it to its request. */
    private void saveTrip(CreateTRActivity trip) {
        fillTrip(trip);
        type(trip, R.id.edit_amount, "18500");
        trip.findViewById(R.id.button_save).performClick();
        back(request, trip);
        Idle.until(() -> request.trf.getTrs() != null && request.trf.getTrs().size() == 1);
    }

    /** The trips of a request as the stand-in keeps them. */
    private String tripsOf(String trfId) throws Exception {
        return server.store().find("trfs", "trf_id", trfId).getJSONArray("travel_requests").toString();
    }

    /** The approver (Asha herself) opens the request from a fresh Travel list, and its trip's Flight row. */
    private static SavePreferenceActivity approversFlight(DashBoardActivity home, String trfId) {
        TRFNEWGENERICWORKFLOWActivity flow = openListed(travelList(home), trfId);
        RecyclerView trips = flow.findViewById(R.id.recycler_trips);
        Idle.until(() -> laidOut(trips).getChildCount() > 0 && trips.findViewById(R.id.text_pref) != null);
        trips.findViewById(R.id.text_pref).performClick();
        return next(flow);
    }

    /** The screen lists the two options with only the one at {@code index} ticked. */
    private static void assertTicked(SavePreferenceActivity screen, int index) {
        LinearLayout cards = screen.findViewById(R.id.ll_onwards);
        Idle.until(() -> cards.getChildCount() == 2 && screen.fareFetched);
        for (int i = 0; i < 2; i++) assertEquals(i == index, ((CheckBox) cards.getChildAt(i).findViewById(R.id.image_check)).isChecked());
    }
}
