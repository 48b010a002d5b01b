/*
 * Lets the user edit a text received in the "text" extra. Submitting returns RESULT_OK with the
 * trimmed text as "value" and the incoming "id" echoed back, so the caller can tell which item
 * changed.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AnalyticsUtils;
import com.melrodex.utils.UiUtils;

public class MarkDownEditActivity extends EverythingDotMe {

    Button submitButton;

    TextInputEditText commentField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_markdown_edit);
        commentField = findViewById(R.id.et_comment);
        submitButton = findViewById(R.id.btn_submit_comment);
        Intent intent = getIntent();
        String text = intent.getStringExtra("text");

        // Defaults to 0 when the caller sends no id; it is returned unchanged.
        int id = intent.getIntExtra("id", 0);
        commentField.setText(text);
        commentField.requestFocus();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding whitespace is removed, so "  note \n" comes back as "note". Leaving
                // without pressing submit sets no result, and the caller receives RESULT_CANCELED.
                String commentFinal = commentField.getText().toString().trim();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("id", id);
                returnIntent.putExtra("value", commentFinal);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsUtils.trackScreen(MarkDownEditActivity.class.getSimpleName());
    }

}
