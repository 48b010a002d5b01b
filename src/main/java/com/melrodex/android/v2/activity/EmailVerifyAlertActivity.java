package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;

/**
 * Asks, as a dialog, whether to send the link that verifies the user's email address. Yes ends it
 * with RESULT_OK (the caller then sends the link), No with RESULT_CANCELED.
 */
public class EmailVerifyAlertActivity extends EverythingDotMe implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        setResult(v.getId() == R.id.btn_yes ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_alert_dialog_activity);
        setFinishOnTouchOutside(false);
        ((TextView) findViewById(R.id.tv_head)).setText(R.string.email_not_verfied);
        ((TextView) findViewById(R.id.tv_content)).setText(R.string.message_send_verification);
        findViewById(R.id.btn_yes).setOnClickListener(this);
        findViewById(R.id.btn_no).setOnClickListener(this);
    }
}
