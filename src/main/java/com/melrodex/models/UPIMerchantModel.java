/*
 * Describes a payment merchant by id, name, vpa, status and logo URL, and adds a loader flag that
 * marks placeholder rows. createModel parses one JSON string into a model. randomInitializer and
 * randomListInitializer build filler rows from random strings, either as loading placeholders or
 * as lists of random length. Only the five strings go into the parcel, so isLoader is false on
 * every unparcelled copy.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UPIMerchantModel implements Parcelable {
    String id, name, vpa, status, logoUrl;
    boolean isLoader;

    public UPIMerchantModel(String id, String name, String vpa, String status, String logoUrl, boolean isLoader) {
        this.id = id;
        this.name = name;
        this.vpa = vpa;
        this.status = status;
        this.logoUrl = logoUrl;
        this.isLoader = isLoader;
    }

    /**
     * getString throws when "upi_merchant_id", "merchant_name", "merchant_vpa" or "merchant_logo"
     * is missing, and the JSONObject constructor throws on malformed text; either way the catch
     * yields null. "status" is read leniently and may be absent, and isLoader is always false
     * here.
     */
    public static UPIMerchantModel createModel(String data) {
        try {
            JSONObject object = new JSONObject(data);
            return new UPIMerchantModel(object.getString("upi_merchant_id"), object.getString("merchant_name"), object.getString("merchant_vpa"), MelrodexUtils.jsonStringOrNull(object, "status"), object.getString("merchant_logo"), false);
        } catch (JSONException ignored) {

        }
        return null;
    }

    /**
     * The id and name are random strings of length 5 and 6. The vpa, the "verified" status and the
     * empty logo URL are fixed, so rows differ only in id and name.
     */
    public static UPIMerchantModel randomInitializer() {
        return new UPIMerchantModel(MelrodexUtils.randomString(5), MelrodexUtils.randomString(6), "merchant@vpa.upi", "verified", "", false);
    }

    /**
     * With isLoader true, always gives exactly 3 rows marked as loaders. Otherwise it gives 0 to
     * maxLength-1 rows, and maxLength must be positive or nextInt throws.
     */
    public static ArrayList<UPIMerchantModel> randomListInitializer(int maxLength, boolean isLoader) {
        Random r = new Random();
        // placeholder rows while loading, otherwise a random count
        int count = isLoader ? 3 : r.nextInt(maxLength);
        ArrayList<UPIMerchantModel> merchantModels = new ArrayList<>();
        for (int a = 0; a < count; a++) {
            UPIMerchantModel upiMerchantModel = UPIMerchantModel.randomInitializer();
            // randomInitializer always builds rows with isLoader false, so this call changes a row
            // only when isLoader is true.
            upiMerchantModel.setLoader(isLoader);
            merchantModels.add(upiMerchantModel);
        }
        return merchantModels;
    }

    /**
     * Reads the five strings in writeToParcel's order. isLoader is not in the parcel, so it keeps
     * its default false.
     */
    protected UPIMerchantModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        vpa = in.readString();
        status = in.readString();
        logoUrl = in.readString();
    }

    public static final Creator<UPIMerchantModel> CREATOR = new Creator<UPIMerchantModel>() {
        @Override
        public UPIMerchantModel createFromParcel(Parcel in) {
            return new UPIMerchantModel(in);
        }

        @Override
        public UPIMerchantModel[] newArray(int size) {
            return new UPIMerchantModel[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    /**
     * Despite its boolean-style name, this returns the status string exactly as stored by
     * createModel, setStatus or the constructor.
     */
    public String isStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public boolean isLoader() {
        return isLoader;
    }

    public void setLoader(boolean loader) {
        isLoader = loader;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(vpa);
        dest.writeString(status);
        dest.writeString(logoUrl);
    }
}
