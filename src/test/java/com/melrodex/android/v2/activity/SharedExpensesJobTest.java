/*
 * Writes a colleague's expense share straight into the server's stored expenses, opens the
 * expenses screen, turns its pager to the fifth page and checks that the share is listed there.
 * The first test also checks that Add opens the expense form before the switch and is hidden after
 * it, and that the row's popup offers one entry, which opens the expense screen with the parent
 * and share ids. The second test stores the share as Unsubmitted and checks that it is still
 * listed. Two static helpers find the popup's ListView and the Shared page.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.fragments.SharedExpensesFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The employee's share of a colleague's expense (status P until accepted), in the expenses screen's "Shared" tab, opens the colleague's expense. */
@RunWith(RobolectricTestRunner.class)
public class SharedExpensesJobTest extends ReportFlows {

    @Test
    public void employeeSeesTheSharesOfColleaguesExpensesAndOpensOne() throws Exception {
        signInEmployee();
        // The employee's own expense is not counted on the Shared tab, which shows 1 Items for the
        // share alone.
        expense(200, "Own taxi");
        // parent_id exp-team and txn_id exp-share are the two values checked in the opened intent
        // at the end.
        server.store().list("expenses").put(new JSONObject().put("txn_id", "exp-share").put("parent_id", "exp-team")
                .put("user_id", "user3").put("status", "P").put("amount", "650.00").put("approved_amount", "650.00")
                .put("payee_merchant", "Team dinner").put("txn_date", "2026-03-12 19:30:00")
                .put("txn_type", new JSONObject().put("id", "et1").put("name", "Cash expense").toString()));

        TransactionsNewActivity expenses = Robolectric.buildActivity(TransactionsNewActivity.class).setup().get();
        // the own expenses' Add opens the expense form; the Shared tab has no Add
        SignIn.tapMenu(expenses, R.id.action_add);
        assertEquals(AddExpenseActivity.class.getName(), shadowOf(expenses).getNextStartedActivity().getComponent().getClassName());
        ((ViewPager) expenses.findViewById(R.id.viewpager)).setCurrentItem(4);
        View tab = shared(expenses).getView();
        Idle.until(() -> "1 Items".equals(String.valueOf(((TextView) tab.findViewById(R.id.count)).getText())));
        assertFalse(SignIn.menuItem(expenses, R.id.action_add).isVisible());

        RecyclerView list = tab.findViewById(R.id.recycler_expenses);
        // the row's overflow menu offers "View" alone
        row(list, 0).findViewById(R.id.iv_overflow).performClick();
        // The popup window's content view is searched recursively, because its ListView may sit
        // inside wrapping groups.
        ListView menu = menuList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        assertEquals(1, menu.getAdapter().getCount());
        // performItemClick with the view of position 0 runs the menu's item listener as a tap
        // would.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        Intent opened = shadowOf(expenses).getNextStartedActivity();
        assertEquals(ExpenseActivity.class.getName(), opened.getComponent().getClassName());
        // The parent's id travels as id, and the share's own id travels as TXN_ID.
        assertEquals("exp-team", opened.getStringExtra("id"));
        assertEquals("exp-share", opened.getStringExtra("TXN_ID"));
    }

    @Test
    public void anAcceptedShareIsStillListed() throws Exception {
        signInEmployee();
        // accepted, the share stays under its parent as the employee's own open expense
        server.store().list("expenses").put(new JSONObject().put("txn_id", "exp-share").put("parent_id", "exp-team")
                .put("user_id", "user3").put("status", "Unsubmitted").put("amount", "650.00").put("approved_amount", "650.00")
                .put("payee_merchant", "Team dinner").put("txn_date", "2026-03-12 19:30:00")
                .put("txn_type", new JSONObject().put("id", "et1").put("name", "Cash expense").toString()));

        TransactionsNewActivity expenses = Robolectric.buildActivity(TransactionsNewActivity.class).setup().get();
        ((ViewPager) expenses.findViewById(R.id.viewpager)).setCurrentItem(4);
        View tab = shared(expenses).getView();
        Idle.until(() -> "1 Items".equals(String.valueOf(((TextView) tab.findViewById(R.id.count)).getText())));
        View row = row((RecyclerView) tab.findViewById(R.id.recycler_expenses), 0);
        // The merchant field of the row shows the type name Cash expense, not the stored
        // payee_merchant.
        assertEquals("Cash expense", ((TextView) row.findViewById(R.id.text_merchant)).getText().toString());
    }

    /**
     * Depth-first search that returns the first ListView at or below view, or null when there is
     * none or view is not a group.
     */
    static ListView menuList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = menuList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the first SharedExpensesFragment among the activity's fragments, and fails the test
     * with an AssertionError when the Shared page has not been created yet.
     */
    static SharedExpensesFragment shared(TransactionsNewActivity screen) {
        for (Fragment page : screen.getSupportFragmentManager().getFragments())
            if (page instanceof SharedExpensesFragment) return (SharedExpensesFragment) page;
        throw new AssertionError("no Shared tab");
    }
}
