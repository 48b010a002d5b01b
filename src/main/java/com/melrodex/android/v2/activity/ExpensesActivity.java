package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ExpenseListFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

/**
 * The admin's view of the employees' expenses (the admin home's expense tile). The list is an
 * ExpenseListFragment with its filter menu; its rows are titled by the employee and open the
 * expense in admin mode for its owner (TransactionAdapter2 checks for this screen).
 */
public class ExpensesActivity extends EverythingDotMe {

    static final String EMPLOYEE_EXPENSES = "expense";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenses);

        Toolbar toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(AppUtils.getFlexText("0", getString(R.string.title_module_expense)));
        toolbar.findViewById(R.id.iv_home).setOnClickListener(view -> onBackPressed());

        if (savedInstanceState == null) {
            // a history list: an admin does not file expenses from here
            Fragment list = ExpenseListFragment.newInstanceForHistory(EMPLOYEE_EXPENSES, true, true);
            list.setHasOptionsMenu(true);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_frag, list).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // the list closes its filter drawer through back
        Fragment list = getSupportFragmentManager().findFragmentById(R.id.fl_frag);
        View view = list == null ? null : list.getView();
        DrawerLayout drawer = view == null ? null : view.findViewById(R.id.filter_drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ExpensesActivity.class.getSimpleName());
    }
}
