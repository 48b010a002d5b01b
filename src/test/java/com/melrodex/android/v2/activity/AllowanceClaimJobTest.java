package com.melrodex.android.v2.activity;

import android.content.Intent;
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

/** A report's daily allowance claimed as an expense of the report. */
@RunWith(RobolectricTestRunner.class)
public class AllowanceClaimJobTest extends ReportFlows {

    /**
     * On the employee's report, its daily allowance (a trip of two days) is opened from the report's menu;
     * lunch is marked provided on its second day in the timeline, whose per-diem row, reloaded with it,
     * opens the claim screen at the two days less that meal; its amount fills the expense form, which
     * saves the allowance into the report.
     */
    @Test
    public void aPerDiemAmountIsClaimedIntoTheReport() throws Exception {
        signInEmployee();
        String reportId = saveReport("Allowance trip", expense(800, "Northwind Rail"));
        server.store().list("da_trips").put(new JSONObject().put("container", "report").put("resource_id", reportId).put("travel_id", 71)
                .put("from_city", "1").put("to_city", "2").put("dep_date", "2026-11-20").put("arrival_date", "2026-11-21").put("stay_type", "Hotel"));

        DADetailActivity allowanceScreen = dailyAllowance(openReport(reportId), DADetailActivity.class);
        ((androidx.viewpager.widget.ViewPager) allowanceScreen.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView perDiems = allowanceScreen.findViewById(R.id.perDeimRecyclerView), days = allowanceScreen.findViewById(R.id.recycler_timeline);
        Idle.until(() -> perDiems.getAdapter() != null && perDiems.getAdapter().getItemCount() == 1 && TravelFlows.laidOut(days).getChildCount() == 2);
        TravelFlows.labelled(days.getChildAt(1), "Edit").performClick();
        EditDATimelineActivity day = TravelFlows.next(allowanceScreen);
        Idle.until(() -> TravelFlows.texts(day).contains("Lunch"));
        TravelFlows.labelled(day, "Lunch").performClick();
        shadowOf(day).clickMenuItem(R.id.action_save);
        TravelFlows.back(allowanceScreen, day);
        // the claim on the same screen follows: two days at 2,000 less 400 for the lunch
        Intent[] claim = new Intent[1];
        Idle.until(() -> {
            row(perDiems, 0).performClick();
            claim[0] = shadowOf(allowanceScreen).getNextStartedActivity();
            return Double.parseDouble(((java.util.List<com.melrodex.models.CurrencyAmount>) claim[0].getSerializableExtra("CURRENCY")).get(0).getCurrency_amount()) == 3600;
        });

        SelectClaimActivity amounts = Robolectric.buildActivity(SelectClaimActivity.class, claim[0]).setup().get();
        row(amounts.findViewById(R.id.recycler_claims), 0).performClick();

        AddExpenseActivity form = Robolectric.buildActivity(AddExpenseActivity.class, shadowOf(amounts).getNextStartedActivity()).setup().get();
        // the report's allowed types (report-config) narrowed to the allowance's
        Screens.waitFor(() -> "Daily allowance".contentEquals(((TextView) form.findViewById(R.id.edit_expense_type)).getText()));
        Screens.settle(form); // the form applies the type it shows a moment later
        assertEquals("3600", ((TextView) form.findViewById(R.id.edit_amount)).getText().toString());
        ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
        shadowOf(form).clickMenuItem(R.id.action_done);
        Idle.until(form::isFinishing);

        JSONObject report = stored("reports", "report_id", reportId);
        assertEquals(2, report.getJSONArray("transactions").length());
        JSONObject allowance = stored("expenses", "txn_id", report.getJSONArray("transactions").getString(1));
        assertEquals("356", allowance.getString("currency"));
        assertEquals("3600", allowance.getString("currency_amount").replaceAll("\\.0+$", ""));
        assertEquals("et-da", new JSONObject(allowance.getString("txn_type")).getString("id"));
    }
}
