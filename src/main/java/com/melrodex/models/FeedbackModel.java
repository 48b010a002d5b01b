/*
 * Holds user feedback text, a rating and a module label tied to an expense kind. The label is
 * derived: getModule returns fixed names for the REPORT and TRF kinds and falls back to whatever
 * setModule stored for any other kind.
 */
package com.melrodex.models;

import app.constants.SmsConstants;

public class FeedbackModel {
    String feedback;
    SmsConstants.ExpenseKind container;
    String module;
    int rating;

    public FeedbackModel(SmsConstants.ExpenseKind container) {
        this.container = container;
    }

    public SmsConstants.ExpenseKind getContainer() {
        return container;
    }

    public String getFeedback() {
        return feedback;
    }

    /**
     * For REPORT or TRF, any value passed to setModule is ignored here.
     */
    public String getModule() {
        if(container == SmsConstants.ExpenseKind.REPORT)
            return "Report";
        else if(container == SmsConstants.ExpenseKind.TRF)
            return "TRF";
        return module;
    }

    public int getRating() {
        return rating;
    }

    public void setContainer(SmsConstants.ExpenseKind container) {
        this.container = container;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
