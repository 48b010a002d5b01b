package com.melrodex.android.v2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.models.TransactionModelNew;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the report, approval and money request job tests share: the stand-in server, a signed-in employee (Ravi) with expenses in
 * their field wallet, and the steps of making, opening and submitting a report and of acting on
 * a workflow's expense rows, as the app's screens do them.
 */
public abstract class ReportFlows {

    StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = SignIn.server();
        // the app's manifest declares Picasso's provider; Robolectric creates providers on demand only
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.melrodex.android.v2.com.squareup.picasso");
    }

    /** Leaves the server's data as the test found it: the server lives as long as the JVM, and other tests read it. */
    @After
    public void restoreServerData() {
        server.store().reset();
    }

    DashBoardActivity signInEmployee() {
        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        awaitWallets();
        return home;
    }

    /** Waits until the home that the last sign-in opened holds the user's wallets (the report and expense forms pick from them). */
    static void awaitWallets() {
        Idle.until(() -> !((com.melrodex.android.v2.MelrodexApplication) RuntimeEnvironment.getApplication()).getWallets().isEmpty());
    }

    /** Taps the home screen's card of this title (DashboardAdapter) as the user does; gives the screen it starts. */
    static Intent fromHome(DashBoardActivity home, int title) {
        RecyclerView cards = home.findViewById(R.id.recycler_employee_home);
        Idle.until(() -> card(cards, home.getString(title)) != null);
        card(cards, home.getString(title)).performClick();
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    static View card(RecyclerView cards, String title) {
        for (int i = 0; cards.getAdapter() != null && i < cards.getAdapter().getItemCount(); i++) {
            View card = row(cards, i);
            android.widget.TextView header = card == null ? null : card.findViewById(R.id.header);
            if (header != null && title.contentEquals(header.getText())) return card;
        }
        return null;
    }

    /** An unsubmitted expense of the employee in their field wallet. */
    static String expense(double amount, String merchant) throws Exception {
        return expense("user3", "wallet3", amount, merchant);
    }

    static String expense(String userId, String walletId, double amount, String merchant) throws Exception {
        String id = SignIn.server().store().nextId("exp-t");
        SignIn.server().store().list("expenses").put(new JSONObject().put("id", id).put("user_id", userId)
                .put("status", "Unsubmitted").put("wallet_id", walletId).put("amount", amount)
                .put("date", "2026-03-10").put("merchant", merchant));
        return id;
    }

    JSONObject stored(String list, String key, String value) {
        return server.store().find(list, key, value);
    }

    /** Makes a report of these expenses as the expense list does (CreateReportActivity). */
    static CreateReportActivity create(String name, String... expenseIds) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateReportActivity.class)
                .putExtra("ids", new JSONArray(java.util.Arrays.asList(expenseIds)).toString()).putExtra("wallet", "Field wallet");
        CreateReportActivity form = Robolectric.buildActivity(CreateReportActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.edit_name)).setText(name);
        return form;
    }

    static String saveReport(String name, String... expenseIds) {
        CreateReportActivity form = create(name, expenseIds);
        form.findViewById(R.id.button_next).performClick();
        Idle.until(form::isFinishing);
        return shadowOf(form).getResultIntent().getStringExtra("report");
    }

    static ReportActivity openReport(String reportId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("report", reportId);
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        Idle.until(() -> screen.reportDetail != null);
        return screen;
    }

    /** A report screen's menu "Daily allowance", once the organisation's DA config shows it: the allowance screen it opens. */
    static <T extends Activity> T dailyAllowance(Activity screen, Class<T> type) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        Idle.until(() -> screen.onCreateOptionsMenu(menu) && menu.findItem(R.id.action_daily_allowance).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_daily_allowance);
        return Robolectric.buildActivity(type, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    /** The dialog the screen shows now, a request's progress dialog aside; null while there is none. */
    static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog) ? dialog : null;
    }

    /** Submit, then accept the organisation's confirmation. */
    static void submit(ReportActivity screen) {
        screen.findViewById(R.id.button_submit).performClick();
        // the organisation's terms come back from the server and are shown before anything is sent
        Idle.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "I confirm that these expenses were incurred on company business.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The employee's report of these expenses, saved and submitted; then the approver (Asha), signed in, on its workflow. */
    ReportWorkFlowActivity submittedToTheApprover(String name, String... expenseIds) {
        String reportId = saveReport(name, expenseIds);
        submit(openReport(reportId));
        Idle.until(() -> "Pending".equals(stored("reports", "report_id", reportId).optString("status")));
        SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        return approverView(stored("reports", "report_id", reportId).optString("twf_id"));
    }

    /** The approver's view of a submitted report's workflow (as the pending list opens it), its actions shown. */
    static ReportWorkFlowActivity approverView(String twfId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportWorkFlowActivity.class)
                .putExtra("twf_id", twfId).putExtra("edit", true);
        ReportWorkFlowActivity screen = Robolectric.buildActivity(ReportWorkFlowActivity.class, intent).setup().get();
        Idle.until(() -> screen.findViewById(R.id.button_submit).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The approver's comment, through the workflow screen's comment menu and AddCommentActivity. */
    static void comment(ReportPrivilegedActivity screen, String text) {
        shadowOf(screen).clickMenuItem(R.id.action_comment);
        ShadowActivity.IntentForResult commentScreen = shadowOf(screen).getNextStartedActivityForResult();
        AddCommentActivity comment = Robolectric.buildActivity(AddCommentActivity.class, commentScreen.intent).setup().get();
        ((EditText) comment.findViewById(R.id.et_comment)).setText(text);
        comment.findViewById(R.id.btn_submit_comment).performClick();
        Idle.until(comment::isFinishing);
        shadowOf(screen).receiveResult(commentScreen.intent, Activity.RESULT_CANCELED, null);
        Idle.until(() -> screen.reportDetail.isCommented());
    }

    /** The rows of a workflow screen's expenses, laid out. */
    static View row(Activity screen, int position) {
        return row((RecyclerView) screen.findViewById(R.id.recycler_expenses), position);
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static void pick(Activity screen, int position, String action) {
        Spinner spinner = row(screen, position).findViewById(R.id.spinner_action);
        for (int i = 0; i < spinner.getCount(); i++)
            if (action.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        Idle.until(() -> action.equals(((ReportPrivilegedActivity) screen).reportDetail.getTransactionModels().get(position).getAction()));
    }
}
