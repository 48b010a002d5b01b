/*
 * Parcelable employee entry holding a name, ids, contact details, status, a raw extraFields string
 * and two selection flags, with a comparator for sorting by name. The no-argument constructor
 * leaves every field null or false for setters to fill. Parcelling writes and reads the seven
 * strings, two flag bytes and identifier in one fixed order, and getEmployeeTRFFieldText joins the
 * name and mobile number into one display string.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class EmployeeModel implements Parcelable {

    /**
     * Package-private, so code in the same package can set them without the setters.
     */
    String employee_name, employee_id, mobile_num, wallet_name, status, extraFields, email_id;
    boolean isSelected;
    boolean isChecked;
    String identifier;

    /*USED FOR ALPHABETICAL ORDERING*/
    public static final Comparator<EmployeeModel> ALPHABETICAL_ORDER = new Comparator<EmployeeModel>() {
        @Override
        public int compare(EmployeeModel o1, EmployeeModel o2) {
            // Compares case-insensitively first, then breaks ties case-sensitively so names
            // differing only in case still sort in a fixed order: "Ab" precedes "ab" because 'A'
            // is 65 and 'a' is 97. Both names must be non-null.
            int res = String.CASE_INSENSITIVE_ORDER.compare(o1.getEmployee_name(), o2.getEmployee_name());
            if (res == 0) {
                res = o1.getEmployee_name().compareTo(o2.getEmployee_name());
            }
            return res;
        }
    };

    public static final Parcelable.Creator<EmployeeModel> CREATOR = new Parcelable.Creator<EmployeeModel>() {
        @Override
        public EmployeeModel createFromParcel(Parcel source) {
            return new EmployeeModel(source);
        }

        @Override
        public EmployeeModel[] newArray(int size) {
            return new EmployeeModel[size];
        }
    };

    public String getEmployee_name() {
        return employee_name;
    }

    public void setEmployee_name(String employee_name) {
        this.employee_name = employee_name;
    }

    public String getWallet_name() {
        return wallet_name;
    }

    public void setWallet_name(String wallet_name) {
        this.wallet_name = wallet_name;
    }

    public String getEmployee_id() {
        return employee_id;
    }

    public void setEmployee_id(String employee_id) {
        this.employee_id = employee_id;
    }

    public String getEmail_id() {
        return email_id;
    }

    public void setEmail_id(String email_id) {
        this.email_id = email_id;
    }

    public String getMobile_num() {
        return mobile_num;
    }

    public void setMobile_num(String mobile_num) {
        this.mobile_num = mobile_num;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public EmployeeModel() {

    }

    /**
     * Must read in writeToParcel's order; each flag comes back from one byte, with any nonzero
     * value meaning true.
     */
    protected EmployeeModel(Parcel in) {
        employee_name = in.readString();
        employee_id = in.readString();
        mobile_num = in.readString();
        wallet_name = in.readString();
        status = in.readString();
        extraFields = in.readString();
        email_id = in.readString();
        isSelected = in.readByte() != 0;
        isChecked = in.readByte() != 0;
        identifier = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(employee_name);
        dest.writeString(employee_id);
        dest.writeString(mobile_num);
        dest.writeString(wallet_name);
        dest.writeString(status);
        dest.writeString(extraFields);
        dest.writeString(email_id);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeString(identifier);
    }

    public String getEmployeeTRFFieldText() {
        // A non-null mobile number is wrapped in parentheses with a space on each side: name "A"
        // and mobile "123" give "A (123) ", trailing space included. A null mobile gives just the
        // name, and a null name prints as "null".
        return employee_name + (mobile_num!=null ? " ("+mobile_num+") " : "");
    }

    public void setExtraFields(String extraFields){
        this.extraFields = extraFields;
    }

    public String getExtraFields(){
        return extraFields;
    }
}
