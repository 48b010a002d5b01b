/*
 * Groups an expense's display data with its list of CommentModel entries and a showComments flag,
 * and makes the group Parcelable. The display data is merchant name, amount, two time strings,
 * expense id and currency. Only the six string fields travel through a Parcel, written and read
 * back in one fixed order. The comment list and the flag live in memory only.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExpenseCommentGroupModel implements Parcelable  {

    private String merchantName,amount,time, expenseId, currency, expenseTime;
    /**
     * Starts false, so a new group shows its comments only after setShowComments(true). A copy
     * rebuilt from a Parcel is also false, because the flag is never written.
     */
    private boolean showComments =  false;

    public String getExpenseTime() {
        return expenseTime;
    }

    public void setExpenseTime(String expenseTime) {
        this.expenseTime = expenseTime;
    }

    /**
     * This list is not written to the Parcel, so a group rebuilt by CREATOR holds null here until
     * setExpenseComments is called. The getter returns this same list reference, so a caller's
     * changes through it alter this group.
     */
    private ArrayList<CommentModel> expenseComments;

    public ExpenseCommentGroupModel(){}

    /**
     * Reads merchantName, amount, time, expenseId, currency and expenseTime in that order to match
     * writeToParcel. A change to either method must be mirrored in the other, or the values land
     * in the wrong fields.
     */
    protected ExpenseCommentGroupModel(Parcel in) {
        merchantName = in.readString();
        amount = in.readString();
        time = in.readString();
        expenseId = in.readString();
        currency = in.readString();
        expenseTime = in.readString();
    }

    public static final Creator<ExpenseCommentGroupModel> CREATOR = new Creator<ExpenseCommentGroupModel>() {
        @Override
        public ExpenseCommentGroupModel createFromParcel(Parcel in) {
            return new ExpenseCommentGroupModel(in);
        }

        @Override
        public ExpenseCommentGroupModel[] newArray(int size) {
            return new ExpenseCommentGroupModel[size];
        }
    };

    public ArrayList<CommentModel> getExpenseComments() {
        return expenseComments;
    }


    public void setExpenseComments(ArrayList<CommentModel> expenseComments) {
        this.expenseComments = expenseComments;
    }

    public boolean isShowComments() {
        return showComments;
    }

    public void setShowComments(boolean showComments) {
        this.showComments = showComments;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }


    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }




    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantName);
        dest.writeString(amount);
        dest.writeString(time);
        dest.writeString(expenseId);
        dest.writeString(currency);
        dest.writeString(expenseTime);
    }
}
