/*
 * Shows a titleless, dialog-styled screen that offers UPI re-registration, and records in shared
 * preferences that it was shown as soon as it is created. Proceed opens UpiRegistrationActivity
 * and closes this screen, while "do later" or a touch outside only closes it.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.melrodex.android.v2.R;
import com.melrodex.utils.UiUtils;

public class ReRegisterForUpiDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_re_register_for_upi_dialog);

        // A transparent window background leaves only the layout's own shape visible.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        // The flag is written on every open, whichever choice follows, and commit writes it before
        // continuing.
        getSharedPreferences("melrodex_pref", MODE_PRIVATE).edit().putBoolean("upi_number_change_dialog_shown", true).commit();

        setFinishOnTouchOutside(true);

        findViewById(R.id.buttonProceed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ReRegisterForUpiDialog.this, UpiRegistrationActivity.class));
                finish();
            }
        });

        findViewById(R.id.textDoLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(ReRegisterForUpiDialog.class.getSimpleName());
    }
}
