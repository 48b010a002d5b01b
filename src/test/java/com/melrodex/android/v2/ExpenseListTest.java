/*
 * Robolectric tests open the expense list from the home and check its pending and history tabs,
 * the filter's search, the category summary, a shared expense and a deletion made while a search
 * is active. list() finds a tab's fragment by its content type. The tests wait for it to exist and
 * hold the expected number of transactions before reading rows. Expenses are seeded through
 * Screens and the store is queried through SignIn.server() to compare with what is shown.
 */
package com.melrodex.android.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.activity.CatergorySummaryActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.fragments.ExpenseListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The expense list from the home screen: pending and submitted tabs, the filter's search, the category summary. */
public class ExpenseListTest extends Screens {

    /**
     * This scans the activity's attached fragments and returns the first ExpenseListFragment whose
     * content type equals the given string. It returns null while the tab is not attached yet,
     * which is why callers check for null before reading transactions.
     */
    public static ExpenseListFragment list(TransactionsNewActivity screen, String contentType) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ExpenseListFragment && contentType.equals(((ExpenseListFragment) fragment).getContentType()))
                return (ExpenseListFragment) fragment;
        }
        return null;
    }

    @Test
    public void theEmployeesSeededExpensesAreShownAndASearchOfNoneEmptiesTheList() throws Exception {
        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = Screens.next(home, TransactionsNewActivity.class);
        // The employee's seed holds two pending expenses, and the rows are read only after both
        // have loaded.
        Idle.until(() -> list(screen, "mobile_employee_expenses_pending") != null
                && list(screen, "mobile_employee_expenses_pending").transactions.size() == 2);
        ExpenseListFragment pending = list(screen, "mobile_employee_expenses_pending");
        // each row is drawn with its expense type, merchant and amount (the newest first)
        List<String> rows = AppStart.shownTexts(SplitMergeTest.row(pending, 0));
        // The amount is drawn with the rupee sign and no decimals, so "1200" shows as "₹ 1200".
        assertTrue(rows.toString(), rows.contains("City Cabs") && rows.contains("₹ 1200"));
        rows = AppStart.shownTexts(SplitMergeTest.row(pending, 1));
        assertTrue(rows.toString(), rows.contains("Blue Tokai Cafe") && rows.contains("₹ 450"));
        // The store lookup checks the seeded record's wallet name, which is not among the row
        // texts asserted above.
        assertEquals("Field wallet", SignIn.server().store().find("expenses", "txn_id", "exp-1").getString("wallet_name"));

        // a search that no merchant matches leaves the list empty
        shadowOf(screen).clickMenuItem(R.id.action_filter);
        // Opening the filter makes its text group visible, and only then is the search field
        // reachable.
        Idle.until(() -> pending.getView().findViewById(R.id.vg_filter_text).getVisibility() == View.VISIBLE);
        View filter = pending.getView().findViewById(R.id.rl_filter_frag_place_holder);
        ((TextView) filter.findViewById(R.id.tie_text_search)).setText("hotel");
        ((TextInputLayout) filter.findViewById(R.id.til_text_search)).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // No pending merchant contains "hotel", so the list empties.
        Idle.until(() -> pending.transactions.isEmpty());
    }

    @Test
    public void theListShowsTheUsersExpensesAndTheSearchNarrowsIt() {
        // Two unsubmitted expenses go to the pending tab and the reported one to history. The
        // waits below expect 2 and 1.
        Screens.expense("Blue Taxi", "450", "cat12", "Taxi", "Unsubmitted");
        Screens.expense("Team lunch", "1200", "cat2", "Meals", "Unsubmitted");
        Screens.expense("Hotel Orchid", "5400", "cat3", "Lodging", "Reported");
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = Screens.next(home, TransactionsNewActivity.class);

        Idle.until(() -> list(screen, "mobile_employee_expenses_pending") != null
                && list(screen, "mobile_employee_expenses_pending").transactions.size() == 2);
        ExpenseListFragment pending = list(screen, "mobile_employee_expenses_pending");
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(1);
        Idle.until(() -> list(screen, "mobile_employee_expenses_history") != null
                && list(screen, "mobile_employee_expenses_history").transactions.size() == 1);
        assertEquals("Hotel Orchid", list(screen, "mobile_employee_expenses_history").transactions.get(0).getPayee_merchant());
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(0);

        // the category summary of the pending list: a taxi under Travel, a lunch under Meals
        shadowOf(screen).clickMenuItem(R.id.action_category_summary);
        CatergorySummaryActivity summary = Screens.next(screen, CatergorySummaryActivity.class);
        // The summary fills after it opens, so the test waits for a category label before reading
        // the rows.
        Idle.until(() -> AppStart.shownTexts(summary.findViewById(R.id.ll_category_parent)).contains("Meals"));
        List<String> rows = AppStart.shownTexts(summary.findViewById(R.id.ll_category_parent));
        // The taxi expense, seeded under the category "Taxi", is summed under "Travel", so the
        // summary groups categories under a broader heading.
        assertTrue(rows.toString(), rows.contains("Travel") && rows.contains("₹ 450"));
        assertTrue(rows.toString(), rows.contains("₹ 1200"));

        // the filter's search: "taxi" leaves the taxi ride
        shadowOf(screen).clickMenuItem(R.id.action_filter);
        Idle.until(() -> pending.getView().findViewById(R.id.vg_filter_text).getVisibility() == View.VISIBLE);
        // The screen is settled so the drawer's opening has finished before isDrawerOpen is
        // checked.
        Screens.settle(screen);
        DrawerLayout drawer = pending.getView().findViewById(R.id.filter_drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        View filter = pending.getView().findViewById(R.id.rl_filter_frag_place_holder);
        ((TextView) filter.findViewById(R.id.tie_text_search)).setText("taxi");
        ((TextInputLayout) filter.findViewById(R.id.til_text_search)).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // The search on "taxi" keeps one of the two pending expenses.
        Idle.until(() -> pending.transactions.size() == 1);
        assertEquals("Blue Taxi", pending.transactions.get(0).getPayee_merchant());
        // Apply closes the filter drawer but keeps the narrowed list and the screen open.
        filter.findViewById(R.id.btn_apply).performClick();
        Screens.settle(screen);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void anExpenseSharedWithAColleagueIsListed() throws Exception {
        // an unsubmitted dinner the admin shared with one colleague
        Screens.expense("Team dinner", "900", "cat2", "Meals", "Unsubmitted").put("multi_user", true)
                .put("shared_stats", new JSONObject().put("child_txn", 1).put("status", "0").put("user_info", new JSONArray()
                        .put(new JSONObject().put("user_name", "Meera Joshi").put("creator", "shared").put("status", "P").put("amount", "450"))));
        TransactionsNewActivity screen = SplitMergeTest.pending(Screens.home(), 1);
        List<String> row = AppStart.shownTexts(SplitMergeTest.row(list(screen, "mobile_employee_expenses_pending"), 0));
        // The row shows the merchant and a count of "1", the number of users the expense is shared
        // with.
        assertTrue(row.toString(), row.contains("Team dinner") && row.contains("1"));
    }

    @Test
    public void anExpenseDeletedFromASearchedListLeavesTheOthers() throws Exception {
        Screens.expense("Blue Taxi", "450", "cat12", "Taxi", "Unsubmitted");
        Screens.expense("Team lunch", "1200", "cat2", "Meals", "Unsubmitted");
        TransactionsNewActivity screen = SplitMergeTest.pending(Screens.home(), 2);
        ExpenseListFragment pending = list(screen, "mobile_employee_expenses_pending");
        // The list shows the newest first, so the lunch, seeded last, is row 0.
        assertEquals("Team lunch", pending.transactions.get(0).getPayee_merchant());

        // the search leaves the taxi ride, which is opened and deleted
        screen.setSearchQuery("taxi");
        assertEquals(1, pending.transactions.size());
        ExpenseActivity expense = ExpenseEditTest.open(screen, pending);
        // Robolectric does not pass results between activities on its own. The start-for-result
        // request is captured so its result can be handed back after the delete.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Screens.waitFor(() -> expense.getString(R.string.activity_title_edit_expense).equals(String.valueOf(expense.getSupportActionBar().getTitle())));
        shadowOf(expense).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(expense::isFinishing);
        // This delivers the expense screen's result code and data to the list screen, as if it had
        // returned normally.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(expense).getResultCode(), shadowOf(expense).getResultIntent());

        // with the search cleared, the lunch is left
        screen.hideLoading();
        // After the result the list holds only the lunch, so the deleted taxi ride is gone and the
        // other expense was not lost along with the search.
        assertEquals(1, pending.transactions.size());
        assertEquals("Team lunch", pending.transactions.get(0).getPayee_merchant());
    }
}
