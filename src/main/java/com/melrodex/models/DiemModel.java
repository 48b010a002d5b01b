/*
 * Serializable holder of a name, a category id, an amount kept as a string, a created flag, a list
 * of CurrencyAmount items and a list of txn_type strings, with getters and setters named after the
 * snake_case fields.
 */
package com.melrodex.models;

import java.io.Serializable;
import java.util.List;

public class DiemModel implements Serializable {
    private String name;
    private String category_id;
    /**
     * Stored as text, so no numeric parsing or rounding happens here.
     */
    private String currency_amount;
    private  boolean is_created;
    /**
     * Lists are stored by reference as given, and the getters return that same list, so changes
     * made through it show here.
     */
    private List<CurrencyAmount> currency_type;
    private List<String> txn_type;

    public List<CurrencyAmount> getCurrency_type() {
        return currency_type;
    }

    public List<String> getTxn_type() {
        return txn_type;
    }

    public void setCurrency_type(List<CurrencyAmount> currency_type) {
        this.currency_type = currency_type;
    }

    public void setTxn_type(List<String> txn_type) {
        this.txn_type = txn_type;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCurrency_amount() {
        return currency_amount;
    }

    public String getName() {
        return name;
    }

    public boolean isIs_created() {
        return is_created;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public void setCurrency_amount(String currency_amount) {
        this.currency_amount = currency_amount;
    }

    public void setIs_created(boolean is_created) {
        this.is_created = is_created;
    }

    public void setName(String name) {
        this.name = name;
    }
}
