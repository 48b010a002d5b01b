package com.melrodex.android.v2.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The travel request jobs, each from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TravelRequestJobsTest extends TravelFlows {

    /** Add TRF on the home: travellers, a frequent flyer airline, a trip between two cities, submit. */
    @Test
    public void anEmployeeCreatesATravelRequestAndSubmitsIt() throws Exception {
        DashBoardActivity home = signInEmployee();
        tapHome(home, "Add TRF");
        CreateTRFNew form = next(home);
        Idle.until(() -> form.findViewById(R.id.button_add_more_item) != null && form.findViewById(R.id.et_passenger) != null);
        form.findViewById(R.id.button_add_more_item).performClick();
        form.findViewById(R.id.edit_airline).performClick();
        SelectTravelAirlineActivity airlines = next(form);
        Idle.until(() -> airlines.displayAirlines.size() == 3);
        airlines.listView.performItemClick(null, 1, 1);
        back(form, airlines);
        type(form, R.id.edit_number, "6E-448812");
        form.findViewById(R.id.et_passenger).performClick();
        Dialog passengers = shownDialog();
        passengers.findViewById(R.id.image_add_adult).performClick();
        passengers.findViewById(R.id.image_add_children).performClick();
        ((AlertDialog) passengers).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.rb_behalf).performClick();
        form.findViewById(R.id.et_policy_holder).performClick();
        AddPassengerActivity holder = next(form);
        RecyclerView users = holder.findViewById(R.id.recycler_users);
        Idle.until(() -> users.getAdapter().getItemCount() == 4); // the organisation's four named users
        laidOut(users).getChildAt(0).performClick();
        back(form, holder);
        assertTrue(texts(form).containsAll(java.util.Arrays.asList("Asha Rao", "3 Traveller(s)", "IndiGo")));
        TravelRequestsActivity trf = clientVisit(form);
        CreateTRActivity trip = filledTrip(trf);
        // the estimated cost has its currency already: it needs its amount too
        trip.findViewById(R.id.button_save).performClick();
        assertEquals(java.util.Collections.singletonList("Amount: This field is required"), errors(trip.getWindow().getDecorView()));
        type(trip, R.id.edit_amount, "18500");
        trip.findViewById(R.id.button_save).performClick();
        back(trf, trip);
        Idle.until(() -> trf.trf.getTrs() != null && trf.trf.getTrs().size() == 1);

        submit(trf);
        back(form, trf);
        assertTrue(form.isFinishing());

        JSONObject stored = server.store().find("trfs", "trf_id", trf.trf.getTrfId());
        assertEquals("Pending approval", stored.getString("status"));
        assertEquals("user-1", stored.getString("approver_id"));
        assertEquals("2", stored.getJSONObject("travellers_details").getString("adult"));
        assertEquals("1", stored.getJSONObject("travellers_details").getString("child"));
        assertEquals("user-1", stored.getJSONObject("policy_holder").getString("policy_holder_id"));
        assertTrue(stored.getString("extra_field").contains("6E-448812"));
        assertEquals(2, stored.getJSONArray("city_admin").length());
        org.json.JSONArray values = stored.getJSONArray("travel_requests").getJSONObject(0).getJSONArray("travel_values");
        assertEquals("Mumbai", values.getJSONObject(1).getJSONObject("values").getString("name"));
        assertEquals("18500", values.getJSONObject(4).getJSONObject("values").getString("requested_amount"));
    }

    /** A trip whose purpose holds a backslash is saved with the purpose as it was typed. */
    @Test
    public void anEmployeeSavesATripWhosePurposeHoldsABackslash() throws Exception {
        DashBoardActivity home = signInEmployee();
        tapHome(home, "Add TRF");
        CreateTRFNew form = next(home);
        Idle.until(() -> form.findViewById(R.id.button_add_more_item) != null);
        TravelRequestsActivity trf = clientVisit(form);
        CreateTRActivity trip = filledTrip(trf);
        type(trip, 101, "Client workshop Pune\\Delhi");
        type(trip, R.id.edit_amount, "18500");
        trip.findViewById(R.id.button_save).performClick();
        back(trf, trip);
        Idle.until(() -> trf.trf.getTrs() != null && trf.trf.getTrs().size() == 1);
        JSONArray values = server.store().find("trfs", "trf_id", trf.trf.getTrfId()).getJSONArray("travel_requests").getJSONObject(0).getJSONArray("travel_values");
        assertEquals("Client workshop Pune\\Delhi", values.getJSONObject(0).getString("values"));
    }

    /** Names the request "Client visit" on its form and goes on to the request once it is made. */
    private static TravelRequestsActivity clientVisit(CreateTRFNew form) {
        type(form, R.id.edit_name, "Client visit");
        type(form, R.id.edit_desc, "Meet Acme in New Delhi");
        form.findViewById(R.id.button_next).performClick();
        TravelRequestsActivity trf = next(form);
        Idle.until(() -> "Client visit".equals(trf.trf.getTrfName()));
        return trf;
    }

    /** The request's Add trip form once its fields and currency show, filled in by fillTrip. */
    private static CreateTRActivity filledTrip(TravelRequestsActivity trf) {
        trf.findViewById(R.id.button_add_trip).performClick();
        CreateTRActivity trip = next(trf);
        Idle.until(() -> trip.findViewById(105) != null && "INR".equals(String.valueOf(((android.widget.TextView) trip.findViewById(R.id.edit_currency)).getText())));
        fillTrip(trip);
        return trip;
    }

    /**
     * The travel details of a report, filled from its request: a start picked after the end picked
     * before moves the end with it, and the report keeps the two in that order.
     */
    @Test
    public void anEmployeePicksATravelStartAfterItsEnd() throws Exception {
        String id = trf("Client visit", "Saved");
        signInEmployee();
        com.melrodex.models.ReportDetailModel report = ReportFlows.openReport(ReportFlows.saveReport("Acme visit")).reportDetail;
        CreateTravelDetailActivity form = travelDetails(new android.content.Intent().putExtra("report", report).putExtra("trf_id", id));
        Idle.until(() -> form.tripsContainer != null && form.tripsContainer.getChildCount() == 1
                && form.travelDetails.getStartCity().getCityId() != null && form.travelDetails.getEndCity().getCityId() != null);
        form.endTimeInput.performClick();
        pickDate(2030, 11, 22);
        pickTime(18, 0);
        form.startTimeInput.performClick();
        pickDate(2030, 11, 23);
        pickTime(9, 0);
        for (int field : new int[]{R.id.start_time, R.id.end_time}) {
            form.tripsContainer.getChildAt(0).findViewById(field).performClick();
            pickDate(2030, 11, 23);
            pickTime(9, 0);
        }
        shadowOf(form).clickMenuItem(R.id.action_done);
        Idle.until(form::isFinishing);
        JSONObject meta = server.store().find("reports", "report_id", report.getReport_id()).getJSONObject("trip_data").getJSONObject("trip_meta");
        assertEquals("2030-11-23T09:00:00", meta.getString("start_time"));
        assertEquals("2030-11-23T09:00:00", meta.getString("end_time"));
    }

    /** A report without travel details, opened to edit them, closes the form with its message. */
    @Test
    public void aReportWithoutTravelDetailsClosesTheirForm() throws Exception {
        signInEmployee();
        com.melrodex.models.ReportDetailModel report = ReportFlows.openReport(ReportFlows.saveReport("Acme visit")).reportDetail;
        CreateTravelDetailActivity form = travelDetails(new android.content.Intent().putExtra("report", report).putExtra("edit", true));
        assertTrue(form.isFinishing());
        assertEquals("Something went wrong", lastMessage());
    }

    /** The travel details form of a report, opened with these extras. */
    private static CreateTravelDetailActivity travelDetails(android.content.Intent extras) {
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), CreateTravelDetailActivity.class).putExtras(extras);
        return org.robolectric.Robolectric.buildActivity(CreateTravelDetailActivity.class, intent).setup().get();
    }

    /** The admin opens Travel on the admin home, the request waiting on them, and approves its trip. */
    @Test
    public void theApproverApprovesATravelRequest() throws Exception {
        String id = trf("Acme visit", "Pending approval");
        DashBoardActivity home = signInAdmin();
        tapCard(home, "Travel");
        TRFsNewActivity list = next(home);
        RecyclerView pending = list.findViewById(R.id.recycler_expenses);
        Idle.until(() -> texts(laidOut(pending)).contains("TRF ID: " + id));
        assertTrue(texts(pending.getChildAt(row(pending, "TRF ID: " + id))).containsAll(java.util.Arrays.asList("Acme visit", "Ravi Menon")));
        pending.getChildAt(row(pending, "TRF ID: " + id)).performClick();
        TRFNEWGENERICWORKFLOWActivity flow = next(list);
        Idle.until(() -> flow.findViewById(R.id.button_submit).isShown());
        // nothing picked yet: every item needs an action
        flow.findViewById(R.id.button_submit).performClick();
        assertEquals("Pick an action for every item", lastMessage());
        RecyclerView trips = laidOut(flow.findViewById(R.id.recycler_trips));
        ((View) trips.getChildAt(0).findViewWithTag("Approve").getParent()).performClick();
        laidOut(trips);
        flow.findViewById(R.id.button_submit).performClick();
        Idle.until(flow::isFinishing);
        JSONObject stored = server.store().find("trfs", "trf_id", id);
        assertEquals("Approved", stored.getString("status"));
        assertEquals("approved", stored.getJSONArray("travel_requests").getJSONObject(0).getJSONArray("travel_values").getJSONObject(4).getString("approval_status"));
    }

    /**
     * The Travel card on the home lists the employee's saved and submitted requests; a rejected one
     * opens in its workflow, whose trip shows the values that were asked for.
     */
    @Test
    public void anEmployeeListsTheirTravelRequestsAndViewsARejectedTrip() throws Exception {
        trf("Site survey", "Saved");
        trf("Partner conference", "Rejected");
        DashBoardActivity home = signInEmployee();
        tapHome(home, "TRF");
        TRFsNewActivity list = next(home);
        RecyclerView saved = tab(list, 0), submitted = tab(list, 1);
        Idle.until(() -> laidOut(saved).getChildCount() > 0 && laidOut(submitted).getChildCount() > 0);
        assertTrue(texts(saved).contains("Site survey"));
        assertFalse(texts(saved).contains("Partner conference"));
        assertTrue(texts(submitted.getChildAt(row(submitted, "Partner conference"))).contains("Rejected"));
        submitted.getChildAt(row(submitted, "Partner conference")).performClick();
        TRFNEWGENERICWORKFLOWActivity flow = next(list);
        RecyclerView trips = flow.findViewById(R.id.recycler_trips);
        Idle.until(() -> laidOut(trips).getChildCount() > 0 && !flow.findViewById(R.id.rl_progress).isShown());
        assertFalse(flow.findViewById(R.id.button_submit).isShown());
        trips.getChildAt(trips.getChildCount() - 1).performClick();
        ViewTRActivity trip = next(flow);
        Idle.until(() -> texts(trip).containsAll(java.util.Arrays.asList("Client workshop", "Mumbai", "New Delhi", "2026-11-20", "18500")));
        // the list's Add opens a new request
        SignIn.tapMenu(list, R.id.action_add);
        assertEquals(CreateTRFNew.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Once the phone is turned, the Travel list hands what its filter found (as the filter does, by
     * showMessage) to the tab that is shown.
     */
    @Test
    public void theTravelListShowsTheFiltersRowsAfterThePhoneIsTurned() throws Exception {
        trf("Site survey", "Saved");
        String audit = trf("Plant audit", "Saved");
        DashBoardActivity home = signInEmployee();
        tapHome(home, "TRF");
        Idle.until(() -> shadowOf(home).peekNextStartedActivity() != null);
        org.robolectric.android.controller.ActivityController<TRFsNewActivity> list = org.robolectric.Robolectric.buildActivity(
                TRFsNewActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Idle.until(() -> texts(laidOut(tab(list.get(), 0))).contains("Plant audit"));
        list.recreate();
        RecyclerView saved = tab(list.get(), 0);
        Idle.until(() -> texts(laidOut(saved)).containsAll(java.util.Arrays.asList("Site survey", "Plant audit")));
        list.get().showMessage(new JSONArray().put(server.store().find("trfs", "trf_id", audit)).toString());
        assertTrue(texts(laidOut(saved)).contains("Plant audit"));
        assertFalse(texts(saved).contains("Site survey"));
    }

    /** A saved request is opened from the list and deleted from its menu, after a confirmation. */
    @Test
    public void anEmployeeDeletesASavedTravelRequest() throws Exception {
        String id = trf("Plant audit", "Saved");
        DashBoardActivity home = signInEmployee();
        tapHome(home, "TRF");
        TRFsNewActivity list = next(home);
        RecyclerView saved = tab(list, 0);
        Idle.until(() -> texts(laidOut(saved)).contains("Plant audit"));
        saved.getChildAt(row(saved, "Plant audit")).performClick();
        TravelRequestsActivity trf = next(list);
        Idle.until(() -> "Plant audit".equals(trf.trf.getTrfName()));
        shadowOf(trf).clickMenuItem(R.id.action_delete);
        AlertDialog confirm = (AlertDialog) shownDialog();
        assertEquals("Are you sure you want to delete this travel request?", String.valueOf(shadowOf(confirm).getMessage()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(trf::isFinishing);
        assertEquals("Travel request deleted", lastMessage());
        assertNull(server.store().find("trfs", "trf_id", id));
    }

    /**
     * A trip of an approved request is modified with a reason from its row's menu, then the
     * modification is undone.
     */
    @Test
    public void anEmployeeModifiesATripAndUndoesTheModification() throws Exception {
        String id = trf("Customer training", "Approved");
        TravelRequestsActivity trf = submittedRequest("Customer training", 1);
        RecyclerView trips = trf.findViewById(R.id.recycler_travel_requests);
        menu(trips.getChildAt(0), "Modify");
        CreateTRActivity trip = next(trf);
        Idle.until(() -> trip.findViewById(101) != null && "Client workshop".equals(String.valueOf(((android.widget.TextView) trip.findViewById(101)).getText())));
        type(trip, 101, "Client workshop and site visit");
        trip.findViewById(R.id.button_save).performClick();
        AlertDialog reason = (AlertDialog) shownDialog();
        // a modification needs its reason
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("This field is required", String.valueOf(((com.google.android.material.textfield.TextInputLayout) reason.findViewById(R.id.til)).getError()));
        ((android.widget.EditText) reason.findViewById(R.id.edit_text)).setText("Extra day on site");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        back(trf, trip);
        Idle.until(() -> laidOut(trips).getChildCount() == 2);
        JSONObject stored = server.store().find("trfs", "trf_id", id);
        assertEquals("Extra day on site", stored.getJSONArray("travel_requests").getJSONObject(0).getString("modification_reason"));

        menu(trips.getChildAt(0), "Undo changes");
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> laidOut(trips).getChildCount() == 1);
        assertEquals(1, server.store().find("trfs", "trf_id", id).getJSONArray("travel_requests").length());
    }

    /**
     * The approver files two expenses on the estimated cost of a request waiting on them (its "Add
     * expense"; one first saved without its amount and refused): the form offers only the item's
     * expense type and the organisation's currency, each saved expense joins the item, and the
     * trip's attach icon lists both with their amounts in that currency; a listed expense opens
     * with its transaction even where the list was opened without the request.
     */
    @Test
    public void theApproverFilesExpensesOnATripItemAndSeesThem() throws Exception {
        String id = trf("Board meeting", "Pending approval");
        com.melrodex.android.v2.Screens.home(); // her wallets, kept from her employee home
        TRFNEWGENERICWORKFLOWActivity flow = adminOpensPendingRequest(id);
        fileExpense(flow, "IndiGo", "", "16400");
        fileExpense(flow, "Northwind Cabs", "1250", null);
        RecyclerView trips = laidOut(flow.findViewById(R.id.recycler_trips));
        Idle.until(() -> texts(laidOut(trips)).contains("(2)"));
        JSONObject cost = server.store().find("trfs", "trf_id", id).getJSONArray("travel_requests").getJSONObject(0).getJSONArray("travel_values").getJSONObject(4);
        JSONArray filed = cost.getJSONArray("travel_expense").getJSONObject(0).getJSONArray("travel_expense_transaction");
        assertEquals(2, filed.length());
        assertEquals("IndiGo", filed.getJSONObject(0).getJSONObject("txn_det").getString("payee_merchant"));
        assertEquals("356", filed.getJSONObject(1).getJSONObject("txn_det").getString("currency"));

        trips.getChildAt(0).findViewById(R.id.image_attach).performClick();
        TravelExpensesActivity expenses = next(flow);
        RecyclerView rows = expenses.findViewById(R.id.list);
        Idle.until(() -> laidOut(rows).getChildCount() > 0);
        assertTrue(texts(rows).toString(), texts(rows).containsAll(java.util.Arrays.asList("IndiGo", "₹ 16400.0", "Northwind Cabs", "₹ 1250.0")));

        // the same list opened without its request (a trip viewed from the request's list hands
        // none on): a tapped expense still opens with its transaction
        android.content.Intent withoutRequest = new android.content.Intent(expenses.getIntent());
        withoutRequest.removeExtra("trf");
        TravelExpensesActivity bare = org.robolectric.Robolectric.buildActivity(TravelExpensesActivity.class, withoutRequest).setup().get();
        laidOut(bare.findViewById(R.id.list)).getChildAt(0).performClick();
        assertTrue(shadowOf(bare).getNextStartedActivity().hasExtra("transaction"));
    }

    /**
     * The approver taps the policy icon of each trip of a request waiting on them: the dialog lists
     * the rule that its estimated cost breaks (above 50000 a hard block, marked); a trip within the
     * policy has no icon.
     */
    @Test
    public void theApproverSeesTheTripsPolicyViolations() throws Exception {
        TRFNEWGENERICWORKFLOWActivity flow = adminOpensPendingRequest(trf("Expo visit", "Pending approval", "18500", "62000", "9000"));
        RecyclerView trips = flow.findViewById(R.id.recycler_trips);
        Idle.until(() -> laidOut(trips).getChildCount() == 3);
        // the rows by their costs: the workflow orders trips by their ids' text
        assertNull(shownPolicy(trips.getChildAt(row(trips, "9000"))));
        for (int i = 0; i < 2; i++) assertOpensRule(shownPolicy(trips.getChildAt(row(trips, i == 0 ? "18500" : "62000"))), i == 1);
    }

    /**
     * The employee opens each trip of his submitted request from his Travel list: the estimated
     * cost of a trip beyond the policy shows the icon whose dialog lists the rule; the trip within
     * it shows none.
     */
    @Test
    public void anEmployeeSeesHisTripsPolicyViolations() throws Exception {
        String[] costs = {"23800", "61500", "8400"};
        trf("Expo visit", "Pending approval", costs);
        TravelRequestsActivity trf = submittedRequest("Expo visit", 3);
        RecyclerView trips = trf.findViewById(R.id.recycler_travel_requests);
        for (int i = 0; i < 3; i++) {
            laidOut(trips).getChildAt(i).performClick();
            ViewTRActivity trip = next(trf);
            String cost = costs[i];
            Idle.until(() -> trip.findViewById(R.id.edit_amount) != null && cost.equals(String.valueOf(((android.widget.TextView) trip.findViewById(R.id.edit_amount)).getText())));
            View icon = shownPolicy(trip.getWindow().getDecorView());
            if (i < 2) assertOpensRule(icon, i == 1);
            else assertNull(icon);
        }
    }

    /**
     * The approver opens a resubmitted request whose first trip was modified (the trip and its
     * modification name each other) beside a trip left as it was, their ids past 9 ("10" sorts
     * before "8" as text): the two linked trips offer their modifications, the third does not.
     */
    @Test
    public void theApproverSeesWhichTripsWereModified() throws Exception {
        String id = trf("Expo visit", "Pending approval", "18500", "9000", "21000");
        JSONArray requests = server.store().find("trfs", "trf_id", id).getJSONArray("travel_requests");
        requests.getJSONObject(0).put("tr_id", "8").put("linked_travel_request", "10").put("is_modify", false);
        requests.getJSONObject(1).put("tr_id", "9");
        requests.getJSONObject(2).put("tr_id", "10").put("request_type", "1").put("linked_travel_request", "8");
        TRFNEWGENERICWORKFLOWActivity flow = adminOpensPendingRequest(id);
        RecyclerView trips = flow.findViewById(R.id.recycler_trips);
        Idle.until(() -> laidOut(trips).getChildCount() == 3 && modified(trips, "18500") && modified(trips, "21000") && !modified(trips, "9000"));
        assertTrue(modified(trips, "18500"));
        assertTrue(modified(trips, "21000"));
        assertFalse(modified(trips, "9000"));
    }

    /** Whether the trip row that shows {@code cost} offers its modifications (its "Show modifications" switch). */
    private static boolean modified(RecyclerView trips, String cost) {
        return trips.getChildAt(row(trips, cost)).findViewById(R.id.rl_modify_show).isShown();
    }

    /** The employee's request {@code name}, opened from the Submitted tab of his Travel list once it lists its {@code count} trips. */
    private TravelRequestsActivity submittedRequest(String name, int count) {
        DashBoardActivity home = signInEmployee();
        tapHome(home, "TRF");
        TRFsNewActivity list = next(home);
        RecyclerView submitted = tab(list, 1);
        Idle.until(() -> texts(laidOut(submitted)).contains(name));
        submitted.getChildAt(row(submitted, name)).performClick();
        TravelRequestsActivity trf = next(list);
        RecyclerView trips = trf.findViewById(R.id.recycler_travel_requests);
        Idle.until(() -> laidOut(trips).getChildCount() == count);
        return trf;
    }

    /** Taps a policy icon: its dialog lists the trip cost rule, the hard block (above 50000) marked. */
    private static void assertOpensRule(View icon, boolean block) {
        icon.performClick();
        android.widget.LinearLayout listed = shownDialog().findViewById(R.id.view_policy_layout);
        assertEquals(java.util.Collections.singletonList(block ? "Trips estimated above INR 50000 are not allowed"
                : "Trips estimated above INR 15000 need your approver's attention"), texts(listed));
        android.widget.TextView rule = listed.getChildAt(0).findViewById(R.id.text);
        assertEquals(block, rule.getCompoundDrawables()[0] != null);
        shownDialog().dismiss();
    }

    /** The shown policy icon of a trip's row, or null. */
    private static View shownPolicy(View view) {
        if (view.getId() == R.id.policy && view.isShown()) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = shownPolicy(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Files an expense on the request's first item through its "Add expense": the item's one type,
     * the first wallet, the merchant and the amount ({@code amount} empty: refused, then {@code
     * retry}), the project code.
     */
    private void fileExpense(TRFNEWGENERICWORKFLOWActivity flow, String merchant, String amount, String retry) throws Exception {
        RecyclerView trips = laidOut(flow.findViewById(R.id.recycler_trips));
        shownButton(trips.getChildAt(0), "Add expense").performClick();
        AddTaExpenseActivity form = next(flow);
        Idle.until(() -> texts(form).contains("Project code*"));
        form.findViewById(R.id.edit_expense_type).performClick();
        com.melrodex.android.v2.Screens.answer(form, AASelectParcelableItemActivity.class, picker -> {
            assertEquals(1, ((RecyclerView) picker.findViewById(R.id.rv_items)).getAdapter().getItemCount());
            com.melrodex.android.v2.Screens.tapRow(picker.findViewById(R.id.rv_items), 0);
        });
        assertEquals("Travel card", String.valueOf(((android.widget.TextView) form.findViewById(R.id.edit_expense_type)).getText()));
        form.findViewById(R.id.edit_wallet).performClick();
        com.melrodex.android.v2.Screens.answer(form, AASelectParcelableItemActivity.class, picker -> com.melrodex.android.v2.Screens.tapRow(picker.findViewById(R.id.rv_items), 0));
        // the organisation's currency, as the regular expense form sets it
        Idle.until(() -> String.valueOf(((android.widget.TextView) form.findViewById(R.id.edit_currency)).getText()).contains("INR"));
        type(form, R.id.edit_merchant, merchant);
        ((android.widget.TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-9");
        type(form, R.id.edit_amount, amount);
        shadowOf(form).clickMenuItem(R.id.action_done);
        if (retry != null) {
            assertEquals(form.getString(R.string.error_field_required), String.valueOf(((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.til_amount)).getError()));
            assertFalse(form.isFinishing());
            type(form, R.id.edit_amount, retry);
            shadowOf(form).clickMenuItem(R.id.action_done);
        }
        back(flow, form);
        Idle.until(() -> !flow.findViewById(R.id.rl_progress).isShown());
    }

    /** The admin opens Travel on the admin home and the request waiting on them, its trips shown. */
    private TRFNEWGENERICWORKFLOWActivity adminOpensPendingRequest(String id) throws Exception {
        DashBoardActivity home = signInAdmin();
        tapCard(home, "Travel");
        TRFNEWGENERICWORKFLOWActivity flow = openListed(next(home), id);
        RecyclerView trips = flow.findViewById(R.id.recycler_trips);
        Idle.until(() -> flow.findViewById(R.id.button_submit).isShown() && laidOut(trips).getChildCount() > 0);
        return flow;
    }

    /** The shown button of a row with that text. */
    private static View shownButton(View row, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view.isShown()) return view;
        throw new AssertionError("no shown " + text + " in " + texts(row));
    }
}
