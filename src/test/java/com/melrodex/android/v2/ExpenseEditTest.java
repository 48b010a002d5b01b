/*
 * Robolectric tests take expenses through the edit screen and the add form, and check the server's
 * store after each step. open() taps the first row of a pending list and waits for its amount to
 * load. file() fills and submits the home's add form and returns the last stored expense. One test
 * edits and then deletes a seeded expense. The other files the same bill twice and follows the
 * duplicate-bill warning. Both use the helpers inherited from Screens.
 */
package com.melrodex.android.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.DuplicateAttachmentsInfoActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.fragments.ExpenseListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An expense opened from the list, edited and saved; then deleted. */
public class ExpenseEditTest extends Screens {

    /**
     * This taps row 0 and waits for an amount starting with "450". It therefore suits only lists
     * whose first row is a 450 expense, as the tests here seed.
     */
    static ExpenseActivity open(TransactionsNewActivity screen, ExpenseListFragment list) {
        Screens.tapRow(list.getView().findViewById(R.id.recycler_expenses), 0);
        ExpenseActivity expense = Screens.next(screen, ExpenseActivity.class);
        Idle.until(() -> ((TextView) expense.findViewById(R.id.edit_amount)).getText().toString().startsWith("450"));
        return expense;
    }

    @Test
    public void anExpenseIsEditedThenDeleted() throws Exception {
        // The seeded JSON object is read again after the save. The field assertions therefore
        // depend on the server updating this same stored object in place.
        JSONObject taxi = Screens.expense("Blue Taxi", "450", "cat12", "Taxi", "Unsubmitted");
        DashBoardActivity home = Screens.home();
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = Screens.next(home, TransactionsNewActivity.class);
        // The fragment may not exist yet, so it is null-checked before its transaction count is
        // compared with the one seeded expense.
        Idle.until(() -> ExpenseListTest.list(screen, "mobile_employee_expenses_pending") != null
                && ExpenseListTest.list(screen, "mobile_employee_expenses_pending").transactions.size() == 1);
        ExpenseListFragment list = ExpenseListTest.list(screen, "mobile_employee_expenses_pending");

        ExpenseActivity expense = open(screen, list);
        // the server lets its owner edit an unsubmitted expense: the screen turns to editing
        Screens.waitFor(() -> expense.getString(R.string.activity_title_edit_expense).equals(String.valueOf(expense.getSupportActionBar().getTitle()))
                && AppStart.shownTexts(expense.findViewById(R.id.ll_parent)).contains("PRJ-7"));
        ((EditText) expense.findViewById(R.id.edit_merchant)).setText("Blue Taxi Co");
        ((EditText) expense.findViewById(R.id.edit_description)).setText("Airport drop");
        // The done action saves. The test waits for the activity to finish so the store is read
        // only after the save has gone through.
        shadowOf(expense).clickMenuItem(R.id.action_done);
        Screens.waitFor(expense::isFinishing);
        assertEquals("Blue Taxi Co", taxi.getString("payee_merchant"));
        assertEquals("Airport drop", taxi.getString("description"));

        ExpenseActivity again = open(screen, list);
        Screens.waitFor(() -> again.getString(R.string.activity_title_edit_expense).equals(String.valueOf(again.getSupportActionBar().getTitle())));
        // The delete action asks for confirmation, and the positive button of the latest dialog
        // confirms it.
        shadowOf(again).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(again::isFinishing);
        // The store's lookup by txn_id now returns null, so the record is removed on the server,
        // not just hidden.
        assertNull(SignIn.server().store().find("expenses", "txn_id", taxi.getString("txn_id")));
    }

    /**
     * Files an expense from the home's Add Expense with its expense type (the row of the type picker, 0 the cash expense),
     * amount, merchant, project code and bills of those sizes (width, height, ...); gives what the server keeps.
     */
    static JSONObject file(DashBoardActivity home, int type, String merchant, String amount, int... sizes) throws Exception {
        // The home's tiles are found by their tag text.
        home.getWindow().getDecorView().findViewWithTag("Add Expense").performClick();
        AddExpenseActivity form = Screens.next(home, AddExpenseActivity.class);
        // The form opens with "Cash expense" as the type, and that is the type index 0 stands for.
        Idle.until(() -> AddExpenseTest.text(form, R.id.edit_expense_type).equals("Cash expense"));
        Screens.settle(form); // the form applies the expense type a moment after it opens, which empties the amount
        // Index 0 keeps the default type. Any positive index opens the picker and taps that row,
        // so the index counts rows of the picker list.
        if (type > 0) {
            form.findViewById(R.id.edit_expense_type).performClick();
            Screens.answer(form, com.melrodex.android.v2.activity.AASelectParcelableItemActivity.class, picker -> Screens.tapRow(picker.findViewById(R.id.rv_items), type));
            // The form is settled again so the newly picked type is applied before the amount is
            // typed. Otherwise applying the type could empty the amount.
            Screens.settle(form);
        }
        ((EditText) form.findViewById(R.id.edit_amount)).setText(amount);
        ((EditText) form.findViewById(R.id.edit_merchant)).setText(merchant);
        ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
        // The sizes are read in width and height pairs, so an even count is expected. For 40, 30,
        // 30, 40 and merchant "M", this adds "M0.png" at 40 by 30 and "M2.png" at 30 by 40.
        for (int i = 0; i < sizes.length; i += 2) AddExpenseTest.addBill(form, merchant + i + ".png", sizes[i], sizes[i + 1]);
        shadowOf(form).clickMenuItem(R.id.action_done);
        Idle.until(form::isFinishing);
        // The newest expense is taken as the last entry of the store's list, which assumes the
        // server appends each filed expense.
        org.json.JSONArray all = SignIn.server().store().list("expenses");
        return all.getJSONObject(all.length() - 1);
    }

    @Test
    public void aBillFiledAgainIsFlaggedWithTheExpenseThatHasIt() throws Exception {
        DashBoardActivity home = Screens.home();
        // One 40 by 30 bill is filed; the second filing below repeats those dimensions.
        JSONObject lunch = file(home, 0, "Cafe Mocha", "320", 40, 30);
        // the same receipt again, with a parking slip
        JSONObject again = file(home, 0, "Cafe Mocha Lunch", "320", 40, 30, 30, 40);
        // This waits until both filed expenses are pending. Row 0 is then the second filing,
        // because the list shows the newest first.
        TransactionsNewActivity screen = SplitMergeTest.pending(home, 2);
        Screens.tapRow(ExpenseListTest.list(screen, "mobile_employee_expenses_pending").getView().findViewById(R.id.recycler_expenses), 0);
        ExpenseActivity expense = Screens.next(screen, ExpenseActivity.class);

        // the receipt shown first is flagged; its warning opens the expense filed with it before
        android.widget.LinearLayout warnings = expense.findViewById(R.id.layout_scan_warnings);
        // A single warning means only the repeated receipt matched, and the smart-scan section
        // must be visible with it.
        Screens.waitFor(() -> warnings.getChildCount() == 1 && expense.findViewById(R.id.layout_smart_scan).isShown());
        // The count "1" is the earlier expense that holds the same bill.
        assertEquals("This bill matches 1 other bills. Click to view", AppStart.shownTexts(warnings).get(0));
        warnings.getChildAt(0).performClick();
        DuplicateAttachmentsInfoActivity duplicate = Screens.next(expense, DuplicateAttachmentsInfoActivity.class);
        java.util.List<String> shown = AppStart.shownTexts(duplicate.getWindow().getDecorView());
        // The info screen lists both transaction ids with a 100 percent match. This ties the
        // second filing to the first.
        assertTrue(shown.toString(), shown.contains("Transaction ID: " + lunch.getString("txn_id")) && shown.contains("Match percentage: 100")
                && shown.contains("User email: " + SignIn.ADMIN) && shown.contains("Transaction ID: " + again.getString("txn_id")));

        // the parking slip matches no other bill
        expense.findViewById(R.id.button_right_nav).performClick();
        // The next bill is the 30 by 40 slip, which has no earlier copy, so the warnings empty.
        Screens.waitFor(() -> warnings.getChildCount() == 0);
    }
}
