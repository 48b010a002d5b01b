package com.melrodex.android.v2.money;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.Screens;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.AASelectParcelableItemActivity;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.RaiseDisputeActivity;
import com.melrodex.android.v2.activity.SelectDisputeActivity;
import com.melrodex.android.v2.activity.TransactionDisputeActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.fragments.ExpenseListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Disputes: a card transaction in the expense list disputed from the expense, then withdrawn from
 * the list; and the list's overflow, which offers a dispute only for a disputable expense type.
 */
@RunWith(RobolectricTestRunner.class)
public class DisputeJobTest extends MoneyJobs {

    /**
     * The screen's fragments are scanned for the expense list whose content type names pending
     * expenses; the result is null until that fragment is attached, which is why callers poll it
     * with Idle.until.
     */
    private static ExpenseListFragment pending(TransactionsNewActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (fragment instanceof ExpenseListFragment && "mobile_employee_expenses_pending".equals(((ExpenseListFragment) fragment).getContentType()))
                return (ExpenseListFragment) fragment;
        return null;
    }

    /** Adds an expense from the home's Add Expense, of the expense type picked (null: the form's first, Cash expense). */
    private static void addExpense(DashBoardActivity home, String type, String merchant, String amount) {
        // The home's tiles are found by tag, so the tag text must match the tile's.
        home.getWindow().getDecorView().findViewWithTag("Add Expense").performClick();
        AddExpenseActivity form = MoneyJobs.opened(home, AddExpenseActivity.class);
        // The form's default type, Cash expense, must be showing before anything is changed.
        Idle.until(() -> "Cash expense".contentEquals(((TextView) form.findViewById(R.id.edit_expense_type)).getText()));
        Screens.settle(form); // the form applies the expense type a moment after it opens, which empties the amount
        // When a type is given, the type field opens the item picker, Screens.answer taps the row
        // whose tag text matches, and the form settles again before the amount is typed.
        if (type != null) {
            form.findViewById(R.id.edit_expense_type).performClick();
            Screens.answer(form, AASelectParcelableItemActivity.class, picker -> MoneyJobs.row(picker.findViewById(R.id.rv_items), R.id.text_tag, type).performClick());
            Screens.settle(form);
        }
        // The shared add-expense helper types the amount and merchant, then Done saves the
        // expense.
        com.melrodex.android.v2.AddExpenseTest.fillIn(form, amount, merchant);
        shadowOf(form).clickMenuItem(R.id.action_done);
        // Waits until the form has called finish.
        Idle.until(form::isFinishing);
    }

    /** Whether the row's overflow menu offers a dispute. */
    private static boolean disputeOffered(View row) {
        android.widget.ListView items = MoneyJobs.popup(row.findViewById(R.id.iv_overflow));
        // Each adapter item is a MenuItem; the method returns true as soon as one has the dispute
        // id, and false only after all have been checked.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.action_dispute) return true;
        return false;
    }

    /** Adds a picture through the screen's button, as the cropper gives it back: its file. */
    private static void attach(RaiseDisputeActivity raise, int button, String name) throws Exception {
        // A 40 by 40 blank ARGB PNG is written to the cache folder first, so the path handed back
        // points to a real image file.
        java.io.File file = new java.io.File(raise.getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        raise.findViewById(button).performClick();
        // The cropper is never created; only its start intent is taken, and it is answered with
        // RESULT_OK and the path in the extra named file.
        android.content.Intent crop = MoneyJobs.started(raise, com.melrodex.android.v2.activity.ImageCropperActivity.class);
        shadowOf(raise).receiveResult(crop, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("file", file.getPath()));
    }

    @Test
    public void onlyTheDisputableTypesExpenseOffersADisputeFromTheList() throws Exception {
        DashBoardActivity home = MoneyJobs.home();
        // The expense form needs the cached wallets and expense types, so the test waits for both
        // keys in the signed-in preferences.
        Idle.until(() -> SignIn.prefs().contains("wallets") && SignIn.prefs().contains("transaction_type"));
        // One Cash expense, whose type is left at the form's default, and one Travel card expense;
        // the assertions below show that only the second is offered a dispute.
        addExpense(home, null, "Blue Taxi", "300");
        addExpense(home, "Travel card", "Hotel Bay", "1800");
        // This is the server's record of the hotel expense; its dispute field is read later.
        JSONObject hotel = SignIn.server().store().find("expenses", "payee_merchant", "Hotel Bay");

        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = MoneyJobs.opened(home, TransactionsNewActivity.class);
        // Waits both for the fragment and for both new expenses in its list.
        Idle.until(() -> pending(screen) != null && pending(screen).transactions.size() == 2);
        RecyclerView rows = MoneyJobs.laidOut((RecyclerView) pending(screen).getView().findViewById(R.id.recycler_expenses));
        // The cash expense's overflow has no dispute item.
        assertFalse(disputeOffered(MoneyJobs.row(rows, R.id.text_merchant, "Blue Taxi")));
        MoneyJobs.menu(MoneyJobs.row(rows, R.id.text_merchant, "Hotel Bay").findViewById(R.id.iv_overflow), R.id.action_dispute);
        SelectDisputeActivity reasons = MoneyJobs.opened(screen, SelectDisputeActivity.class);
        RecyclerView reasonList = reasons.findViewById(R.id.rv_items);
        // Four reasons are expected from the server, and the reason is only tapped once they are
        // listed.
        Idle.until(() -> reasonList.getAdapter().getItemCount() == 4);
        // The reason is picked by its label, while the record stores a code, as the assertion
        // below shows.
        MoneyJobs.row(reasonList, R.id.text_tag, "Charged twice").performClick();
        reasons.findViewById(R.id.button_next).performClick();
        RaiseDisputeActivity raise = MoneyJobs.opened(reasons, RaiseDisputeActivity.class);
        ((EditText) raise.findViewById(R.id.edit_comment)).setText("The hotel charged the card twice");
        ((CheckBox) raise.findViewById(R.id.checkbox_agreement)).setChecked(true);
        raise.findViewById(R.id.button_done).performClick();
        Idle.until(raise::isFinishing);
        // The dispute is stored on the expense as a JSON string, so it is parsed a second time.
        JSONObject dispute = new JSONObject(hotel.getString("dispute"));
        assertEquals("DUPLICATE_PROCESSING", dispute.getString("reason"));
        assertEquals("The hotel charged the card twice", dispute.getString("user_comment"));

        // disputing it again is not offered while the dispute stands
        pending(screen).onRefresh(SwipyRefreshLayoutDirection.TOP);
        // This is polled until the row's dispute mark shows; row and laidOut run again on each
        // poll because the refresh binds the rows anew.
        Idle.until(() -> MoneyJobs.row(MoneyJobs.laidOut(rows), R.id.text_merchant, "Hotel Bay").findViewById(R.id.image_dispute).getVisibility() == View.VISIBLE);
        assertFalse(disputeOffered(MoneyJobs.row(rows, R.id.text_merchant, "Hotel Bay")));
    }

    @Test
    public void nextBeforeTheReasonsHaveComeWaitsForThem() throws Exception {
        DashBoardActivity home = MoneyJobs.home();
        Idle.until(() -> SignIn.prefs().contains("wallets") && SignIn.prefs().contains("transaction_type"));
        addExpense(home, "Travel card", "Hotel Bay", "1800");
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = MoneyJobs.opened(home, TransactionsNewActivity.class);
        Idle.until(() -> pending(screen) != null && pending(screen).transactions.size() == 1);
        RecyclerView rows = MoneyJobs.laidOut((RecyclerView) pending(screen).getView().findViewById(R.id.recycler_expenses));
        MoneyJobs.menu(MoneyJobs.row(rows, R.id.text_merchant, "Hotel Bay").findViewById(R.id.iv_overflow), R.id.action_dispute);

        // the screen is up, its reasons still on their way (the main looper has not run since it opened)
        org.robolectric.android.controller.ActivityController<SelectDisputeActivity> opening = org.robolectric.Robolectric
                .buildActivity(SelectDisputeActivity.class, MoneyJobs.started(screen, SelectDisputeActivity.class)).create().start().postCreate(null).resume();
        // The screen is built step by step instead of with setup, leaving out visible, so the test
        // decides when that step runs.
        SelectDisputeActivity reasons = opening.get();
        reasons.findViewById(R.id.button_next).performClick();
        // Next, tapped with no reasons listed, starts nothing.
        assertNull(shadowOf(reasons).getNextStartedActivity());

        // After visible, the test waits for the four reasons, and the same Next button then starts
        // the raise screen, which opened asserts.
        opening.visible();
        RecyclerView reasonList = reasons.findViewById(R.id.rv_items);
        Idle.until(() -> reasonList.getAdapter().getItemCount() == 4);
        reasons.findViewById(R.id.button_next).performClick();
        MoneyJobs.opened(reasons, RaiseDisputeActivity.class);
    }

    @Test
    public void cashNotDispensedIsDisputedThenWithdrawn() throws Exception {
        // The expense is seeded straight into the server's data with a disputable type, so the
        // pending list has exactly one row; txn_type is stored as a JSON string.
        JSONObject atm = Screens.expense("Northwind ATM", "2000", "cat12", "Taxi", "Unsubmitted")
                .put("txn_type", "{\"id\":\"et2\",\"name\":\"Travel card\",\"disputable\":true}");
        DashBoardActivity home = MoneyJobs.home();
        Idle.until(() -> SignIn.prefs().contains("wallets") && SignIn.prefs().contains("transaction_type"));
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = MoneyJobs.opened(home, TransactionsNewActivity.class);
        Idle.until(() -> pending(screen) != null && pending(screen).transactions.size() == 1);
        RecyclerView rows = pending(screen).getView().findViewById(R.id.recycler_expenses);
        // Tapping the whole row opens the expense screen instead of a menu.
        MoneyJobs.laidOut(rows).findViewHolderForAdapterPosition(0).itemView.performClick();

        ExpenseActivity expense = MoneyJobs.opened(screen, ExpenseActivity.class);
        // Waits until the action bar shows the edit title before the screen's menu is used.
        Screens.waitFor(() -> expense.getString(R.string.activity_title_edit_expense).equals(String.valueOf(expense.getSupportActionBar().getTitle())));
        shadowOf(expense).clickMenuItem(R.id.action_dispute);
        SelectDisputeActivity reasons = MoneyJobs.opened(expense, SelectDisputeActivity.class);
        RecyclerView reasonList = reasons.findViewById(R.id.rv_items);
        Idle.until(() -> reasonList.getAdapter().getItemCount() == 4);
        // The first listed reason is the one chosen; the stored code checked below shows which it
        // is.
        MoneyJobs.laidOut(reasonList).findViewHolderForAdapterPosition(0).itemView.performClick();
        reasons.findViewById(R.id.button_next).performClick();

        // part of the cash came out: its amount is asked for
        RaiseDisputeActivity raise = MoneyJobs.opened(reasons, RaiseDisputeActivity.class);
        ((RadioButton) raise.findViewById(R.id.rb_2)).setChecked(true);
        ((CheckBox) raise.findViewById(R.id.checkbox_agreement)).setChecked(true);
        // With partial dispensing chosen (rb_2) and no amount typed, Done flags the amount field
        // and no dispute reaches the record.
        raise.findViewById(R.id.button_done).performClick();
        assertEquals(raise.getString(R.string.error_field_required), ((TextInputLayout) raise.findViewById(R.id.til_amount)).getError().toString());
        assertFalse(atm.has("dispute"));
        ((EditText) raise.findViewById(R.id.edit_amount)).setText("500");
        // With 500 typed, the dispute is sent, and the amount is stored under extra_parameters
        // with the key checked below.
        raise.findViewById(R.id.button_done).performClick();
        Idle.until(raise::isFinishing);
        JSONObject dispute = new JSONObject(atm.getString("dispute"));
        assertEquals("ATM_CASH_NOT_DISPENSED", dispute.getString("reason"));
        assertEquals("500", dispute.getJSONObject("extra_parameters").getString("Partial amount dispensed"));

        // the list marks the disputed transaction; its mark opens the dispute, which is withdrawn
        pending(screen).onRefresh(SwipyRefreshLayoutDirection.TOP);
        // Both checks share one poll because the holder can be null until the refreshed rows are
        // laid out.
        Idle.until(() -> MoneyJobs.laidOut(rows).findViewHolderForAdapterPosition(0) != null
                && rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_dispute).getVisibility() == View.VISIBLE);
        // The dispute mark itself takes the tap and opens the dispute's detail screen.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_dispute).performClick();
        TransactionDisputeActivity shown = MoneyJobs.opened(screen, TransactionDisputeActivity.class);
        Idle.until(() -> shown.findViewById(R.id.button_withdraw_dispute).getVisibility() == View.VISIBLE);
        shown.findViewById(R.id.button_withdraw_dispute).performClick();
        // Withdrawing asks for confirmation, and the positive button confirms it.
        MoneyJobs.shownDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.until(shown::isFinishing);
        // After the withdrawal, the expense record no longer has a dispute field.
        assertFalse(atm.has("dispute"));
    }

    @Test
    public void goodsNotReceivedIsRaisedOnlyWithItsAttachment() throws Exception {
        JSONObject shop = Screens.expense("Harbor Mart", "900", "cat12", "Taxi", "Unsubmitted")
                .put("txn_type", "{\"id\":\"et2\",\"name\":\"Travel card\",\"disputable\":true}");
        DashBoardActivity home = MoneyJobs.home();
        Idle.until(() -> SignIn.prefs().contains("wallets") && SignIn.prefs().contains("transaction_type"));
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = MoneyJobs.opened(home, TransactionsNewActivity.class);
        Idle.until(() -> pending(screen) != null && pending(screen).transactions.size() == 1);
        RecyclerView rows = MoneyJobs.laidOut((RecyclerView) pending(screen).getView().findViewById(R.id.recycler_expenses));
        MoneyJobs.menu(MoneyJobs.row(rows, R.id.text_merchant, "Harbor Mart").findViewById(R.id.iv_overflow), R.id.action_dispute);
        SelectDisputeActivity reasons = MoneyJobs.opened(screen, SelectDisputeActivity.class);
        RecyclerView reasonList = reasons.findViewById(R.id.rv_items);
        Idle.until(() -> reasonList.getAdapter().getItemCount() == 4);
        MoneyJobs.row(reasonList, R.id.text_tag, "Goods or service not received").performClick();
        reasons.findViewById(R.id.button_next).performClick();

        // the chargeback bill alone: the required attachment is still missing, so nothing is sent
        RaiseDisputeActivity raise = MoneyJobs.opened(reasons, RaiseDisputeActivity.class);
        // Only the chargeback bill is attached, through button_upload, before the agreement is
        // ticked.
        attach(raise, R.id.button_upload, "chargeback.png");
        ((CheckBox) raise.findViewById(R.id.checkbox_agreement)).setChecked(true);
        raise.findViewById(R.id.button_done).performClick();
        // getLatestDialog can return an older dialog, so only a dialog that is still showing would
        // count as a send under way.
        android.app.Dialog sending = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertFalse(sending != null && sending.isShowing());

        // Once the receipt is attached through view_add_attachment, the same Done sends the
        // dispute and the screen finishes.
        attach(raise, R.id.view_add_attachment, "receipt.png");
        raise.findViewById(R.id.button_done).performClick();
        Idle.until(raise::isFinishing);
        // The Goods or service not received reason is stored as this code.
        assertEquals("SERVICE_NOT_RENDERED", new JSONObject(shop.getString("dispute")).getString("reason"));
    }
}
