/*
 * Holds a user's profile: name parts, gender, title, ids, totals, limits, mobile number,
 * organisation, two image references and a role flag, all kept as text except the flag. It moves
 * between Android components as a Parcelable. The parcel order is its own sequence rather than the
 * field declaration order, so the constructor and writeToParcel are the two places to keep in
 * step.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfoModel implements Parcelable {
    String lastName;
    /**
     * Declared second but parcelled after hasRole; only the read and write order matters.
     */
    String gender;
    String firstName;
    String middleName;
    String title;
    String accountId;
    /**
     * Totals and limits are kept as strings, so any arithmetic needs parsing first.
     */
    String tranTotal;
    String walletId;
    String userId;
    String transLimit;
    String poiImg;
    String poaImg;
    String mobileNumber;
    String org;
    /**
     * Parcelled as a single byte, 1 for true and 0 for false.
     */
    boolean hasRole;

    /**
     * Reads the same fifteen-field order writeToParcel uses, with hasRole taken from one byte; any
     * nonzero byte reads as true.
     */
    protected UserInfoModel(Parcel in) {
        lastName = in.readString();
        firstName = in.readString();
        middleName = in.readString();
        title = in.readString();
        accountId = in.readString();
        tranTotal = in.readString();
        walletId = in.readString();
        userId = in.readString();
        transLimit = in.readString();
        mobileNumber = in.readString();
        org = in.readString();
        hasRole = in.readByte() != 0;
        gender = in.readString();
        poiImg = in.readString();
        poaImg = in.readString();
    }

    /**
     * Gender and the two image references are written last, after the role byte, and the
     * constructor expects them there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastName);
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(title);
        dest.writeString(accountId);
        dest.writeString(tranTotal);
        dest.writeString(walletId);
        dest.writeString(userId);
        dest.writeString(transLimit);
        dest.writeString(mobileNumber);
        dest.writeString(org);
        dest.writeByte((byte) (hasRole ? 1 : 0));
        dest.writeString(gender);
        dest.writeString(poiImg);
        dest.writeString(poaImg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserInfoModel> CREATOR = new Creator<UserInfoModel>() {
        @Override
        public UserInfoModel createFromParcel(Parcel in) {
            return new UserInfoModel(in);
        }

        @Override
        public UserInfoModel[] newArray(int size) {
            return new UserInfoModel[size];
        }
    };

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public boolean isHasRole() {
        return hasRole;
    }

    public void setHasRole(boolean hasRole) {
        this.hasRole = hasRole;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTranTotal() {
        return tranTotal;
    }

    public void setTranTotal(String tranTotal) {
        this.tranTotal = tranTotal;
    }

    public String getTransLimit() {
        return transLimit;
    }

    public void setTransLimit(String transLimit) {
        this.transLimit = transLimit;
    }

    public String getWalletId() {
        return walletId;
    }

    public void setWalletId(String walletId) {
        this.walletId = walletId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPoiImg() {
        return poiImg;
    }

    public void setPoiImg(String poiImg) {
        this.poiImg = poiImg;
    }

    public String getPoaImg() {
        return poaImg;
    }

    public void setPoaImg(String poaImg) {
        this.poaImg = poaImg;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }
}
