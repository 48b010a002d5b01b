package com.melrodex.android.v2.money;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.DashBoardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;

/** The user's default wallet: marked in the drawer's wallets, and changed from the home's wallets card. */
@RunWith(RobolectricTestRunner.class)
public class DefaultWalletJobTest extends MoneyJobs {

    /** Whether the drawer's wallets mark this wallet as the default. */
    private static boolean markedDefault(RecyclerView wallets, String name) {
        return MoneyJobs.row(wallets, R.id.text_wallet_name, name).findViewById(R.id.tv_default).getVisibility() == View.VISIBLE;
    }

    @Test
    public void onlyTheDefaultWalletIsMarkedAndAnotherIsMadeDefault() throws Exception {
        StandInServer server = SignIn.server();
        DashBoardActivity home = MoneyJobs.home();
        RecyclerView wallets = MoneyJobs.wallets(home);
        assertEquals(2, wallets.getAdapter().getItemCount());
        assertEquals(true, markedDefault(wallets, "Travel wallet"));
        assertEquals(false, markedDefault(wallets, "Meals wallet"));

        // the home's wallets card offers the active wallets; the Meals wallet is picked
        MoneyJobs.drawer(home, R.id.nav_home);
        RecyclerView grid = MoneyJobs.laidOut((RecyclerView) home.findViewById(R.id.recycler_employee_home));
        Idle.until(() -> MoneyJobs.laidOut(grid).findViewById(R.id.tv_default) != null);
        grid.findViewById(R.id.tv_default).performClick();
        AlertDialog picker = MoneyJobs.shownDialog();
        ListView names = MoneyJobs.laidOut(picker.getListView());
        assertEquals(2, names.getAdapter().getCount());
        int meals = "Meals wallet".equals(names.getAdapter().getItem(0)) ? 0 : 1;
        names.performItemClick(names.getChildAt(meals), meals, names.getAdapter().getItemId(meals));
        Idle.until(() -> "true".equals(server.store().find("wallets", "wallet_id", "wallet-2").optString("is_default")));
        assertEquals("false", server.store().find("wallets", "wallet_id", "wallet-1").getString("is_default"));

        RecyclerView shown = MoneyJobs.wallets(home);
        Idle.until(() -> markedDefault(shown, "Meals wallet"));
        assertEquals(false, markedDefault(shown, "Travel wallet"));
    }
}
