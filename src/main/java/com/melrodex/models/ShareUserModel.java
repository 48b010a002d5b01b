/*
 * Carries one user entry between components as a Parcel: name, contact, share, status and
 * transaction fields, all kept as strings, plus a selection flag. writeToParcel and the Parcel
 * constructor process the same fields in one order. The selection flag is part of that order, so a
 * rebuilt instance keeps its selected state.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareUserModel implements Parcelable {

    /**
     * None of these string fields has a default, so each is null until it is set or read from a
     * Parcel.
     */
    private String user_id;
    private String first_name;
    private String last_name;
    private String middle_name;
    private String title;
    /**
     * The share amount is stored as the text it was given; this class does no parsing or format
     * check on it.
     */
    private String share_amount;
    private String email_id;
    private String mobile_number;
    private String organisation;
    private String kyc_status;
    private String gender;
    private String status;
    private String creator;
    private String txn_id;
    /**
     * Starts false and changes only through setSelected or by reading a Parcel.
     */
    private boolean isSelected;


    public ShareUserModel() {
    }

    /**
     * Reads fourteen strings in writeToParcel order, then the selection flag.
     */
    public ShareUserModel(Parcel in) {
        // user_id is the first string read and must stay the first one written; every later read
        // relies on that position.
        user_id = in.readString();
        first_name = in.readString();
        last_name = in.readString();
        middle_name = in.readString();
        title = in.readString();
        share_amount = in.readString();
        email_id = in.readString();
        mobile_number = in.readString();
        organisation = in.readString();
        kyc_status = in.readString();
        gender = in.readString();
        status = in.readString();
        creator = in.readString();
        txn_id = in.readString();
        // Parcel.readBoolean exists only from API 29 (Q), so the flag is kept as a byte on every
        // version, matching the write.
        isSelected = in.readByte() != 0;
    }

    /**
     * Android finds this field by name to rebuild instances. createFromParcel hands the Parcel to
     * the public constructor, and newArray only allocates an array of nulls.
     */
    public static final Creator<ShareUserModel> CREATOR = new Creator<ShareUserModel>() {
        @Override
        public ShareUserModel createFromParcel(Parcel in) {
            return new ShareUserModel(in);
        }

        @Override
        public ShareUserModel[] newArray(int size) {
            return new ShareUserModel[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor or other special object.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getCreator() {
        return creator;
    }

    public String getEmail_id() {
        return email_id;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getGender() {
        return gender;
    }

    public String getKyc_status() {
        return kyc_status;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getMiddle_name() {
        return middle_name;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public String getOrganisation() {
        return organisation;
    }

    public String getShare_amount() {
        return share_amount;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getTxn_id() {
        return txn_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setEmail_id(String email_id) {
        this.email_id = email_id;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setKyc_status(String kyc_status) {
        this.kyc_status = kyc_status;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setMiddle_name(String middle_name) {
        this.middle_name = middle_name;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setShare_amount(String share_amount) {
        this.share_amount = share_amount;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTxn_id(String txn_id) {
        this.txn_id = txn_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * Adding a field means adding its write and the matching read at the same position in both
     * places. Data written with one layout and read with another shifts every field after the
     * change. flags is unused.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(first_name);
        dest.writeString(last_name);
        dest.writeString(middle_name);
        dest.writeString(title);
        dest.writeString(share_amount);
        dest.writeString(email_id);
        dest.writeString(mobile_number);
        dest.writeString(organisation);
        dest.writeString(kyc_status);
        dest.writeString(gender);
        dest.writeString(status);
        dest.writeString(creator);
        dest.writeString(txn_id);
        // Must use the same encoding as the read in the Parcel constructor. The flag is last and
        // written as a byte on every version.
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }
}
