/*
 * Hosts a single fragment, picked by the intent's "type" extra, inside a toolbar layout titled
 * from the "title" extra. When the extras carry an "employee" parcelable, employee-scoped
 * fragments are chosen. Otherwise organisation-level ones are chosen. Each chooser maps the type
 * string to an index and then the index to a fragment added to fl_frag. An unmatched type leaves
 * the index at -1 and commits a transaction that adds nothing.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ExpenseListFragment;
import com.melrodex.android.v2.fragments.CardsSearchFragment;
import com.melrodex.android.v2.fragments.KycStatusFragment;
import com.melrodex.android.v2.fragments.OrgWalletFragment;
import com.melrodex.android.v2.fragments.CurrencyExchangeFragment;
import com.melrodex.android.v2.fragments.DelegationOptionsFragment;
import com.melrodex.android.v2.fragments.EmployeeProfileFragment;
import com.melrodex.android.v2.fragments.EmployeeRolesFragment;
import com.melrodex.android.v2.fragments.RolesApproversFragment;
import com.melrodex.android.v2.fragments.WalletFragment2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.UiUtils;

public class ReusablePlaceholderActivity extends EverythingDotMe {
    Toolbar toolbar;
    String title;
    /**
     * Set only when the extras contain "employee". Whether it is null decides which chooser
     * onCreate calls.
     */
    EmployeeModel employee;

    /**
     * Builds each fragment for the held employee. The expenses case passes only the employee id,
     * with the "transaction" type string.
     */
    public void showEmployeeFragment(String type) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Stays -1 for any string not listed, so no case of the second switch matches.
        int typeIndex = -1;
        switch (type) {
            case "roles":
                typeIndex = 0;
                break;
            case "profile":
                typeIndex = 1;
                break;
            case "wallets":
                typeIndex = 2;
                break;
            case "kyc":
                typeIndex = 3;
                break;
            case "expenses":
                typeIndex = 4;
                break;
        }
        switch (typeIndex) {
            case 0:
                ft.add(R.id.fl_frag, EmployeeRolesFragment.newInstance(employee));
                break;
            case 1:
                ft.add(R.id.fl_frag, EmployeeProfileFragment.newInstance(employee));
                break;
            case 2:
                ft.add(R.id.fl_frag, WalletFragment2.newInstance(employee));
                break;
            case 3:
                ft.add(R.id.fl_frag, KycStatusFragment.newInstance(true, employee));
                break;
            case 4:
                ft.add(R.id.fl_frag, ExpenseListFragment.newInstanceForUser("transaction", true, employee.getEmployee_id(), true));
                break;
        }

        // One transaction per call. Calling it again would add a second fragment to the same
        // container.
        ft.commit();
    }


    /**
     * Organisation-level chooser. Apart from kyc with a null employee, none of these fragments
     * receives an employee.
     */
    public void showFragment(String type) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        int typeIndex = -1;
        switch (type) {
            case "roles":
                typeIndex = 0;
                break;
            case "delegation":
                typeIndex = 1;
                break;
            case "cards":
                typeIndex = 2;
                break;
            case "kyc":
                typeIndex = 3;
                break;
            case "ex_rates":
                typeIndex = 4;
                break;
            case "company_wallet":
                typeIndex = 5;
                break;
        }
        switch (typeIndex) {
            case 0:
                ft.add(R.id.fl_frag, RolesApproversFragment.newInstance());
                break;
            case 1:
                ft.add(R.id.fl_frag, DelegationOptionsFragment.newInstance());
                break;
            case 2:
                ft.add(R.id.fl_frag, CardsSearchFragment.newInstance());
                break;
            case 3:
                // kyc adds its fragment only when "has_role" is false or absent. Otherwise the
                // container stays empty.
                if(!getIntent().getBooleanExtra("has_role",false))
                ft.add(R.id.fl_frag, KycStatusFragment.newInstance(false,null));
                break;
            case 4:
                ft.add(R.id.fl_frag, CurrencyExchangeFragment.newInstance());
                break;
            case 5:
                ft.add(R.id.fl_frag, OrgWalletFragment.newInstance());
                break;
        }

        ft.commit();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_layout_toolbar_placeholder);
        title = getIntent().getStringExtra("title");

        toolbar = findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        ((TextView) toolbar.findViewById(R.id.tv_title)).setText(title);
        // The toolbar's home icon behaves like the back button.
        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Without the "employee" key, employee stays null and the organisation-level chooser is
        // used.
        if (bundle.containsKey("employee"))
            employee = bundle.getParcelable("employee");

        // Fragments are added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            if (employee != null) {
                showEmployeeFragment(getIntent().getStringExtra("type"));
            } else
                showFragment(getIntent().getStringExtra("type"));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ReusablePlaceholderActivity.class.getSimpleName());
    }
}
