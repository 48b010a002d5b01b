/*
 * Checks how the organisation's exchange rates are added and listed. The list screen starts the
 * add form for a result, and newRate builds that form from the started intent. pick answers each
 * picker the form starts with a position, and fill completes and submits the form. After each save
 * the test hands RESULT_OK back to the list and reads the saved rate from the server's
 * currency_conversions store. The second test puts a rate straight into the store and checks how
 * its amounts are shown.
 */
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
import com.melrodex.utils.CurrencyFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The organisation's exchange rates, from the profile's section: two new rates are checked, saved and listed with their rates and who defined them. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyExchangeJobTest extends MoneyJobs {

    /** Opens the field's picker and answers it with the item at the position, as the picker does. */
    private static void pick(Activity form, int field, int position) {
        form.findViewById(field).performClick();
        // The picker is never built: its intent is taken from the shadow and answered at once.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The reply carries the field's own id, the chosen position and an empty item text.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("id", field).putExtra("position", position).putExtra("item", ""));
    }

    /** The form that the list's New button opens, once it has loaded. */
    private static AddCurrencyExchangeActivity newRate(ReusablePlaceholderActivity rates) {
        rates.findViewById(R.id.btn_new_currency_range).performClick();
        Intent form = shadowOf(rates).getNextStartedActivityForResult().intent;
        // Built from the intent the list started, since Robolectric records a started activity but
        // does not create it.
        AddCurrencyExchangeActivity add = Robolectric.buildActivity(AddCurrencyExchangeActivity.class, form).setup().get();
        // Waits until the loading view is gone before the form is used.
        Idle.until(() -> add.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
        return add;
    }

    /** Fills the form (the first wallet, the source currency at the position and the first target left) and saves it. */
    private static void fill(AddCurrencyExchangeActivity add, int from, String fromAmount, String toAmount) {
        pick(add, R.id.edit_wallet, 0);
        pick(add, R.id.edit_currency_from, from);
        pick(add, R.id.edit_currency_to, 0);
        ((EditText) add.findViewById(R.id.et_from_amount)).setText(fromAmount);
        ((EditText) add.findViewById(R.id.et_to_amount)).setText(toAmount);
        ((EditText) add.findViewById(R.id.et_currency_date_from)).setText("2026-01-01");
        ((EditText) add.findViewById(R.id.et_currency_date_to)).setText("2026-12-31");
        add.findViewById(R.id.btn_submit_currency_range).performClick();
        // A valid form closes after it saves; waiting here makes sure the new rate is stored
        // before the caller reads it.
        Idle.until(add::isFinishing);
    }

    @Test
    public void newExchangeRatesAreSavedAndListedWithWhoDefinedThem() throws Exception {
        DashBoardActivity home = MoneyJobs.home();
        StandInServer server = SignIn.server();
        MoneyJobs.drawer(home, R.id.nav_profile);
        home.findViewById(R.id.ll_ex_rates).performClick();
        ReusablePlaceholderActivity rates = MoneyJobs.opened(home, ReusablePlaceholderActivity.class);
        // New rates are read from this index on.
        int ratesBefore = server.store().list("currency_conversions").length();

        AddCurrencyExchangeActivity add = newRate(rates);
        // Submitting the empty form puts a required-field error on the source currency.
        add.findViewById(R.id.btn_submit_currency_range).performClick();
        assertEquals(add.getString(R.string.error_field_required),
                ((TextInputLayout) add.findViewById(R.id.til_currency_from)).getError().toString());

        // The rate is the target amount over the source amount: 83.5 over 1 gives 83.5.
        fill(add, 1, "1", "83.5");
        JSONObject rate = server.store().list("currency_conversions").getJSONObject(ratesBefore);
        assertEquals("83.5", rate.getString("conversion_rate"));
        // Hands the form's result back to the list before the next form is opened.
        shadowOf(rates).receiveResult(add.getIntent(), Activity.RESULT_OK, null);

        // a second one, from the organisation's own currency: its rate is kept to four places
        AddCurrencyExchangeActivity second = newRate(rates);
        // 1 over 84 is 0.011904..., which four places round to 0.0119.
        fill(second, 0, "84", "1");
        assertEquals("0.0119", server.store().list("currency_conversions").getJSONObject(ratesBefore + 1).getString("conversion_rate"));
        shadowOf(rates).receiveResult(second.getIntent(), Activity.RESULT_OK, null);

        RecyclerView list = rates.findViewById(R.id.recycler_currency);
        // The list must show both new rates besides the ones it had.
        Idle.until(() -> list.getAdapter().getItemCount() == ratesBefore + 2);
        for (String shown : new String[]{"83.5", "0.0119"}) {
            View row = MoneyJobs.row(list, R.id.tv_exchange_rate, shown);
            assertEquals(rates.getString(R.string.text_currency_exchange_defined_by, "Organization"),
                    ((TextView) row.findViewById(R.id.tv_exchange_defined_by)).getText().toString());
        }
    }

    /** A rate saved with large amounts (25000 EUR to 2254321.65 INR) is listed with its amounts to the cent. */
    @Test
    public void aRateOfLargeAmountsIsListedWithItsCents() throws Exception {
        StandInServer server = SignIn.server();
        int ratesBefore = server.store().list("currency_conversions").length();
        // Stored before the home opens so the list loads it; each currency is kept as the JSON
        // text of the record found by its code.
        server.store().list("currency_conversions").put(new JSONObject().put("id", "rate-large")
                .put("from_currency", server.store().find("currencies", "currency_code", "978").toString())
                .put("to_currency", server.store().find("currencies", "currency_code", "356").toString())
                .put("from_currency_amount", "25000").put("to_currency_amount", "2254321.65").put("conversion_rate", "90.1729")
                .put("from_date", "2026-01-01").put("to_date", "2026-12-31").put("editable", "true").put("currency_type", "1"));
        DashBoardActivity home = MoneyJobs.home();
        MoneyJobs.drawer(home, R.id.nav_profile);
        home.findViewById(R.id.ll_ex_rates).performClick();
        ReusablePlaceholderActivity rates = MoneyJobs.opened(home, ReusablePlaceholderActivity.class);

        RecyclerView list = rates.findViewById(R.id.recycler_currency);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == ratesBefore + 1);
        // 2254321.65 over 25000 is 90.172866, stored to four places as 90.1729; the row is found
        // by that text.
        View row = MoneyJobs.row(list, R.id.tv_exchange_rate, "90.1729");
        // Each amount follows its currency symbol with two decimals and no grouping, so 25000
        // shows as 25000.00 and 2254321.65 keeps its cents.
        assertEquals(CurrencyFormatter.getCurrencySymbol(rates, "EUR") + "25000.00 to " + CurrencyFormatter.getCurrencySymbol(rates, "INR") + "2254321.65",
                ((TextView) row.findViewById(R.id.tv_currency_exchange_title)).getText().toString());
    }
}
