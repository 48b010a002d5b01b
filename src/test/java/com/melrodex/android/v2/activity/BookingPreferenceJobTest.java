package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The flight preferences of a trip (issues 7 and 28): the admin books the flight of a new request's trip
 * from its form, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingPreferenceJobTest extends TravelFlows {

    /**
     * Book Flight on the trip form, the travel app's search hands back its preference id; Save with
     * no option ticked is refused, the second option is kept and saved; the form then shows that
     * choice again, and the request with the trip is submitted.
     */
    @Test
    public void anAdminKeepsAFlightPreferenceForATrip() throws Exception {
        CreateTRActivity trip = tripForm();
        SavePreferenceActivity booking = searchedFlights(trip);
        assertTrue(texts(booking).containsAll(java.util.Arrays.asList("IndiGo", "Air India", "₹ 5400", "₹ 5650", "*Lowest fare now: ₹ 5650")));
        LinearLayout options = booking.findViewById(R.id.ll_onwards);
        options.getChildAt(0).performClick(); // the first, ticked at first, unticked
        booking.findViewById(R.id.save_preference).performClick();
        assertEquals("Please select preference to be saved.", lastMessage());
        assertFalse(booking.isFinishing());
        options.getChildAt(1).performClick();
        booking.findViewById(R.id.save_preference).performClick();
        back(trip, booking);
        assertEquals("Flight preference saved", lastMessage());
        TextView bookButton = trip.findViewById(R.id.button_book_flight);
        assertEquals("VIEW FLIGHT PREFERENCES", String.valueOf(bookButton.getText()));
        JSONArray kept = server.store().find("p3_flight_preferences", "pref_id", "FPREF-100").getJSONArray("fpref_details");
        assertFalse(kept.getJSONObject(0).getBoolean("is_selected"));
        assertTrue(kept.getJSONObject(1).getBoolean("is_selected"));

        bookButton.performClick();
        SavePreferenceActivity saved = next(trip);
        LinearLayout cards = saved.findViewById(R.id.ll_onwards);
        Idle.until(() -> cards.getChildCount() == 2 && saved.fareFetched);
        assertFalse(((CheckBox) cards.getChildAt(0).findViewById(R.id.image_check)).isChecked());
        assertTrue(((CheckBox) cards.getChildAt(1).findViewById(R.id.image_check)).isChecked());

        fillTrip(trip);
        type(trip, R.id.edit_amount, "18500");
        trip.findViewById(R.id.button_save).performClick();
        back(request, trip);
        Idle.until(() -> request.trf.getTrs() != null && request.trf.getTrs().size() == 1);
        submit(request);
        Idle.until(request::isFinishing);
        JSONObject stored = server.store().find("trfs", "trf_id", request.trf.getTrfId());
        assertEquals("Pending approval", stored.getString("status"));
        assertTrue(stored.getJSONArray("travel_requests").toString().contains("FPREF-100"));
    }

    /** The kept flight sells out after its price was shown: the server refuses and nothing is saved. */
    @Test
    public void aSoldOutFlightIsNotSaved() throws Exception {
        CreateTRActivity trip = tripForm();
        SavePreferenceActivity booking = searchedFlights(trip);
        JSONObject preference = server.store().find("p3_flight_preferences", "pref_id", "FPREF-100");
        preference.getJSONArray("fpref_details").getJSONObject(0).getJSONObject("fpref_detail").getJSONArray("flights").getJSONObject(0).put("seats_left", 0);
        booking.findViewById(R.id.save_preference).performClick();
        Idle.until(() -> texts(shownDialog().getWindow().getDecorView()).contains("The selected flight is no longer available"));
        assertFalse(booking.isFinishing());
        assertFalse(preference.toString().contains("\"is_selected\":true"));
    }

    private TravelRequestsActivity request;

    /**
     * The trip form of a new request, made in the admin role (switched to on the home's drawer) from
     * the admin home's Travel list (Add): the organisation's trip form has a flight booking field.
     */
    private CreateTRActivity tripForm() {
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        SignIn.opened(home, UPIMarketingBanner.class).findViewById(R.id.btn_skip).performClick(); // the UPI offer, skipped
        home.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        Idle.until(() -> texts(laidOut(home.findViewById(R.id.recycler_employee_home))).contains("Travel"));
        tapCard(home, "Travel");
        TRFsNewActivity list = next(home);
        SignIn.tapMenu(list, R.id.action_add);
        CreateTRFNew form = next(list);
        Idle.until(() -> form.findViewById(R.id.button_add_more_item) != null);
        type(form, R.id.edit_name, "Client visit");
        type(form, R.id.edit_desc, "Meet Acme in New Delhi");
        form.findViewById(R.id.button_next).performClick();
        request = next(form);
        Idle.until(() -> "Client visit".equals(request.trf.getTrfName()));
        request.findViewById(R.id.button_add_trip).performClick();
        CreateTRActivity trip = next(request);
        Idle.until(() -> trip.findViewById(R.id.button_book_flight) != null && trip.findViewById(105) != null
                && "INR".equals(String.valueOf(((TextView) trip.findViewById(R.id.edit_currency)).getText())));
        return trip;
    }

    /** Book Flight, then Add: the travel app (not on this device) hands back the id of its saved search. */
    private static SavePreferenceActivity searchedFlights(CreateTRActivity trip) {
        trip.findViewById(R.id.button_book_flight).performClick();
        SavePreferenceActivity booking = next(trip);
        Idle.until(() -> booking.findViewById(R.id.add_preference).isShown());
        booking.findViewById(R.id.add_preference).performClick();
        Intent search = shadowOf(booking).getNextStartedActivity();
        assertTrue(search.getStringExtra("data").contains("\"adult\":1"));
        shadowOf(booking).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("id", "FPREF-100"));
        LinearLayout cards = booking.findViewById(R.id.ll_onwards);
        Idle.until(() -> cards.getChildCount() == 2 && booking.fareFetched);
        return booking;
    }
}
