/*
 * Robolectric tests cover what the dashboard activity shows after sign-in: pending counts and
 * alerts, the dashboard cards for each role, the UPI offer and re-registration prompts, the admin
 * role switch and log out. Users are signed in through SignIn. Tests seed or alter records in
 * SignIn.server()'s store before signing in, and read shared preferences afterwards. Started
 * activities are checked through the Robolectric shadow's queue, and tests clear or drain that
 * queue because the home can start other screens on its own. Tests that add store records reset
 * the store at their end.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;


import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.CardLoadsActivity;
import com.melrodex.android.v2.activity.CreateReportActivity;
import com.melrodex.android.v2.activity.CardLoadsHistoryActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.EmployeesActivity;
import com.melrodex.android.v2.activity.MoneyRequestsActivity;
import com.melrodex.android.v2.activity.ReRegisterForUpiDialog;
import com.melrodex.android.v2.activity.ReportPrivilegedHistoryActivity;
import com.melrodex.android.v2.activity.ReportsNewActivity;
import com.melrodex.android.v2.activity.ReportsPrivilegedActivity;
import com.melrodex.android.v2.activity.RequestMoneyPrivilegedHistoryActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.activity.UpiRegistrationActivity;
import com.melrodex.android.v2.activity.LoginActivity;
import com.melrodex.android.v2.activity.UPIMarketingBanner;
import com.melrodex.android.v2.fragments.AlertsFragment;
import com.melrodex.android.v2.fragments.EmployeeHomeFragment;
import com.melrodex.android.v2.fragments.HomeFragment;
import com.melrodex.android.v2.fragments.NotificationsFragment;
import com.melrodex.android.v2.money.MoneyJobs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/** The home after sign-in: counts, pending items, alerts, the role switch of an admin, log out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * This is a short alias of AppStart.shownTexts used throughout these tests.
     */
    static List<String> texts(View view) {
        return AppStart.shownTexts(view);
    }

    @Test
    public void homeShowsTheCountsPendingItemsAndAlerts() throws Exception {
        // Ravi has two unsubmitted expenses of March in the seed.
        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        // "Pending: 2" counts the employee's two seeded unsubmitted expenses, and it appears only
        // after the home has loaded them.
        Idle.until(() -> texts(home.findViewById(R.id.fl_home)).contains("Pending: 2"));
        // Ravi has no role: the employee home, no role switch.
        assertTrue(EmployeeHomeFragment.instance.isAdded());
        // The role-switch menu item is hidden for a user without a role.
        assertFalse(home.navigationView.getMenu().findItem(R.id.action_type_priviledge).isVisible());
        assertTrue(texts(home.findViewById(R.id.fl_home)).contains(home.getString(R.string.title_expense_grid)));

        SignIn.drawer(home, R.id.nav_alerts);
        // Opening the alerts fills the unsubmitted items grouped by month. The first group is the
        // month "march" with both expenses.
        Idle.until(() -> !home.expenseUnsubmittedItems.isEmpty());
        assertEquals("march", home.expenseUnsubmittedItems.get(0).getMonth());
        assertEquals(2, home.expenseUnsubmittedItems.get(0).getCount());
        // The alerts tab is chosen explicitly before its text is searched for the monthly
        // reminder.
        NotificationsFragment.instance.selectTab(NotificationsFragment.alertsTabIndex);
        Idle.until(() -> texts(home.findViewById(R.id.fl_home)).toString().contains("Submit March expenses"));
    }

    @Test
    public void alertsPulledAgainAreShownOnce() {
        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        SignIn.drawer(home, R.id.nav_alerts);
        NotificationsFragment.instance.selectTab(NotificationsFragment.alertsTabIndex);
        Idle.until(() -> AlertsFragment.instance.getView() != null);
        RecyclerView list = AlertsFragment.instance.getView().findViewById(R.id.rv_items);
        SwipeRefreshLayout pull = AlertsFragment.instance.getView().findViewById(R.id.swipe_refresh);
        // The test waits for both rows and the end of refreshing, so the baseline count is not
        // taken mid-load.
        Idle.until(() -> list.getAdapter().getItemCount() > 0 && !pull.isRefreshing());
        int shown = list.getAdapter().getItemCount();
        // Pulled a second time, each alert is still shown once.
        AlertsFragment.instance.onRefresh();
        Idle.until(() -> !pull.isRefreshing());
        assertEquals(shown, list.getAdapter().getItemCount());
    }

    @Test
    public void anEmployeeWithACardAndKycNotDoneIsAlertedOnTheHome() {
        // Ravi's KYC waits for review but he holds no card: no alert.
        DashBoardActivity ravi = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        // A null tag lookup means no KYC alert view was added for a user without a card.
        assertNull(ravi.getWindow().getDecorView().findViewWithTag("min_kyc_alert"));
        // Meera's user info gives her a card and a KYC not done: the alert, which opens the KYC.
        DashBoardActivity home = SignIn.as(SignIn.CHOOSER, SignIn.CHOOSER_PASSWORD);
        View alert = home.getWindow().getDecorView().findViewWithTag("min_kyc_alert");
        assertEquals(home.getString(R.string.min_kyc_alert), ((TextView) alert.findViewById(R.id.tv_add_bank_detail_msg)).getText().toString());
        // Earlier starts are cleared so the next started activity is the one the alert's click
        // opens.
        Shadows.shadowOf(home).clearNextStartedActivities();
        alert.performClick();
        // The alert opens its screen with the extra type set to "kyc".
        assertEquals("kyc", Shadows.shadowOf(home).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void theHomeOffersUpiOnceToAUserWhoseOrganisationHasIt() throws Exception {
        // upi_enabled on the user's own record makes the home offer UPI at sign-in.
        JSONObject user = SignIn.ownUser("user-upi1", "Tara", "Sen").put("upi_enabled", true);
        DashBoardActivity home = SignIn.as(user);
        assertTrue(SignIn.prefs().getBoolean("upi_enabled", false));
        // The default here is true, so this passes only if "upi_registered" was stored as false.
        assertFalse(SignIn.prefs().getBoolean("upi_registered", true));
        // Skipping the banner is what records that it was offered once.
        SignIn.opened(home, UPIMarketingBanner.class).findViewById(R.id.btn_skip).performClick();

        DashBoardActivity again = SignIn.as(user);
        // Only the head of the started-activity queue is peeked. The second sign-in passes if
        // nothing was started, or if the first start is not the banner.
        android.content.Intent last = Shadows.shadowOf(again).peekNextStartedActivity();
        assertTrue(last == null || !UPIMarketingBanner.class.getName().equals(last.getComponent().getClassName()));
    }

    @Test
    public void theAdminRoleShowsTheAdminHomeWithTheUsersCount() {
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        // Clicking the admin radio saves "admin" in the preferences and swaps in the admin home
        // fragment.
        home.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        assertTrue(SignIn.prefs().getBoolean("admin", false));
        assertTrue(HomeFragment.instance.isAdded());
        // The admin home fills its items asynchronously, and the test waits until the item of this
        // type reports history.
        Idle.until(() -> HomeFragment.instance.findItemByType(7).getHistory() > 0);
        assertTrue(home.navigationView.getMenu().findItem(R.id.nav_employees).isVisible());
    }

    @Test
    public void theDashboardShowsTheCardsOfTheRoleWithTheServersCounts() throws Exception {
        StandInServer server = SignIn.server();
        // Two reports of Ravi's wait for Asha, and a money request and a card load request; one of each was approved before.
        for (String[] report : new String[][]{{"rep-d1", "Pending"}, {"rep-d2", "Pending"}, {"rep-d3", "Approved"}})
            server.store().list("reports").put(new JSONObject().put("report_id", report[0]).put("user_id", "user3").put("approver_id", "user-1").put("status", report[1]));
        // Each pair adds a money request and a card load request. The card load state is
        // lowercased and its resource id is prefixed "cl", for example "clmr-d1" with state
        // "pending".
        for (String[] request : new String[][]{{"mr-d1", "Pending"}, {"mr-d2", "Approved"}}) {
            server.store().list("money_requests").put(new JSONObject().put("id", request[0]).put("user_id", "user3").put("approver_id", "user-1").put("status", request[1]));
            server.store().list("card_load_requests").put(new JSONObject().put("resource_id", "cl" + request[0]).put("user_id", "user3").put("approver_id", "user-1").put("state", request[1].toLowerCase()));
        }
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        // In the employee role the dashboard has the employee's cards only.
        SignIn.drawer(home, R.id.nav_dashboard);
        // expenseTotal stays null until the dashboard has loaded, so it marks when the items list
        // can be read.
        Idle.until(() -> home.expenseTotal != null);
        // In the employee role the dashboard has three item types.
        assertEquals(Arrays.asList(2, 0, 1), home.dashboardItems);

        home.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        SignIn.drawer(home, R.id.nav_dashboard);
        // After the role switch, more than one item means the admin dashboard has replaced the
        // employee's.
        Idle.until(() -> home.dashboardItems.size() > 1);
        // Employees; reports pending and their history; money requests pending and history; card loads and their history.
        assertEquals(Arrays.asList(4, 7, 11, 5, 10, 13, 14), home.dashboardItems);
        RecyclerView cards = home.findViewById(R.id.recycler_view);
        // Exact specs of 1080 by 5000 are tall enough to bind all seven cards. A card off screen
        // would have no view holder.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 5000);
        // The employee card shows one fewer than the number of users in the store.
        assertEquals(String.valueOf(server.store().list("users").length() - 1), ((TextView) cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_employee_count)).getText().toString());
        // rep-d1 and rep-d2 are pending for this approver, and the approved rep-d3 is not counted.
        assertEquals("2", ((TextView) cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_report_count)).getText().toString());
        assertEquals("Reports Pending", ((TextView) cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_report)).getText().toString());
        // Position 5 is the card loads card, which shows its count through the same view id the
        // money request cards use. One card load (clmr-d1) is pending.
        assertEquals("1", ((TextView) cards.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.text_money_request_count)).getText().toString());
        // The classes follow the card positions 0 to 6, and each click must start the matching
        // activity next.
        Class<?>[] opened = {EmployeesActivity.class, ReportsPrivilegedActivity.class, ReportPrivilegedHistoryActivity.class, MoneyRequestsActivity.class,
                RequestMoneyPrivilegedHistoryActivity.class, CardLoadsActivity.class, CardLoadsHistoryActivity.class};
        Shadows.shadowOf(home).clearNextStartedActivities();
        for (int i = 0; i < opened.length; i++) {
            cards.findViewHolderForAdapterPosition(i).itemView.performClick();
            assertEquals(opened[i].getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // The store is reset once the records added above have served their purpose.
        server.store().reset();
    }

    /** The view of the Dashboard's card at this position, the cards laid out. */
    static View dashboardCard(DashBoardActivity home, int position, int id) {
        RecyclerView cards = home.findViewById(R.id.recycler_view);
        // The cards are measured and laid out on every call, so each view holder is bound even
        // after the list has been rebuilt.
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 5000);
        return cards.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void theDashboardsExpenseAndReportLinksOpenTheirScreensWithTheCounts() {
        // Ravi has two expenses in the seed and no report; he makes two from the Dashboard's report card.
        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        // The test waits for the wallets before using the dashboard.
        Idle.until(() -> !home.wallets.isEmpty());
        // The employee's cards: money requests, expenses, reports.
        for (String report : new String[]{"Site visits", "Client dinner"}) {
            // The dashboard is reopened on each pass because the report form covered it.
            SignIn.drawer(home, R.id.nav_dashboard);
            // Position 2 is the reports card, and its create link opens the report form.
            dashboardCard(home, 2, R.id.text_create).performClick();
            CreateReportActivity form = SignIn.opened(home, CreateReportActivity.class);
            ((EditText) form.findViewById(R.id.edit_name)).setText(report);
            form.findViewById(R.id.button_next).performClick();
            Idle.until(form::isFinishing);
        }
        SignIn.drawer(home, R.id.nav_dashboard);
        // The count in the label refreshes after the dashboard reloads. "ALL REPORTS (2)" counts
        // the two reports just made.
        Idle.until(() -> "ALL REPORTS (2)".equals(((TextView) dashboardCard(home, 2, R.id.text_all_reports)).getText().toString()));
        assertEquals("ALL EXPENSES (2)", ((TextView) dashboardCard(home, 1, R.id.text_all_expenses)).getText().toString());
        // Each getNextStartedActivity call takes the head of the queue, so every click is checked
        // against the activity it started.
        dashboardCard(home, 1, R.id.text_all_expenses).performClick();
        assertEquals(TransactionsNewActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        dashboardCard(home, 1, R.id.text_create_expense).performClick();
        assertEquals(AddExpenseActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        dashboardCard(home, 2, R.id.text_all_reports).performClick();
        assertEquals(ReportsNewActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The store is reset after the reports this test created.
        SignIn.server().store().reset();
    }

    @Test
    public void aUpiIdOfAnotherMobileNumberAsksOnceToRegisterAgain() throws Exception {
        // Two users registered for UPI: one whose UPI id is their mobile number, one who has changed the number since.
        JSONObject same = SignIn.ownUser("user-upi2", "Anil", "Das").put("upi_enabled", true).put("upi_registered", true);
        // The first user's UPI id is built from their own mobile number, so it matches.
        same.put("user_vpa", same.getString("mobile_number") + "@northwind");
        // The second user's UPI id holds a number different from their mobile number, which is the
        // case that prompts re-registration.
        JSONObject changed = SignIn.ownUser("user-upi3", "Lata", "Pillai").put("upi_enabled", true).put("upi_registered", true)
                .put("user_vpa", "9876511111@northwind");
        DashBoardActivity home = SignIn.as(same);
        // Every activity the first sign-in started is drained, and none may be the re-register
        // dialog.
        for (android.content.Intent next; (next = Shadows.shadowOf(home).getNextStartedActivity()) != null; )
            assertFalse(next.getComponent().getClassName().equals(ReRegisterForUpiDialog.class.getName()));

        home = SignIn.as(changed);
        ReRegisterForUpiDialog dialog = SignIn.opened(home, ReRegisterForUpiDialog.class);
        // The preference records that the dialog was shown, and a later sign-in reads it to avoid
        // asking again.
        assertTrue(SignIn.prefs().getBoolean("upi_number_change_dialog_shown", false));
        // Asked once: signing in again while the dialog is still open goes to the home alone.
        assertNull(Shadows.shadowOf(SignIn.as(changed)).getNextStartedActivity());
        dialog.findViewById(R.id.buttonProceed).performClick();
        // Proceeding closes the dialog before registration continues.
        assertTrue(dialog.isFinishing());
        UpiRegistrationActivity registration = MoneyJobs.onTheSim(dialog);

        // On Wi-Fi the registration asks for the mobile network first and asks no SMS token.
        ConnectivityManager network = registration.getSystemService(ConnectivityManager.class);
        // The original active network is kept so it can be restored after the Wi-Fi step.
        NetworkInfo mobile = network.getActiveNetworkInfo();
        // The active network is replaced with a connected Wi-Fi network.
        Shadows.shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        registration.findViewById(R.id.btn_register).performClick();
        // The sheets are added to the child fragment manager of the fragment in
        // fragment_container, not to the activity's manager.
        androidx.fragment.app.FragmentManager sheets = registration.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getChildFragmentManager();
        Idle.until(() -> sheets.findFragmentByTag("switch_to_mobile_network_fragment") != null);
        // No SMS token was saved to the user while on Wi-Fi.
        assertFalse(changed.has("upi_sms_token"));
        ((androidx.fragment.app.DialogFragment) sheets.findFragmentByTag("switch_to_mobile_network_fragment")).getDialog().cancel();
        Shadows.shadowOf(network).setActiveNetworkInfo(mobile);

        // On the mobile network the SMS app sends the token; the UPI id of the old number gives way to one of the new.
        registration.findViewById(R.id.btn_register).performClick();
        // RESULT_OK is fed to the SMS-sending request the registration started for a result, as if
        // the message had gone out.
        Shadows.shadowOf(registration).receiveResult(MoneyJobs.smsSent(registration).intent, Activity.RESULT_OK, null);
        // The main looper is idled with the clock advanced by 10 seconds, so delayed registration
        // steps run.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Idle.until(() -> registration.findViewById(R.id.text_upi_id) != null);
        // The expected new UPI id is the user's current mobile number with the same suffix,
        // replacing the old number.
        String upiId = changed.getString("mobile_number") + "@northwind";
        assertEquals(upiId, ((TextView) registration.findViewById(R.id.text_upi_id)).getText().toString());
        // The server's user record holds the new UPI id as well as the screen.
        assertEquals(upiId, changed.getString("user_vpa"));
        // The next sign-in keeps the new UPI id and, the UPI id now of the user's number, asks nothing.
        home = SignIn.as(changed);
        // The same user signed in before this, so SignIn.as may return on the earlier user info: wait for this one's.
        Idle.until(() -> SignIn.prefs().getString("user_info", "").contains(upiId));
        assertEquals(upiId, new JSONObject(SignIn.prefs().getString("user_info", "")).getString("user_vpa"));
        // An empty queue shows the sign-in started nothing, since the id now matches the number.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theAdminRoleIsNotKeptForTheNextUser() {
        DashBoardActivity admin = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        admin.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        assertTrue(HomeFragment.instance.isAdded());
        // Ravi signs in next on the device: his own (employee) home, no admin role.
        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        // The default here is true, so this passes only if "admin" was stored as false when
        // another user signed in.
        assertFalse(SignIn.prefs().getBoolean("admin", true));
        assertTrue(EmployeeHomeFragment.instance.isAdded());
        // The employees item stays hidden for a user without the admin role.
        assertFalse(home.navigationView.getMenu().findItem(R.id.nav_employees).isVisible());
        // Asha again: she has a role, and her pick stands.
        admin = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        admin.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        // A repeat sign-in by the same admin keeps the admin pick, since the admin home is added
        // again.
        SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        assertTrue(HomeFragment.instance.isAdded());
    }

    @Test
    public void logOutGoesBackToSignInWithTheSessionCleared() {
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        // The session ids are read before log out, so the server's record of the session can be
        // checked afterwards.
        String cid = SignIn.prefs().getString("melrodex-cid", null), token = SignIn.prefs().getString("melrodex-token", null);
        // The store resolves the user from cid and token, so the session is open before log out.
        assertNotNull(SignIn.server().store().user(cid, token));
        // Only what the log out opens (the home may have offered UPI first).
        Shadows.shadowOf(home).clearNextStartedActivities();
        SignIn.drawer(home, R.id.nav_logout);
        // Log out starts the sign-in screen asynchronously, so the test waits until the queue is
        // not empty.
        Idle.until(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The stored cid and the user info are removed from the preferences.
        assertNull(SignIn.prefs().getString("melrodex-cid", null));
        assertNull(SignIn.prefs().getString("user_info", null));
        // The home finishes, so back does not return to it.
        assertTrue(home.isFinishing());
        // The server closed the session.
        assertNull(SignIn.server().store().user(cid, token));
    }
}
