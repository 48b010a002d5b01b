/*
 * Asks for a new email address and the password, checks both locally, then sends an edit-user
 * request for the "email_id" field with request code 1 while a progress overlay is shown. On
 * status 200 the new email is returned in the "email" extra with RESULT_OK and the activity
 * finishes; in every case the progress is hidden and the response message is toasted.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.request.EditUserNetwork;

public class UpdateEmailActivity extends EverythingDotMe implements View.OnClickListener, ItemChangeListener {
    TextInputLayout emailLayout;
    TextInputLayout passwordLayout;
    RelativeLayout progressLayout;
    Button submitButton, cancelButton;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.layout_activity_update_email);
        // Touching outside the window does not close it.
        setFinishOnTouchOutside(false);
        emailLayout= (TextInputLayout) findViewById(R.id.til_email);
        passwordLayout = (TextInputLayout) findViewById(R.id.til_password);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }


    private boolean validateInputs() {
        boolean validEmail = true, validPassword=true;

        // Both fields are always checked, so each can show its own error, and an empty string
        // clears a previous one; an email must be non-empty and match Patterns.EMAIL_ADDRESS.
        if (emailLayout.getEditText().getText().toString().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(emailLayout.getEditText().getText().toString()).matches())
            emailLayout.setError("");
        else {
            emailLayout.setError("Please enter valid email address");
            validEmail = false;
        }

        if (passwordLayout.getEditText().getText().toString().length() > 0) {
            passwordLayout.setError("");
        } else {
            passwordLayout.setError("Please enter password");
            validPassword = false;
        }

        if (validEmail && validPassword)
            return true;

        return false;
    }
    private void hideProgress() {
        progressLayout.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_submit:
                if (validateInputs()) {
                    showProgress();
                    // This activity is passed as the listener with request code 1, which
                    // onItemChanged matches; the email and password are read from the fields at
                    // send time.
                    new EditUserNetwork(this, "email_id", emailLayout.getEditText().getText().toString(), passwordLayout.getEditText().getText().toString(), 1);
                    MelrodexUtils.hideKeyboard(this, submitButton);
                }
                break;
            default:
                break;

        }

    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        switch (requestCode) {
            case 1:
                ApiResponse response = (ApiResponse) object;
                if (response.getStatusCode() == 200){
                    Intent intent = new Intent();
                    // The email is read from the field again, so it is whatever the field holds
                    // when the response arrives.
                    intent.putExtra("email", emailLayout.getEditText().getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                // Runs after finish() as well, so the message toast also appears on success.
                hideProgress();
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UpdateEmailActivity.class.getSimpleName());
    }
}
