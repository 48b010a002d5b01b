/*
 * Works the expense split, merge and unmerge flows end to end: expenses come from the server's
 * store or are filed through the app, the expenses screen is opened on its pending list, and the
 * test taps through each screen, then checks the store's records and the list. Split, merge and
 * unmerge screens run inside Screens.answer callbacks that end once the screen is finishing, after
 * which the parent's amount and its new parts, linked by parent_txn_id, are read back.
 * RecyclerViews are measured and laid out by hand at 1080 wide and up to 4000 high so their rows
 * are bound and findViewHolderForAdapterPosition can return them. The last test drives the
 * ListView split screen, whose adapter builds a row on each getView call.
 */
package com.melrodex.android.v2;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.MergeExpensesActivity;
import com.melrodex.android.v2.activity.SplitExpenseActivity;
import com.melrodex.android.v2.activity.SplitTransactionActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.activity.UnmergeExpensesActivity;
import com.melrodex.android.v2.fragments.ExpenseListFragment;
import com.melrodex.models.TransactionModelNew;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An expense split in two from its screen; a card charge merged with the same expense filed by hand, then unmerged. */
public class SplitMergeTest extends Screens {

    /** The expenses screen from the home, once its pending list shows {@code count} expenses. */
    public static TransactionsNewActivity pending(DashBoardActivity home, int count) {
        // Opens the expenses screen from the home's view tagged "Expense"; the null check comes
        // first because the pending list fragment may not be found yet, and the wait ends only at
        // exactly count transactions.
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = Screens.next(home, TransactionsNewActivity.class);
        Idle.until(() -> ExpenseListTest.list(screen, "mobile_employee_expenses_pending") != null
                && ExpenseListTest.list(screen, "mobile_employee_expenses_pending").transactions.size() == count);
        return screen;
    }

    /** The row of the list at that position, laid out. */
    static View row(ExpenseListFragment list, int position) {
        // Exactly 1080 wide, at most 4000 high; a row below that height gets no holder, and
        // .itemView then throws a NullPointerException.
        RecyclerView rows = list.getView().findViewById(R.id.recycler_expenses);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 4000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A stored unsubmitted 450 taxi expense is split with 200 typed in the first part; the parent
     * keeps 200 and a new child holds 450 - 200 = 250 in the same category.
     */
    @Test
    public void anExpenseIsSplitInTwo() throws Exception {
        JSONObject taxi = Screens.expense("Blue Taxi", "450", "cat12", "Taxi", "Unsubmitted");
        TransactionsNewActivity screen = pending(Screens.home(), 1);
        ExpenseActivity expense = ExpenseEditTest.open(screen, ExpenseListTest.list(screen, "mobile_employee_expenses_pending"));
        // The edit screen is ready once its action bar shows the edit-expense title; the split
        // item is clicked only then.
        Screens.waitFor(() -> expense.getString(R.string.activity_title_edit_expense).equals(String.valueOf(expense.getSupportActionBar().getTitle())));
        shadowOf(expense).clickMenuItem(R.id.action_split);
        Screens.answer(expense, SplitExpenseActivity.class, split -> {
            RecyclerView parts = split.findViewById(R.id.list);
            Idle.until(() -> parts.getAdapter() != null && parts.getAdapter().getItemCount() == 3);
            parts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            parts.layout(0, 0, 1080, 4000);
            // the first part is typed; the second takes the rest
            ((EditText) parts.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_amount)).setText("200");
            split.findViewById(R.id.split).performClick();
            Idle.until(split::isFinishing);
        });
        assertTrue(expense.isFinishing());
        // The parent's amount stays the typed string "200"; the child's is parsed to a double and
        // compared within 0.001, so "250" and "250.00" both pass.
        assertEquals("200", taxi.getString("currency_amount"));
        JSONObject rest = SignIn.server().store().find("expenses", "parent_txn_id", taxi.getString("txn_id"));
        assertEquals(250.0, Double.parseDouble(rest.getString("currency_amount")), 0.001);
        // The child's category is a JSON string inside the record and is parsed again to read its
        // id.
        assertEquals("cat12", new JSONObject(rest.getString("category")).getString("id"));
    }

    /** The split screen's rows, laid out. */
    static RecyclerView parts(SplitExpenseActivity split) {
        // Looked up and laid out again on each call, so rows added by button_add are bound before
        // they are read.
        RecyclerView parts = split.findViewById(R.id.list);
        parts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        parts.layout(0, 0, 1080, 4000);
        return parts;
    }

    /**
     * Throws a NullPointerException if that row is not bound after layout.
     */
    static EditText amount(SplitExpenseActivity split, int row) {
        return parts(split).findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.edit_amount);
    }

    /**
     * As the employee, with two pending expenses, the first row (exp-2, a 1200 cab) is split in
     * three: a part above the total is refused, then 300 and 200 are typed and the last part takes
     * the rest.
     */
    @Test
    public void theEmployeesCabIsSplitInThreeAndTooLargeAPartIsRefused() throws Exception {
        TransactionsNewActivity screen = pending(SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD), 2);
        Screens.tapRow(ExpenseListTest.list(screen, "mobile_employee_expenses_pending").getView().findViewById(R.id.recycler_expenses), 0);
        ExpenseActivity expense = Screens.next(screen, ExpenseActivity.class);
        Screens.waitFor(() -> expense.getString(R.string.activity_title_edit_expense).equals(String.valueOf(expense.getSupportActionBar().getTitle())));
        shadowOf(expense).clickMenuItem(R.id.action_split);
        Screens.answer(expense, SplitExpenseActivity.class, split -> {
            Idle.until(() -> parts(split).getAdapter() != null && parts(split).getAdapter().getItemCount() == 3);
            // button_add on the third item brings the count to four; the wait also needs the third
            // row's amount field to be bound before it is read.
            parts(split).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.button_add).performClick();
            Screens.waitFor(() -> parts(split).getAdapter().getItemCount() == 4 && parts(split).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.edit_amount) != null);
            // more than the cab's 1200 is refused
            amount(split, 0).setText("1300");
            // The toast is checked straight after setText, with no click, so the refusal comes
            // from the text change itself.
            assertEquals("Invalid entry", ShadowToast.getTextOfLatestToast());
            amount(split, 0).setText("300");
            Screens.settle(split);
            amount(split, 1).setText("200");
            Screens.settle(split);
            // The remaining part holds 1200 - 300 - 200 = 700, shown with two decimals.
            assertEquals("700.00", amount(split, 2).getText().toString());
            split.findViewById(R.id.split).performClick();
            Idle.until(split::isFinishing);
        });
        // exp-2 keeps 300, and its children in the store must be exactly 200 then 700, in the
        // store's order.
        JSONObject cab = SignIn.server().store().find("expenses", "txn_id", "exp-2");
        assertEquals("300", cab.getString("currency_amount"));
        java.util.List<Double> rest = new java.util.ArrayList<>();
        org.json.JSONArray all = SignIn.server().store().list("expenses");
        for (int i = 0; i < all.length(); i++)
            if ("exp-2".equals(all.getJSONObject(i).optString("parent_txn_id"))) rest.add(Double.parseDouble(all.getJSONObject(i).getString("currency_amount")));
        assertEquals(java.util.Arrays.asList(200.0, 700.0), rest);
    }

    /**
     * Two expenses filed by hand and one of the card's type for the same hotel and amount; only
     * the card charge is mergeable, and the merge is undone afterwards.
     */
    @Test
    public void aCardChargeIsMergedWithTheExpenseFiledByHandThenUnmerged() throws Exception {
        DashBoardActivity home = Screens.home();
        JSONObject filed = ExpenseEditTest.file(home, 0, "Hotel Bay", "1800");
        ExpenseEditTest.file(home, 0, "Cafe Mocha", "320");
        // the hotel paid with the company card: an expense of the card's type (Travel card, after the two mileage types)
        JSONObject charge = ExpenseEditTest.file(home, 3, "Hotel Bay", "1800");
        assertTrue(charge.getBoolean("mergeable"));
        assertFalse(filed.getBoolean("mergeable"));
        TransactionsNewActivity screen = pending(home, 3);
        ExpenseListFragment list = ExpenseListTest.list(screen, "mobile_employee_expenses_pending");
        // the newest first: the card charge, offered for merging
        assertEquals("Mergeable", ((android.widget.TextView) row(list, 0).findViewById(R.id.textMergedOrMergeable)).getText().toString());
        // Tapping the label on the charge's row opens the merge screen for that row.
        row(list, 0).findViewById(R.id.textMergedOrMergeable).performClick();
        Screens.answer(screen, MergeExpensesActivity.class, merge -> {
            RecyclerView others = merge.findViewById(R.id.recyclerExp);
            // the hotel filed by hand is offered, the lunch (another amount) not; merging none is refused
            Idle.until(() -> others.getAdapter() != null && others.getAdapter().getItemCount() == 1);
            merge.findViewById(R.id.buttonPositive).performClick();
            // With nothing selected, the positive button only shows this toast and the screen
            // stays open; select-all then takes the one expense offered.
            assertEquals("Select at least one expense", ShadowToast.getTextOfLatestToast());
            merge.findViewById(R.id.textSelectAll).performClick();
            merge.findViewById(R.id.buttonPositive).performClick();
            Idle.until(merge::isFinishing);
        });
        // The hand-filed record points at the charge's txn_id, and the list drops to two rows with
        // the first marked merged.
        assertEquals(charge.getString("txn_id"), filed.getString("merged_into"));
        Idle.until(() -> list.transactions.size() == 2 && list.transactions.get(0).isMerged());

        // The same label on the now-merged row opens the unmerge screen, which lists the one
        // merged expense.
        row(list, 0).findViewById(R.id.textMergedOrMergeable).performClick();
        Screens.answer(screen, UnmergeExpensesActivity.class, unmerge -> {
            RecyclerView merged = unmerge.findViewById(R.id.recyclerExp);
            Idle.until(() -> merged.getAdapter() != null && merged.getAdapter().getItemCount() == 1);
            unmerge.findViewById(R.id.buttonPositive).performClick();
            Idle.until(unmerge::isFinishing);
        });
        // Unmerging removes merged_into from the hand-filed record and the list returns to three
        // rows.
        assertFalse(filed.has("merged_into"));
        Idle.until(() -> list.transactions.size() == 3);
    }

    @Test
    public void aPartDeletedFromACategorySplitGoesToTheRemainder() {
        DashBoardActivity home = Screens.home();
        TransactionModelNew cab = new TransactionModelNew();
        cab.setPayee_merchant("City Cabs");
        cab.setAmount("1000");
        cab.setCurrency_amount("1000");
        // The 1000 expense is built in memory and passed in the intent, so this test needs nothing
        // in the server's store.
        SplitTransactionActivity split = Robolectric.buildActivity(SplitTransactionActivity.class,
                new Intent(home, SplitTransactionActivity.class).putExtra("transaction", cab)).setup().get();
        // Each getView call with a null convertView builds a fresh row from the adapter's current
        // data, so reads after a click see the recomputed amounts.
        ListView rows = split.findViewById(R.id.list);
        ListAdapter parts = rows.getAdapter();
        // a third part; then 300 and 450 are typed, and the last part takes the remaining 250
        parts.getView(2, null, rows).findViewById(R.id.button_add).performClick();
        ((EditText) parts.getView(0, null, rows).findViewById(R.id.edit_amount)).setText("300");
        ((EditText) parts.getView(1, null, rows).findViewById(R.id.edit_amount)).setText("450");
        assertEquals("250.00", ((EditText) parts.getView(2, null, rows).findViewById(R.id.edit_amount)).getText().toString());
        // the 300 part is deleted: what is left of the 1000 beside the 450 is 550
        parts.getView(0, null, rows).findViewById(R.id.image_delete).performClick();
        assertEquals("550.00", ((EditText) parts.getView(1, null, rows).findViewById(R.id.edit_amount)).getText().toString());
    }
}
