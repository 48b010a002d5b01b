/*
 * Holds a contact with an amount and selection flags, passes it between Android components as a
 * Parcelable, and orders contacts by name. By default the number and group are empty and the
 * amount is "0.0". The Parcel constructor and writeToParcel share one order, and each of the two
 * booleans is written as a single byte.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.InputStream;

public class ContactModel implements Parcelable, Comparable<ContactModel>{
	
	private String id;
	private String groupName = "";
	private String name;
	private String number = "";
	private String amount = "0.0";
	private boolean melrodex;
	/**
	 * Not parcelled, so it is null after a contact crosses components.
	 */
	private InputStream contactImg = null;
	private boolean selected = false;
	private boolean whoPaid = false;
	private String whoPaidAmount;

	public ContactModel()
	{
		
	}

	/**
	 * Reads in write order. melrodex and contactImg are not in the parcel, so after unparcelling
	 * they are false and null.
	 */
	public ContactModel(Parcel in) {
        id = in.readString();
        groupName = in.readString();
        name = in.readString();
        number = in.readString();
        amount = in.readString();
        selected = in.readByte() == 1;
        whoPaid = in.readByte() == 1;
        whoPaidAmount = in.readString();
    }

    public static final Creator<ContactModel> CREATOR = new Creator<ContactModel>() {
        @Override
        public ContactModel createFromParcel(Parcel in) {
            return new ContactModel(in);
        }

        @Override
        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public boolean isMelrodex() {
		return melrodex;
	}

	public void setMelrodex(boolean melrodex) {
		this.melrodex = melrodex;
	}
	
	public InputStream getContactImg() {
		return contactImg;
	}

	public void setContactImg(InputStream contactImg) {
		this.contactImg = contactImg;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isWhoPaid() {
		return whoPaid;
	}

	public void setWhoPaid(boolean deselect) {
		this.whoPaid = deselect;
	}

	public String getWhoPaidAmount() {
		return whoPaidAmount;
	}

	public void setWhoPaidAmount(String whoPaidAmount) {
		this.whoPaidAmount = whoPaidAmount;
	}

	/**
	 * Returns the raw name, which may be null.
	 */
	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(groupName);
		dest.writeString(name);
		dest.writeString(number);
		dest.writeString(amount);
		dest.writeByte((byte) (selected ? 1 : 0));
		dest.writeByte((byte) (whoPaid ? 1 : 0));
		dest.writeString(whoPaidAmount);
	}

	/**
	 * Case-insensitive, because both names are upper-cased before comparing. Null names sort after
	 * all others and equal each other. For example, "bob" vs "Alice" compares "BOB" to "ALICE" and
	 * gives a positive result, so Alice comes first.
	 */
	@Override
	public int compareTo(ContactModel another) {
		if (name == null)
        	return another.name == null ? 0 : 1;
		if (another.name == null)
			return -1;
		return name.toUpperCase().compareTo(another.name.toUpperCase());
	}

	/**
	 * Derived from the name alone plus 5, so a null name hashes to 5. equals is inherited from
	 * Object, so equal contacts are the same instance and always share a hash.
	 */
	@Override
	public int hashCode() {

		int result = name != null ? name.hashCode() : 0;
		result += 5;
		return result;
	}
}
