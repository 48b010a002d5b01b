/*
 * Limits a number field to maxIntegerLength integer digits, or any count when it is -1, and to
 * maxDecimals decimals, returning null to keep an edit or an empty string to drop it.
 */
package com.melrodex.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Allows only a specific number of digits in the integer and decimal inputs of a number;
 */
public class DecimalDigitsFilter implements InputFilter {
    int maxIntegerLength = 0;
    int maxDecimals = 0;
    public DecimalDigitsFilter (int maxIntegerLength,int maxDecimals) {
        this.maxIntegerLength = maxIntegerLength;
        this.maxDecimals = maxDecimals;
    }

    @Override
    public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String newSpan = dest.toString() + source.toString();
        String result = null;
        // A lone dot becomes "0." when decimals are allowed and is dropped when they are not.
        if(newSpan.equals(".")){
            if(maxDecimals != 0) {
                result = "0.";
            }else{
                result = "";
            }
        }else {
            // The candidate is the existing text followed by the inserted text. Example with
            // limits 5 and 2: "123.45" is kept, while "123.456" has three decimals and is dropped;
            // the dot's index equals the count of integer digits.
            if (!newSpan.contains(".")) {
                if (maxIntegerLength == -1 || newSpan.length() <= maxIntegerLength) {
                    return null;
                }
            } else if (newSpan.substring(newSpan.indexOf(".") + 1).length() <= maxDecimals
                    && (maxIntegerLength == -1 || newSpan.indexOf(".") <= maxIntegerLength)) {
                return null;
            }
            result = "";
        }

        return result;
    }
}
