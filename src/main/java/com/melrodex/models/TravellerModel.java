/*
 * Holds one traveller's name, title, contact details and date of birth, builds it from server JSON
 * through the static getTraveller family, and turns it back into a passenger payload with
 * getPAXObject. The single-object factories differ only in which key supplies userId and whether
 * "dob" is read. getTravellers walks a JSON map and uses each map key as the id. Instances cross
 * component boundaries as a Parcel, and writeToParcel and the Parcel constructor must keep one
 * shared field order; for data binding, setDOB is the only setter that notifies observers.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.databinding.BaseObservable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TravellerModel extends BaseObservable implements Parcelable {

    private String lastName;
    private String firstName;
    private String middleName;
    private String title;
    private String userId;
    private String phoneNumber;
    private String emailId;
    /**
     * Kept as the raw string from the JSON with no format check; getPAXObject sends it as
     * "date_of_birth", or as an empty string when null.
     */
    private String DOB;
    /**
     * Filled by the factories from first and last name only, so toString falls back on it only
     * when firstName is null or empty.
     */
    String fullName;
    String passengerId;
    String extraFieldValue;
    String[] extraFieldData;

    /**
     * Use {@link TravellerType} Enum for Type
     */
    private TravellerType type = TravellerType.ADT;

    /**
     * Neither flag is set by any factory, so both stay false unless a caller sets them; each
     * travels through the parcel as one byte.
     */
    boolean isPrimary;
    boolean isAdult;

    /**
     * A value of 1 is sent as "gb" in the PAX object
     */
    byte userType;

    public TravellerModel() {

    }

    /**
     * Returns null only for a null object. Missing keys leave fields as whatever jsonStringOrNull
     * gives. The id comes from "melrodex_id".
     */
    public static TravellerModel getTraveller(JSONObject traveller) {
        if (traveller != null) {
            TravellerModel passengerModel = new TravellerModel();
            passengerModel.setTitle(MelrodexUtils.jsonStringOrNull(traveller, "title"));
            passengerModel.setUserId(MelrodexUtils.jsonStringOrNull(traveller, "melrodex_id"));
            passengerModel.setFirstName(MelrodexUtils.jsonStringOrNull(traveller, "first_name"));
            passengerModel.setMiddleName(MelrodexUtils.jsonStringOrNull(traveller, "middle_name"));
            passengerModel.setLastName(MelrodexUtils.jsonStringOrNull(traveller, "last_name"));
            // The middle name is left out and nothing is trimmed, so "Asha" and "Rao" give "Asha
            // Rao".
            passengerModel.setFullName(MelrodexUtils.jsonStringOrNull(traveller, "first_name") + " " + MelrodexUtils.jsonStringOrNull(traveller, "last_name"));
            passengerModel.setDOB(MelrodexUtils.jsonStringOrNull(traveller, "dob"));
            passengerModel.setPhoneNumber(MelrodexUtils.jsonStringOrNull(traveller, "mobile_number"));
            passengerModel.setEmailId(MelrodexUtils.jsonStringOrNull(traveller, "email_id"));
            return passengerModel;
        }
        return null;
    }

    /**
     * Same mapping as getTraveller(JSONObject), except the passed userId replaces "melrodex_id",
     * even when the argument is null.
     */
    public static TravellerModel getTraveller(JSONObject traveller, String userId) {
        if (traveller != null) {
            TravellerModel passengerModel = new TravellerModel();
            passengerModel.setTitle(MelrodexUtils.jsonStringOrNull(traveller, "title"));
            passengerModel.setUserId(MelrodexUtils.jsonStringOrNull(traveller, "melrodex_id"));
            passengerModel.setFirstName(MelrodexUtils.jsonStringOrNull(traveller, "first_name"));
            passengerModel.setMiddleName(MelrodexUtils.jsonStringOrNull(traveller, "middle_name"));
            passengerModel.setLastName(MelrodexUtils.jsonStringOrNull(traveller, "last_name"));
            passengerModel.setFullName(MelrodexUtils.jsonStringOrNull(traveller, "first_name") + " " + MelrodexUtils.jsonStringOrNull(traveller, "last_name"));
            passengerModel.setDOB(MelrodexUtils.jsonStringOrNull(traveller, "dob"));
            passengerModel.setPhoneNumber(MelrodexUtils.jsonStringOrNull(traveller, "mobile_number"));
            passengerModel.setEmailId(MelrodexUtils.jsonStringOrNull(traveller, "email_id"));
            // Must come after the "melrodex_id" read so the argument wins.
            passengerModel.setUserId(userId);
            return passengerModel;
        }
        return null;
    }

    /**
     * Same mapping as getTraveller(JSONObject), except the id comes from "uid" and "dob" is not
     * read, so DOB stays null and getPAXObject later sends an empty date_of_birth.
     */
    public static TravellerModel getTravellerNew(JSONObject traveller) {
        if (traveller != null) {
            TravellerModel passengerModel = new TravellerModel();
            passengerModel.setTitle(MelrodexUtils.jsonStringOrNull(traveller, "title"));
            passengerModel.setUserId(MelrodexUtils.jsonStringOrNull(traveller, "uid"));
            passengerModel.setFirstName(MelrodexUtils.jsonStringOrNull(traveller, "first_name"));
            passengerModel.setMiddleName(MelrodexUtils.jsonStringOrNull(traveller, "middle_name"));
            passengerModel.setLastName(MelrodexUtils.jsonStringOrNull(traveller, "last_name"));
            passengerModel.setFullName(MelrodexUtils.jsonStringOrNull(traveller, "first_name") + " " + MelrodexUtils.jsonStringOrNull(traveller, "last_name"));
            passengerModel.setPhoneNumber(MelrodexUtils.jsonStringOrNull(traveller, "mobile_number"));
            passengerModel.setEmailId(MelrodexUtils.jsonStringOrNull(traveller, "email_id"));
            return passengerModel;
        }
        return null;
    }

    /**
     * Each key of the map is expected to hold one traveller object, and the key becomes that
     * traveller's userId.
     */
    public static ArrayList<TravellerModel> getTravellers(JSONObject travellers) {
        Iterator<String> keys = travellers.keys();
        ArrayList<TravellerModel> traveller = new ArrayList<>();
        while (keys.hasNext()) {
            try {
                // next() runs before the lookup that can throw, so the iterator still advances
                // past a bad entry and the loop cannot repeat it.
                String key = keys.next();
                // getJSONObject throws JSONException when the value under a key is not a JSON
                // object; the catch below skips that entry, and the remaining keys are still read.
                TravellerModel passengerModel = TravellerModel.getTraveller(travellers.getJSONObject(key));
                // Overrides any "melrodex_id" inside the entry with the map key.
                passengerModel.setUserId(key);
                traveller.add(passengerModel);
            } catch (JSONException ignored) {

            }
        }
        return traveller;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so reordering one side alone
     * shifts every later value. The type is not in the parcel, so it always comes back as the
     * field's initial ADT.
     */
    protected TravellerModel(Parcel in) {
        lastName = in.readString();
        firstName = in.readString();
        middleName = in.readString();
        title = in.readString();
        userId = in.readString();
        phoneNumber = in.readString();
        emailId = in.readString();
        DOB = in.readString();
        isPrimary = in.readByte() != 0;
        isAdult = in.readByte() != 0;
        userType = in.readByte();
        fullName = in.readString();
        extraFieldValue = in.readString();
        extraFieldData = in.createStringArray();
        passengerId = in.readString();
    }

    public static final Creator<TravellerModel> CREATOR = new Creator<TravellerModel>() {
        @Override
        public TravellerModel createFromParcel(Parcel in) {
            return new TravellerModel(in);
        }

        @Override
        public TravellerModel[] newArray(int size) {
            return new TravellerModel[size];
        }
    };

    public String getDOB() {
        return DOB;
    }

    public void setDOB(String DOB) {
        this.DOB = DOB;
        // generated binding id of the DOB property
        notifyPropertyChanged(6);
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isAdult() {
        return isAdult;
    }

    public void setIsAdult(boolean adult) {
        isAdult = adult;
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

    public String getPassengerId() {
        return passengerId;
    }

    public void setPassengerId(String passengerId) {
        this.passengerId = passengerId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TravellerType getType() {
        return type;
    }

    public void setType(TravellerType type) {
        this.type = type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public byte getUserType() {
        return userType;
    }

    public void setUserType(byte userType) {
        this.userType = userType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lastName);
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(title);
        dest.writeString(userId);
        dest.writeString(phoneNumber);
        dest.writeString(emailId);
        dest.writeString(DOB);
        // Booleans go out as one byte each, 1 or 0, and the constructor reads any non-zero byte as
        // true.
        dest.writeByte((byte) (isPrimary ? 1 : 0));
        dest.writeByte((byte) (isAdult ? 1 : 0));
        dest.writeByte(userType);
        dest.writeString(fullName);
        dest.writeString(extraFieldValue);
        dest.writeStringArray(extraFieldData);
        dest.writeString(passengerId);
    }

    /**
     * The uid argument is sent, not the userId field, and "type" is always "ADT" whatever the type
     * field holds. title must be non-null because equalsIgnoreCase is called on it; isValidTitle
     * can check this first.
     */
    public JSONObject getPAXObject(String uid) throws JSONException {

        JSONObject paxObj = new JSONObject();
        // "Miss" in any letter case becomes "Ms", so "MISS" gives "Ms", while "Mr" or "Mrs" pass
        // through unchanged.
        paxObj.put("title", title.equalsIgnoreCase("Miss") ? "Ms" : title);
        paxObj.put("first_name", firstName);
        paxObj.put("last_name", lastName);
        // A null middle name or DOB goes out as an empty string rather than as a missing key.
        paxObj.put("middle_name", middleName == null ? "" : middleName);
        paxObj.put("type", "ADT");
        paxObj.put("pax_nationality", "IN");

        paxObj.put("date_of_birth", DOB != null ? DOB : "");
        paxObj.put("uid", uid);
        // Any userType other than 1, such as 0, 2 or -1, gives 0.
        paxObj.put("gb", userType == 1 ? 1 : 0);

        return paxObj;
    }

    public String[] getExtraFieldData() {
        return extraFieldData;
    }

    public void setExtraFieldData(String[] extraFieldData) {
        this.extraFieldData = extraFieldData;
    }

    public String getExtraFieldValue() {
        return extraFieldValue;
    }

    public void setExtraFieldValue(String extraFieldValue) {
        this.extraFieldValue = extraFieldValue;
    }

    @Override
    public String toString() {
        // With firstName "Asha" and lastName null this gives "Asha " with a trailing space.
        // fullName is used only when firstName is null or empty, and null comes back when both are
        // null or empty.
        if (firstName != null && !firstName.isEmpty()) {
            return firstName + " " + (lastName == null ? "" : lastName);
        } else {
            if (fullName != null && !fullName.isEmpty()) {
                return fullName;
            }

        }
        return null;
    }

    /**
     * The match ignores case, so "mrs" passes and "Dr" fails; a null title gives false.
     */
    public boolean isValidTitle() {
        return title != null && (
                title.equalsIgnoreCase("Ms") ||
                        title.equalsIgnoreCase("Mrs") ||
                        title.equalsIgnoreCase("Mr") ||
                        title.equalsIgnoreCase("Miss"));
    }
}
