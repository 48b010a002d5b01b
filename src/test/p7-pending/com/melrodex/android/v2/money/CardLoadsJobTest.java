package com.melrodex.android.v2.money;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.CardLoadAdminNewActivity;
import com.melrodex.android.v2.activity.CardLoadRequestActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.EmployeeDetailActivity;
import com.melrodex.android.v2.activity.EmployeesActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;

/** Card loads: an admin requests one on an employee's wallet, then finds it pending among the admin home's card loads. */
@RunWith(RobolectricTestRunner.class)
public class CardLoadsJobTest {

    private final StandInServer server = SignIn.server();

    /** From the admin home's drawer: Employees, Ravi, his wallets, the Field wallet's Load. */
    private CardLoadRequestActivity loadForm(DashBoardActivity home) {
        MoneyJobs.drawer(home, R.id.nav_employees);
        EmployeesActivity employees = MoneyJobs.opened(home, EmployeesActivity.class);
        RecyclerView people = employees.findViewById(R.id.recycler_employees);
        Idle.until(() -> people.getAdapter().getItemCount() > 1);
        MoneyJobs.row(people, R.id.text_name, "Ravi Menon").performClick();
        EmployeeDetailActivity ravi = MoneyJobs.opened(employees, EmployeeDetailActivity.class);
        ravi.findViewById(R.id.ll_wallets).performClick();
        ReusablePlaceholderActivity wallets = MoneyJobs.opened(ravi, ReusablePlaceholderActivity.class);
        RecyclerView list = wallets.findViewById(R.id.recycler_wallet);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        MoneyJobs.menu(MoneyJobs.row(list, R.id.text_wallet_name, "Field wallet").findViewById(R.id.action_edit_request), R.id.load);
        return MoneyJobs.opened(wallets, CardLoadRequestActivity.class);
    }

    @Test
    public void loadRequestWithThePasswordWaitsForTheApprover() throws Exception {
        DashBoardActivity home = MoneyJobs.adminHome();
        CardLoadRequestActivity form = loadForm(home);
        int requestsBefore = server.store().list("card_load_requests").length();
        ((EditText) form.findViewById(R.id.edit_amount)).setText("5000");
        form.findViewById(R.id.button_ok).performClick();
        assertEquals(form.getString(R.string.error_field_required), ((TextInputLayout) form.findViewById(R.id.til_password)).getError().toString());

        ((EditText) form.findViewById(R.id.edit_password)).setText(SignIn.ADMIN_PASSWORD);
        ((EditText) form.findViewById(R.id.edit_comment)).setText("Conference travel");
        form.findViewById(R.id.button_ok).performClick();
        Idle.until(form::isFinishing);
        assertEquals("5000", server.store().list("card_load_requests").getJSONObject(requestsBefore).getJSONObject("object_data").getString("req_amt"));

        RecyclerView grid = home.findViewById(R.id.recycler_employee_home);
        MoneyJobs.row(grid, R.id.header, home.getString(R.string.title_load_req_grid)).performClick();
        CardLoadAdminNewActivity approver = MoneyJobs.opened(home, CardLoadAdminNewActivity.class);
        ViewPager pages = approver.findViewById(R.id.viewpager);
        MoneyJobs.laidOut(approver.getWindow().getDecorView());
        RecyclerView pending = pages.getChildAt(1).findViewById(R.id.recycler_expenses);
        Idle.until(() -> pending.getAdapter() != null && pending.getAdapter().getItemCount() == requestsBefore + 1);
    }
}
