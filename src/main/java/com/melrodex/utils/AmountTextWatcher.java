package com.melrodex.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;

/**
 * Watches the input of a form field: a mandatory field left empty shows "field required" on its
 * layout, and any input clears the error again.
 */
public class AmountTextWatcher implements TextWatcher {

    private Context context;
    private TextInputLayout layout;
    private boolean mandatory;

    public AmountTextWatcher(Context context, TextInputLayout layout, boolean mandatory) {
        this.context = context;
        this.layout = layout;
        this.mandatory = mandatory;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mandatory && s.toString().trim().isEmpty()) {
            layout.setError(context.getString(R.string.error_field_required));
        } else {
            layout.setError(null);
        }
    }
}
