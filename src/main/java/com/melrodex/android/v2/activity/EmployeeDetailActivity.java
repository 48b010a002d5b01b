/*
 * Shows one employee's name and initials, with shortcuts to email, the dialer and per-topic detail
 * screens. onCreate reads the EmployeeModel from the "employee" extra, wires the views in
 * initViews, then sets the text in bindEmployee. Every detail row hands the same model, a title
 * and a type key to ReusablePlaceholderActivity. The DependentFieldListener methods report no
 * fields and ignore value changes.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ExtraFieldsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

public class EmployeeDetailActivity extends EverythingDotMe implements ExtraFieldsFragment.DependentFieldListener, View.OnClickListener {

    TextView initialsView;
    TextView nameView;

    /**
     * Set only when the intent carries "employee"; bindEmployee skips binding when it is null.
     */
    EmployeeModel employee;
    public ViewPager employeePager;


    public void bindEmployee() {

        if (employee == null) {
            return;
        }


        nameView.setText(employee.getEmployee_name());
        initialsView.setText(AppUtils.getNameInitials(this, employee.getEmployee_name()));


    }

    public void initViews() {

        nameView = (TextView) findViewById(R.id.text_name);
        initialsView = (TextView) findViewById(R.id.tv_initials);

        ImageView actionPhone = (ImageView) findViewById(R.id.iv_action_phone);
        ImageView actionEmail = (ImageView) findViewById(R.id.iv_action_email);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_profile_pic_placeholder);

        TextView profileLink = (TextView) findViewById(R.id.tv_view_profile);

        View info = findViewById(R.id.ll_info);
        View roles = findViewById(R.id.ll_roles);
        View wallets = findViewById(R.id.ll_wallets);
        View kyc = findViewById(R.id.ll_kyc);
        View expenses = findViewById(R.id.ll_expenses);

        frameLayout.setVisibility(View.VISIBLE);

        // A missing email removes its icon entirely (GONE), while a missing phone number uses
        // INVISIBLE, which keeps the icon's space in the layout.
        if (employee.getEmail_id() == null) {

            actionEmail.setVisibility(View.GONE);
        }

        if (employee.getMobile_num() == null) {

            actionPhone.setVisibility(View.INVISIBLE);
        }

        // The KYC row is hidden when AppUtils.isFlexHidden reports true for "109"; its click
        // listener is still set, but a gone view receives no taps.
        if(AppUtils.isFlexHidden("109")){

            kyc.setVisibility(View.GONE);
        }

        actionPhone.setOnClickListener(this);
        actionEmail.setOnClickListener(this);
        profileLink.setOnClickListener(this);
        info.setOnClickListener(this);
        roles.setOnClickListener(this);
        wallets.setOnClickListener(this);
        kyc.setOnClickListener(this);
        expenses.setOnClickListener(this);
    }

    /**
     * Passes the title, a type key and the whole employee model as extras.
     */
    public void openDetailScreen(final String title, final String type) {

        Intent i = new Intent(this, ReusablePlaceholderActivity.class);
        i.putExtra("title", title);
        i.putExtra("type", type);
        i.putExtra("employee", employee);
        startActivity(i);

    }

    @Override
    public int getFieldCount() {

        // There are no dependent fields on this screen, so the count is 0.
        return 0;
    }

    @Override
    public void onFieldValueChanged(String error, String value, String facilityId) {

    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.iv_action_email) {

            // ACTION_SEND with text/plain and the single address in EXTRA_EMAIL, shown through a
            // chooser so the user picks the app.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{employee.getEmail_id()});
            startActivity(Intent.createChooser(intent, "Send Email"));

        } else if (id == R.id.iv_action_phone) {

            // ACTION_DIAL only fills the dialer with the number; the user still places the call,
            // so no call permission is needed.
            String uri = "tel:" + employee.getMobile_num();
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(uri));
            startActivity(intent);

        } else if (id == R.id.tv_view_profile || id == R.id.ll_info) {

            // The profile link and the info row open the same profile screen.
            openDetailScreen(getString(R.string.title_activity_user), "profile");

        } else if (id == R.id.ll_roles) {

            openDetailScreen(getString(R.string.labels_roles), "roles");

        } else if (id == R.id.ll_wallets) {

            openDetailScreen(getString(R.string.label_wallets), "wallets");

        } else if (id == R.id.ll_expenses) {

            openDetailScreen(getString(R.string.label_expenses), "expenses");

        } else if (id == R.id.ll_kyc) {

            openDetailScreen(getString(R.string.label_employee_kyc), "kyc");

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.aa_activity_employee_detail);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        if (getIntent().hasExtra("employee")) {

            employee = (EmployeeModel) getIntent().getParcelableExtra("employee");
        }

        // initViews has to run first, so that bindEmployee finds nameView and initialsView
        // assigned.
        initViews();
        bindEmployee();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(EmployeeDetailActivity.class.getSimpleName());
    }
}
