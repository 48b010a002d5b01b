package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.AppStart;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.StandInServer;
import server.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the travel job tests share: the stand-in server, signing in, and moving between screens as the
 * app does (the screen a tap starts, a picker's result handed back to its caller).
 */
public abstract class TravelFlows {

    static final String EMPLOYEE = "ravi.menon@northwind.example", EMPLOYEE_PASSWORD = "Field!789";

    StandInServer server;

    @Before
    public void setUp() {
        server = SignIn.server();
        // the manifest declares Picasso's provider; Robolectric creates providers on demand only
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.melrodex.android.v2.com.squareup.picasso");
    }

    /** Leaves the server's data as at start: the server lives as long as the JVM. */
    @After
    public void restoreServerData() {
        server.store().reset();
    }

    /** The screen the last tap on {@code from} started, built and resumed. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        Idle.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished screen's result to the screen that started it for a result. */
    static void back(Activity caller, Activity finished) {
        Idle.until(finished::isFinishing);
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        Idle.until(() -> true);
    }

    /** Lays a list out so that its rows exist. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static List<String> texts(View view) {
        return AppStart.shownTexts(view);
    }

    static List<String> texts(Activity screen) {
        return AppStart.shownTexts(screen.getWindow().getDecorView());
    }

    /** The errors that the form's input layouts show. */
    static List<String> errors(View view) {
        List<String> errors = new java.util.ArrayList<>();
        if (view instanceof com.google.android.material.textfield.TextInputLayout) {
            CharSequence error = ((com.google.android.material.textfield.TextInputLayout) view).getError();
            if (error != null && error.length() > 0) errors.add(((com.google.android.material.textfield.TextInputLayout) view).getHint() + ": " + error);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) errors.addAll(errors(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return errors;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Picks a date in the date dialog that is showing. */
    static void pickDate(int year, int month, int day) {
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> true);
    }

    /** Picks a time in the time dialog that is showing. */
    static void pickTime(int hour, int minute) {
        Idle.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.TimePickerDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.TimePickerDialog dialog = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(() -> true);
    }

    /** The home after signing in as the employee. */
    /** Signs the employee in; gives the home once it holds their wallets (the report and expense forms pick from them). */
    DashBoardActivity signInEmployee() {
        DashBoardActivity home = SignIn.as(EMPLOYEE, EMPLOYEE_PASSWORD);
        ReportFlows.awaitWallets();
        return home;
    }

    /**
     * A travel request of the employee (Ravi) with a trip from Mumbai to New Delhi of each estimated
     * cost (one of 18500 if none is given), in the state
     * {@code status} ("Saved", "Pending approval" on the admin Asha, "Approved" or "Rejected"), as
     * the stand-in keeps what the app sends; gives its id.
     */
    static String trf(String name, String status, String... costs) throws JSONException {
        Store store = SignIn.server().store();
        String id = store.nextId("TRFT");
        boolean submitted = !"Saved".equals(status), completed = submitted && !"Pending approval".equals(status);
        String itemStatus = !submitted ? "0" : !completed ? "pending" : "Approved".equals(status) ? "approved" : "rejected";
        JSONArray trips = new JSONArray();
        for (String cost : costs.length == 0 ? new String[]{"18500"} : costs) {
            JSONArray values = new JSONArray()
                    .put(value(store, "101", "Client workshop", itemStatus))
                    .put(value(store, "102", new JSONObject().put("id", "2").put("name", "Mumbai").put("iata_code", "BOM").put("country", "India"), itemStatus))
                    .put(value(store, "103", new JSONObject().put("id", "3").put("name", "New Delhi").put("iata_code", "DEL").put("country", "India"), itemStatus))
                    .put(value(store, "104", "2026-11-20", itemStatus))
                    .put(value(store, "105", new JSONObject().put("currency_id", "356").put("requested_amount", cost), itemStatus));
            trips.put(new JSONObject().put("tr_id", store.nextId("")).put("request_type", "0").put("is_modify", submitted).put("travel_values", values));
        }
        String[][] statuses = {{"Saved", "1", "#808080"}, {"Pending approval", "2", "#FF9800"}, {"Approved", "3", "#4CAF50"}, {"Rejected", "4", "#F44336"}};
        JSONObject custom = new JSONObject().put("name", status).put("is_success_status", "Approved".equals(status));
        for (String[] known : statuses) if (known[0].equals(status)) custom.put("id", known[1]).put("color_code", known[2]);
        JSONObject trf = new JSONObject().put("trf_id", id).put("name", name).put("description", "Meet Acme")
                .put("created_on", "2026-11-02 10:00:00").put("requestor_id", "user3").put("user_id", "user3").put("date", "2026-11-02")
                .put("travel_requests", trips).put("contact_travel_admin", false).put("contact_city_admin", true)
                .put("advance_req", false).put("is_report_attached", false).put("submitted_to_workflow", submitted).put("custom_trf_status", custom).put("status", status);
        if (submitted) {
            JSONObject state = new JSONObject().put("twfs_id", Integer.parseInt(store.nextId(""))).put("actor_id", "user-1").put("action_map", JSONObject.NULL);
            if (completed) state.put("action_map", new JSONObject()).put("action_taken_by", "user-1");
            else trf.put("approver_id", "user-1");
            trf.put("is_completed", completed).put("twf_id", "TWF-" + id).put("twf_states", new JSONArray().put(state));
            if ("Rejected".equals(status)) trf.put("is_modify", false);
        }
        store.list("trfs").put(trf);
        return id;
    }

    private static JSONObject value(Store store, String configId, Object value, String status) throws JSONException {
        return new JSONObject().put("travel_expense_config", new JSONObject().put("tec_id", configId)).put("values", value)
                .put("trv_id", store.nextId("TRVT")).put("approval_status", status);
    }

    /**
     * The admin home after signing in as the admin (Asha) whose last role was the admin one, as the
     * app remembers it, once its grid shows the travel card.
     */
    DashBoardActivity signInAdmin() {
        SignIn.prefs().edit().putBoolean("admin", true).apply();
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        Idle.until(() -> texts(laidOut(home.findViewById(R.id.recycler_employee_home))).contains("Travel"));
        return home;
    }

    /** Taps the home grid's card whose heading is {@code heading}. */
    static void tapCard(DashBoardActivity home, String heading) {
        RecyclerView grid = laidOut(home.findViewById(R.id.recycler_employee_home));
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(heading)) {
                grid.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no card " + heading + " in " + texts(grid));
    }

    /** The text of the last toast the app showed. */
    static String lastMessage() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Taps a card's view (by its tag, e.g. "Add TRF" or "TRF") on the home grid. */
    static void tapHome(DashBoardActivity home, String tag) {
        Idle.until(() -> laidOut(home.findViewById(R.id.recycler_employee_home)).findViewWithTag(tag) != null);
        laidOut(home.findViewById(R.id.recycler_employee_home)).findViewWithTag(tag).performClick();
    }

    /** The list of the tab at {@code index} of a screen of tabs (the fragments of its pager, in order). */
    static RecyclerView tab(androidx.fragment.app.FragmentActivity screen, int index) {
        Idle.until(() -> screen.getSupportFragmentManager().getFragments().size() > index
                && screen.getSupportFragmentManager().getFragments().get(index).getView() != null);
        return screen.getSupportFragmentManager().getFragments().get(index).getView().findViewById(R.id.recycler_expenses);
    }

    /** The position among the laid-out rows of the row that shows {@code text}. */
    static int row(RecyclerView list, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return i;
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Opens in its workflow the request listed on the Travel list as {@code trfId}. */
    static TRFNEWGENERICWORKFLOWActivity openListed(TRFsNewActivity list, String trfId) {
        RecyclerView pending = list.findViewById(R.id.recycler_expenses);
        Idle.until(() -> texts(laidOut(pending)).contains("TRF ID: " + trfId));
        pending.getChildAt(row(pending, "TRF ID: " + trfId)).performClick();
        return next(list);
    }

    /** Opens a row's overflow menu (its "more" icon) and taps the item titled {@code title} in the popup. */
    static void menu(View row, String title) {
        row.findViewById(R.id.image_more).performClick();
        Idle.until(() -> true);
        android.view.WindowManagerGlobal windows = android.view.WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        android.widget.ListView items = find(windows.getRootView(names[names.length - 1]), android.widget.ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                items.performItemClick(null, i, i);
                Idle.until(() -> true);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The view shown with {@code label}: a text field by its hint or a view by its text. */
    static View labelled(View view, String label) {
        if (view instanceof android.widget.TextView) {
            android.widget.TextView text = (android.widget.TextView) view;
            if (label.equals(String.valueOf(text.getHint())) || label.equals(String.valueOf(text.getText()))) return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((android.view.ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View labelled(Activity screen, String label) {
        View found = labelled(screen.getWindow().getDecorView(), label);
        if (found == null) throw new AssertionError("nothing labelled " + label + " in " + texts(screen));
        return found;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the city named {@code name} for a trip field through the city picker. */
    static void pickCity(CreateTRActivity trip, int field, String name) {
        trip.findViewById(field).performClick();
        SelectCityCountryTrActivity picker = next(trip);
        RecyclerView list = picker.findViewById(R.id.list);
        Idle.until(() -> list.getAdapter().getItemCount() > 0);
        type(picker, R.id.edit_city, name);
        laidOut(list).getChildAt(0).performClick();
        back(trip, picker);
    }

    /** Fills a new trip's form but for its estimated cost: a workshop from Mumbai to New Delhi on 20 November 2026. */
    static void fillTrip(CreateTRActivity trip) {
        type(trip, 101, "Client workshop");
        pickCity(trip, 102, "Mumbai");
        pickCity(trip, 103, "New Delhi");
        trip.findViewById(104).performClick();
        pickDate(2026, 11, 20);
    }

    /** Submits the request, confirming the cities of its trips, whose admins are told of it. */
    static void submit(TravelRequestsActivity trf) {
        trf.findViewById(R.id.button_submit).performClick();
        Idle.until(() -> shownDialog() instanceof android.app.AlertDialog && !(shownDialog() instanceof android.app.ProgressDialog)
                && texts(shownDialog().getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Mumbai", "New Delhi")));
        ((android.app.AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialog that is showing. */
    static android.app.Dialog shownDialog() {
        Idle.until(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
