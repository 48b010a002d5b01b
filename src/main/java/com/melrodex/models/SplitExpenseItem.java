/*
 * Mutable row of an expense split: category name and id, a position number, amount and percentage
 * kept as strings, extra field values, and a flag for whether the percentage is being edited. The
 * only link between fields is that clearing the amount also clears the percentage.
 */
package com.melrodex.models;

public class SplitExpenseItem {

    private String catName, catId;
    private int number;
    private String amount, percentage;
    private String[] extraFieldArray;

    private boolean percentageChanging;

    public SplitExpenseItem() {
    }

    public String getAmount() {
        return amount;
    }

    public String getCatId() {
        return catId;
    }

    public String getCatName() {
        return catName;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it show up in this
     * item.
     */
    public String[] getExtraFieldArray() {
        return extraFieldArray;
    }

    public int getNumber() {
        return number;
    }

    public String getPercentage() {
        return percentage;
    }

    public boolean isPercentageChanging() {
        return percentageChanging;
    }

    public void setAmount(String amount) {
        this.amount = amount;
        // Only null clears the percentage. A non-null amount leaves it as it was; for example,
        // setting amount "50" while percentage is "25" keeps "25".
        if (amount == null) {
            setPercentage(null);
        }
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public void setExtraFieldArray(String[] extraFieldArray) {
        this.extraFieldArray = extraFieldArray;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public void setPercentageChanging(boolean percentageChanging) {
        this.percentageChanging = percentageChanging;
    }

    @Override
    public String toString() {
        // Gives just the amount, so string concatenation or anything that renders the item through
        // toString shows the amount rather than the category.
        return amount;
    }
}
