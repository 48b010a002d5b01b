/*
 * Groups allowance results as a per-category list plus one total entry, both of type
 * AllowanceCategoryDetails, with plain getters and setters and no logic.
 */
package com.melrodex.models;

import java.util.List;

public class TravelAllowanceRes {

    private List<AllowanceCategoryDetails> categoryAmounts;
    private AllowanceCategoryDetails totalAmount;

    public List<AllowanceCategoryDetails> getCategoryAmounts() {
        return categoryAmounts;
    }

    public AllowanceCategoryDetails getTotalAmount() {
        return totalAmount;
    }

    public void setCategoryAmounts(List<AllowanceCategoryDetails> categoryAmounts) {
        this.categoryAmounts = categoryAmounts;
    }

    public void setTotalAmount(AllowanceCategoryDetails totalAmount) {
        this.totalAmount = totalAmount;
    }
}
