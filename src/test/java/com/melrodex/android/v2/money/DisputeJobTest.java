package com.melrodex.android.v2.money;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.RaiseDisputeActivity;
import com.melrodex.android.v2.activity.SelectDisputeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Disputing a card transaction: a reason is chosen and the dispute is raised on the transaction. */
@RunWith(RobolectricTestRunner.class)
public class DisputeJobTest {

    @Test
    public void disputeWithAReasonIsRaisedOnTheTransaction() throws Exception {
        StandInServer server = MoneyJobs.signedIn();
        server.store().list("expenses").put(new JSONObject().put("txn_id", "txn-card-7").put("amount", "1800")
                .put("merchant", "Hotel Bay").put("user_id", "user-1"));
        Intent select = new Intent(RuntimeEnvironment.getApplication(), SelectDisputeActivity.class)
                .putExtra("txn_id", "txn-card-7").putExtra("txn_amount", "1800");
        SelectDisputeActivity reasons = Robolectric.buildActivity(SelectDisputeActivity.class, select).setup().get();
        RecyclerView list = reasons.findViewById(R.id.rv_items);
        Idle.until(() -> list.getAdapter().getItemCount() == 4);
        MoneyJobs.laidOut(list).scrollToPosition(1);
        MoneyJobs.laidOut(list).findViewHolderForAdapterPosition(1).itemView.performClick();
        reasons.findViewById(R.id.button_next).performClick();

        RaiseDisputeActivity raise = Robolectric.buildActivity(RaiseDisputeActivity.class,
                shadowOf(reasons).getNextStartedActivity()).setup().get();
        ((EditText) raise.findViewById(R.id.edit_comment)).setText("The hotel charged the card twice");
        ((CheckBox) raise.findViewById(R.id.checkbox_agreement)).setChecked(true);
        raise.findViewById(R.id.button_done).performClick();
        JSONObject txn = server.store().find("expenses", "txn_id", "txn-card-7");
        Idle.until(() -> txn.has("dispute"));
        JSONObject dispute = new JSONObject(txn.getString("dispute"));
        assertEquals("CHARGED_TWICE", dispute.getString("reason"));
        assertEquals("The hotel charged the card twice", dispute.getString("user_comment"));
    }
}
