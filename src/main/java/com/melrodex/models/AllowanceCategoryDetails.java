/*
 * Holds one named allowance category with two lists of AllowanceDetails and an observable
 * show-more flag for data-binding layouts. alterShowMore flips the flag on the existing
 * ObservableBoolean, so observers attached to it are notified. setShowMore replaces that object
 * instead, so observers of the old instance no longer see toggles.
 */
package com.melrodex.models;

import androidx.databinding.ObservableBoolean;

import java.util.List;

public class AllowanceCategoryDetails {

    private String categoryName;
    private List<AllowanceDetails> allowanceDetails1;
    private List<AllowanceDetails> allowanceDetails2;
    /**
     * Starts collapsed (false). alterShowMore mutates this same instance rather than assigning a
     * new one.
     */
    private ObservableBoolean showMore = new ObservableBoolean(false);

    public void alterShowMore() {
        showMore.set(!showMore.get());
    }

    public List<AllowanceDetails> getAllowanceDetails1() {
        return allowanceDetails1;
    }

    public List<AllowanceDetails> getAllowanceDetails2() {
        return allowanceDetails2;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * A null list counts as empty. Only allowanceDetails1 is checked, so a category whose entries
     * are all in allowanceDetails2 still reports empty.
     */
    public boolean isAllowanceDetailsEmpty() {
        return allowanceDetails1 == null || allowanceDetails1.isEmpty();
    }

    public ObservableBoolean isShowMore() {
        return showMore;
    }

    public void setAllowanceDetails1(List<AllowanceDetails> allowanceDetails1) {
        this.allowanceDetails1 = allowanceDetails1;
    }

    public void setAllowanceDetails2(List<AllowanceDetails> allowanceDetails2) {
        this.allowanceDetails2 = allowanceDetails2;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public void setShowMore(ObservableBoolean showMore) {
        this.showMore = showMore;
    }
}
