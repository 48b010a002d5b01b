/*
 * Holder for a base amount and a currency amount. Both stay as strings, with no parsing,
 * formatting or validation.
 */
package com.melrodex.models;

public class AllowanceDetails {

    private String baseAmount;
    private String currencyAmount;

    public String getBaseAmount() {
        return baseAmount;
    }

    public String getCurrencyAmount() {
        return currencyAmount;
    }

    public void setBaseAmount(String baseAmount) {
        this.baseAmount = baseAmount;
    }

    public void setCurrencyAmount(String currencyAmount) {
        this.currencyAmount = currencyAmount;
    }
}
