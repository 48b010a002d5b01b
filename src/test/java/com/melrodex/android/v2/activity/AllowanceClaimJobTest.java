package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.widget.TextView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.Screens;
import com.melrodex.models.CurrencyAmount;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A report's daily allowance claimed as an expense of the report (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class AllowanceClaimJobTest extends P5Flows {

    /**
     * The claim screen opened as the allowance timeline's per-diem row opens it (DaTimelineFragment's
     * extras); the amount picked fills the expense form, which saves the allowance into the report.
     */
    @Test
    public void aPerDiemAmountIsClaimedIntoTheReport() throws Exception {
        // the organisation's allowance expense type, offered for allowance claims only
        server.store().list("p4_expense_types").put(new JSONObject().put("id", "et-da").put("name", "Daily allowance")
                .put("descrip", "Per diem").put("txn_type", "2").put("is_admin_type", true).put("self_mileage_conf", new JSONObject()));
        signInEmployee();
        String reportId = saveReport("Allowance trip", expense(800, "Northwind Rail"));

        Intent claim = new Intent(RuntimeEnvironment.getApplication(), SelectClaimActivity.class)
                .putExtra("CURRENCY", new ArrayList<>(Arrays.asList(new CurrencyAmount("356", "1600"))))
                .putExtra("NAME", "Daily allowance").putExtra("EXPENSE_TYPE", new ArrayList<>(Arrays.asList("et-da")))
                .putExtra("reportId", reportId).putExtra("category_id", "1").putExtra("container", "report").putExtra("resource", reportId);
        SelectClaimActivity amounts = Robolectric.buildActivity(SelectClaimActivity.class, claim).setup().get();
        row(amounts.findViewById(R.id.recycler_claims), 0).performClick();

        AddExpenseActivity form = Robolectric.buildActivity(AddExpenseActivity.class, shadowOf(amounts).getNextStartedActivity()).setup().get();
        // the report's allowed types (report-config) narrowed to the allowance's
        Screens.waitFor(() -> "Daily allowance".contentEquals(((TextView) form.findViewById(R.id.edit_expense_type)).getText()));
        Screens.settle(form); // the form applies the type it shows a moment later
        assertEquals("1600", ((TextView) form.findViewById(R.id.edit_amount)).getText().toString());
        ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
        shadowOf(form).clickMenuItem(R.id.action_done);
        Idle.until(form::isFinishing);

        JSONObject report = stored("reports", "report_id", reportId);
        assertEquals(2, report.getJSONArray("transactions").length());
        JSONObject allowance = stored("expenses", "txn_id", report.getJSONArray("transactions").getString(1));
        assertEquals("356", allowance.getString("currency"));
        assertEquals("et-da", new JSONObject(allowance.getString("txn_type")).getString("id"));
    }
}
