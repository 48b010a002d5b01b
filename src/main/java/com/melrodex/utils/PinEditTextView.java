package com.melrodex.utils;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Entry field for a PIN or an OTP: digits only, hidden as typed unless setType changes the
 * number variation.
 */
public class PinEditTextView extends AppCompatEditText {

    public PinEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setType(InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * variation is an InputType number variation, such as TYPE_NUMBER_VARIATION_PASSWORD (16).
     */
    public void setType(int variation) {
        setInputType(InputType.TYPE_CLASS_NUMBER | variation);
    }

    /**
     * The digits entered so far.
     */
    public String getValue() {
        return getText() == null ? "" : getText().toString();
    }
}
