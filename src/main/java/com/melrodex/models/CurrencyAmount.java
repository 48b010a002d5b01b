/*
 * Serializable holder for a currency type and an amount, both kept as strings, plus a created flag
 * that defaults to false. Neither constructor sets that flag.
 */
package com.melrodex.models;

import java.io.Serializable;

public class CurrencyAmount implements Serializable{
    private String currency_type;
    private String currency_amount;
    private boolean isCreated;
    public CurrencyAmount(){}

    public CurrencyAmount(String currencyType, String amount){
        this.currency_type = currencyType;
        this.currency_amount = amount;
    }

    public String getCurrency_amount() {
        return currency_amount;
    }

    public void setCurrency_amount(String currency_amount) {
        this.currency_amount = currency_amount;
    }

    public String getCurrency_type() {
        return currency_type;
    }

    public void setCurrency_type(String currency_type) {
        this.currency_type = currency_type;
    }

    public boolean isCreated() {
        return isCreated;
    }

    public void setCreated(boolean created) {
        isCreated = created;
    }
}
