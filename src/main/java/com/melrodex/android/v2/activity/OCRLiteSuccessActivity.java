/*
 * Acts as a screen with two ways out, each of which starts the next activity and then finishes
 * this one so it is not left on the back stack. One opens the transactions list; the other starts
 * image selection again, carrying the OCR settings read from shared preferences.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

public class OCRLiteSuccessActivity extends EverythingDotMe {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ocr_lite_success);
        findViewById(R.id.tv_view_exp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(OCRLiteSuccessActivity.this, TransactionsNewActivity.class);
                startActivity(it);
                OCRLiteSuccessActivity.this.finish();
            }
        });

        findViewById(R.id.btn_new_ocr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The values are read when the button is clicked, not in onCreate, so a change
                // saved while this screen was open is picked up. A missing ocr_config is sent as a
                // null extra, and a missing flag is sent as false.
                SharedPreferences settings = getSharedPreferences(
                        "melrodex_pref", MODE_PRIVATE);
                String ocrJson = settings.getString("ocr_config", null);
                boolean ocrEnabled = settings.getBoolean("ocr_enabled", false);

                Intent intent = new Intent(OCRLiteSuccessActivity.this, OCRImageSelectionActivity.class);
                intent.putExtra("ocr_config", ocrJson);
                intent.putExtra("ocr_enabled", ocrEnabled);
                startActivity(intent);
                OCRLiteSuccessActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(OCRLiteSuccessActivity.class.getSimpleName());
    }
}
