/*
 * Shows a UPI promotion over a transparent, untitled window and reports the user's choice to the
 * caller as the activity result. On creation it stores the upi_banner_shown flag in a private
 * shared-preferences file. Skip reports RESULT_CANCELED. The start button opens
 * UpiRegistrationActivity and reports RESULT_OK, and the cross icon also reports RESULT_OK.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrodex.android.v2.R;
import com.melrodex.utils.UiUtils;

public class UPIMarketingBanner extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because AppCompat rejects window feature requests once
        // the content has been installed.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_upi_banner);

        // transparent window background
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // set the persistance flag.
        getSharedPreferences("melrodex_persistant_pref",MODE_PRIVATE).edit().putBoolean("upi_banner_shown", true)
                .commit();
        
        // A tap outside the window finishes without any setResult call, so the caller gets the
        // default RESULT_CANCELED.
        setFinishOnTouchOutside(true);

        // set the click listener for the skip button
        View skipBtn = findViewById(R.id.btn_skip);
        skipBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        final Button startBtn = (Button) findViewById(R.id.btn_start);
        startBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // start the registration activity
                Intent startReg = new Intent(UPIMarketingBanner.this,
                        UpiRegistrationActivity.class);
                startActivity(startReg);
                setResult(RESULT_OK);
                finish();
            }
        });
        
        // Unlike skip, closing through the cross reports RESULT_OK, but it does not open
        // registration.
        final View crossBtn = findViewById(R.id.iv_cross);
        crossBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        
        final ScrollView scv = (ScrollView) findViewById(R.id.sv);
        // Runs one second later so the views have normally been laid out. Before layout, getY and
        // getHeight would both be 0. The target is the start button's bottom edge, which scrolls
        // the button fully into view.
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                scv.smoothScrollTo(0, (int)(startBtn.getY()+startBtn.getHeight()));
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UPIMarketingBanner.class.getSimpleName());
    }

}
