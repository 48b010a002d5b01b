/*
 * Holds one participant of a shared expense (creator, status, name, email, mobile number, amount,
 * transaction id and user id, all as strings) and passes it between Android components as a
 * Parcelable. Two static factories build lists from JSON arrays of participant objects, each
 * reading its own set of keys, and each skips any element whose parsing throws. Parcel values
 * carry no names, so the Parcel constructor and writeToParcel must agree field by field on order.
 * Setters and getters store and return values as given, with no checks.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedExpenseUserModel implements Parcelable {

    private String status;
    private String creator;
    private String name;
    private String email_id;
    private String mobile_number;
    private String amount;
    private String txn_id;
    private String user_id;

    public SharedExpenseUserModel() {

    }

    /**
     * Reads the eight strings in exactly the order writeToParcel writes them; changing only one
     * side would shift every later value into the wrong field, for example the email landing in
     * name.
     */
    public SharedExpenseUserModel(Parcel in) {
        creator = in.readString();
        name = in.readString();
        email_id = in.readString();
        amount = in.readString();
        status = in.readString();
        txn_id = in.readString();
        mobile_number = in.readString();
        user_id = in.readString();
    }

    /**
     * Android finds this field by name to rebuild instances from a Parcel, so it must stay public,
     * static and called CREATOR.
     */
    public static final Creator<SharedExpenseUserModel> CREATOR = new Creator<SharedExpenseUserModel>() {
        @Override
        public SharedExpenseUserModel createFromParcel(Parcel in) {
            return new SharedExpenseUserModel(in);
        }

        @Override
        public SharedExpenseUserModel[] newArray(int size) {
            return new SharedExpenseUserModel[size];
        }
    };


    /**
     * Fills only creator, status, name (from "user_name") and amount, so user_id, email_id, txn_id
     * and mobile_number stay null. The array itself must be non-null, because length() is called
     * outside the try.
     */
    public static ArrayList<SharedExpenseUserModel> getSharedUsersList(JSONArray shared_users_array) {
        ArrayList<SharedExpenseUserModel> sharedList = new ArrayList<>();
        for (int i = 0; i < shared_users_array.length(); i++) {
            try {
                // optJSONObject gives null, not an exception, for an element that is not a JSON
                // object, so such an element is still handed to jsonStringOrNull.
                JSONObject object = shared_users_array.optJSONObject(i);
                SharedExpenseUserModel shared_user = new SharedExpenseUserModel();
                shared_user.setCreator(MelrodexUtils.jsonStringOrNull(object, "creator"));
                shared_user.setStatus(MelrodexUtils.jsonStringOrNull(object, "status"));
                shared_user.setName(MelrodexUtils.jsonStringOrNull(object, "user_name"));
                shared_user.setAmount(MelrodexUtils.jsonStringOrNull(object, "amount"));
                // The model is added only after all its setters have run, so an element that
                // throws leaves no half-filled entry in the list.
                sharedList.add(shared_user);
            } catch (Exception e) {
                // An exception skips only this element; for example, three elements where the
                // second throws give a two-entry list holding the first and third in their
                // original order.
                continue;
            }
        }
        return sharedList;
    }

    /**
     * Differs from getSharedUsersList only by letter case. This one takes the name from "name"
     * rather than "user_name", maps "melrodex_id" into user_id, and also fills email, txn_id and
     * mobile number. Callers must pick the method whose keys match the payload.
     */
    public static ArrayList<SharedExpenseUserModel> getSharedUserslist(JSONArray shared_user_array) {

        ArrayList<SharedExpenseUserModel> sharedList = new ArrayList<>();
        // Uses the same loop and skip-on-exception rule as getSharedUsersList, and a null array
        // still throws because length() runs outside the try.
        for (int i = 0; i < shared_user_array.length(); i++) {
            try {
                JSONObject object = shared_user_array.optJSONObject(i);
                SharedExpenseUserModel shared_user = new SharedExpenseUserModel();
                shared_user.setCreator(MelrodexUtils.jsonStringOrNull(object, "creator"));
                shared_user.setStatus(MelrodexUtils.jsonStringOrNull(object, "status"));
                shared_user.setUser_id(MelrodexUtils.jsonStringOrNull(object, "melrodex_id"));
                shared_user.setName(MelrodexUtils.jsonStringOrNull(object, "name"));
                shared_user.setEmail_id(MelrodexUtils.jsonStringOrNull(object, "email_id"));
                shared_user.setAmount(MelrodexUtils.jsonStringOrNull(object, "amount"));
                shared_user.setTxn_id(MelrodexUtils.jsonStringOrNull(object, "txn_id"));
                shared_user.setMobile_number(MelrodexUtils.jsonStringOrNull(object, "mobile_number"));
                sharedList.add(shared_user);
            } catch (Exception e) {
                continue;
            }
        }
        return sharedList;
    }

    @Override
    public int describeContents() {
        // Zero means the flattened form holds no special objects such as file descriptors.
        return 0;
    }

    public String getAmount() {
        return amount;
    }

    public String getCreator() {
        return creator;
    }

    public String getEmail_id() {
        return email_id;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getTxn_id() {
        return txn_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setEmail_id(String email_id) {
        this.email_id = email_id;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTxn_id(String txn_id) {
        this.txn_id = txn_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads
        dest.writeString(creator);
        dest.writeString(name);
        dest.writeString(email_id);
        dest.writeString(amount);
        dest.writeString(status);
        dest.writeString(txn_id);
        dest.writeString(mobile_number);
        dest.writeString(user_id);
    }
}
