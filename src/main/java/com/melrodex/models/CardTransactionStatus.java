/*
 * Holds per-channel card settings: an on/off flag plus a daily and a monthly limit for each of
 * ATM, contactless, online and POS use, split into domestic and international. Each value is a
 * plain field with its own getter and setter, with no validation and no link between fields.
 * Setting a flag does not touch its limits, and setting a limit does not touch its flag. Flags
 * start false and every limit starts at -1 until its setter runs.
 */
package com.melrodex.models;

public class CardTransactionStatus {

    /**
     * ATM group: the domestic and international flags, each with its daily and monthly limit; the
     * other three channels repeat this layout field for field.
     */
    private boolean    atmDomestic;

    /**
     * Set to -1 rather than left at 0, so a getter returning -1 shows this limit was never set, as
     * long as no caller stores -1 itself.
     */
    private double atmDomesticDailyLimit = -1 ;

    private double atmDomesticMonthlyLimit = -1;

    private boolean atmInternational;

    private double atmInternationalDailyLimit = -1 ;

    private double atmInternationalMonthlyLimit = -1;

    /**
     * Contactless group, domestic then international, with the same flag, daily and monthly shape
     * as ATM.
     */
    private boolean contactLessDomestic;

    private double contactLessDomesticDailyLimit = -1;

    private double contactLessDomesticMonthlyLimit = -1 ;

    private boolean contactLessInternational;

    private double contactLessInternationalDailyLimit = -1;

    private double contactLessInternationalMonthlyLimit = -1 ;

    /**
     * Online group, same layout and the same -1 starting limits.
     */
    private boolean onlineDomestic;

    private double onlineDomesticDailyLimit = -1;

    private double onlineDomesticMonthlyLimit = -1 ;

    private boolean onlineInternational;

    private double onlineInternationalDailyLimit = -1;

    private double onlineInternationalMonthlyLimit = -1 ;

    /**
     * POS group, same layout and the same -1 starting limits.
     */
    private boolean posDomestic;

    private double posDomesticDailyLimit = -1;

    private double posDomesticMonthlyLimit = -1 ;

    private boolean posInternational;

    private double posInternationalDailyLimit = -1;

    /**
     * The class declares no constructor, so these initialisers give every new instance the same
     * starting values: 8 false flags and 16 limits at -1.
     */
    private double posInternationalMonthlyLimit = -1 ;






    /**
     * Limit getters return the stored double unchanged, and -1 for any limit whose setter has not
     * been called.
     */
    public double getAtmDomesticDailyLimit() {
        return atmDomesticDailyLimit;
    }

    public double getAtmDomesticMonthlyLimit() {
        return atmDomesticMonthlyLimit;
    }

    public double getAtmInternationalDailyLimit() {
        return atmInternationalDailyLimit;
    }

    public double getAtmInternationalMonthlyLimit() {
        return atmInternationalMonthlyLimit;
    }

    public double getContactLessDomesticDailyLimit() {
        return contactLessDomesticDailyLimit;
    }

    public double getContactLessDomesticMonthlyLimit() {
        return contactLessDomesticMonthlyLimit;
    }

    public double getContactLessInternationalDailyLimit() {
        return contactLessInternationalDailyLimit;
    }

    public double getContactLessInternationalMonthlyLimit() {
        return contactLessInternationalMonthlyLimit;
    }

    public double getOnlineDomesticDailyLimit() {
        return onlineDomesticDailyLimit;
    }

    public double getOnlineDomesticMonthlyLimit() {
        return onlineDomesticMonthlyLimit;
    }

    public double getOnlineInternationalDailyLimit() {
        return onlineInternationalDailyLimit;
    }

    public double getOnlineInternationalMonthlyLimit() {
        return onlineInternationalMonthlyLimit;
    }

    public double getPosDomesticDailyLimit() {
        return posDomesticDailyLimit;
    }

    public double getPosDomesticMonthlyLimit() {
        return posDomesticMonthlyLimit;
    }

    public double getPosInternationalDailyLimit() {
        return posInternationalDailyLimit;
    }

    public double getPosInternationalMonthlyLimit() {
        return posInternationalMonthlyLimit;
    }

    /**
     * Flag getters return false until the matching setter stores true. They are independent of the
     * limits, so a disabled channel can still report a positive limit.
     */
    public boolean isAtmDomestic() {
        return this.atmDomestic;
    }

    public boolean isAtmInternational() {
        return this.atmInternational;
    }

    public boolean isContactLessDomestic() {
        return this.contactLessDomestic;
    }

    public boolean isContactLessInternational() {
        return this.contactLessInternational;
    }

    public boolean isOnlineDomestic() {
        return this.onlineDomestic;
    }

    public boolean isOnlineInternational() {
        return this.onlineInternational;
    }

    public boolean isPosDomestic() {
        return this.posDomestic;
    }

    public boolean isPosInternational() {
        return this.posInternational;
    }

    /**
     * Setters store the value as given, with no range check: negative amounts, zero, NaN and
     * infinity are all kept, and nothing compares a daily limit with its monthly one.
     */
    public void setAtmDomestic(final boolean value) {
        this.atmDomestic = value;
    }

    public void setAtmDomesticDailyLimit(double atmDomesticDailyLimit) {
        this.atmDomesticDailyLimit = atmDomesticDailyLimit;
    }

    public void setAtmDomesticMonthlyLimit(double atmDomesticMonthlyLimit) {
        this.atmDomesticMonthlyLimit = atmDomesticMonthlyLimit;
    }

    public void setAtmInternational(final boolean value) {
        this.atmInternational = value;
    }

    public void setAtmInternationalDailyLimit(double atmInternationalDailyLimit) {
        this.atmInternationalDailyLimit = atmInternationalDailyLimit;
    }

    public void setAtmInternationalMonthlyLimit(double atmInternationalMonthlyLimit) {
        this.atmInternationalMonthlyLimit = atmInternationalMonthlyLimit;
    }

    public void setContactLessDomestic(final boolean value) {
        this.contactLessDomestic = value;
    }

    public void setContactLessDomesticDailyLimit(double contactLessDomesticDailyLimit) {
        this.contactLessDomesticDailyLimit = contactLessDomesticDailyLimit;
    }

    public void setContactLessDomesticMonthlyLimit(double contactLessDomesticMonthlyLimit) {
        this.contactLessDomesticMonthlyLimit = contactLessDomesticMonthlyLimit;
    }

    public void setContactLessInternational(final boolean value) {
        this.contactLessInternational = value;
    }

    public void setContactLessInternationalDailyLimit(double contactLessInternationalDailyLimit) {
        this.contactLessInternationalDailyLimit = contactLessInternationalDailyLimit;
    }

    public void setContactLessInternationalMonthlyLimit(double contactLessInternationalMonthlyLimit) {
        this.contactLessInternationalMonthlyLimit = contactLessInternationalMonthlyLimit;
    }

    public void setOnlineDomestic(final boolean value) {
        this.onlineDomestic = value;
    }

    public void setOnlineDomesticDailyLimit(double onlineDomesticDailyLimit) {
        this.onlineDomesticDailyLimit = onlineDomesticDailyLimit;
    }

    public void setOnlineDomesticMonthlyLimit(double onlineDomesticMonthlyLimit) {
        this.onlineDomesticMonthlyLimit = onlineDomesticMonthlyLimit;
    }

    public void setOnlineInternational(final boolean value) {
        this.onlineInternational = value;
    }

    public void setOnlineInternationalDailyLimit(double onlineInternationalDailyLimit) {
        this.onlineInternationalDailyLimit = onlineInternationalDailyLimit;
    }

    public void setOnlineInternationalMonthlyLimit(double onlineInternationalMonthlyLimit) {
        this.onlineInternationalMonthlyLimit = onlineInternationalMonthlyLimit;
    }

    public void setPosDomestic(final boolean value) {
        this.posDomestic = value;
    }

    /**
     * Daily and monthly limits are separate fields; setting one leaves the other at whatever it
     * held, or -1 if it was never set.
     */
    public void setPosDomesticDailyLimit(double posDomesticDailyLimit) {
        this.posDomesticDailyLimit = posDomesticDailyLimit;
    }

    public void setPosDomesticMonthlyLimit(double posDomesticMonthlyLimit) {
        this.posDomesticMonthlyLimit = posDomesticMonthlyLimit;
    }

    /**
     * There is no bulk setter, so each of the 24 values changes only through its own call.
     */
    public void setPosInternational(final boolean value) {
        this.posInternational = value;
    }

    public void setPosInternationalDailyLimit(double posInternationalDailyLimit) {
        this.posInternationalDailyLimit = posInternationalDailyLimit;
    }

    public void setPosInternationalMonthlyLimit(double posInternationalMonthlyLimit) {
        this.posInternationalMonthlyLimit = posInternationalMonthlyLimit;
    }
}
