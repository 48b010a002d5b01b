/*
 * Budget allocation record read and written by Gson. Every field carries @Expose and a snake_case
 * @SerializedName, so a Gson instance that excludes fields without @Expose still maps all six. The
 * object is also Serializable.
 */
package com.melrodex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Budget implements Serializable{
    @Expose
    @SerializedName("allocation_name")
    private String allocationName;

    /**
     * Kept as a long, so amounts are whole numbers. When the key is missing, Gson leaves the
     * default of 0, which cannot be told apart from a real zero balance.
     */
    @Expose
    @SerializedName("balance_amount")
    private long balanceAmount;

    @Expose
    @SerializedName("id")
    private String id;

    /**
     * Kept as the raw string from JSON; nothing here parses or converts it.
     */
    @Expose
    @SerializedName("timestamp")
    private String timestamp;
    @Expose
    @SerializedName("budget_name")
    private String budgetName;

    /**
     * Has the same long type as balanceAmount, so the two amounts can be compared or subtracted
     * directly.
     */
    @Expose
    @SerializedName("allocation_amount")
    private long allocationAmount;

    public String getAllocationName(){
        return allocationName;
    }

    public long getBalanceAmount(){
        return balanceAmount;
    }

    public String getId(){
        return id;
    }

    public String getTimestamp(){
        return timestamp;
    }

    public String getBudgetName(){
        return budgetName;
    }

    public  long getAllocationAmount(){
        return allocationAmount;
    }

    public void setAllocationName(String allocationName){
        this.allocationName = allocationName;
    }

    public void setBalanceAmount(long balanceAmount){
        this.balanceAmount = balanceAmount;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setBudgetName(String budgetName) {
        this.budgetName = budgetName;
    }

    public void setAllocationAmount(long allocationAmount){
        this.allocationAmount = allocationAmount;
    }
}
