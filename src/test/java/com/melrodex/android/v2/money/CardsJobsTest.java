package com.melrodex.android.v2.money;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.ManageCardActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's cards, from the profile's Cards section: the list, blocking and unblocking. */
@RunWith(RobolectricTestRunner.class)
public class CardsJobsTest {

    private StandInServer server;

    private RecyclerView openCards() throws Exception {
        server = MoneyJobs.signedIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReusablePlaceholderActivity.class)
                .putExtra("title", "Cards").putExtra("type", "cards").putExtra("has_role", true);
        ReusablePlaceholderActivity activity = Robolectric.buildActivity(ReusablePlaceholderActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_wallet);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return MoneyJobs.laidOut(list);
    }

    private void changeStatus(View row, String password) {
        SwitchCompat toggle = row.findViewById(R.id.toggleWallet);
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        AlertDialog dialog = MoneyJobs.shownDialog();
        ((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listedCardIsBlockedAndUnblockedWithThePassword() throws Exception {
        RecyclerView list = openCards();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("XXXX    XXXX    XXXX    4821    ", ((TextView) row.findViewById(R.id.text_card_no)).getText().toString());
        assertTrue(((SwitchCompat) row.findViewById(R.id.toggleWallet)).isChecked());

        assertEquals("Incorrect password", MoneyJobs.toastOf(() -> changeStatus(row, "not-my-password")));
        assertEquals("active", server.store().find("cards", "card_id", "card-1").getString("status"));

        changeStatus(row, "Travel@123");
        Idle.until(() -> !((SwitchCompat) MoneyJobs.laidOut(list).getChildAt(0).findViewById(R.id.toggleWallet)).isChecked());
        assertEquals("blocked", server.store().find("cards", "card_id", "card-1").getString("status"));

        changeStatus(list.getChildAt(0), "Travel@123");
        Idle.until(() -> ((SwitchCompat) MoneyJobs.laidOut(list).getChildAt(0).findViewById(R.id.toggleWallet)).isChecked());
        assertEquals("active", server.store().find("cards", "card_id", "card-1").getString("status"));
    }
}
