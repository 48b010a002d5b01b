/*
 * Describes a place by name, address, "lat,lng" text and place id, plus usage data, and builds
 * lists of places from two server JSON shapes. favJsonArrayToList and freqJsonArrayToList each
 * read a JSONArray one element at a time. They drop any element missing a required key and keep
 * the array order. The @SerializedName keys map the fields for Gson, and @Keep marks the class to
 * be kept by code shrinking. writeToParcel and the Parcel constructor share one field order for
 * passing instances between Android components.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class WaypointModel implements Parcelable {

    public static final Creator<WaypointModel> CREATOR = new Creator<WaypointModel>() {
        @Override
        public WaypointModel createFromParcel(Parcel in) {
            return new WaypointModel(in);
        }

        @Override
        public WaypointModel[] newArray(int size) {
            return new WaypointModel[size];
        }
    };

    @SerializedName("address")
    String address = "";

    @SerializedName("latLongString")
    String latLongString;

    @SerializedName("placeId")
    String placeId;

    @SerializedName("name")
    String name;

    @SerializedName("isEditable")
    boolean isEditable;

    @SerializedName("useFrequency")
    int useFrequency;

    /**
     * Role flags are bytes, 0 by default, and their getters return the byte, so callers compare
     * values instead of testing a boolean.
     */
    @SerializedName("isDestination")
    byte isDestination = 0;

    @SerializedName("id")
    String id;

    @SerializedName("locationTime")
    String locationTime;

    @SerializedName("isSource")
    byte isSource = 0;

    @SerializedName("isWaypoint")
    byte isWaypoint = 0;

    @SerializedName("lastUseDate")
    String lastUseDate;

    @SerializedName("metadata")
    String metadata = "{}"; // default "{}"

    /**
     * Reads fields in writeToParcel's order. lastUseDate is not in the parcel, so it comes back
     * null. The no-arg constructor does not run here, so isEditable takes only the parcelled
     * value.
     */
    protected WaypointModel(Parcel in) {
        address = in.readString();
        latLongString = in.readString();
        placeId = in.readString();
        name = in.readString();
        useFrequency = in.readInt();
        isDestination = in.readByte();
        id = in.readString();
        locationTime = in.readString();
        isSource = in.readByte();
        isWaypoint = in.readByte();
        metadata = in.readString();
        // isEditable is written as an int, 1 or 0, and any non-zero int reads back as true.
        isEditable = in.readInt() != 0;
    }

    /**
     * New instances start editable. Neither JSON parser below sets the flag, so every parsed place
     * is editable.
     */
    public WaypointModel() {
        isEditable = true;
    }

    /**
     * name, place_id, lat_long and id are required, and missing any one drops the element. address
     * is read through MelrodexUtils.jsonStringOrEmpty. useFrequency and lastUseDate stay unset.
     */
    public static ArrayList<WaypointModel> favJsonArrayToList(JSONArray favJsonArray) {
        ArrayList<WaypointModel> waypointModels = new ArrayList<>();
        for (int i = 0; i < favJsonArray.length(); i++) {
            try {
                JSONObject favJson = favJsonArray.getJSONObject(i);
                WaypointModel waypointModel = new WaypointModel();
                waypointModel.setName(favJson.getString("name"));
                waypointModel.setPlaceId(favJson.getString("place_id"));
                waypointModel.setLatLongString(favJson.getString("lat_long"));
                waypointModel.setAddress(MelrodexUtils.jsonStringOrEmpty(favJson, "address"));
                waypointModel.setId(favJson.getString("id"));
                waypointModels.add(waypointModel);
            } catch (JSONException ignored) {
            }
        }
        return waypointModels;
    }

    /**
     * visited_count fills useFrequency and last_visited fills lastUseDate. id is not read, so it
     * stays null on these places.
     */
    public static ArrayList<WaypointModel> freqJsonArrayToList(JSONArray freqJsonArray) {

        ArrayList<WaypointModel> waypointModels = new ArrayList<>();
        for (int i = 0; i < freqJsonArray.length(); i++) {
            try {
                JSONObject freqJson = freqJsonArray.getJSONObject(i);
                WaypointModel waypointModel = new WaypointModel();
                waypointModel.setName(freqJson.getString("name"));
                waypointModel.setPlaceId(freqJson.getString("place_id"));
                waypointModel.setLatLongString(freqJson.getString("lat_long"));
                waypointModel.setAddress(MelrodexUtils.jsonStringOrEmpty(freqJson, "address"));
                waypointModel.setUseFrequency(freqJson.getInt("visited_count"));
                waypointModel.setLastUseDate(freqJson.getString("last_visited"));
                waypointModels.add(waypointModel);
            } catch (JSONException ignored) {
            }
        }
        return waypointModels;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public String getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(String locationTime) {
        this.locationTime = locationTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(latLongString);
        dest.writeString(placeId);
        dest.writeString(name);
        dest.writeInt(useFrequency);
        dest.writeByte(isDestination);
        dest.writeString(id);
        dest.writeString(locationTime);
        dest.writeByte(isSource);
        dest.writeByte(isWaypoint);
        dest.writeString(metadata);
        // Written last, to match the last read in the Parcel constructor.
        dest.writeInt(isEditable ? 1 : 0);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatLongString() {
        return latLongString;
    }

    public void setLatLongString(String latLongString) {
        this.latLongString = latLongString;
    }

    /**
     * latLongString must hold "lat,lng". Example: "12.5,77.25" splits into ["12.5", "77.25"], so
     * latitude is 12.5. Double.parseDouble ignores surrounding whitespace, so "12.5, 77.25" also
     * works.
     */
    public double getLatitude() {
        return Double.parseDouble(latLongString.split(",")[0]);
    }

    /**
     * Takes the part after the first comma, 77.25 in the example above. A value without a comma
     * has no second part, and reading it throws ArrayIndexOutOfBoundsException.
     */
    public double getLongitude() {
        return Double.parseDouble(latLongString.split(",")[1]);
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUseFrequency() {
        return useFrequency;
    }

    public void setUseFrequency(int useFrequency) {
        this.useFrequency = useFrequency;
    }

    public byte isDestination() {
        return isDestination;
    }

    public void setIsDestination(byte isDestination) {
        this.isDestination = isDestination;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public byte isSource() {
        return isSource;
    }

    public void setIsSource(byte isSource) {
        this.isSource = isSource;
    }

    public byte isWaypoint() {
        return isWaypoint;
    }

    public void setIsWaypoint(byte isWaypoint) {
        this.isWaypoint = isWaypoint;
    }

    public String getLastUseDate() {
        return lastUseDate;
    }

    public void setLastUseDate(String lastUseDate) {
        this.lastUseDate = lastUseDate;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
