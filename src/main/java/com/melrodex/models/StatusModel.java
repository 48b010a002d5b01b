/*
 * Describes one selectable status (id, display name, colour string and whether it counts as
 * success), parsed from a JSON array and passed between Android components as a Parcelable.
 * getStatuses builds the list, and getStatusFromCode looks an entry up in it by id. Parceling
 * writes the three strings and then the success flag as one byte, and the Parcel constructor reads
 * them back in that same order.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class StatusModel implements Parcelable {

    String id;
    String value;
    String color;
    Boolean success;

    public StatusModel() {

    }

    protected StatusModel(Parcel in) {
        id = in.readString();
        value = in.readString();
        color = in.readString();
        // Only a byte of 1 reads as true, so after unparceling success is always a non-null
        // Boolean.
        success = in.readByte() == 1;
    }

    public static final Creator<StatusModel> CREATOR = new Creator<StatusModel>() {
        @Override
        public StatusModel createFromParcel(Parcel in) {
            return new StatusModel(in);
        }

        @Override
        public StatusModel[] newArray(int size) {
            return new StatusModel[size];
        }
    };

    /**
     * Scans the list in order and returns the first entry whose id equals code, or null when none
     * match or the list is empty; with duplicate ids the earlier entry wins. Every id checked must
     * be non-null, because equals is called on it.
     */
    public static StatusModel getStatusFromCode(String code, ArrayList<StatusModel> statuses) {
        for (StatusModel statusModel : statuses) {
            if (statusModel.getId().equals(code)) {
                return statusModel;
            }
        }
        return null;
    }

    public static ArrayList<StatusModel> getStatuses(JSONArray jsonArray) {
        ArrayList<StatusModel> statuses = new ArrayList<>();
        // The try wraps the whole loop, so a JSONException stops parsing and returns the entries
        // already built; for example, if the third of five objects lacks "id", only the first two
        // come back.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                StatusModel statusModel = new StatusModel();

                // An empty "color_code" is replaced by a fixed default colour, while a missing key
                // throws and ends parsing as above.
                statusModel.setColor(jsonArray.getJSONObject(i).getString("color_code").equals("") ? "#808080" : jsonArray.getJSONObject(i).getString("color_code"));
                statusModel.setId(jsonArray.getJSONObject(i).getString("id"));
                statusModel.setValue(jsonArray.getJSONObject(i).getString("name"));
                statusModel.setSuccess(jsonArray.getJSONObject(i).getBoolean("is_success_status"));

                statuses.add(statusModel);
            }
        }catch (JSONException e){
        }
        return statuses;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getColor() {
        return color;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public Boolean isSuccess() {
        return success;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(value);
        dest.writeString(color);
        dest.writeByte((byte)(success ?1:0));
    }
}
