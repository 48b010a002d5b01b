package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;


import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.LoginActivity;
import com.melrodex.android.v2.activity.UPIMarketingBanner;
import com.melrodex.android.v2.fragments.EmployeeHomeFragment;
import com.melrodex.android.v2.fragments.HomeFragment;
import com.melrodex.android.v2.fragments.NotificationsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

/** The home after sign-in: counts, pending items, alerts, the role switch of an admin, log out. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static List<String> texts(View view) {
        return AppStart.shownTexts(view);
    }

    @Test
    public void homeShowsTheCountsPendingItemsAndAlerts() throws Exception {
        // Ravi has two unsubmitted expenses of March in the seed.
        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        Idle.until(() -> texts(home.findViewById(R.id.fl_home)).contains("Pending: 2"));
        // Ravi has no role: the employee home, no role switch.
        assertTrue(EmployeeHomeFragment.instance.isAdded());
        assertFalse(home.navigationView.getMenu().findItem(R.id.action_type_priviledge).isVisible());
        assertTrue(texts(home.findViewById(R.id.fl_home)).contains(home.getString(R.string.title_expense_grid)));

        SignIn.drawer(home, R.id.nav_alerts);
        Idle.until(() -> !home.expenseUnsubmittedItems.isEmpty());
        assertEquals("march", home.expenseUnsubmittedItems.get(0).getMonth());
        assertEquals(2, home.expenseUnsubmittedItems.get(0).getCount());
        NotificationsFragment.instance.selectTab(NotificationsFragment.alertsTabIndex);
        Idle.until(() -> texts(home.findViewById(R.id.fl_home)).toString().contains("Submit March expenses"));
    }

    @Test
    public void theHomeOffersUpiOnceToAUserWhoseOrganisationHasIt() throws Exception {
        JSONObject user = SignIn.ownUser("user-upi1", "Tara", "Sen").put("upi_enabled", true);
        DashBoardActivity home = SignIn.as(user);
        assertTrue(SignIn.prefs().getBoolean("upi_enabled", false));
        assertFalse(SignIn.prefs().getBoolean("upi_registered", true));
        SignIn.opened(home, UPIMarketingBanner.class).findViewById(R.id.btn_skip).performClick();

        DashBoardActivity again = SignIn.as(user);
        android.content.Intent last = Shadows.shadowOf(again).peekNextStartedActivity();
        assertTrue(last == null || !UPIMarketingBanner.class.getName().equals(last.getComponent().getClassName()));
    }

    @Test
    public void theAdminRoleShowsTheAdminHomeWithTheUsersCount() {
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        home.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        assertTrue(SignIn.prefs().getBoolean("admin", false));
        assertTrue(HomeFragment.instance.isAdded());
        Idle.until(() -> HomeFragment.instance.findItemByType(7).getHistory() > 0);
        assertTrue(home.navigationView.getMenu().findItem(R.id.nav_employees).isVisible());
    }

    @Test
    public void logOutGoesBackToSignInWithTheSessionCleared() {
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        // Only what the log out opens (the home may have offered UPI first).
        Shadows.shadowOf(home).clearNextStartedActivities();
        SignIn.drawer(home, R.id.nav_logout);
        Idle.until(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(SignIn.prefs().getString("melrodex-cid", null));
        assertNull(SignIn.prefs().getString("user_info", null));
        assertTrue(home.isFinishing());
    }
}
