package com.melrodex.android.v2;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.fragments.DraftListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A draft that the smart scan made of a bill, opened from the drafts tab and filed as an expense. */
public class DraftTest extends Screens {

    private Snapshot drafts;

    @Before
    public void keepDrafts() {
        drafts = new Snapshot("p4_drafts");
    }

    @After
    public void putDraftsBack() {
        drafts.restore();
    }

    @Test
    public void aScannedBillsDraftIsFiledAsAnExpense() throws Exception {
        JSONObject draft = new JSONObject().put("draft_id", "draft-7").put("user_id", "user-1").put("txns_count", 0)
                .put("current_status", new JSONObject().put("id", "1").put("name", "Processed").toString())
                .put("attachment", new JSONArray()).put("txn_mode", "create").put("source", "SmartScan")
                .put("txn_date", "2026-03-11 13:05:00").put("created_on", "2026-03-11 13:06:00")
                .put("payee_merchant", "Cafe Mocha").put("amount", "320").put("currency", "356").put("txn_type", "Cash expense")
                .put("transaction", new JSONObject().put("payee_merchant", "Cafe Mocha").put("currency_amount", "320")
                        .put("amount", "320").put("currency", "356").put("txn_date", "2026-03-11 13:05:00")
                        .put("txn_type", "{\"id\":\"et1\",\"name\":\"Cash expense\"}")
                        .put("wallet", "{\"id\":\"wallet-1\",\"name\":\"Travel wallet\"}"));
        SignIn.server().store().list("p4_drafts").put(draft);
        DashBoardActivity home = Screens.home();
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = Screens.next(home, TransactionsNewActivity.class);
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
        DraftListFragment tab = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (fragment instanceof DraftListFragment) tab = (DraftListFragment) fragment;
        DraftListFragment list = tab;
        Idle.until(() -> list.draftModels.size() == 1);

        RecyclerView rows = list.getView().findViewById(R.id.recycler_expenses);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 4000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_draft_item).performClick();
        String formName = AddExpenseActivity.class.getName();
        Idle.until(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).peekNextStartedActivityForResult();
            // passed over: what was opened before (the screen itself) and the permissions the SMS tab beside this one asks
            if (next != null && (next.intent.getComponent() == null || !formName.equals(next.intent.getComponent().getClassName())))
                shadowOf(screen).getNextStartedActivityForResult();
            return next != null && next.intent.getComponent() != null && formName.equals(next.intent.getComponent().getClassName());
        });
        // the form holds what the scan read; the project code is added
        Screens.answer(screen, AddExpenseActivity.class, form -> {
            Idle.until(() -> "Cafe Mocha".equals(AddExpenseTest.text(form, R.id.edit_merchant)));
            assertEquals("320", AddExpenseTest.text(form, R.id.edit_amount));
            ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
            shadowOf(form).clickMenuItem(R.id.action_done);
            Idle.until(form::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        });
        JSONObject filed = SignIn.server().store().find("expenses", "txn_id", draft.getString("txn_id"));
        assertEquals("Cafe Mocha", filed.getString("payee_merchant"));
        assertEquals(320.0, Double.parseDouble(filed.getString("currency_amount")), 0.001);
    }
}
