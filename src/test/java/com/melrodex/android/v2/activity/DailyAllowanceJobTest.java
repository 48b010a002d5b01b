package com.melrodex.android.v2.activity;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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

/** The daily-allowance job from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DailyAllowanceJobTest extends TravelFlows {

    /**
     * On the daily allowance of the employee's report (from its menu), the employee adds two trips
     * (an incomplete one refused), reviews them (each with its values and stay type), marks lunch
     * provided on the first trip's second day in the timeline; once the report is submitted, the
     * approver's overview of its allowance (from the workflow's menu) totals the days less that meal.
     */
    @Test
    public void anEmployeeAddsTwoTripsEditsADayAndTheOverviewTotalsTheAllowance() throws Exception {
        signInEmployee();
        String reportId = ReportFlows.saveReport("Mumbai visit", ReportFlows.expense(2400, "Northwind Rail"));
        DADetailActivity detail = ReportFlows.dailyAllowance(ReportFlows.openReport(reportId), DADetailActivity.class);

        detail.findViewById(R.id.btnCreateNewTrip).performClick();
        AddOrModifyDATripActivity add = next(detail);
        labelled(add, "Save").performClick();
        Idle.until(() -> true);
        assertEquals("Fill in every field of the trip", lastMessage());
        addTrip(detail, add, new int[]{0, 1}, new int[]{20, 22}, "Flight", "Hotel");
        detail.findViewById(R.id.btnCreateNewTrip).performClick();
        addTrip(detail, next(detail), new int[]{1, 0}, new int[]{23, 24}, "Train", "Guest House");
        RecyclerView trips = detail.findViewById(R.id.tripDetailsRecycler);
        Idle.until(() -> texts(laidOut(trips)).contains("Train"));
        assertTrue(texts(trips).toString(), texts(trips).containsAll(java.util.Arrays.asList("Bengaluru", "Mumbai", "20 Nov, 2026", "24 Nov, 2026", "Flight", "Train", "Hotel", "Guest House")));

        labelled(detail, "Review trips").performClick();
        DATripsReviewActivity review = next(detail);
        // each trip's values beside their labels, its stay type picked; the reviewed trips sent back as they stand
        RecyclerView reviewed = find(review.getWindow().getDecorView(), RecyclerView.class);
        Idle.until(() -> laidOut(reviewed).getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            java.util.List<String> shown = texts(reviewed.getChildAt(i));
            assertEquals(i == 0 ? "Bengaluru" : "Mumbai", shown.get(shown.indexOf("From") + 1));
            assertEquals(i == 0 ? "Hotel" : "Guest House", shown.get(shown.indexOf("Stay type") + 1));
        }
        assertEquals("6:00 PM", texts(reviewed.getChildAt(0)).get(texts(reviewed.getChildAt(0)).indexOf("Arrival time") + 1));
        labelled(review, "Submit").performClick();
        back(detail, review);
        assertEquals("Guest House", server.store().list("da_trips").getJSONObject(1).getString("stay_type"));

        find(detail.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        RecyclerView days = detail.findViewById(R.id.recycler_timeline);
        Idle.until(() -> laidOut(days).getChildCount() == 5);
        labelled(days.getChildAt(1), "Edit").performClick();
        EditDATimelineActivity day = next(detail);
        Idle.until(() -> texts(day).contains("21 Nov, 2026 Saturday") && texts(day).contains("Lunch"));
        labelled(day, "Lunch").performClick();
        shadowOf(day).clickMenuItem(R.id.action_save);
        back(detail, day);

        // submitted, the report's allowance is the approver's to review
        ReportFlows.submit(ReportFlows.openReport(reportId));
        Idle.until(() -> server.store().find("reports", "report_id", reportId).has("twf_id"));
        SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        DAOverviewActivity overview = ReportFlows.dailyAllowance(ReportFlows.approverView(server.store().find("reports", "report_id", reportId).getString("twf_id")), DAOverviewActivity.class);
        ViewPager tabs = find(overview.getWindow().getDecorView(), ViewPager.class);
        Idle.until(() -> tabs.getAdapter().getCount() == 2);
        tabs.setCurrentItem(0);
        // five days at 2,000 less 400 for the lunch provided
        Idle.until(() -> texts(overview).contains("₹ 9,600.00"));
        assertTrue(texts(overview).contains("₹ 1,600.00"));
    }

    /**
     * A day of the timeline whose screen has a mandatory custom field: saved with the field empty,
     * the day is not sent and the field shows its error; filled in and saved again, the day goes
     * to the server with the field's value.
     */
    @Test
    public void aDaySavedWithItsCustomFieldOnlyOnceTheFieldIsFilled() throws Exception {
        signInEmployee();
        String reportId = ReportFlows.saveReport("Pune visit", ReportFlows.expense(900, "Northwind Rail"));
        server.store().list("da_trips").put(new JSONObject().put("container", "report").put("resource_id", reportId).put("travel_id", 72)
                .put("from_city", "1").put("to_city", "2").put("dep_date", "2026-11-20").put("arrival_date", "2026-11-21").put("stay_type", "Hotel"));
        // the company's one custom field for a day: mandatory text
        server.store().list("da_day_extra_fields").put(new JSONObject().put("field_id", "301").put("name", "Cost centre")
                .put("name_type", "text").put("field_type", "text").put("values", "").put("is_mandate", true).put("res_owner_editable", true)
                .put("is_hidden", false).put("is_invisible", false).put("index_number", 1).put("content_type", "da")
                .put("regex_json", new JSONObject()).put("is_expression", new JSONObject()));
        DADetailActivity detail = ReportFlows.dailyAllowance(ReportFlows.openReport(reportId), DADetailActivity.class);
        find(detail.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        RecyclerView days = detail.findViewById(R.id.recycler_timeline);
        Idle.until(() -> laidOut(days).getChildCount() == 2);
        labelled(days.getChildAt(1), "Edit").performClick();
        EditDATimelineActivity day = next(detail);
        Idle.until(() -> texts(day).contains("Lunch"));
        Idle.until(() -> labelled(day.getWindow().getDecorView(), "Cost centre*") != null);

        shadowOf(day).clickMenuItem(R.id.action_save);
        Idle.until(() -> !errors(day.getWindow().getDecorView()).isEmpty());
        assertFalse(day.isFinishing());
        ((EditText) labelled(day, "Cost centre*")).setText("CC-12");
        shadowOf(day).clickMenuItem(R.id.action_save);
        back(detail, day);
        assertEquals(1, server.store().list("da_days").length());
        assertEquals("CC-12", server.store().list("da_days").getJSONObject(0).getJSONObject("extra_information_dict").getString("301"));
    }

    /** Fills the trip form (cities by their rows in the picker, November days, 9:30 to 18:00) and saves it. */
    private static void addTrip(DADetailActivity detail, AddOrModifyDATripActivity add, int[] cities, int[] dates, String mode, String stay) {
        labelled(add, "From city").performClick();
        pickCity(add, cities[0]);
        labelled(add, "To city").performClick();
        pickCity(add, cities[1]);
        labelled(add, "Departure date").performClick();
        pickDate(2026, 11, dates[0]);
        labelled(add, "Arrival date").performClick();
        pickDate(2026, 11, dates[1]);
        labelled(add, "Departure time").performClick();
        pickTime(9, 30);
        labelled(add, "Arrival time").performClick();
        pickTime(18, 0);
        ((EditText) labelled(add, "Mode of travel")).setText(mode);
        ((EditText) labelled(add, "Stay type")).setText(stay);
        labelled(add, "Save").performClick();
        back(detail, add);
    }

    /** Picks the city in row {@code row} of the city picker that the last tap opened. */
    private static void pickCity(AddOrModifyDATripActivity add, int row) {
        SelectCityCountryTrActivity cities = next(add);
        Idle.until(() -> ((RecyclerView) cities.findViewById(R.id.list)).getAdapter().getItemCount() > row);
        laidOut(cities.findViewById(R.id.list)).getChildAt(row).performClick();
        back(add, cities);
    }
}
