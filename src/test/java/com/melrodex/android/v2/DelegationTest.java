/*
 * Checks delegation from start to finish against the test server. As the admin, two delegations
 * are made through the form. The first is sent only after an end date before its start is refused
 * in the form. The stored records are then checked for the delegate's user id and the role name.
 * Next the employee opens the delegations made to them and presses switch on the only row. The
 * test then checks the preferences and the delegator's two wallets on the new home, and that
 * switching back from the drawer clears the flag, the stored delegator and the request header.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.activity.CreateDelegationActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.DelegationListActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;
import com.melrodex.models.WalletModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

import server.StandInServer;

/**
 * Delegation from the drawer's options: the admin delegates to two users (role from the server's
 * list), and the delegate switches into the admin's account, whose wallets the home then shows, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class DelegationTest {

    /** The drawer's Delegation, then "to you" or "by you" of its options. */
    static DelegationListActivity delegations(DashBoardActivity home, int option) {
        SignIn.drawer(home, R.id.nav_delegation);
        ReusablePlaceholderActivity options = SignIn.opened(home, ReusablePlaceholderActivity.class);
        // option is a view id on the options screen, either text_by_you or text_to_you in this
        // test.
        options.findViewById(option).performClick();
        return SignIn.opened(options, DelegationListActivity.class);
    }

    /** Fills the form for the user found by the typed name, with the role picked from the server's list, until the end date. */
    static void fill(CreateDelegationActivity create, String typed, int role, String to, String reason) {
        // The role field opens a list dialog. The index below picks a role by its position in the
        // server's list: 1 gives "Finance reviewer" and 0 gives "Approver", as the checks further
        // on show.
        create.findViewById(R.id.edit_role).performClick();
        // All three conditions must hold before clicking, because clickOnItem needs the dialog's
        // list view to exist.
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog roles = ShadowAlertDialog.getLatestAlertDialog();
        org.robolectric.Shadows.shadowOf(roles).clickOnItem(role);
        ((EditText) create.findViewById(R.id.edit_from)).setText(LocalDate.now().toString());
        ((EditText) create.findViewById(R.id.edit_to)).setText(to);
        ((EditText) create.findViewById(R.id.edit_reason)).setText(reason);
        AutoCompleteTextView users = create.findViewById(R.id.edit_users);
        // Focus is taken before the prefix is typed, as on a device. The wait after it needs the
        // adapter to hold at least one match.
        users.requestFocus();
        users.setText(typed);
        Idle.until(() -> users.getAdapter().getCount() > 0);
        // Calls the field's item listener directly for position 0, the first match, with null
        // views, and does not go through the dropdown popup.
        users.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    @Test
    public void delegateToTwoUsersThenSwitchIntoTheDelegatorsAccount() throws Exception {
        StandInServer server = SignIn.server();
        // LocalDate.toString gives yyyy-MM-dd strings, and every date here is relative to today,
        // so the test gives the same result on any day.
        String nextWeek = LocalDate.now().plusDays(7).toString();
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        DelegationListActivity byMe = delegations(home, R.id.text_by_you);

        // To Ravi as "Finance reviewer": an end before the start is refused in the form first.
        byMe.findViewById(R.id.fab_create).performClick();
        CreateDelegationActivity create = SignIn.opened(byMe, CreateDelegationActivity.class);
        // The end is set to yesterday while the start is today, which the form must refuse.
        fill(create, "Rav", 1, LocalDate.now().minusDays(1).toString(), "Conference");
        assertEquals("Finance reviewer", ((EditText) create.findViewById(R.id.edit_role)).getText().toString());
        create.findViewById(R.id.button_submit).performClick();
        // The error sits on the end date's input layout, and the form stays open, so nothing was
        // sent.
        assertNotNull(((TextInputLayout) create.findViewById(R.id.til_to)).getError());
        assertFalse(create.isFinishing());
        ((EditText) create.findViewById(R.id.edit_to)).setText(nextWeek);
        create.findViewById(R.id.button_submit).performClick();
        // After the end is corrected, the second submit closes the form.
        Idle.until(create::isFinishing);

        // To Vikram as "Approver".
        byMe.findViewById(R.id.fab_create).performClick();
        CreateDelegationActivity second = SignIn.opened(byMe, CreateDelegationActivity.class);
        fill(second, "Vik", 0, nextWeek, "Audit");
        second.findViewById(R.id.button_submit).performClick();
        Idle.until(second::isFinishing);
        // The delegations are looked up in the server's store by their reason. The first name
        // prefix resolved to user3 and the second to user-2. role_type stores the role's name, not
        // the index clicked.
        JSONObject toRavi = server.store().find("delegations", "reason", "Conference");
        assertEquals("user3", toRavi.getString("delegated"));
        assertEquals("Finance reviewer", toRavi.getString("role_type"));
        assertEquals("user-2", server.store().find("delegations", "reason", "Audit").getString("delegated"));
        assertEquals("Approver", server.store().find("delegations", "reason", "Audit").getString("role_type"));

        // Ravi switches into Asha's account from the delegations to him: the home loads her wallets.
        DashBoardActivity ravi = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        DelegationListActivity toMe = delegations(ravi, R.id.text_to_you);
        RecyclerView list = toMe.findViewById(R.id.recycler_delegations);
        // Exactly one delegation is made to this user. The row is found by adapter position, so
        // the list must be measured and laid out first, or no view holder is bound and the lookup
        // returns null.
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_switch).performClick();
        // Switching stores isSwitched and the delegator's id, user-1, in preferences. The wallet
        // owners checked below are user-1 too.
        Idle.until(() -> SignIn.prefs().getBoolean("isSwitched", false));
        assertEquals("user-1", SignIn.prefs().getString("melrodex_delegator", null));
        // A fresh home is opened from the delegation list after the switch.
        DashBoardActivity asAsha = SignIn.opened(toMe, DashBoardActivity.class);
        Idle.until(() -> !asAsha.wallets.isEmpty());
        assertEquals(2, asAsha.wallets.size());
        // Every wallet shown belongs to the delegator, not to the signed-in delegate.
        for (WalletModel wallet : asAsha.wallets) assertEquals("user-1", wallet.getUser_id());
        Idle.until(() -> !asAsha.cards.isEmpty());

        // ... and back from the drawer.
        SignIn.drawer(asAsha, R.id.nav_delegation);
        // While switched, choosing Delegation in the drawer switches back, so the test waits for
        // the flag to clear.
        Idle.until(() -> !SignIn.prefs().getBoolean("isSwitched", false));
        // Switching back also removes the delegator header from the application's request headers
        // and empties the stored delegator id.
        assertFalse(((MelrodexApplication) asAsha.getApplication()).getRequestHeaders().containsKey("MELRODEX-DELEGATOR"));
        assertTrue(SignIn.prefs().getString("melrodex_delegator", "").isEmpty());
    }
}
