package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.widget.EditText;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.models.DAConfigRes;
import com.melrodex.models.DATripDetailsScreenConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.request.DaConfigRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily-allowance job of issue 10 from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DailyAllowanceJobTest extends TravelFlows {

    /**
     * On an editable report's daily allowance (opened with the extras a report gives it: nothing in
     * the build opens it yet), the employee adds a trip of three days (an incomplete one refused),
     * reviews the trips, marks lunch provided on its second day in the timeline, and the approver's overview of the
     * report totals the days less that meal.
     */
    @Test
    public void anEmployeeAddsATripEditsADayAndTheOverviewTotalsTheAllowance() throws Exception {
        // the organisation's daily allowance provides these meals (P2's da-config route reads them)
        server.store().seed().getJSONObject("organisation")
                .put("da_meals", new JSONObject().put("1", "Breakfast").put("2", "Lunch").put("3", "Dinner"));
        signInEmployee();
        LiveData<DAConfigRes> config = new DaConfigRepository(RuntimeEnvironment.getApplication()).fetchDaConfig();
        Idle.until(() -> config.getValue() != null);
        DATripDetailsScreenConfig editable = new DATripDetailsScreenConfig();
        editable.setAddNewTripCta(true);
        editable.setTripEditOrDeleteCta(true);
        editable.setAttachmentCta(true);
        editable.setReviewTripCta(true);
        editable.setReviewTripCtaMessage("Review trips");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DADetailActivity.class).putExtra("resource_id", "RPT-DA")
                .putExtra("report_id", "RPT-DA").putExtra("da_config", config.getValue()).putExtra("da_trips_screen_config", editable)
                .putExtra("timeline_edit_option", true);
        DADetailActivity detail = Robolectric.buildActivity(DADetailActivity.class, intent).setup().get();
        Idle.until(() -> true);

        detail.findViewById(R.id.btnCreateNewTrip).performClick();
        AddOrModifyDATripActivity add = next(detail);
        labelled(add, "Save").performClick();
        Idle.until(() -> true);
        assertEquals("Fill in every field of the trip", lastMessage());
        labelled(add, "From city").performClick();
        pickCity(add, 0);
        labelled(add, "To city").performClick();
        pickCity(add, 1);
        labelled(add, "Departure date").performClick();
        pickDate(2026, 11, 20);
        labelled(add, "Arrival date").performClick();
        pickDate(2026, 11, 22);
        labelled(add, "Departure time").performClick();
        pickTime(9, 30);
        labelled(add, "Arrival time").performClick();
        pickTime(18, 0);
        ((EditText) labelled(add, "Mode of travel")).setText("Flight");
        ((EditText) labelled(add, "Stay type")).setText("Hotel");
        labelled(add, "Save").performClick();
        back(detail, add);
        RecyclerView trips = detail.findViewById(R.id.tripDetailsRecycler);
        Idle.until(() -> texts(laidOut(trips)).contains("Mumbai"));
        assertTrue(texts(trips).containsAll(java.util.Arrays.asList("Bengaluru", "20 Nov, 2026", "22 Nov, 2026", "Flight", "Hotel")));

        labelled(detail, "Review trips").performClick();
        DATripsReviewActivity review = next(detail);
        // each of the trip's values beside its label, and the reviewed trips sent back as they stand
        Idle.until(() -> texts(review).contains("Bengaluru"));
        java.util.List<String> shown = texts(review);
        assertEquals("Bengaluru", shown.get(shown.indexOf("From") + 1));
        assertEquals("Mumbai", shown.get(shown.indexOf("To") + 1));
        assertEquals("6:00 PM", shown.get(shown.indexOf("Arrival time") + 1));
        labelled(review, "Submit").performClick();
        back(detail, review);
        find(detail.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        RecyclerView days = detail.findViewById(R.id.recycler_timeline);
        Idle.until(() -> laidOut(days).getChildCount() == 3);
        labelled(days.getChildAt(1), "Edit").performClick();
        EditDATimelineActivity day = next(detail);
        Idle.until(() -> texts(day).contains("21 Nov, 2026 Saturday") && texts(day).contains("Lunch"));
        labelled(day, "Lunch").performClick();
        shadowOf(day).clickMenuItem(R.id.action_save);
        back(detail, day);

        Intent approver = new Intent(RuntimeEnvironment.getApplication(), DAOverviewActivity.class).putExtra("container", "report")
                .putExtra("resource_id", "RPT-DA").putExtra("da_trips_screen_config", new DATripDetailsScreenConfig());
        DAOverviewActivity overview = Robolectric.buildActivity(DAOverviewActivity.class, approver).setup().get();
        ViewPager tabs = find(overview.getWindow().getDecorView(), ViewPager.class);
        Idle.until(() -> tabs.getAdapter().getCount() == 2);
        tabs.setCurrentItem(0);
        // three days at 2,000 less 400 for the lunch provided
        Idle.until(() -> texts(overview).contains("₹ 5,600.00"));
        assertTrue(texts(overview).contains("₹ 1,600.00"));
    }

    /** Picks the city in row {@code row} of the city picker that the last tap opened. */
    private static void pickCity(AddOrModifyDATripActivity add, int row) {
        SelectCityCountryTrActivity cities = next(add);
        Idle.until(() -> ((RecyclerView) cities.findViewById(R.id.list)).getAdapter().getItemCount() > row);
        laidOut(cities.findViewById(R.id.list)).getChildAt(row).performClick();
        back(add, cities);
    }
}
