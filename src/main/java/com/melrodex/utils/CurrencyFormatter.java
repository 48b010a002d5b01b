/*
 * Turns currency codes into display symbols and formats amounts as a symbol or code, a space, and
 * a grouped two-decimal number. A code is first looked up in the application's currency list to
 * get its alpha code. getCurrencySymbol then maps INR, USD, EUR, GBP and JPY to symbols and
 * returns any other code unchanged.
 */
package com.melrodex.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.models.CurrencyModel;

import java.text.DecimalFormat;

public class CurrencyFormatter {

    /**
     * Case-sensitive match on getCode; null when nothing matches. The application must be a
     * MelrodexApplication.
     */
    private static CurrencyModel findCurrency(Application ctx, String input) {
        for (CurrencyModel currencyModel : ((MelrodexApplication) ctx).getAllCurrencies()) {
            if (currencyModel.getCode().equals(input)) {
                return currencyModel;
            }
        }
        return null;
    }

    public static String getSymbol(Context ctx, CurrencyModel currencyModel){
        // A null model yields an empty string instead of a symbol.
        if(currencyModel == null) return "";
        return getCurrencySymbol(ctx, currencyModel.getAlphaCode());
    }

    /**
     * Matching ignores case; the argument must be non-null.
     */
    public static String getCurrencySymbol(Context ctx, String currencySymbol) {
        if (currencySymbol.equalsIgnoreCase("inr"))
            return MelrodexUtils.getInrSymbol(ctx);
        else if (currencySymbol.equalsIgnoreCase("USD"))
            return "$";
        else if (currencySymbol.equalsIgnoreCase("EUR"))
            return "€";
        else if (currencySymbol.equalsIgnoreCase("GBP"))
            return "£";
        else if (currencySymbol.equalsIgnoreCase("JPY"))
            return "¥";
        else
            return currencySymbol;
    }

    public static String getDefaultCurrencySymbol(Context ctx) {
        SharedPreferences prefs = PrefsUtils.getPrefs(ctx);
        // With no stored default the empty string passes through, giving an empty symbol.
        return getCurrencySymbol(ctx, prefs.getString("defaultCurrency", ""));
    }

    public static String formatAmount(double amount, String currency) {
        // #,###.00 always prints two decimals and drops a leading zero: with comma grouping,
        // 1234.5 becomes 1,234.50 and 0.5 becomes .50.
        DecimalFormat df = new DecimalFormat("#,###.00");
        return String.format("%s %s", currency, df.format(amount));
    }

    public static String formatAmountWithCode(Application ctx, double amount, String curCode) {
        DecimalFormat df = new DecimalFormat("#,###.00");
        CurrencyModel currency = findCurrency(ctx, curCode);
        // When no currency matches, the raw code is passed on so getCurrencySymbol still has
        // something to map.
        String curSymbol = currency != null ? currency.getAlphaCode() : curCode;
        return String.format("%s %s", getCurrencySymbol(ctx, curSymbol), df.format(amount));
    }

    public static String formatDefaultAmount(Context ctx, double amount) {
        return formatAmount(amount, getDefaultCurrencySymbol(ctx));
    }

}
