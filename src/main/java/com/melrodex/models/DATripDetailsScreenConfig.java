/*
 * Serializable holder of four boolean flags and one message string, filled only through setters;
 * with no constructor or parsing here, every flag starts false and the message null until a caller
 * sets it.
 */
package com.melrodex.models;

import java.io.Serializable;

/**
 * Fields are all primitives or a String, so default Java serialization carries them, e.g. inside
 * an Intent or Bundle extra.
 */
public class DATripDetailsScreenConfig implements Serializable {
    private boolean addNewTripCta;
    private boolean reviewTripCta;
    private boolean attachmentCta;
    private boolean tripEditOrDeleteCta;
    private String reviewTripCtaMessage;

    public String getReviewTripCtaMessage() {
        return reviewTripCtaMessage;
    }

    public boolean isAddNewTripCta() {
        return addNewTripCta;
    }

    public boolean isAttachmentCta() {
        return attachmentCta;
    }

    public boolean isReviewTripCta() {
        return reviewTripCta;
    }

    public boolean isTripEditOrDeleteCta() {
        return tripEditOrDeleteCta;
    }

    public void setAddNewTripCta(boolean addNewTripCta) {
        this.addNewTripCta = addNewTripCta;
    }

    public void setAttachmentCta(boolean attachmentCta) {
        this.attachmentCta = attachmentCta;
    }

    public void setReviewTripCta(boolean reviewTripCta) {
        this.reviewTripCta = reviewTripCta;
    }

    public void setReviewTripCtaMessage(String reviewTripCtaMessage) {
        this.reviewTripCtaMessage = reviewTripCtaMessage;
    }

    public void setTripEditOrDeleteCta(boolean tripEditOrDeleteCta) {
        this.tripEditOrDeleteCta = tripEditOrDeleteCta;
    }
}
