package com.melrodex.models;

import java.io.Serializable;
import java.util.List;

/**
 * A transaction that several budgets apply to: its details, the budgets it may be charged to,
 * the one the user attached, and whether its row is expanded. It goes to the budget picker as a
 * Serializable list.
 */
public class TransactionWithBudget implements Serializable {

    private String transactionId;
    private String transactionName;
    private String transactionDate;
    private String transactionAmount;
    private List<Budget> availableBudgets;
    private Budget attachedBudget;
    private boolean expended;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public List<Budget> getAvailableBudgets() {
        return availableBudgets;
    }

    public void setAvailableBudgets(List<Budget> availableBudgets) {
        this.availableBudgets = availableBudgets;
    }

    public Budget getAttachedBudget() {
        return attachedBudget;
    }

    public void setAttachedBudget(Budget attachedBudget) {
        this.attachedBudget = attachedBudget;
    }

    public boolean isExpended() {
        return expended;
    }

    public void setExpended(boolean expended) {
        this.expended = expended;
    }
}
