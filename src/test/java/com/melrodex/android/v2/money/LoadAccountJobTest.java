package com.melrodex.android.v2.money;

import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.LoadAccountActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Loading the company account by NEFT, from the balance card of the admin home. */
@RunWith(RobolectricTestRunner.class)
public class LoadAccountJobTest extends MoneyJobs {

    @Test
    public void neftLoadNeedsItsReferenceAndIsSubmitted() throws Exception {
        DashBoardActivity home = MoneyJobs.adminHome();
        StandInServer server = SignIn.server();
        MoneyJobs.laidOut((RecyclerView) home.findViewById(R.id.recycler_employee_home)).findViewById(R.id.iv_load).performClick();
        LoadAccountActivity load = MoneyJobs.opened(home, LoadAccountActivity.class);

        load.findViewById(R.id.button_neft).performClick();
        ((EditText) load.findViewById(R.id.edit_amount)).setText("200000");
        load.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertEquals(true, ((TextInputLayout) load.findViewById(R.id.loadtype_text)).getError().toString().startsWith("Enter "));

        int loadsBefore = server.store().list("p7_account_loads").length();
        ((EditText) load.findViewById(R.id.edit_refid)).setText("NEFT-778812");
        load.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        Idle.until(load::isFinishing);
        JSONObject request = server.store().list("p7_account_loads").getJSONObject(loadsBefore);
        assertEquals("NEFT-778812", request.getString("ref_id"));
        assertEquals("200000", request.getString("amount"));
    }
}
