/*
 * Shows ReportListFragment with the "mobile_saved_report_employee" filter, so the user can choose
 * an existing saved report. The title comes from AppUtils.getFlexText("118", "Select Report").
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.ReportListFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

public class ChooseExistingReportActivity  extends EverythingDotMe {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_existing_report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(AppUtils.getFlexText("118", "Select Report"));
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace leaves only this fragment in the container. It runs on every onCreate, including
        // after the activity is recreated.
        ft.replace(R.id.container, ReportListFragment.newInstanceForFilter("mobile_saved_report_employee"));
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ChooseExistingReportActivity.class.getSimpleName());
    }
}
