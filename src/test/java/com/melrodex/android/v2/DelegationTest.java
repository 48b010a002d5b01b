package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.activity.CreateDelegationActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.DelegationListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import server.StandInServer;

/** Delegation from the drawer: create one, list it, switch into the delegator's account and back. */
@RunWith(RobolectricTestRunner.class)
public class DelegationTest {

    @Test
    public void createListSwitchAndBack() throws Exception {
        StandInServer server = SignIn.server();
        String today = LocalDate.now().toString();
        // Vikram delegates to the admin for today; the admin delegates to Vikram ...
        server.store().list("delegations").put(new JSONObject().put("id", "dlgT").put("delegator", "user-2")
                .put("delegated", "user-1").put("from", today).put("to", today).put("role_type", "Approver").put("created_on", today));
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        SignIn.drawer(home, R.id.nav_delegation);
        DelegationListActivity delegations = SignIn.opened(home, DelegationListActivity.class);
        delegations.findViewById(R.id.fab_create).performClick();
        CreateDelegationActivity create = SignIn.opened(delegations, CreateDelegationActivity.class);

        // An end before the start is refused in the form.
        ((EditText) create.findViewById(R.id.edit_role)).setText("Approver");
        ((EditText) create.findViewById(R.id.edit_from)).setText(today);
        ((EditText) create.findViewById(R.id.edit_to)).setText(LocalDate.now().minusDays(1).toString());
        AutoCompleteTextView users = create.findViewById(R.id.edit_users);
        users.requestFocus();
        users.setText("Vik");
        Idle.until(() -> users.getAdapter().getCount() > 0);
        users.getOnItemClickListener().onItemClick(null, null, 0, 0);
        create.findViewById(R.id.button_submit).performClick();
        assertNotNull(((TextInputLayout) create.findViewById(R.id.til_to)).getError());
        assertFalse(create.isFinishing());

        ((EditText) create.findViewById(R.id.edit_to)).setText(LocalDate.now().plusDays(7).toString());
        ((EditText) create.findViewById(R.id.edit_reason)).setText("Conference");
        create.findViewById(R.id.button_submit).performClick();
        Idle.until(create::isFinishing);
        assertEquals("user-2", server.store().find("delegations", "reason", "Conference").getString("delegated"));

        // ... and, as Vikram's delegate for today, switches into his account ...
        RecyclerView list = delegations.findViewById(R.id.recycler_delegations);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_switch).performClick();
        Idle.until(() -> SignIn.prefs().getBoolean("isSwitched", false));
        assertEquals("user-2", SignIn.prefs().getString("melrodex_delegator", null));
        DashBoardActivity asDelegator = SignIn.opened(delegations, DashBoardActivity.class);
        assertEquals("user-2", ((MelrodexApplication) asDelegator.getApplication()).getRequestHeaders().get("MELRODEX-DELEGATOR"));

        // ... and back from the drawer.
        SignIn.drawer(asDelegator, R.id.nav_delegation);
        Idle.until(() -> !SignIn.prefs().getBoolean("isSwitched", false));
        assertFalse(((MelrodexApplication) asDelegator.getApplication()).getRequestHeaders().containsKey("MELRODEX-DELEGATOR"));
    }
}
