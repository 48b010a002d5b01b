/*
 * Collects a free-text comment and submits it through an AddCommentRequest tagged with request ID
 * 139, then handles the reply in onItemChanged. The comment type, subtype and the twfId,
 * resource_id and lineItemId values come from the launching Intent and are passed through
 * unchanged. On a 200 status it shows a confirmation, sends an AddCommentSuccess tracking event
 * and closes; any other status shows the server's message and leaves the screen open for another
 * try.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.AddCommentRequest;

import org.json.JSONObject;

public class AddCommentActivity extends EverythingDotMe implements ItemChangeListener {
    TextInputEditText commentField;
    Button submitButton;
    /**
     * The three IDs start as empty strings, so the request receives "" for any of them the
     * launching Intent leaves out.
     */
    String resourceId = "";
    String lineItemId = "";
    String twfId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_add_comment);

        findViewById(R.id.iv_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        commentField = findViewById(R.id.et_comment);
        submitButton = findViewById(R.id.btn_submit_comment);

        Intent intent = getIntent();
        // Both types fall back to -1 when the Intent lacks them, and are final so the click
        // listener below can capture them.
        final int commentType = intent.getIntExtra("com_type", -1);
        final int subType = intent.getIntExtra("sub_type", -1);

        if (getIntent().hasExtra("lineItemId")) {
            lineItemId = getIntent().getStringExtra("lineItemId");
        }

        if (getIntent().hasExtra("resource_id")) {
            resourceId = intent.getStringExtra("resource_id");
        }

        if (getIntent().hasExtra("twfId")) {
            twfId = intent.getStringExtra("twfId");
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentField.getText().toString();
                // Trimming rejects a comment made only of spaces or line breaks, but the untrimmed
                // text is what gets sent.
                if (comment.trim().isEmpty()) {
                    setSearchText("Please enter some comment");
                } else {
                    // The request reports back to this activity's onItemChanged with ID 139, the
                    // only ID that method acts on.
                    new AddCommentRequest(AddCommentActivity.this, 139, commentType, subType, comment, twfId, resourceId, lineItemId);
                }
            }
        });
        commentField.requestFocus();


    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(AddCommentActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object item, int requestID) {


        if (requestID == 139) {

            // The cast relies on request 139 always delivering an ApiResponse.
            ApiResponse apiResponse = (ApiResponse) item;


            if (apiResponse.getStatusCode() == 200) {
                Toast.makeText(AddCommentActivity.this, "Comment added successfully", Toast.LENGTH_SHORT).show();
                // Any failure while building or sending the tracking event is swallowed, so it
                // cannot stop finish() from closing the screen.
                try {
                    JSONObject event = new JSONObject();
                    AppUtils.sendTrackingEvent(customerId, AddCommentActivity.this, "AddCommentSuccess", event, ((MelrodexApplication) getApplication()).appServices);

                } catch (Exception e) {

                }

                finish();
            } else {
                Toast.makeText(AddCommentActivity.this, apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
