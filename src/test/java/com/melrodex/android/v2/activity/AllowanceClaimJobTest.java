package com.melrodex.android.v2.activity;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.Screens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A report's daily allowance claimed as an expense of the report (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class AllowanceClaimJobTest extends P5Flows {

    /**
     * On the employee's report, its daily allowance (a trip of two days) is opened from the report's menu;
     * the timeline's per-diem row opens the claim screen, whose amount fills the expense form, which saves
     * the allowance into the report.
     */
    @Test
    public void aPerDiemAmountIsClaimedIntoTheReport() throws Exception {
        // the organisation's allowance expense type, offered for allowance claims only
        server.store().list("p4_expense_types").put(new JSONObject().put("id", "et-da").put("name", "Daily allowance")
                .put("descrip", "Per diem").put("txn_type", "2").put("is_admin_type", true).put("self_mileage_conf", new JSONObject()));
        signInEmployee();
        String reportId = saveReport("Allowance trip", expense(800, "Northwind Rail"));
        server.store().list("p6_da_trips").put(new JSONObject().put("container", "report").put("resource_id", reportId).put("travel_id", 71)
                .put("from_city", "1").put("to_city", "2").put("dep_date", "2026-11-20").put("arrival_date", "2026-11-21").put("stay_type", "Hotel"));

        ReportActivity reportScreen = openReport(reportId);
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(reportScreen);
        Idle.until(() -> reportScreen.onCreateOptionsMenu(menu) && menu.findItem(R.id.p5_action_daily_allowance).isVisible());
        shadowOf(reportScreen).clickMenuItem(R.id.p5_action_daily_allowance);
        DADetailActivity allowanceScreen = Robolectric.buildActivity(DADetailActivity.class, shadowOf(reportScreen).getNextStartedActivity()).setup().get();
        ((androidx.viewpager.widget.ViewPager) allowanceScreen.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView perDiems = allowanceScreen.findViewById(R.id.perDeimRecyclerView);
        Idle.until(() -> perDiems.getAdapter() != null && perDiems.getAdapter().getItemCount() == 1);
        row(perDiems, 0).performClick();

        SelectClaimActivity amounts = Robolectric.buildActivity(SelectClaimActivity.class, shadowOf(allowanceScreen).getNextStartedActivity()).setup().get();
        row(amounts.findViewById(R.id.recycler_claims), 0).performClick();

        AddExpenseActivity form = Robolectric.buildActivity(AddExpenseActivity.class, shadowOf(amounts).getNextStartedActivity()).setup().get();
        // the report's allowed types (report-config) narrowed to the allowance's
        Screens.waitFor(() -> "Daily allowance".contentEquals(((TextView) form.findViewById(R.id.edit_expense_type)).getText()));
        Screens.settle(form); // the form applies the type it shows a moment later
        assertEquals("4000", ((TextView) form.findViewById(R.id.edit_amount)).getText().toString());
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
