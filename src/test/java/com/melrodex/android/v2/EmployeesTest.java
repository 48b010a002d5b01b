/*
 * Robolectric tests drive the admin's employee screens. employees() signs in as the admin, turns
 * on the admin role in the drawer, opens the employees list and waits for rows. detail() narrows
 * that list by a search and taps the single remaining row. The tests start from those two helpers,
 * then follow a row into its roles, profile or KYC page, or send an invitation. The snapshot field
 * puts the users collection back after each test, so an invited user never reaches a later test.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.EmployeeDetailActivity;
import com.melrodex.android.v2.activity.EmployeesActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;
import com.melrodex.android.v2.fragments.EmployeeProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The admin's employees: the list, the search, a row's details and roles, an invitation. */
@RunWith(RobolectricTestRunner.class)
public class EmployeesTest {

    private final Screens.Snapshot users = new Screens.Snapshot("users");

    /** The invited user leaves the stand-in server again. */
    @After
    public void restoreUsers() {
        // This runs after every test, passed or failed. listSearchDetailAndInvite counts the rows
        // before it invites, and that count is only right if earlier invitations are gone.
        users.restore();
    }

    /** The admin's employees, from the drawer, once listed. */
    static EmployeesActivity employees() {
        // The admin account is used because only a user with a role can switch to the admin role
        // in the drawer.
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        // The admin role, chosen in the drawer, shows the employees item.
        home.navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        // The drawer entry is picked only after the role click. Picking it before would target a
        // menu item that is not yet shown.
        SignIn.drawer(home, R.id.nav_employees);
        EmployeesActivity employees = SignIn.opened(home, EmployeesActivity.class);
        RecyclerView list = employees.findViewById(R.id.recycler_employees);
        // The adapter fills asynchronously. Returning before any row exists would make detail()
        // count an empty list.
        Idle.until(() -> list.getAdapter().getItemCount() > 0);
        return employees;
    }

    /** The details of the one employee the search finds. */
    static EmployeeDetailActivity detail(EmployeesActivity employees, String search) {
        RecyclerView list = employees.findViewById(R.id.recycler_employees);
        ((EditText) employees.findViewById(R.id.edit_search)).setText(search);
        // Exactly one match is required: the click below always takes adapter position 0, so the
        // search must single out the intended employee.
        assertEquals(1, list.getAdapter().getItemCount());
        // RecyclerView binds no view holders until it is measured and laid out, and without this
        // findViewHolderForAdapterPosition returns null. measure(0, 0) passes UNSPECIFIED specs,
        // and the 1080 by 1920 layout gives the rows room to be bound.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return SignIn.opened(employees, EmployeeDetailActivity.class);
    }

    @Test
    public void listSearchDetailAndInvite() {
        EmployeesActivity employees = employees();
        RecyclerView list = employees.findViewById(R.id.recycler_employees);
        // This is the unfiltered row count, taken as the baseline for the invitation check at the
        // end.
        int all = list.getAdapter().getItemCount();

        ((EditText) employees.findViewById(R.id.edit_search)).setText("nobody-has-this-name");
        // A search that no name contains filters synchronously to zero rows, and the empty-state
        // text then becomes visible.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(employees.findViewById(R.id.text_empty).isShown());

        // Vikram's details, and his roles and approvers.
        EmployeeDetailActivity detail = detail(employees, "vikram");
        assertEquals("Vikram Shah", ((TextView) detail.findViewById(R.id.text_name)).getText().toString());
        detail.findViewById(R.id.ll_roles).performClick();
        ReusablePlaceholderActivity roles = SignIn.opened(detail, ReusablePlaceholderActivity.class);
        // The approvers load after the roles page opens. Waiting for the first numbered approver
        // also ensures the roles section is filled before it is read.
        Idle.until(() -> AppStart.shownTexts(roles.findViewById(R.id.ll_approvers)).contains("1. Asha Rao (Approver)"));
        // The toString of the shown texts is "[1. Employee]", meaning exactly one numbered role.
        assertEquals("[1. Employee]", AppStart.shownTexts(roles.findViewById(R.id.ll_roles)).toString());
        ((EditText) employees.findViewById(R.id.edit_search)).setText("");

        // The search was cleared just before this, so the new user lands in the same unfiltered
        // list whose size was recorded in all.
        employees.findViewById(R.id.fab_invite).performClick();
        // The invite form appears asynchronously, and SignIn.dialog locates it by its email field.
        Idle.until(() -> SignIn.dialog(R.id.edit_email) != null);
        AlertDialog invite = SignIn.dialog(R.id.edit_email);
        // Without an email or a mobile number the form stays open with an error.
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button leaves the dialog open when both email and mobile are empty, and it
        // puts an error on the email field.
        assertTrue(invite.isShowing());
        assertNotNull(((EditText) invite.findViewById(R.id.edit_email)).getError());
        ((EditText) invite.findViewById(R.id.edit_email)).setText("nina.iyer@northwind.example");
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a valid email the list reloads, and it must grow by exactly one row.
        Idle.until(() -> list.getAdapter().getItemCount() == all + 1);
    }

    @Test
    public void theProfileOfAnEmployeeWhoGaveNoGenderIsShown() throws Exception {
        // The gender key is dropped from the user record before anyone signs in, so the profile is
        // loaded from a record that has no gender field.
        SignIn.ownUser("user-kavya", "Kavya", "Nair").remove("gender");
        EmployeeDetailActivity detail = detail(employees(), "kavya");
        detail.findViewById(R.id.ll_info).performClick();
        ReusablePlaceholderActivity profile = SignIn.opened(detail, ReusablePlaceholderActivity.class);
        EmployeeProfileFragment shown = (EmployeeProfileFragment) profile.getSupportFragmentManager().findFragmentById(R.id.fl_frag);
        // The profile fields are filled when the fragment's load ends, so they are read only once
        // its refresh layout stops refreshing.
        Idle.until(() -> !shown.refreshLayout.isRefreshing());
        // The other fields still show, which proves a missing gender does not stop the form from
        // being filled.
        assertEquals("1990-08-15", ((EditText) profile.findViewById(R.id.edit_dob)).getText().toString());
        assertEquals("Northwind Field Services", ((EditText) profile.findViewById(R.id.edit_org)).getText().toString());
    }

    @Test
    public void aPulledProfileShowsItsFieldsOnce() {
        EmployeeDetailActivity detail = detail(employees(), "vikram");
        detail.findViewById(R.id.ll_info).performClick();
        ReusablePlaceholderActivity profile = SignIn.opened(detail, ReusablePlaceholderActivity.class);
        EmployeeProfileFragment shown = (EmployeeProfileFragment) profile.getSupportFragmentManager().findFragmentById(R.id.fl_frag);
        // The child fragment tagged "extra" is added once the organisation's fields have loaded.
        Idle.until(() -> shown.getChildFragmentManager().findFragmentByTag("extra") != null);
        // The first instance is kept so the refresh can be detected by identity rather than by
        // count.
        androidx.fragment.app.Fragment first = shown.getChildFragmentManager().findFragmentByTag("extra");
        // pulled down: the details and the organisation's fields load again
        shown.onRefresh();
        // This waits for a different "extra" instance. The size check then proves the refresh
        // replaced the old child fragment instead of adding a second one.
        Idle.until(() -> shown.getChildFragmentManager().findFragmentByTag("extra") != first);
        assertEquals(1, shown.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void theAdminStartsAnEmployeesVideoKyc() throws Exception {
        // Ravi has not done his KYC; from it the admin starts his video KYC, on Ravi's page.
        EmployeeDetailActivity detail = detail(employees(), "ravi");
        detail.findViewById(R.id.ll_kyc).performClick();
        ReusablePlaceholderActivity kyc = SignIn.opened(detail, ReusablePlaceholderActivity.class);
        // The heading view may not exist yet, so it is null-checked before its text is compared
        // with the not-initiated title.
        Idle.until(() -> kyc.findViewById(R.id.tv_complete_kyc_head) != null
                && kyc.getString(R.string.title_kyc_verification_not_initiated).equals(KycTest.text(kyc, R.id.tv_complete_kyc_head)));
        kyc.findViewById(R.id.rl_complete_kyc).performClick();
        // the video page opens in the browser; the home's UPI offer, answering late, may be started before it
        android.content.Intent[] view = new android.content.Intent[1];
        // Each pass drains the queue of started activities and keeps the first ACTION_VIEW intent,
        // discarding any other (such as the UPI offer). The loop stops when one is found or the
        // queue is empty, and Idle.until repeats the pass.
        Idle.until(() -> {
            for (android.content.Intent next; view[0] == null && (next = Shadows.shadowOf(kyc).getNextStartedActivity()) != null; )
                if (android.content.Intent.ACTION_VIEW.equals(next.getAction())) view[0] = next;
            return view[0] != null;
        });
        String video = view[0].getDataString();
        // Everything after the first "url=" is taken. For a data string ending in
        // "url=X/video-kyc/user3/" the page is "X/video-kyc/user3/".
        String page = video.substring(video.indexOf("url=") + 4);
        // The page sits under the server's base URL, on a path keyed by the employee's user id.
        assertEquals(SignIn.server().baseUrl() + "video-kyc/user3/", page);
        // The served page must name the employee, which shows the link was made for this user.
        assertTrue(Backend.served(page).contains("Ravi Menon"));
    }
}
