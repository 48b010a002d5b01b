package com.melrodex.android.v2.money;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.MakeMoneyRequestActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The drawer's wallets: the default wallet, marked there and changed from the home's wallets card;
 * a wallet switched off and on; an advance asked on a wallet from its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultWalletJobTest extends MoneyJobs {

    /** Whether the drawer's wallets mark this wallet as the default. */
    private static boolean markedDefault(RecyclerView wallets, String name) {
        // The row is found by its name text, so a name that is not listed fails with an
        // AssertionError listing the names shown instead of returning false; only the tv_default
        // view's visibility is read.
        return MoneyJobs.row(wallets, R.id.text_wallet_name, name).findViewById(R.id.tv_default).getVisibility() == View.VISIBLE;
    }

    @Test
    public void onlyTheDefaultWalletIsMarkedAndAnotherIsMadeDefault() throws Exception {
        StandInServer server = SignIn.server();
        DashBoardActivity home = MoneyJobs.home();
        RecyclerView wallets = MoneyJobs.wallets(home);
        // The seeded data lists two wallets, and the Travel wallet is the default before anything
        // changes.
        assertEquals(2, wallets.getAdapter().getItemCount());
        assertEquals(true, markedDefault(wallets, "Travel wallet"));
        assertEquals(false, markedDefault(wallets, "Meals wallet"));

        // the home's wallets card offers the active wallets; the Meals wallet is picked
        MoneyJobs.drawer(home, R.id.nav_home);
        // The grid is laid out by hand so that its cards bind and a tv_default view can be found
        // in it.
        RecyclerView grid = MoneyJobs.laidOut((RecyclerView) home.findViewById(R.id.recycler_employee_home));
        // This is polled because the cards can bind later; laidOut is run again on each poll so
        // that newly loaded cards get their views.
        Idle.until(() -> MoneyJobs.laidOut(grid).findViewById(R.id.tv_default) != null);
        grid.findViewById(R.id.tv_default).performClick();
        AlertDialog picker = MoneyJobs.shownDialog();
        ListView names = MoneyJobs.laidOut(picker.getListView());
        // The picker shows two names, because both wallets are active here.
        assertEquals(2, names.getAdapter().getCount());
        // The test does not fix the order of the names, so the Meals wallet's position is looked
        // up: 0 if it comes first, otherwise 1.
        int meals = "Meals wallet".equals(names.getAdapter().getItem(0)) ? 0 : 1;
        // performItemClick takes the child view, the position and the item id, and runs the dialog
        // list's listener as a tap would.
        names.performItemClick(names.getChildAt(meals), meals, names.getAdapter().getItemId(meals));
        // optString is used so that a missing field reads as not yet true instead of throwing
        // while the server's update is awaited.
        Idle.until(() -> "true".equals(server.store().find("wallets", "wallet_id", "wallet-2").optString("is_default")));
        // Making a new default also clears the flag on the wallet that held it.
        assertEquals("false", server.store().find("wallets", "wallet_id", "wallet-1").getString("is_default"));

        // The list is fetched again through the drawer so that it shows the server's new default.
        RecyclerView shown = MoneyJobs.wallets(home);
        Idle.until(() -> markedDefault(shown, "Meals wallet"));
        assertEquals(false, markedDefault(shown, "Travel wallet"));
    }

    /** The switch of the wallet's row, touched: the password dialog it shows. */
    private static AlertDialog touchSwitch(RecyclerView wallets, String name) {
        // A single ACTION_DOWN is sent at the view's origin, with zero times and no meta state;
        // shownDialog then waits until a dialog is showing and casts it to AlertDialog.
        MoneyJobs.row(wallets, R.id.text_wallet_name, name).findViewById(R.id.toggleWallet)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        return MoneyJobs.shownDialog();
    }

    private static boolean switchedOn(RecyclerView wallets, String name) {
        // The row's toggleWallet view is cast to SwitchCompat, so a view of another type fails
        // here.
        return ((SwitchCompat) MoneyJobs.row(wallets, R.id.text_wallet_name, name).findViewById(R.id.toggleWallet)).isChecked();
    }

    @Test
    public void aWalletIsSwitchedOffAndOnAgainWithThePassword() throws Exception {
        // This stored record object is kept, and the later assertions read is_active from it, so
        // the test relies on the server updating this same JSONObject in place.
        JSONObject meals = SignIn.server().store().find("wallets", "wallet_id", "wallet-2");
        DashBoardActivity home = MoneyJobs.home();
        RecyclerView wallets = MoneyJobs.wallets(home);
        assertTrue(switchedOn(wallets, "Meals wallet"));
        // OK without the password: the dialog stays, with its error, and nothing is sent
        AlertDialog off = touchSwitch(wallets, "Meals wallet");
        // OK with the password empty must leave the dialog open with the required-field error.
        off.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(off.isShowing());
        assertEquals(home.getString(R.string.error_field_required),
                String.valueOf(((com.google.android.material.textfield.TextInputLayout) off.findViewById(R.id.til_password)).getError()));
        ((EditText) off.findViewById(R.id.edit_password)).setText(SignIn.ADMIN_PASSWORD);
        ((EditText) off.findViewById(R.id.edit_comment)).setText("Trip over");
        // toastOf clears earlier toasts, runs the click and waits for the next toast's text.
        assertEquals("Wallet status changed", MoneyJobs.toastOf(() -> off.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        // The server now holds the wallet as inactive, and the row's switch follows.
        assertEquals(false, meals.getBoolean("is_active"));
        assertEquals(false, switchedOn(wallets, "Meals wallet"));

        // Touching the switch that is now off opens the same dialog; this time no comment is
        // typed, and the change still succeeds.
        AlertDialog on = touchSwitch(wallets, "Meals wallet");
        ((EditText) on.findViewById(R.id.edit_password)).setText(SignIn.ADMIN_PASSWORD);
        assertEquals("Wallet status changed", MoneyJobs.toastOf(() -> on.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertEquals(true, meals.getBoolean("is_active"));
        assertTrue(switchedOn(wallets, "Meals wallet"));
    }

    @Test
    public void requestAdvanceOpensTheMoneyRequestForTheWalletOfItsRow() {
        DashBoardActivity home = MoneyJobs.home();
        RecyclerView wallets = MoneyJobs.wallets(home);
        // the Meals wallet, not the default one that the money request would pick by itself
        MoneyJobs.menu(MoneyJobs.row(wallets, R.id.text_wallet_name, "Meals wallet").findViewById(R.id.action_edit_request), R.id.request);
        // The menu item asks for confirmation first, and its positive button starts the money
        // request screen.
        MoneyJobs.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MakeMoneyRequestActivity request = MoneyJobs.opened(home, MakeMoneyRequestActivity.class);
        // The request's wallet field shows the row's wallet, not the default Travel wallet.
        assertEquals("Meals wallet", ((TextView) request.findViewById(R.id.edit_wallet)).getText().toString());
    }
}
