package com.melrodex.android.v2.money;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.AddCurrencyExchangeActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The organisation's exchange rates, from the profile's section: a new rate is checked, saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyExchangeJobTest extends MoneyJobs {

    /** Opens the field's picker and answers it with the item at the position, as the picker does. */
    private static void pick(Activity form, int field, int position) {
        form.findViewById(field).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("id", field).putExtra("position", position).putExtra("item", ""));
    }

    @Test
    public void newExchangeRateIsSavedAndListed() throws Exception {
        DashBoardActivity home = MoneyJobs.home();
        StandInServer server = SignIn.server();
        MoneyJobs.drawer(home, R.id.nav_profile);
        home.findViewById(R.id.ll_ex_rates).performClick();
        ReusablePlaceholderActivity rates = MoneyJobs.opened(home, ReusablePlaceholderActivity.class);
        int ratesBefore = server.store().list("p7_conversions").length();

        rates.findViewById(R.id.btn_new_currency_range).performClick();
        Intent form = shadowOf(rates).getNextStartedActivityForResult().intent;
        AddCurrencyExchangeActivity add = Robolectric.buildActivity(AddCurrencyExchangeActivity.class, form).setup().get();
        Idle.until(() -> add.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
        add.findViewById(R.id.btn_submit_currency_range).performClick();
        assertEquals(add.getString(R.string.error_field_required),
                ((TextInputLayout) add.findViewById(R.id.til_currency_from)).getError().toString());

        pick(add, R.id.edit_wallet, 0);
        pick(add, R.id.edit_currency_from, 1);
        pick(add, R.id.edit_currency_to, 0);
        ((EditText) add.findViewById(R.id.et_from_amount)).setText("1");
        ((EditText) add.findViewById(R.id.et_to_amount)).setText("83.5");
        ((EditText) add.findViewById(R.id.et_currency_date_from)).setText("2026-01-01");
        ((EditText) add.findViewById(R.id.et_currency_date_to)).setText("2026-12-31");
        add.findViewById(R.id.btn_submit_currency_range).performClick();
        Idle.until(add::isFinishing);
        JSONObject rate = server.store().list("p7_conversions").getJSONObject(ratesBefore);
        assertEquals("83.5", rate.getString("conversion_rate"));

        shadowOf(rates).receiveResult(form, Activity.RESULT_OK, null);
        RecyclerView list = rates.findViewById(R.id.recycler_currency);
        Idle.until(() -> list.getAdapter().getItemCount() == ratesBefore + 1);
    }
}
