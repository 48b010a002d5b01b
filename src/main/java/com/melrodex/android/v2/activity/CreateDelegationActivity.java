package com.melrodex.android.v2.activity;

import android.os.Bundle;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.UiUtils;

public class CreateDelegationActivity extends EverythingDotMe
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_delegation);

        TextInputEditText etFrom = findViewById(R.id.edit_from);
        TextInputLayout tilFrom = findViewById(R.id.til_from);

        TextInputEditText etTo = findViewById(R.id.edit_to);
        TextInputLayout tilTo = findViewById(R.id.til_to);

        TextInputEditText etReason = findViewById(R.id.edit_reason);
        TextInputLayout tilReason = findViewById(R.id.til_reason);

        TextInputEditText etRole = findViewById(R.id.edit_role);
        TextInputLayout tilRole = findViewById(R.id.til_role);

        AutoCompleteTextView etUsers = findViewById(R.id.edit_users);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        UiUtils.ignore(CreateDelegationActivity.class.getSimpleName());
    }
}
