/*
 * Stores an SMS sender address and body together with fields such as merchant, amount, balance,
 * bank, card and account details, and passes them as a Parcel. Most string fields start as the
 * placeholder "Nil" rather than null, so an instance from the no-arg constructor has a value in
 * every field. writeToParcel and the Parcel constructor use one mixed sequence of strings, an int
 * and two longs. Each read must match both the position and the type of its write.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SMSParseDataModel implements Parcelable {

    /**
     * The "Nil" defaults hold only for objects made with the no-arg constructor. In the Parcel
     * constructor the initializers run first and are then overwritten, so a null that was written
     * comes back as null, not "Nil".
     */
    String senderAddress = "Nil";
    String smsBody = "Nil";
    String merchant = "Nil";
    String currency = "Nil";
    String amount = "Nil";
    String date = "Nil";
    String place = "Nil";
    String location = "Nil";
    String availableBalance = "Nil";
    String bankName = "Nil";
    String card = "Nil";
    /**
     * Numeric fields start at 0, and the getters return them unchanged, with no check that a
     * count, id or time was ever set.
     */
    int bankTransactionCount = 0;
    String transactionType = "Nil";
    String accountNumber = "Nil";
    /**
     * Defaults to an empty string, not "Nil" like the other strings.
     */
    String accountNumbers = "";
    long id = 0;
    /**
     * A string flag, not a boolean, defaulting to "n"; any value a caller sets is parceled as it
     * is.
     */
    String isExpFiled = "n";
    long time = 0;

    /**
     * CREATOR passes the Parcel to the public Parcel constructor.
     */
    public static final Creator<SMSParseDataModel> CREATOR = new Creator<SMSParseDataModel>() {
        @Override
        public SMSParseDataModel createFromParcel(Parcel in) {
            return new SMSParseDataModel(in);
        }

        @Override
        public SMSParseDataModel[] newArray(int size) {
            return new SMSParseDataModel[size];
        }
    };

    public SMSParseDataModel() {

    }


    /**
     * Reads in writeToParcel order. The int count follows card, and the long id follows
     * accountNumber, ahead of accountNumbers. Reading one of these with the wrong type or at the
     * wrong place misaligns every later field.
     */
    public SMSParseDataModel(Parcel in) {
        senderAddress = in.readString();
        smsBody = in.readString();
        merchant = in.readString();
        currency = in.readString();
        amount = in.readString();
        date = in.readString();
        place = in.readString();
        location = in.readString();
        availableBalance = in.readString();
        bankName = in.readString();
        card = in.readString();
        bankTransactionCount = in.readInt();
        transactionType = in.readString();
        accountNumber = in.readString();
        id = in.readLong();
        accountNumbers = in.readString();
        isExpFiled=in.readString();
        time=in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parameter i is the Parcelable flags value and is not used.
     */
    @Override
    public void writeToParcel( Parcel parcel, int i) {

        parcel.writeString(senderAddress);
        parcel.writeString(smsBody);
        parcel.writeString(merchant);
        parcel.writeString(currency);
        parcel.writeString(amount);
        parcel.writeString(date);
        parcel.writeString(place);
        parcel.writeString(location);
        parcel.writeString(availableBalance);
        parcel.writeString(bankName);
        parcel.writeString(card);
        parcel.writeInt(bankTransactionCount);
        parcel.writeString(transactionType);
        parcel.writeString(accountNumber);
        // id is written between accountNumber and accountNumbers, not in declaration order, and
        // time is written last.
        parcel.writeLong(id);
        parcel.writeString(accountNumbers);
        parcel.writeString(isExpFiled);
        parcel.writeLong(time);
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountNumbers() {
        return accountNumbers;
    }

    public String getAmount() {
        return amount;
    }

    public String getAvailableBalance() {
        return availableBalance;
    }

    public String getBankName() {
        return bankName;
    }

    public int getBankTransactionCount() {
        return bankTransactionCount;
    }

    public String getCard() {
        return card;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public String getIsExpFiled() {
        return isExpFiled;
    }

    public String getLocation() {
        return location;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getPlace() {
        return place;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public String getSmsBody() {
        return smsBody;
    }

    public long getTime() {
        return time;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setAccountNumbers(String accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setAvailableBalance(String availableBalance) {
        this.availableBalance = availableBalance;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBankTransactionCount(int bankTransactionCount) {
        this.bankTransactionCount = bankTransactionCount;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsExpFiled(String isExpFiled) {
        this.isExpFiled = isExpFiled;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public void setSmsBody(String smsBody) {
        this.smsBody = smsBody;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }
}
