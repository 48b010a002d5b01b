/*
 * Validates numeric strings and rounds doubles to at most two decimals.
 */
package com.melrodex.utils;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberUtils {
    public static boolean isDigitsOnly(String seq) {
        // Matches the whole string, so an empty string counts as digits-only, while signs and
        // decimal points do not.
        return seq.matches("[0-9]*");
    }

    public static boolean isDouble(String seq) {
        try {
            Double.parseDouble(seq);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public static double getZero() {
        return 0.00;
    }

    public static boolean isPositive(String input) {
        double zero = getZero();
        try {
            if (!input.isEmpty()) {
                // Parsed as a float before widening, so any precision beyond float is lost before
                // rounding.
                double amount = 1.0 * Float.valueOf(input);
                // Rounds before comparing, so 0.004 becomes 0 and is not positive, while 0.01 is;
                // an empty string also returns false.
                amount = round(amount);
                if (amount == zero)
                    return false;
                return !(amount < zero);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    public static double round(double value) {
        try {
            // Locale.US fixes the decimal point so Double.valueOf can parse the formatted text;
            // ##.## keeps at most two decimals, for example 3.14159 becomes 3.14.
            DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.US));

            return Double.valueOf(df.format(value));
        }catch (Exception e){
            Log.e("NumberUtils", Log.getStackTraceString(e));
        }
        return value;
    }

}
