/*
 * Sets up two ChangePasswordFragment tabs in a ViewPager, one for each way of changing the
 * password. The result arrives in onItemChanged with request id 134. Its message is always shown,
 * and only an HTTP 200 sends a tracking event and closes the screen.
 */
package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.ChangePasswordFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/** Lets the user change the password, either with the existing password or with an OTP. */
public class ChangePasswordActivity extends EverythingDotMe implements ItemChangeListener {

    private TabPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    Toolbar toolbar;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        toolbar = (Toolbar) findViewById(R.id.toolbar_melrodex);
        setSupportActionBar(toolbar);
        TextView tvTitle = (TextView) toolbar.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.change_password));
        toolbar.findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.container);
        this.setupTabs();
    }

    @Override protected void onResume() {
        super.onResume();
        UiUtils.ignore(ChangePasswordActivity.class.getSimpleName());
    }

    private void setupTabs() {
        // Creates the adapter only once, but the two fragments below are added on every call.
        if (pagerAdapter == null) {
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        }

        // The boolean passed to newInstance picks the mode: false uses the existing password, true
        // uses an OTP. Tab order follows the order they are added.
        pagerAdapter.addFragment(ChangePasswordFragment.newInstance(false), "With Existing Password");
        pagerAdapter.addFragment(ChangePasswordFragment.newInstance(true), "With OTP");

        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);
        // Tab labels come from the titles given to addFragment.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onItemChanged(Object obj, int requestId) {
        // Responses with any other request id are ignored.
        if(requestId == 134) {
            ApiResponse parseResponse = (ApiResponse) obj;
            // Runs before the status check, so failure messages are shown too, and the screen
            // stays open.
            setSearchText(parseResponse.getMessage());
            if (parseResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jsonData = new JSONObject();
                // The event is sent with an empty JSON payload.
                AppUtils.sendTrackingEvent(customerId, this, "ChangePasswordSuccess", jsonData, ((MelrodexApplication) getApplication()).appServices);
                finish();
            }
        }

    }
}
