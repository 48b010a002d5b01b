package com.melrodex.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Allows only a specific number of digits in the integer and decimal inputs of a number;
 */
public class DecimalRoundingFilter implements InputFilter {
    int maxIntegerLength = 0;
    int maxDecimals = 0;
    public DecimalRoundingFilter (int maxIntegerLength, int maxDecimals) {
        this.maxIntegerLength = maxIntegerLength;
        this.maxDecimals = maxDecimals;
    }

    /**
     * "." always becomes "0.", even when maxDecimals is 0. Too many decimals are rejected, except
     * when a value is put into an empty field.
     */
    @Override
    public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String newSpan = dest.toString() + source.toString();
        String result = "";
        if(newSpan.equals(".")){
            result = "0.";
        }else {
            if (!newSpan.contains(".")) {
                if (maxIntegerLength == -1 || newSpan.length() <= maxIntegerLength) {
                    return null;
                }
            } else {
                String decimalPart = newSpan.substring(newSpan.indexOf(".") + 1);
                if (maxIntegerLength != -1 && newSpan.indexOf(".") > maxIntegerLength) {
                    return result;
                }

                if (decimalPart.length() <= maxDecimals) {
                    return null;
                }else{
                    //round off a value entered into an empty field to two decimals
                    try {
                        // Rounds to two places whatever maxDecimals is. Example: "3.14159" pasted
                        // into an empty field becomes "3.14". Otherwise result stays "" and the
                        // input is rejected, as is non-numeric text that makes BigDecimal
                        // throw.
                        if(!source.toString().isEmpty() && dest.toString().isEmpty()) {
                            String rounded = new BigDecimal(source.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString();
                            if (maxIntegerLength == -1 || rounded.indexOf(".") <= maxIntegerLength)
                                result = rounded;
                        }
                    }catch (Exception e){
                        // not a number, reject the input
                    }
                    return result;
                }
            }

        }

        return result;
    }
}
