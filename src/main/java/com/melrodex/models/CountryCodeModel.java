/*
 * Turns a JSON array of country objects into CountryCodeModel instances sorted by country name,
 * for passing as Parcelables. getCountiesList parses the raw string and returns an empty list if
 * the JSON is malformed. getSortedCountiesList maps each object's "name", "id" and "numeric_code".
 * It then sorts with the ALPHABATICAL_ORDER comparator.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodeModel  implements Parcelable {

    /**
     * Filled from "numeric_code", the same key as numericCode, so both hold the same value after
     * parsing.
     */
    String countryCode;
    String country;
    String id;
    String numericCode;

    public CountryCodeModel() {
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumericCode() {
        return numericCode;
    }

    public void setNumericCode(String numericCode) {
        this.numericCode = numericCode;
    }

    /**
     * Reads the four strings in the order writeToParcel writes them.
     */
    protected CountryCodeModel(Parcel in) {
        countryCode = in.readString();
        country = in.readString();
        id = in.readString();
        numericCode = in.readString();
    }

    public static final Creator<CountryCodeModel> CREATOR = new Creator<CountryCodeModel>() {
        @Override
        public CountryCodeModel createFromParcel(Parcel in) {
            return new CountryCodeModel(in);
        }

        @Override
        public CountryCodeModel[] newArray(int size) {
            return new CountryCodeModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryCode);
        dest.writeString(country);
        dest.writeString(id);
        dest.writeString(numericCode);
    }


    /**
     * Any JSONException, whether from an unparsable string or from the helper, ends in an empty
     * list rather than an exception.
     */
    public static ArrayList<CountryCodeModel> getCountiesList(String json){

        JSONArray array;
        try {
            array = new JSONArray(json);
            return getSortedCountiesList(array);
        } catch (JSONException e) {
        }

        return new ArrayList<>();
    }

    public static ArrayList<CountryCodeModel> getSortedCountiesList(JSONArray array){
        ArrayList<CountryCodeModel> list = new ArrayList<>();
        // An element that is not a JSON object throws inside the loop; the catch skips just that
        // entry and the rest still load.
        for(int i=0;i<array.length();i++){
            try {
                JSONObject object =  array.getJSONObject(i);
                CountryCodeModel model = new CountryCodeModel();
                model.setCountry(MelrodexUtils.jsonStringOrNull(object,"name"));
                model.setCountryCode(MelrodexUtils.jsonStringOrNull(object,"numeric_code"));
                model.setId(MelrodexUtils.jsonStringOrNull(object,"id"));
                model.setNumericCode(MelrodexUtils.jsonStringOrNull(object,"numeric_code"));
                list.add(model);

            } catch (JSONException e) {
            }
        }
        // Sorting happens after all entries are collected, so the result is ordered whatever the
        // source order was.
        Collections.sort(list,ALPHABATICAL_ORDER);

        return list;
    }

    public static final Comparator<CountryCodeModel> ALPHABATICAL_ORDER = new Comparator<CountryCodeModel>() {
        @Override
        public int compare(CountryCodeModel lhs, CountryCodeModel rhs) {
            // Plain String.compareTo is case-sensitive, so "Zambia" sorts before "albania"; every
            // entry needs a non-null country for this call.
            return lhs.country.compareTo(rhs.country);
        }
    };
}
