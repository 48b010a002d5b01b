package com.melrodex.android.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.fragments.ExpenseListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** An expense opened from the list, edited and saved; then deleted. */
public class ExpenseEditTest extends Screens {

    static ExpenseActivity open(TransactionsNewActivity screen, ExpenseListFragment list) {
        Screens.tapRow(list.getView().findViewById(R.id.recycler_expenses), 0);
        ExpenseActivity expense = Screens.next(screen, ExpenseActivity.class);
        Idle.until(() -> ((TextView) expense.findViewById(R.id.edit_amount)).getText().toString().startsWith("450"));
        return expense;
    }

    @Test
    public void anExpenseIsEditedThenDeleted() throws Exception {
        JSONObject taxi = Screens.expense("Blue Taxi", "450", "cat12", "Taxi", "Unsubmitted");
        DashBoardActivity home = Screens.home();
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = Screens.next(home, TransactionsNewActivity.class);
        Idle.until(() -> ExpenseListTest.list(screen, "mobile_employee_expenses_pending") != null
                && ExpenseListTest.list(screen, "mobile_employee_expenses_pending").transactions.size() == 1);
        ExpenseListFragment list = ExpenseListTest.list(screen, "mobile_employee_expenses_pending");

        ExpenseActivity expense = open(screen, list);
        // the server lets its owner edit an unsubmitted expense: the screen turns to editing
        Screens.waitFor(() -> expense.getString(R.string.activity_title_edit_expense).equals(String.valueOf(expense.getSupportActionBar().getTitle()))
                && AppStart.shownTexts(expense.findViewById(R.id.ll_parent)).contains("PRJ-7"));
        ((EditText) expense.findViewById(R.id.edit_merchant)).setText("Blue Taxi Co");
        ((EditText) expense.findViewById(R.id.edit_description)).setText("Airport drop");
        shadowOf(expense).clickMenuItem(R.id.action_done);
        Screens.waitFor(expense::isFinishing);
        assertEquals("Blue Taxi Co", taxi.getString("payee_merchant"));
        assertEquals("Airport drop", taxi.getString("description"));

        ExpenseActivity again = open(screen, list);
        Screens.waitFor(() -> again.getString(R.string.activity_title_edit_expense).equals(String.valueOf(again.getSupportActionBar().getTitle())));
        shadowOf(again).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(again::isFinishing);
        assertNull(SignIn.server().store().find("expenses", "txn_id", taxi.getString("txn_id")));
    }
}
