package com.melrodex.android.v2.money;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CardLoadRequestActivity;
import com.melrodex.android.v2.activity.CardLoadsActivity;
import com.melrodex.models.WalletModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import server.StandInServer;

import static org.junit.Assert.assertEquals;

/** A card load: requested from an employee's wallet menu, then pending on the approver's card loads. */
@RunWith(RobolectricTestRunner.class)
public class CardLoadsJobTest {

    @Test
    public void loadRequestWithThePasswordWaitsForTheApprover() throws Exception {
        StandInServer server = MoneyJobs.signedIn();
        ArrayList<WalletModel> wallets = WalletModel.getWalletList(new JSONArray().put(new JSONObject()
                .put("wallet_id", "wallet-1").put("wallet_name", "Travel wallet").put("trans_limit", "25000.00")
                .put("user_id", "user-1").put("status", 0).put("is_default", "true")));
        Intent load = new Intent(RuntimeEnvironment.getApplication(), CardLoadRequestActivity.class)
                .putExtra("employee", "user-1").putExtra("load", true).putParcelableArrayListExtra("wallets", wallets).putExtra("pos", 0);
        CardLoadRequestActivity form = Robolectric.buildActivity(CardLoadRequestActivity.class, load).setup().get();
        int requestsBefore = server.store().list("card_load_requests").length();
        ((EditText) form.findViewById(R.id.edit_amount)).setText("5000");
        form.findViewById(R.id.button_ok).performClick();
        assertEquals(form.getString(R.string.error_field_required), ((TextInputLayout) form.findViewById(R.id.til_password)).getError().toString());

        ((EditText) form.findViewById(R.id.edit_password)).setText("Travel@123");
        ((EditText) form.findViewById(R.id.edit_comment)).setText("Conference travel");
        form.findViewById(R.id.button_ok).performClick();
        Idle.until(form::isFinishing);
        assertEquals("5000", server.store().list("card_load_requests").getJSONObject(requestsBefore).getJSONObject("object_data").getString("req_amt"));

        CardLoadsActivity approver = Robolectric.buildActivity(CardLoadsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CardLoadsActivity.class).putExtra("has_role", "has_role")).setup().get();
        ViewPager pages = approver.findViewById(R.id.viewpager);
        MoneyJobs.laidOut(approver.getWindow().getDecorView());
        RecyclerView pending = pages.getChildAt(0).findViewById(R.id.recycler_expenses);
        Idle.until(() -> pending.getAdapter() != null && pending.getAdapter().getItemCount() == requestsBefore + 1);
    }
}
